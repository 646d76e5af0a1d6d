package com.almera.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.almera.common.Device;
import com.almera.model.UserData;
import com.almera.lib.video.VideoView;

import mediaservice.MediaService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class TopupsTest extends LaunchedApp {
	/**
	 * Static, so the count keeps rising across test instances; every logIn gets a new address and
	 * so a new account with no points or purchases left by another test.
	 */
	private static int accounts;
	private void logIn() throws Exception {
		AppHost.logIn(main, "buyer" + (++accounts) + "@example.com", "secret1");
	}

	private <T extends Activity> T open(Class<T> screen, int tab) {
		Intent intent = new Intent(main, screen).putExtra("TAB_BUTTON_INDEX", tab);
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static void submitCard(Activity screen, String card) {
		// Clears the latest dialog, so the message read afterwards comes from this submit and not
		// from an earlier one.
		ShadowDialog.reset();
		((EditText) screen.findViewById(R.id.extCardNo)).setText(card);
		screen.findViewById(R.id.btnSubmitCardNo).performClick();
		// idle(1600) lets the request and its reply dialog run.
		AppHost.idle(1600);
	}

	@Test
	public void trueMoneyCardIsDeclinedAndListed() throws Exception {
		logIn();
		TopupTruemoneyActivity screen = open(TopupTruemoneyActivity.class, 0);
		// Three digits is refused with the required-card-number message.
		submitCard(screen, "123");
		assertEquals(main.getString(R.string.topup_true_msg_required_card_no), AppHost.waitForMessage());

		// A 14-digit number passes the form check and is then declined; the declined card must
		// appear in the list with the status 4 text.
		submitCard(screen, "12345678901234");
		assertEquals("บัตรไม่ผ่านการตรวจสอบ", AppHost.waitForMessage());
		ListView trans = screen.findViewById(R.id.lstItemContainer);
		AppHost.idle(20000); // the next transaction poll
		AppHost.waitFor(() -> trans.getAdapter().getCount() == 1, 10000);
		View row = trans.getAdapter().getView(0, null, trans);
		assertEquals("12345678901234", ((TextView) row.findViewById(R.id.txtCardNo)).getText().toString());
		TextView status = row.findViewById(R.id.txtStatus);
		assertEquals(View.VISIBLE, status.getVisibility());
		assertEquals(main.getString(R.string.topup_true_status_4), status.getText().toString());
	}

	@Test
	public void theServicesPointsReplaceTheStoredOnes() throws Exception {
		logIn();
		// Points that an earlier start stored, and that the service no longer holds.
		new UserData(AppHost.global()).updateUserPoints(50);
		open(TopupTruemoneyActivity.class, 2);
		AppHost.waitFor(() -> AppHost.global().getUserInfo().getPoints() == 0, 10000);
		assertEquals(0, DatabaseUtils.longForQuery(new UserData(AppHost.global()).getReadableDatabase(),
				"SELECT MONEY FROM USERS WHERE UID=" + AppHost.global().getUserInfo().getUserId(), null));
	}

	private static void buyFirstPackage(TopupTruemoneyActivity screen) {
		ListView packages = screen.findViewById(R.id.lstPackageContainer);
		// Waits until both offered packages are listed, then picks the first one and confirms it
		// in the alert.
		AppHost.waitFor(() -> packages.getAdapter().getCount() == 2, 10000);
		packages.performItemClick(null, 0, 0);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle(100);
	}

	@Test
	public void packagePurchaseIsDeclinedUnpaid() throws Exception {
		logIn();
		TopupTruemoneyActivity screen = open(TopupTruemoneyActivity.class, 1);
		buyFirstPackage(screen);
		// The new account has no points, so the purchase fails with the not-enough-points message
		// and the user stays non-VIP.
		assertEquals(main.getString(R.string.buy_package_msg_fail_no_enough_points), AppHost.waitForMessage());
		assertFalse(AppHost.global().getUserInfo().getIsVIP());
	}

	@Test
	public void paidPurchaseShowsTheNewExpiryAndPaidChannelsPlay() throws Exception {
		logIn();
		TopupTruemoneyActivity screen = open(TopupTruemoneyActivity.class, 1);
		// setPaying(true) lets the purchase go through; it is reset in finally so that later tests
		// see unpaid accounts again.
		MediaService.setPaying(true);
		try {
			buyFirstPackage(screen);
			assertEquals(main.getString(R.string.buy_package_msg_success), AppHost.waitForMessage());
		} finally {
			MediaService.setPaying(false);
		}
		assertTrue(AppHost.global().getUserInfo().getIsVIP());
		// The package name sits in the third tab's wrapper and must start with the
		// package_info_vip_to text.
		TextView packageName = screen.findViewById(R.id.layoutTab3Wrapper).findViewById(R.id.txtPackageName);
		assertTrue(packageName.getText().toString()
				.startsWith(main.getString(R.string.package_info_vip_to)));

		// Tile 1 is the sport category; as a VIP, the first channel in it must now play.
		AppHost.tap((GridView) main.findViewById(R.id.grdMenuTV), 1);
		ChannelActivity sport = AppHost.follow(main);
		GridView grid = sport.findViewById(R.id.grdChannelContainer);
		AppHost.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0, 10000);
		AppHost.surface((VideoView) sport.findViewById(R.id.videoPlayer));
		AppHost.tap(grid, 0);
		AppHost.waitForPlaying(sport);
	}

	/** Binds this device to the stand-in's dealer and reloads the catalogue, as a refresh does. */
	private void becomeDealersDevice() {
		// Binds the dealer to this device's app id, then refreshes so that the splash run picks
		// the dealer up.
		MediaService.bindDealerDevice(Device.getAppId());
		main.findViewById(R.id.btnOverflowRefresh).performClick();
		Activity splash = null;
		// AppHost.follow throws checked exceptions; wrapping them in AssertionError keeps this
		// helper free of a throws clause.
		try {
			splash = AppHost.follow(main);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		// splash is assigned twice, so it is not effectively final; this copy lets the lambda use
		// it.
		Activity loading = splash;
		// Waits until the splash finishes and the global app reports dealer id 77.
		AppHost.waitFor(() -> loading.isFinishing() && AppHost.global().getUIDDealer() == 77, 20000);
	}

	@Test
	public void dealerPinIsDeclinedAndListed() throws Exception {
		becomeDealersDevice();
		// A paid channel tuned by a dealer's guest offers the dealer's login.
		for (int key : new int[] {android.view.KeyEvent.KEYCODE_1, android.view.KeyEvent.KEYCODE_1, android.view.KeyEvent.KEYCODE_ENTER}) {
			main.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, key));
		}
		assertTrue(ShadowDialog.getLatestDialog() instanceof com.almera.business.users.DialogUserDealer);
		logIn();
		TopupPinCodeActivity screen = open(TopupPinCodeActivity.class, 0);
		// Five characters is refused as a missing code; the next code is well formed but refused
		// as unavailable, and it must appear as one transaction after the poll.
		submitCard(screen, "12345");
		assertEquals(main.getString(R.string.topup_pin_code_msg_required_card_no), AppHost.waitForMessage());
		submitCard(screen, "PIN0000001");
		assertEquals(main.getString(R.string.topup_pin_code_msg_fail_card_unavailable), AppHost.waitForMessage());
		ListView trans = screen.findViewById(R.id.lstItemContainer);
		AppHost.idle(20000); // the next transaction poll
		AppHost.waitFor(() -> trans.getAdapter().getCount() == 1, 10000);
	}

	@Test
	public void dealersContactShowsWithoutNull() throws Exception {
		becomeDealersDevice();
		logIn();
		TopupPinCodeActivity screen = open(TopupPinCodeActivity.class, 1);
		// The txtDealerLine view is hidden instead of showing text, while the page and phone
		// entries show their values as given.
		assertEquals(View.GONE, screen.findViewById(R.id.txtDealerLine).getVisibility());
		assertEquals("https://www.facebook.com/dealerpage",
				((TextView) screen.findViewById(R.id.txtDealerFacebook)).getText().toString());
		assertEquals("021234567", ((TextView) screen.findViewById(R.id.txtDealerCall)).getText().toString());
	}
}

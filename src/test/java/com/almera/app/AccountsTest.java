package com.almera.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.almera.business.users.DialogConfig;
import com.almera.business.users.DialogSetFBUserPassword;
import com.almera.common.Util;
import com.almera.model.AppConfigDB;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class AccountsTest extends LaunchedApp {
	private static int accounts;
	private String email;

	@Before
	public void account() {
		email = "fan" + (++accounts) + "@example.com";
	}

	@After
	public void noFacebookAccount() {
		System.clearProperty("facebook.standin.id");
		System.clearProperty("facebook.standin.email");
	}

	/** Opens the user menu and taps the row of that id. */
	private Dialog menu(long childId) {
		main.findViewById(R.id.btnNavUmenu).performClick();
		Dialog menu = ShadowDialog.getLatestDialog();
		ExpandableListView list = menu.findViewById(R.id.exvMainMenu);
		for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
			for (int c = 0; c < list.getExpandableListAdapter().getChildrenCount(g); c++) {
				if (list.getExpandableListAdapter().getChildId(g, c) == childId) {
					list.expandGroup(g);
					int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
					list.performItemClick(list, flat, childId);
					return menu;
				}
			}
		}
		throw new AssertionError("no menu row " + childId);
	}

	private UserTasksActivity tasks(int tab) {
		menu(1101 + tab);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(tab, intent.getIntExtra("TAB_BUTTON_INDEX", -1));
		return Robolectric.buildActivity(UserTasksActivity.class, intent).setup().get();
	}

	private static String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().trim();
	}

	private static void fill(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	private static String tryLogin(UserTasksActivity screen, String name, String pwd) {
		ShadowDialog.reset();
		fill(screen, R.id.txtEmailAddr_login, name);
		fill(screen, R.id.txtPassword_login, pwd);
		screen.findViewById(R.id.btnLogin).performClick();
		return AppHost.waitForMessage();
	}

	@Test
	public void loginStoresTheAccountAndTheMenuShowsTheMember() throws Exception {
		AppHost.account(email, "secret1 ");
		UserTasksActivity screen = tasks(0);
		fill(screen, R.id.txtEmailAddr_login, email);
		fill(screen, R.id.txtPassword_login, "secret1 ");
		screen.findViewById(R.id.btnLogin).performClick();
		AppHost.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null, 10000);
		Activity splash = AppHost.follow(screen);
		AppHost.waitFor(() -> splash.isFinishing() && AppHost.global().getUserInfo().getIsLogin(), 20000);

		assertEquals(email, new AppConfigDB(AppHost.global()).getAuthenCredentials()[0]);
		assertEquals(R.drawable.ic_person_red,
				shadowOf(((ImageButton) main.findViewById(R.id.btnNavUmenu)).getDrawable()).getCreatedFromResId());
		main.findViewById(R.id.btnNavUmenu).performClick();
		ExpandableListView list = ShadowDialog.getLatestDialog().findViewById(R.id.exvMainMenu);
		assertEquals(1105, list.getExpandableListAdapter().getChildId(0, 0));

		// The next start fills the form and logs in silently with what was stored.
		AppHost.global().getUserInfo().reset();
		Activity again = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		AppHost.waitFor(() -> again.isFinishing() && AppHost.global().getUserInfo().getIsLogin(), 20000);
	}

	@Test
	public void loginRefusesWhatTheFormAndTheServiceReject() throws Exception {
		AppHost.account(email, "secret1");
		UserTasksActivity screen = tasks(0);
		assertEquals(main.getString(R.string.msg_req_email) + "\n" + main.getString(R.string.msg_req_pwd),
				tryLogin(screen, "", ""));
		assertEquals(main.getString(R.string.msg_login_email_format_error), tryLogin(screen, "not-an-email", "x"));
		assertEquals(main.getString(R.string.lang_login_fail_result_code_2), tryLogin(screen, "nobody@example.com", "x"));
		assertEquals(main.getString(R.string.lang_login_fail_result_code_3), tryLogin(screen, email, "wrong"));

		// The account in use on another device.
		AppHost.standIn("cmd=user_login&device_name=OtherBox&login_name=" + hex(email) + "&pwd=" + hex("secret1"));
		String msg = tryLogin(screen, email, "secret1");
		assertTrue(msg.startsWith(main.getString(R.string.msg_login_fail_dup_user)));
		assertTrue(msg.contains("OtherBox"));
	}

	private static String hex(String plain) throws Exception {
		return com.almera.security.AESEncryption.bytesToHex(new com.almera.security.AESEncryption().encrypt(plain));
	}

	@Test
	public void registerLogsTheNewAccountIn() throws Exception {
		UserTasksActivity screen = tasks(1);
		fill(screen, R.id.txtEmailAddr_reg, email);
		fill(screen, R.id.txtPassword_reg, "pw123");
		fill(screen, R.id.txtPasswordConfirm_reg, "pw124");
		screen.findViewById(R.id.btnRegister).performClick();
		assertEquals(main.getString(R.string.msg_miss_confirm_pwd), alert());

		fill(screen, R.id.txtPasswordConfirm_reg, "pw123");
		screen.findViewById(R.id.btnRegister).performClick();
		AppHost.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null, 10000);
		Activity splash = AppHost.follow(screen);
		AppHost.waitFor(() -> splash.isFinishing(), 20000);
		assertTrue(AppHost.global().getUserInfo().getIsLogin());
	}

	@Test
	public void registerRefusesATakenName() throws Exception {
		AppHost.account(email, "pw123");
		UserTasksActivity screen = tasks(1);
		fill(screen, R.id.txtEmailAddr_reg, email);
		fill(screen, R.id.txtPassword_reg, "pw123");
		fill(screen, R.id.txtPasswordConfirm_reg, "pw123");
		ShadowDialog.reset();
		screen.findViewById(R.id.btnRegister).performClick();
		assertEquals(main.getString(R.string.msg_fail_dup_login_name), AppHost.waitForMessage());
	}

	@Test
	public void forgotPasswordIsNotOfferedYet() {
		UserTasksActivity screen = tasks(2);
		fill(screen, R.id.txtEmailAddr_forgotPass, email);
		screen.findViewById(R.id.btnForgotPass).performClick();
		assertEquals(main.getString(R.string.module_not_implements), alert());
		// OK hands the focus back to the tab that is shown.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle(100);
		assertTrue(screen.findViewById(R.id.txtEmailAddr_forgotPass).isFocused());
	}

	@Test
	public void facebookLoginMakesAnAccountThatGetsAPassword() throws Exception {
		System.setProperty("facebook.standin.id", "100200" + accounts);
		System.setProperty("facebook.standin.email", email);
		menu(1104);
		SocialFBActivity fb = AppHost.follow(main);
		AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof DialogSetFBUserPassword, 20000);
		Dialog setPwd = ShadowDialog.getLatestDialog();
		assertTrue(AppHost.global().getUserInfo().getIsLogin());
		((EditText) setPwd.findViewById(R.id.txtUserPassword)).setText("fbpass1");
		setPwd.findViewById(R.id.btnSave).performClick();
		AppHost.waitFor(() -> main.getString(R.string.success_set_pwd).equals(alert()), 10000);
		// With a password the account also logs in by e-mail.
		JSONObject reply = AppHost.standIn("cmd=user_login&device_name=" + Util.getDeviceName() + "&login_name="
				+ hex(email) + "&pwd=" + hex("fbpass1"));
		assertTrue(reply.getBoolean("IS_SUCCESS"));
		setPwd.dismiss();
		AppHost.idle(100);
		assertEquals(SplashScreenActivity.class.getName(),
				shadowOf(fb).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void facebookLoginWithoutAnAccountShowsItsFailure() throws Exception {
		menu(1104);
		SocialFBActivity fb = AppHost.follow(main);
		TextView message = fb.findViewById(R.id.txtMessage);
		AppHost.waitFor(() -> main.getString(R.string.fb_CLOSED_LOGIN_FAILED).equals(message.getText().toString()), 10000);
		assertEquals(android.view.View.VISIBLE, fb.findViewById(R.id.btnRefresh).getVisibility());
		assertFalse(AppHost.global().getUserInfo().getIsLogin());
	}

	@Test
	public void logoutReturnsToGuest() throws Exception {
		AppHost.logIn(main, email, "secret1");
		menu(1111);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null, 10000);
		assertFalse(AppHost.global().getUserInfo().getIsLogin());
		assertEquals(SplashScreenActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals(null, new AppConfigDB(AppHost.global()).getAuthenCredentials()[1]);
	}

	@Test
	public void adultSettingNeedsThePasswordAndShowsTheAdultCategories() throws Exception {
		AppHost.logIn(main, email, "secret1");
		GridView movies = main.findViewById(R.id.grdMenuMovie);
		assertEquals(3, movies.getAdapter().getCount());
		menu(1106);
		DialogConfig config = (DialogConfig) ShadowDialog.getLatestDialog();
		((RadioButton) config.findViewById(R.id.rdoShow18Movies)).setChecked(true);
		((EditText) config.findViewById(R.id.txtUserPassword)).setText("wrong");
		config.findViewById(R.id.btnSave).performClick();
		AppHost.waitFor(() -> main.getString(R.string.msg_invalid_passwofd).equals(alert()), 10000);

		((EditText) config.findViewById(R.id.txtUserPassword)).setText("secret1");
		config.findViewById(R.id.btnSave).performClick();
		AppHost.waitFor(() -> movies.getAdapter().getCount() == 4, 10000);
	}

	@Test
	public void theActiveDeviceKeepsTheAccountFromAnotherOne() throws Exception {
		AppHost.logIn(main, email, "secret1");
		// The heartbeat that the main screen started names this device to the service.
		JSONObject reply = AppHost.standIn("cmd=user_login&device_name=OtherBox&login_name=" + hex(email) + "&pwd=" + hex("secret1"));
		assertEquals(10, reply.getInt("RESULT_CODE"));
		assertEquals(Util.getDeviceName(), reply.getString("DEVICE_NAME"));
	}
}

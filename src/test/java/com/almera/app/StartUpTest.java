package com.almera.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.almera.app.nav.MenuItemData;
import com.almera.business.movies.DialogMovieSearch;
import com.almera.model.AppConfigDB;
import com.almera.model.TVChannelDb;

import mediaservice.MediaService;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
	@BeforeClass
	public static void standIn() throws Exception {
		AppHost.startStandIn();
	}

	@Test
	public void splashLoadsTheCatalogueIntoTheMainScreen() throws Exception {
		MainActivity main = AppHost.launch();
		GridView tv = main.findViewById(R.id.grdMenuTV);
		// Two TV categories (the 18+ one stays hidden until the setting is on), then "all channels".
		assertEquals(3, tv.getAdapter().getCount());
		MenuItemData sport = (MenuItemData) tv.getAdapter().getItem(1);
		assertEquals("กีฬา", sport.getMenuTitle());
		GridView movies = main.findViewById(R.id.grdMenuMovie);
		// Three movie tiles are expected; the movie tests open category 0 and category 2 from
		// these tiles.
		assertEquals(3, movies.getAdapter().getCount());
		assertEquals(View.GONE, main.findViewById(R.id.layoutNetworkError).getVisibility());
	}

	@Test
	public void aChannelTheServiceDroppedLeavesTheStoreOnTheNextStart() throws Exception {
		// The first launch stores the current channel list.
		AppHost.launch();
		// A channel that an earlier start stored and the service no longer sends.
		new TVChannelDb(AppHost.global()).getWritableDatabase().execSQL(
				"INSERT INTO TV_CHANNELS( CH_ID, CA_ID, CH_NAME, IS_UPDATED ) VALUES( 999, 1, 'old', 1 )");
		// A second splash run must reload the channels and delete rows the service no longer
		// sends, so channel 999 is absent once the splash finishes.
		Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		AppHost.waitFor(splash::isFinishing, 20000);
		assertEquals(0, DatabaseUtils.queryNumEntries(new TVChannelDb(AppHost.global()).getReadableDatabase(), "TV_CHANNELS", "CH_ID=999"));
	}

	@Test
	public void tabsSwitchAndBackTwiceLeaves() throws Exception {
		MainActivity main = AppHost.launch();
		main.findViewById(R.id.tab2).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.layoutContentMovie).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.layoutContentTV).getVisibility());
		// tab3 does not switch content but starts SchedulesActivity; getNextStartedActivity
		// consumes that intent.
		main.findViewById(R.id.tab3).performClick();
		assertEquals(SchedulesActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// Waits 1100 of idle time for the highlight to return to the movie tab.
		AppHost.idle(1100);
		// The schedules tab hands the highlight back to the movie tab.
		assertEquals(View.VISIBLE, main.findViewById(R.id.layoutContentMovie).getVisibility());

		// The first back press must leave the app open; only the second one finishes main.
		pressBack(main);
		assertFalse(main.isFinishing());
		pressBack(main);
		assertTrue(main.isFinishing());
	}

	/**
	 * Sends both key down and key up, so the activity gets a full press whichever of the two
	 * events it acts on.
	 */
	private static void pressBack(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void downloadIncompleteThenRefreshLoadsTheMenu() throws Exception {
		// Stored credentials: the silent login fails first, and the splash must still go on.
		new AppConfigDB(AppHost.global()).setAuthenCredentials("fan@example.com", "secret1");
		new AppConfigDB(AppHost.global()).setAuthenFlag(1, 5, 0);
		// Stopping the service while Wi-Fi is on makes the failure a download error rather than an
		// offline one, hence msg_download_data_incompleted.
		MediaService.stop();
		try {
			AppHost.wifi(true);
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			AppHost.follow(main);
			TextView info = main.findViewById(R.id.txtNetworkErrorInfo);
			AppHost.waitFor(() -> main.findViewById(R.id.layoutNetworkError).getVisibility() == View.VISIBLE, 25000);
			assertEquals(main.getString(R.string.msg_download_data_incompleted), info.getText().toString());

			// The service restarts before the refresh so that the second splash run can load the
			// menu; layoutWrapper turning visible marks main showing loaded content.
			AppHost.startStandIn();
			main.findViewById(R.id.btnRefresh).performClick();
			Activity splash = AppHost.follow(main);
			AppHost.waitFor(() -> splash.isFinishing() && main.findViewById(R.id.layoutWrapper).getVisibility() == View.VISIBLE, 20000);
			assertEquals(3, ((GridView) main.findViewById(R.id.grdMenuTV)).getAdapter().getCount());
		} finally {
			// Restarts the service again in finally, so an early failure still leaves it running
			// for later tests.
			AppHost.startStandIn();
		}
	}

	private static MainActivity offlineStart() {
		// With Wi-Fi off, main shows the network error at once; Wi-Fi is turned back on before
		// returning so the reload that follows can reach the service.
		AppHost.wifi(false);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(View.VISIBLE, main.findViewById(R.id.layoutNetworkError).getVisibility());
		AppHost.wifi(true);
		return main;
	}

	private static void splashLoadsTheMenu(MainActivity main) throws Exception {
		Activity splash = AppHost.follow(main);
		AppHost.waitFor(() -> splash.isFinishing(), 20000);
		// idle(300) lets main apply the loaded data after the splash finishes.
		AppHost.idle(300);
		assertEquals(3, ((GridView) main.findViewById(R.id.grdMenuTV)).getAdapter().getCount());
	}

	@Test
	public void networkComingBackReloadsTheMainScreenByItself() throws Exception {
		MainActivity main = offlineStart();
		// The connectivity broadcast alone must restart loading, with no button pressed.
		AppHost.global().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppHost.idle(100);
		splashLoadsTheMenu(main);
	}

	@Test
	public void refreshAfterAnOfflineStartLoadsTheMenuAndItsDialogs() throws Exception {
		MainActivity main = offlineStart();
		main.findViewById(R.id.btnRefresh).performClick();
		splashLoadsTheMenu(main);
		// After the reload, the search button must still open DialogMovieSearch.
		main.findViewById(R.id.btnMovieSearch).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof DialogMovieSearch);
	}
}

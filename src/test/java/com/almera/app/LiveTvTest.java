package com.almera.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.almera.business.packages.DialogTopupSelection;
import com.almera.business.users.DialogLoginSelection;
import com.almera.common.DialogPleaseWait;
import com.almera.lib.video.DialogVideoSrc;
import com.almera.lib.video.MXPlayer;
import com.almera.lib.video.VideoView;

import java.util.concurrent.atomic.AtomicInteger;

import mediaservice.MediaService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

public class LiveTvTest extends LaunchedApp {
	/** Taps a TV category tile and waits for its logo grid. */
	private ChannelActivity openCategory(int position) throws Exception {
		AppHost.tap((GridView) main.findViewById(R.id.grdMenuTV), position);
		ChannelActivity channels = AppHost.follow(main);
		GridView grid = channels.findViewById(R.id.grdChannelContainer);
		AppHost.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0, 10000);
		AppHost.surface((VideoView) channels.findViewById(R.id.videoPlayer));
		return channels;
	}

	private static void tapChannel(ChannelActivity screen, int position) {
		AppHost.tap((GridView) screen.findViewById(R.id.grdChannelContainer), position);
	}

	@Test
	public void freeChannelPlaysInTheAppsPlayer() throws Exception {
		ChannelActivity screen = openCategory(0);
		assertEquals("ฟรีทีวี", ((TextView) screen.findViewById(R.id.txtGroupTitle)).getText().toString());
		assertEquals(3, ((GridView) screen.findViewById(R.id.grdChannelContainer)).getAdapter().getCount());
		tapChannel(screen, 0);
		AppHost.waitForPlaying(screen, "ช่อง 1 ข่าว");
		assertEquals(View.VISIBLE, screen.findViewById(R.id.includeVideo).getVisibility());
	}

	@Test
	public void paidChannelOpensTheGateAndNothingPlays() throws Exception {
		ChannelActivity screen = openCategory(1);
		tapChannel(screen, 0);
		assertTrue(ShadowDialog.getLatestDialog() instanceof DialogLoginSelection);
		assertEquals(View.GONE, screen.findViewById(R.id.includeVideo).getVisibility());

		// A user the app believes to hold a package, whom the service does not know as one.
		AppHost.global().getUserInfo().setIsLogin(true);
		AppHost.global().getUserInfo().setUserId(424242);
		AppHost.global().getUserInfo().setValidDateUnixTS(System.currentTimeMillis() + 3600000);
		tapChannel(screen, 0);
		AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof DialogTopupSelection, 10000);
		assertFalse(((VideoView) screen.findViewById(R.id.videoPlayer)).isPlaying());
	}

	@Test
	public void unpublishedChannelSaysSo() throws Exception {
		ChannelActivity screen = openCategory(0);
		tapChannel(screen, 2);
		TextView msg = screen.findViewById(R.id.txtPrepareScreenMsg);
		AppHost.waitFor(() -> msg.getText().toString().equals(screen.getString(R.string.msg_channel_unpublish)), 10000);
	}

	@Test
	public void sourceListComesFirstWithMxPlayerAndTheChosenSourceGoesToIt() throws Exception {
		PackageInfo mx = new PackageInfo();
		mx.packageName = "com.mxtech.videoplayer.ad";
		shadowOf(main.getPackageManager()).installPackage(mx);
		AppHost.global().getAppConfig().setVideoPlayerNo(2);
		ChannelActivity screen = openCategory(0);
		tapChannel(screen, 0);
		AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof DialogVideoSrc
				&& ShadowDialog.getLatestDialog().isShowing(), 10000);
		Dialog sources = ShadowDialog.getLatestDialog();
		ListView list = sources.findViewById(R.id.listviewVideoSrc);
		assertEquals(2, list.getAdapter().getCount());

		// The paid source is refused for a guest; the free one plays in MX Player.
		list.performItemClick(null, 1, 1);
		assertTrue(ShadowDialog.getLatestDialog() instanceof DialogLoginSelection);
		list.performItemClick(null, 0, 0);
		AppHost.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null, 10000);
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals("com.mxtech.videoplayer.ad", intent.getPackage());
		assertTrue(intent.hasExtra(MXPlayer.EXTRA_DECODE_MODE));
		assertTrue(intent.getDataString().endsWith("/stream/ch101_1011.mp4"));
	}

	@Test
	public void paidQualityIsRefusedAndTheSelectorGoesBack() throws Exception {
		ChannelActivity screen = openCategory(0);
		tapChannel(screen, 0);
		AppHost.waitForPlaying(screen, "ช่อง 1 ข่าว");
		Spinner quality = screen.findViewById(R.id.spinnerVideoSrc);
		assertEquals(2, quality.getAdapter().getCount());
		quality.setSelection(1);
		AppHost.idle(50);
		assertTrue(ShadowDialog.getLatestDialog() instanceof DialogLoginSelection);
		AppHost.idle(300);
		assertEquals(0, quality.getSelectedItemPosition());
	}

	@Test
	public void channelNumberOnTheMainScreenOpensThatChannel() throws Exception {
		key(main, KeyEvent.KEYCODE_9);
		key(main, KeyEvent.KEYCODE_9);
		AppHost.idle(2600);
		TextView name = main.findViewById(R.id.txtChName);
		assertEquals("---", name.getText().toString());
		assertNull(shadowOf(main).getNextStartedActivity());

		key(main, KeyEvent.KEYCODE_2);
		key(main, KeyEvent.KEYCODE_ENTER);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(ChannelActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(102, intent.getLongExtra("CH_ID", 0));
		assertEquals(1, intent.getLongExtra("CAT_ID", 0));
	}

	@Test
	public void channelNumberStillConfirmsByItselfAfterThePlayerScreenPaused() throws Exception {
		ChannelActivity screen = openCategory(0);
		key(screen, KeyEvent.KEYCODE_1);
		AppHost.idle(2600);
		AppHost.waitForPlaying(screen, "ช่อง 1 ข่าว");
		screen.onPause();
		screen.onResume();
		key(screen, KeyEvent.KEYCODE_2);
		AppHost.idle(2600);
		AppHost.waitForPlaying(screen, "ช่อง 2 บันเทิง");
	}

	@Test
	public void channelGivenByIdIsRequestedOnce() throws Exception {
		AtomicInteger players = new AtomicInteger();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.incrementAndGet());
		Intent intent = new Intent(main, ChannelActivity.class).putExtra("CAT_ID", 1L).putExtra("CH_ID", 101L);
		// Created only: resuming would fetch the link again on purpose, 500 ms later.
		ChannelActivity screen = Robolectric.buildActivity(ChannelActivity.class, intent).create().start().get();
		AppHost.surface((VideoView) screen.findViewById(R.id.videoPlayer));
		AppHost.waitForPlaying(screen, "ช่อง 1 ข่าว");
		long until = System.currentTimeMillis() + 1500;
		AppHost.waitFor(() -> System.currentTimeMillis() > until, 5000);
		assertEquals(1, players.get());
	}

	@Test
	public void retryAfterAFailedRequestAsksForTheChannelThatFailed() throws Exception {
		ChannelActivity screen = openCategory(0);
		tapChannel(screen, 0);
		AppHost.waitForPlaying(screen, "ช่อง 1 ข่าว");
		MediaService.stop();
		try {
			tapChannel(screen, 1);
			View retry = screen.findViewById(R.id.btnMediaPlayerRefresh);
			AppHost.waitFor(() -> retry.getVisibility() == View.VISIBLE, 10000);
		} finally {
			AppHost.startStandIn();
		}
		screen.findViewById(R.id.btnMediaPlayerRefresh).performClick();
		AppHost.waitForPlaying(screen, "ช่อง 2 บันเทิง");
	}

	@Test
	public void waitDialogClosesWhenThereAreNoChannels() throws Exception {
		// Before any catalogue is loaded for this user there is no channel group to show.
		AppHost.global().getUserInfo().setUserId(999);
		Intent intent = new Intent(main, ChannelActivity.class).putExtra("CAT_ID", 1L);
		Robolectric.buildActivity(ChannelActivity.class, intent).setup();
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait instanceof DialogPleaseWait);
		AppHost.waitFor(() -> !wait.isShowing(), 5000);
	}

	@Test
	public void allChannelsPageOpensATappedChannel() throws Exception {
		GridView menu = main.findViewById(R.id.grdMenuTV);
		AppHost.tap(menu, 2);
		ChannelsActivity all = AppHost.follow(main);
		android.view.ViewGroup groups = all.findViewById(R.id.layoutChannelGroups);
		AppHost.waitFor(() -> groups.getChildCount() == 3 && ((GridView) groups.getChildAt(0)
				.findViewById(R.id.grdChannelContainer)).getAdapter() != null, 10000);
		GridView free = groups.getChildAt(0).findViewById(R.id.grdChannelContainer);
		AppHost.tap(free, 1);
		Intent intent = shadowOf(all).getNextStartedActivity();
		assertEquals(ChannelActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(102, intent.getLongExtra("CH_ID", 0));
		assertEquals(1, intent.getLongExtra("CAT_ID", 0));

		GridView paid = groups.getChildAt(1).findViewById(R.id.grdChannelContainer);
		AppHost.tap(paid, 0);
		assertNull(shadowOf(all).getNextStartedActivity());
		assertTrue(ShadowDialog.getLatestDialog() instanceof DialogLoginSelection);
	}

	@Test
	public void closingTheAllChannelsPageWhileItLoadsClosesItsWaitDialog() {
		AppHost.tap((GridView) main.findViewById(R.id.grdMenuTV), 2);
		ActivityController<ChannelsActivity> all = Robolectric.buildActivity(ChannelsActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		all.pause().stop().destroy();
		assertFalse(wait.isShowing());
	}

	private static void key(android.app.Activity activity, int code) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}
}

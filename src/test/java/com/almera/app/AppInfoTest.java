package com.almera.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.VideoView;

import com.almera.common.Device;
import com.almera.model.AppConfigDB;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

public class AppInfoTest extends LaunchedApp {
	private Dialog info() {
		main.findViewById(R.id.btnAppInfo).performClick();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void mxPlayerIsChosenOnlyWhenItIsInstalled() {
		Dialog info = info();
		RadioButton mx = info.findViewById(R.id.rdoMXPlayer);
		mx.performClick();
		assertTrue(((RadioButton) info.findViewById(R.id.rdoAppPlayer)).isChecked());
		assertEquals(main.getString(R.string.mxplayer_notfound), shadowOf(AppHost.message()).getMessage().toString());
		assertEquals(1, new AppConfigDB(AppHost.global()).getVideoPlayerNo());

		PackageInfo pkg = new PackageInfo();
		pkg.packageName = "com.mxtech.videoplayer.ad";
		shadowOf(main.getPackageManager()).installPackage(pkg);
		mx.performClick();
		assertTrue(mx.isChecked());
		assertEquals(2, new AppConfigDB(AppHost.global()).getVideoPlayerNo());
		assertEquals(2, AppHost.global().getAppConfig().getVideoPlayerNo());
	}

	@Test
	public void infoShowsTheAppItsVersionAndTheDevice() {
		Dialog info = info();
		TextView app = info.findViewById(R.id.txtAppInfo);
		AppHost.waitFor(() -> app.getText().toString().equals("FootballHD V.1.0"), 10000);
		assertEquals(Device.getAppId(), ((TextView) info.findViewById(R.id.txtAppId)).getText().toString());
	}

	@Test
	public void updateCheckSaysUpToDate() {
		Dialog info = info();
		info.findViewById(R.id.btnCheckForUpdate).performClick();
		AppHost.waitFor(() -> AppHost.message() != null, 10000);
		assertEquals(main.getString(R.string.app_my_app_uptodate), shadowOf(AppHost.message()).getMessage().toString().trim());
	}

	@Test
	public void newerVersionIsDownloadedAndHandedToTheInstaller() {
		// This device runs an older build than the one the service offers.
		shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName()).versionCode = 0;
		Dialog info = info();
		info.findViewById(R.id.btnCheckForUpdate).performClick();
		AppHost.waitFor(() -> AppHost.message() != null && AppHost.message().getButton(DialogInterface.BUTTON_POSITIVE) != null, 10000);
		assertEquals(main.getString(R.string.app_install_msg_confirm), shadowOf(AppHost.message()).getMessage().toString());
		AppHost.message().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null, 10000);
		Intent install = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(AppHost.global().getMyApkDir(), "FootballHD.apk");
		assertEquals(apk.getAbsolutePath(), install.getData().getPath());
		assertTrue(apk.length() > 0);
	}

	@Test
	public void fullScreenPlayerPlaysThePathItIsGiven() {
		String path = "http://media-service.example:8080/stream/movie5001.mp4";
		Intent intent = new Intent(main, VideoPlayerActivity.class).putExtra("VIDEO_PATH", path);
		VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
		ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.videoPlayer));
		assertEquals(path, video.getVideoURIString());
		assertTrue(video.getCurrentVideoState() == ShadowVideoView.START || video.getCurrentVideoState() == ShadowVideoView.RESUME);
	}
}

package com.almera.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.almera.model.global.GlobalData;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import mediaservice.MediaService;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's part of a run: the media-service stand-in, the network state, the main looper and
 * the screens the app opens itself.
 */
public final class AppHost {
	private AppHost() {
	}

	public static void startStandIn() throws Exception {
		MediaService.start(new File("stubs/media-service/data.txt"), 8080);
	}

	public static GlobalData global() {
		return (GlobalData) RuntimeEnvironment.getApplication();
	}

	public static void wifi(boolean up) {
		ConnectivityManager cm = (ConnectivityManager) global().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/** Runs the main looper, its clock a little ahead of real time, until the condition holds. */
	public static void waitFor(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Runs the main looper for a span of its own clock. */
	public static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Builds the activity that the given one started last, as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T follow(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** The device's part: Wi-Fi up, and a media player that can open the stand-in's streams. */
	public static void device() {
		wifi(true);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 100));
	}

	/** Creates the video view's surface, as the window system does once it is shown. */
	public static void surface(SurfaceView view) {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 1280, 720);
		}
	}

	/** Waits until the screen's own player plays. */
	public static void waitForPlaying(Activity screen) {
		com.almera.lib.video.VideoView video = screen.findViewById(R.id.videoPlayer);
		waitFor(video::isPlaying, 10000);
	}

	/** Waits until the screen's own player plays the item of that title. */
	public static void waitForPlaying(Activity screen, String title) {
		com.almera.lib.video.VideoView video = screen.findViewById(R.id.videoPlayer);
		android.widget.TextView prepare = screen.findViewById(R.id.txtPrepareScreenTitle);
		waitFor(() -> video.isPlaying() && title.equals(prepare.getText().toString()), 10000);
	}

	/** Lays the activity out at a TV's size, so that lists and grids make their rows. */
	public static void layout(Activity activity) {
		layout(activity.getWindow().getDecorView());
	}

	private static void layout(View root) {
		root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1280, 720);
	}

	/** Taps the grid's item at that position. */
	public static void tap(AdapterView<?> grid, int position) {
		layout(grid.getRootView());
		View row = grid.getChildAt(position - grid.getFirstVisiblePosition());
		grid.performItemClick(row, position, grid.getItemIdAtPosition(position));
	}

	/** The last message dialog shown, if it still shows, past the progress dialogs around it. */
	public static AlertDialog message() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog)) {
				return shown.get(i).isShowing() ? (AlertDialog) shown.get(i) : null;
			}
		}
		return null;
	}

	public static String waitForMessage() {
		waitFor(() -> message() != null, 10000);
		return shadowOf(message()).getMessage().toString().trim();
	}

	/** The test's own request to the stand-in, as another device would make it. */
	public static JSONObject standIn(String query) throws Exception {
		URL url = new URL("http://127.0.0.1:8080/rest/android/android_cmd.php?" + query);
		try (InputStream in = url.openStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** An account the stand-in keeps, made from another device that is then logged out again. */
	public static void account(String email, String pwd) throws Exception {
		JSONObject reply = standIn("cmd=user_register&device_name=OtherBox&login_name=" + URLEncoder.encode(email, "UTF-8")
				+ "&pwd=" + URLEncoder.encode(pwd, "UTF-8"));
		if (reply.has("UID")) {
			standIn("cmd=user_logout&uid=" + reply.getLong("UID"));
		}
	}

	/** Logs in through the user menu's login screen and follows the splash back to the menu. */
	public static void logIn(MainActivity main, String email, String pwd) throws Exception {
		account(email, pwd);
		Intent intent = new Intent(main, UserTasksActivity.class).putExtra("TAB_BUTTON_INDEX", 0);
		UserTasksActivity tasks = Robolectric.buildActivity(UserTasksActivity.class, intent).setup().get();
		((EditText) tasks.findViewById(R.id.txtEmailAddr_login)).setText(email);
		((EditText) tasks.findViewById(R.id.txtPassword_login)).setText(pwd);
		tasks.findViewById(R.id.btnLogin).performClick();
		waitFor(() -> shadowOf(tasks).peekNextStartedActivity() != null, 10000);
		Activity splash = follow(tasks);
		waitFor(() -> splash.isFinishing() && global().getUserInfo().getIsLogin(), 20000);
		idle(300);
	}

	/** Starts the launcher activity and follows the splash until the menu shows. */
	public static MainActivity launch() throws Exception {
		device();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Activity splash = follow(main);
		View wrapper = main.findViewById(R.id.layoutWrapper);
		waitFor(() -> splash.isFinishing() && wrapper.getVisibility() == View.VISIBLE, 20000);
		return main;
	}
}

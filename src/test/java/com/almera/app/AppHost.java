package com.almera.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import com.almera.model.global.GlobalData;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import mediaservice.MediaService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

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

	/** Starts the launcher activity and follows the splash until the menu shows. */
	public static MainActivity launch() throws Exception {
		wifi(true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Activity splash = follow(main);
		View wrapper = main.findViewById(R.id.layoutWrapper);
		waitFor(() -> splash.isFinishing() && wrapper.getVisibility() == View.VISIBLE, 20000);
		return main;
	}
}

/*
 * Asks the server at the resource app URL for a JSON version record. If its VERSION_CODE is above
 * this package's versionCode, the listener gets the new VERSION_NAME and a dialog offers to
 * install. Choosing install downloads the APK into the app's APK folder behind a progress dialog,
 * then hands it to the package installer. If the record is not newer, the listener is told the app
 * is up to date; a failed request, a missing field or a failed download tells neither.
 */
package com.almera.installer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.almera.app.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.almera.model.global.GlobalData;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;

import java.io.File;

/**
 * Asks the media service for the app's latest version. When it is newer than this one, offers to
 * download its APK into the APK folder and hands that to the system installer.
 */
public class SelfInstall {
	public interface SelfInstallListener {
		void onApplicationVersionChanged(SelfInstallEventArgs arg);

		void onApplicationIsUptodate();
	}

	public static class SelfInstallEventArgs {
		private String _lastVersionName;

		public SelfInstallEventArgs(String lastVersionName) {
			_lastVersionName = lastVersionName;
		}

		public String getLastVersionName() {
			return _lastVersionName;
		}
	}

	private static final String APK_NAME = "FootballHD.apk";

	private Activity _activity;
	private GlobalData _global;
	private SelfInstallListener _listener;

	public SelfInstall(Activity activity) {
		_activity = activity;
		// The Application must be a GlobalData, or this cast throws.
		_global = (GlobalData) activity.getApplication();
	}

	public void setListener(SelfInstallListener listener) {
		_listener = listener;
	}

	public void checkSoftwareUpdate() {
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(_global.getWebConfig().getResourceAppUrl() + "/version", new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					PackageInfo info = _activity.getPackageManager().getPackageInfo(_activity.getPackageName(), 0);
					// getInt and getString throw when a field is missing or of the wrong type,
					// which lands in the catch below.
					if (response.getInt("VERSION_CODE") > info.versionCode) {
						String versionName = response.getString("VERSION_NAME");
						if (_listener != null) {
							_listener.onApplicationVersionChanged(new SelfInstallEventArgs(versionName));
						}
						// The listener is told before the dialog appears.
						confirmInstall(versionName);
					} else if (_listener != null) {
						_listener.onApplicationIsUptodate();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}

	private void confirmInstall(String versionName) {
		// A dialog cannot be shown for an activity that is finishing, so the offer is dropped.
		if (_activity.isFinishing()) {
			return;
		}
		new AlertDialog.Builder(_activity)
				.setIcon(R.drawable.ic_install)
				.setTitle(_activity.getString(R.string.app_install_title) + " V. " + versionName)
				.setMessage(R.string.app_install_msg_confirm)
				.setPositiveButton(R.string.app_install_btn_install, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						download();
					}
				})
				.setNegativeButton(R.string.app_install_btn_later, null)
				.show();
	}

	private void download() {
		File dir = new File(_global.getMyApkDir());
		// Creates the folder when it is missing; the download is written into it under the fixed
		// name.
		dir.mkdirs();
		final ProgressDialog progress = new ProgressDialog(_activity);
		progress.setIcon(R.drawable.ic_install);
		progress.setTitle(R.string.app_update_title);
		progress.setMessage(_activity.getString(R.string.app_apk_download_msg));
		progress.show();
		new AsyncHttpClient().get(_global.getWebConfig().getResourceAppUrl() + "/" + APK_NAME,
				new FileAsyncHttpResponseHandler(new File(dir, APK_NAME)) {
					@Override
					public void onSuccess(int statusCode, Header[] headers, File file) {
						progress.dismiss();
						// The system picks the installer from the package-archive MIME type;
						// NEW_TASK lets the installer start in its own task.
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						_activity.startActivity(intent);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
						// A failed download only closes the progress dialog; nothing is reported.
						progress.dismiss();
					}
				});
	}
}

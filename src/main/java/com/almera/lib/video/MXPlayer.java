/*
 * Starts video playback in an external player app, identified by the MXVP and MXVP_PRO package
 * names, through an ACTION_VIEW intent started for a result. The constructor searches for an
 * installed matching package and records whether this activity's window is hardware accelerated.
 * run returns false when no matching package was found. The seek position, title, decode mode and
 * request headers go in as intent extras. Both the decode mode and whether the intent targets the
 * player explicitly come from the app config in GlobalData on each run.
 */
package com.almera.lib.video;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.almera.model.global.GlobalData;

import java.util.List;

public class MXPlayer {
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_SEEK_POSITION = "position";
    public static final String EXTRA_DECODE_MODE = "decode_mode";
    public static final String EXTRA_HEADERS = "headers";
    public static final String EXTRA_RETURN_RESULT = "return_result";
    public static final String EXTRA_SOURCE_URI = "secure_uri";

    private Activity _activity;
    private PKInfo _pkInfo;
    /**
     * A value of 1 asks for hardware decoding and 2 for software. It is kept as a byte because run
     * puts it into the intent as a byte extra.
     */
    private byte _decodeMode;
    private GlobalData _global;
    private String[] _headers;

    public MXPlayer(Activity activity) {
        _activity = activity;
        _global = (GlobalData) activity.getApplication();
        // Sent as EXTRA_HEADERS. The array alternates header name and value, so it holds two
        // headers.
        _headers = new String[] { "User-Agent", "MX Player Caller App/1.0", "Extra-Header", "911" };
        boolean isHWDecode = hasHardwareAcceleration(activity);
        if (isHWDecode) {
            _decodeMode = 1;
        } else {
            _decodeMode = 2;
        }
        // The package search runs only here and in isMXPlayerInstall(true). Call the latter to
        // search again after the player is installed or removed.
        _pkInfo = getPackageInfo();
    }

    public boolean isMXPlayerInstall(boolean reCheck) {
        if (reCheck) { _pkInfo = getPackageInfo(); }
        return isMXPlayerInstall();
    }

    public boolean isMXPlayerInstall() { return _pkInfo != null; }

    /**
     * This form discards the launch result; use the two- or three-argument form to learn whether
     * an activity started.
     */
    public void run(String videoFile) {
        run(videoFile, null);
    }

    public boolean run(String videoFile, String title) {
        return run(videoFile, title, 0);
    }

    /**
     * The seek position is added only when it is positive, so 0 or a negative value starts
     * playback at the beginning.
     */
    public boolean run(String videoFile, String title, int seek_pos) {
        boolean launched = false;

        if (_pkInfo == null) return false;

        Uri uri = Uri.parse(videoFile);

        Intent mxintent = new Intent(Intent.ACTION_VIEW);
        mxintent.setDataAndType(uri, "application/*");

        // 1. Setup seek
        if (seek_pos > 0) {
            mxintent.putExtra(EXTRA_SEEK_POSITION, seek_pos);
        }

        // 2. Setup decode mode
        //   1 = decode using HW
        //   2 = decode using SW
        if (_global.getAppConfig().getVideoDecodeMode() == 0) {
            boolean isHWDecode = hasHardwareAcceleration(_activity);
            if (isHWDecode) {
                _decodeMode = 1;
            } else {
                _decodeMode = 2;
            }
            mxintent.putExtra(EXTRA_DECODE_MODE, (byte)_decodeMode);
        } else if (_global.getAppConfig().getVideoDecodeMode() == 1) {
            mxintent.putExtra(EXTRA_DECODE_MODE, (byte)1);
        } else if (_global.getAppConfig().getVideoDecodeMode() == 2) {
            mxintent.putExtra(EXTRA_DECODE_MODE, (byte)2);
        }

        // 3. Set video title
        if (title != null && !title.isEmpty()) {
            mxintent.putExtra(EXTRA_TITLE, title);
        }

        // 4. Setup header
        mxintent.putExtra(EXTRA_HEADERS, _headers);

        mxintent.putExtra(EXTRA_SOURCE_URI, false);

        // Asks for a result, which comes back to the calling activity's onActivityResult with
        // request code 0.
        mxintent.putExtra(EXTRA_RETURN_RESULT, true);

        try {
            // Player number 2 pins the intent to the found package and its playback activity.
            // Otherwise the system resolves the intent and may show a chooser.
            if (_global.getAppConfig().getVideoPlayerNo() == 2) {
                if (_pkInfo.getPackageName().equals(MXVP)) {
                    mxintent.setPackage(MXVP);
                    mxintent.setClassName(MXVP, MXVP_PLAYBACK_CLASS);
                } else if (_pkInfo.getPackageName().equals(MXVP_PRO)) {
                    mxintent.setPackage(MXVP_PRO);
                    mxintent.setClassName(MXVP_PRO, MXVP_PRO_PLAYBACK_CLASS);
                }
            }
            // If no activity matches, startActivityForResult throws ActivityNotFoundException and
            // launched stays false.
            _activity.startActivityForResult(mxintent, 0);
            launched = true;
        } catch (ActivityNotFoundException e) {

        }
        return launched;
    }

    public static final String MXVP_PLAYBACK_CLASS = "com.mxtech.videoplayer.ad.ActivityScreen";
    public static final String MXVP_PRO_PLAYBACK_CLASS = "com.mxtech.videoplayer.ActivityScreen";
    public static final String MXVP = "com.mxtech.videoplayer.ad";
    public static final String MXVP_PRO = "com.mxtech.videoplayer.pro";

    /**
     * Returns true when the window has FLAG_HARDWARE_ACCELERATED. Otherwise it falls back to the
     * activity's manifest flag, and returns false if this activity's info cannot be found.
     */
    public boolean hasHardwareAcceleration(Activity activity) {
        boolean hwAccelerated = true;
        final Window window = activity.getWindow();
        if (window == null
                || (window.getAttributes().flags & WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED) == 0) {
            // Window not explicitly hardware accelerated, check the activity declaration
            try {
                ActivityInfo info = activity.getPackageManager().getActivityInfo(
                        activity.getComponentName(), 0);
                hwAccelerated = (info.flags & ActivityInfo.FLAG_HARDWARE_ACCELERATED) != 0;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("Chrome", "getActivityInfo(self) should not fail");
                hwAccelerated = false;
            }
        }
        return hwAccelerated;
    }

    /**
     * Scans all installed packages and keeps the first that matches either name in list order. If
     * both are installed, the result depends on that order; if neither is, it returns null.
     */
    private PKInfo getPackageInfo() {
        PKInfo pkInfo = null;
        List<PackageInfo> list = _activity.getPackageManager().getInstalledPackages(0);
        for(PackageInfo pi : list) {
            if (pi.packageName.equals(MXVP) || pi.packageName.equals(MXVP_PRO)) {
                String appName = pi.applicationInfo.loadLabel(_activity.getPackageManager()).toString();
                String packageName = pi.packageName;
                String versionName = pi.versionName;
                int versionCode = pi.versionCode;
                pkInfo = new PKInfo(appName, packageName, versionName, versionCode);
                break;
            }
        }
        return pkInfo;
    }

    /**
     * A snapshot of the matched package's label, name and version, taken when the search ran.
     */
    class PKInfo {
        private String _appName;
        private String _packageName;
        private String _versionName;
        private int _versionCode;

        public PKInfo(String appName, String packageName, String versionName, int versionCode) {
            _appName = appName;
            _packageName = packageName;
            _versionName = versionName;
            _versionCode = versionCode;
        }

        public String getAppName() { return _appName; }
        public String getPackageName() { return _packageName; }
        public String getVersionName() { return _versionName; }
        public int getVersionCode() { return _versionCode; }
    }
}

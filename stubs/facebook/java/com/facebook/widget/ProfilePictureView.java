// Stand-in for the Facebook Android SDK (sign-in is not rebuilt): shows a plain placeholder
// in place of the profile picture; it fetches nothing.
package com.facebook.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ProfilePictureView extends FrameLayout {
	public static final int SMALL = -2;
	public static final int NORMAL = -3;
	public static final int LARGE = -4;

	private String _profileId;

	public ProfilePictureView(Context context) {
		super(context);
		setBackgroundColor(Color.rgb(59, 89, 152));
	}

	public ProfilePictureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.rgb(59, 89, 152));
	}

	public ProfilePictureView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setBackgroundColor(Color.rgb(59, 89, 152));
	}

	public void setPresetSize(int size) {
	}

	public void setCropped(boolean cropped) {
	}

	public void setProfileId(String profileId) {
		_profileId = profileId;
		setContentDescription(profileId);
	}
}

package com.almera.common;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The list view of the app's layouts.
 */
public class ListView extends android.widget.ListView {
	public ListView(Context context) {
		super(context);
	}

	public ListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}

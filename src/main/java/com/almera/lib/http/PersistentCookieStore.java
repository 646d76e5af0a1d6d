package com.almera.lib.http;

import android.content.Context;

/**
 * The app's name for android-async-http's cookie store, kept in the app's preferences.
 */
public class PersistentCookieStore extends com.loopj.android.http.PersistentCookieStore {
	public PersistentCookieStore(Context context) {
		super(context);
	}
}

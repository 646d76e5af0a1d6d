package com.almera.lib.http;

/**
 * The app's name for android-async-http's JSON handler.
 */
public class JsonHttpResponseHandler extends com.loopj.android.http.JsonHttpResponseHandler {
}

package com.almera.lib.http;

/**
 * The app's name for android-async-http's text handler.
 */
public abstract class TextHttpResponseHandler extends com.loopj.android.http.TextHttpResponseHandler {
}

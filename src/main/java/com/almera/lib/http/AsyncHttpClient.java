package com.almera.lib.http;

/**
 * The app's name for android-async-http's client.
 */
public class AsyncHttpClient extends com.loopj.android.http.AsyncHttpClient {
}

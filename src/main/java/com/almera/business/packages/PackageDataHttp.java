/*
 * Wraps three server calls to the resource service URL, each a GET that carries a "cmd" value, the
 * user id and the session cookies from GlobalData. Every result reaches the single
 * OnPackageResponse listener as a JSON object plus a failure flag. Package info is cache-first:
 * requestPackage reads PackageDB on a background task, and only when nothing is stored does it
 * issue the HTTP request. A successful response is saved to PackageDB before it is forwarded. The
 * user and package-info clients are kept so they can be cancelled, while each purchase uses a
 * client that is not kept.
 */
package com.almera.business.packages;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.almera.model.PackageDB;
import com.almera.model.global.GlobalData;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class PackageDataHttp {

    private OnPackageResponse _listener;

    private GlobalData _global;
    private Context    _context;
    private PackageDB _packageDB;

    /**
     * Client of the latest package-info request, created only when PackageDB had no stored data.
     */
    private AsyncHttpClient _requestPackageHttp;
    private AsyncHttpClient _requestUserHttp;
    private Handler 	_handler;
    private Runnable    _runnable;
    private int 		_failTimes = 0;
    private RequestPackageAsync _requestPackageAsync;

    public PackageDataHttp(GlobalData global, Context context) {
        this._context = context;
        this._global  = global;
        this._packageDB = new PackageDB(context);
    }

    public void setListener(OnPackageResponse listener) {
        this._listener = listener;
    }

    /**
     * Any earlier user request is cancelled first, so only the latest one can reach onUserInfo.
     */
    public void requestUser() {
        cancelRequestUser();

        RequestParams params = new RequestParams();
        params.put("cmd", "get_user");
        params.put("uid", _global.getUserInfo().getUserId());

        _requestUserHttp = new AsyncHttpClient();
        _requestUserHttp.setCookieStore(_global.getCookieStore());
        _requestUserHttp.get (_global.getWebConfig().getResServiceUrl(), params, new HttpResponseGetUserHandler());
    }

    public void cancelRequestUser()
    {
        if (_requestUserHttp != null)
            _requestUserHttp.cancelRequests(_context, true);

        _requestUserHttp = null;
    }

    /**
     * Only the earlier database task is cancelled here; an earlier package-info HTTP request is
     * cancelled in the new task's onPreExecute.
     */
    public void requestPackage() {
        if (_requestPackageAsync != null) {
            _requestPackageAsync.cancel(true);
            _requestPackageAsync = null;
        }

        _requestPackageAsync = new RequestPackageAsync();
        _requestPackageAsync.execute();
    }

    /**
     * Cancels the held HTTP client and the database lookup task.
     */
    public void cancelRequestPackage()
    {
        if (_requestPackageHttp != null)
            _requestPackageHttp.cancelRequests(_context, true);

        _requestPackageHttp = null;

        if (_requestPackageAsync != null)
            _requestPackageAsync.cancel(true);

        _requestPackageAsync = null;
    }

    /**
     * The client is local, so this class cannot cancel a purchase. The outcome arrives through
     * onPackageBuy.
     */
    public void buyPackage(long packageId) {

        RequestParams params = new RequestParams();
        params.put("cmd", "topup_buy_package");
        params.put("uid", _global.getUserInfo().getUserId());
        params.put("pk_id", packageId);

        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        asyncHttpClient.setCookieStore(_global.getCookieStore());
        asyncHttpClient.get (_global.getWebConfig().getResServiceUrl(), params, new HttpResponsePackageBuyHandler());
    }

    private class HttpResponsePackageInfoHandler extends JsonHttpResponseHandler {

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject obj) {

            // The response is saved before the listener runs, so the next requestPackage is
            // answered from PackageDB without a network call.
            _packageDB.storeJSONData(obj.toString());

            if (_listener != null) {
                _listener.onPackageInfo(obj, false);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String res, Throwable error) {
            whenFail();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject obj)
        {
            whenFail();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable error, JSONArray jsonArray)
        {
            whenFail();
        }

        /**
         * All three failure overloads (text, object or array body) end here and report a null
         * object with isFailed set to true.
         */
        private void whenFail()
        {
            if (_listener != null) {
                _listener.onPackageInfo(null, true);
            }
        }
    }

    private class HttpResponseGetUserHandler extends JsonHttpResponseHandler {

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject obj) {
            if (_listener != null) {
                _listener.onUserInfo(obj, false);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String res, Throwable error) {
            whenFail();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject obj)
        {
            whenFail();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable error, JSONArray jsonArray)
        {
            whenFail();
        }

        private void whenFail()
        {
            if (_listener != null) {
                _listener.onUserInfo(null, true);
            }
        }
    }

    private class HttpResponsePackageBuyHandler extends JsonHttpResponseHandler {

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject obj) {
            if (_listener != null) {
                _listener.onPackageBuy(obj, false);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String res, Throwable error) {
            whenFail();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject obj) {
            whenFail();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable error, JSONArray jsonArray) {
            whenFail();
        }

        private void whenFail() {
            if (_listener != null) {
                _listener.onPackageBuy(null, true);
            }
        }
    }

    /**
     * Reads stored package JSON off the UI thread, then either delivers it or falls back to a
     * network request.
     */
    private class RequestPackageAsync extends AsyncTask<Void, Void, Void> {

        private String _jsonData;

        @Override
        public void onPreExecute() {
            // Only the previous request's client: the task itself is the one now held.
            if (_requestPackageHttp != null)
                _requestPackageHttp.cancelRequests(_context, true);
        }

        @Override
        protected Void doInBackground(Void... param) {
            _jsonData = _packageDB.getJSONData();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // A null result means nothing is stored, so the package info is requested from the
            // server.
            if (_jsonData == null) {
                RequestParams params = new RequestParams();
                params.put("cmd", "topup_get_package_info");
                params.put("uid", _global.getUserInfo().getUserId());

                _requestPackageHttp = new AsyncHttpClient();
                _requestPackageHttp.setCookieStore(_global.getCookieStore());
                _requestPackageHttp.get (_global.getWebConfig().getResServiceUrl(), params, new HttpResponsePackageInfoHandler());
            }
            else {
                try {
                    if (_listener != null) {
                        // The JSON is parsed only when a listener is set. If parsing throws, the
                        // exception is swallowed and the listener is not called at all.
                        JSONObject objJson = new JSONObject(_jsonData);
                        _listener.onPackageInfo(objJson, false);
                    }
                }
                catch (Exception ex) {
                    ;
                }
            }
        }
    }

    /**
     * Each callback receives either the parsed response with isFailed false, or null with isFailed
     * true.
     */
    public interface OnPackageResponse {

        void onUserInfo    (JSONObject object, boolean isFailed);
        void onPackageInfo (JSONObject object, boolean isFailed);
        void onPackageBuy  (JSONObject object, boolean isFailed);
    }

}

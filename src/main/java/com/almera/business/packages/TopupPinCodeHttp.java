/*
 * Sends PIN-code topup requests and polls the signed-in user's transaction list over HTTP,
 * reporting each step to a single OnTopupPinCodeHttpResponse listener. topup encrypts the card
 * number and the app id, hex-encodes them and issues one GET, whose result arrives through
 * HttpResponseTopupHandler. startFetchTrans starts a loop: fetchTrans requests the current page,
 * and HttpResponseFetchTransHandler reposts _runnable 20 s after a success or 5 s after a failure.
 * stopFetchTrans ends the loop. All of these methods share the polling state and the Handler.
 */
package com.almera.business.packages;

import android.os.Handler;

import com.almera.common.Device;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.almera.model.global.GlobalData;
import com.almera.security.AESEncryption;

import org.apache.http.Header;
import org.json.JSONObject;

public class TopupPinCodeHttp {
    private GlobalData _global;
    private OnTopupPinCodeHttpResponse _listener;

    /**
     * Set only between startFetchTrans and stopFetchTrans; the fetch handlers schedule the next
     * request only while it is true.
     */
    private boolean _fetch;
    /**
     * Delay before the next poll after a successful fetch: 1000 * 20 = 20000 ms.
     */
    private int _timing = 1000 * 20;
    /**
     * Counts consecutive fetch failures; a success, startFetchTrans, stopFetchTrans and
     * setTransPageNo each reset it to 0.
     */
    private int _failTimes = 0;
    private int _maxFailTimes = 5;

    /**
     * Sent as page_no on every fetch; starts at 1.
     */
    private int _transPageNo = 1;


    private AESEncryption _aesEncrypt = new AESEncryption();

    /**
     * new Handler() binds to the Looper of the constructing thread, so build this object on a
     * thread that has one, such as the main thread; polls and retries run there.
     */
    private Handler _handler;

    public TopupPinCodeHttp(){
        _handler = new Handler();
    }

    /**
     * Use this constructor before topup or fetchTrans. The no-argument one leaves global null, and
     * both would then fail.
     */
    public TopupPinCodeHttp(GlobalData global)
    {
        this();
        _global = global;
    }

    // Event Listener
    public void setListener(OnTopupPinCodeHttpResponse listener) {
        _listener = listener;
    }

    /**
     * Each method is called only when a listener is set; the begin methods fire right after a
     * request is queued, before its response.
     */
    public interface OnTopupPinCodeHttpResponse {
        void onBeginPinCodeTopup();
        void onTopupPinCodeResponse(JSONObject json, boolean isHttpError);

        void onBeginTopupPinCodeFetchTrans();
        void onTopupPinCodeTransFetch(JSONObject json);
    }

    // Fetch Trans
    public void startFetchTrans()
    {
        _fetch = true;
        _failTimes = 0;

        fetchTrans();
    }

    public void stopFetchTrans()
    {
        _fetch = false;
        _failTimes = 0;

        // Removes queued polls and retries only. A fetch already in flight still calls back, but
        // neither its success nor its failure reschedules because _fetch is false.
        _handler.removeCallbacks(_runnable);
    }

    /**
     * Only changes the page used by the next fetch, polled or direct; it does not start one.
     */
    public void setTransPageNo(int pageNo)
    {
        _failTimes = 0;

        _transPageNo = pageNo;
    }

    public void topup(String cardNo)
    {
        try {
            RequestParams params = new RequestParams();
            params.put("cmd", "topup_pincode");
            params.put("uid", _global.getUserInfo().getUserId());
            // The card number and the app id are sent only as hex of their AES-encrypted bytes.
            params.put("card_no", AESEncryption.bytesToHex(_aesEncrypt.encrypt(cardNo)));

            params.put("app_id", AESEncryption.bytesToHex(_aesEncrypt.encrypt(Device.getAppId())));

            AsyncHttpClient client = new AsyncHttpClient();
            client.setCookieStore(_global.getCookieStore());
            client.get(_global.getWebConfig().getResServiceUrl(), params, new HttpResponseTopupHandler());

            if(_listener != null)
                _listener.onBeginPinCodeTopup();

        }catch (Exception e) {
        }
    }

    /**
     * A parsed JSON object reaches the listener with isHttpError false; all three failure
     * overloads report null with isHttpError true and never retry.
     */
    private class HttpResponseTopupHandler extends JsonHttpResponseHandler {

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject obj) {
            if(_listener != null)
                _listener.onTopupPinCodeResponse(obj, false);
        }


        @Override
        public void onFailure(int statusCode, Header[] headers, java.lang.String responseString, java.lang.Throwable throwable) {
            whenFail();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, java.lang.Throwable throwable, org.json.JSONArray errorResponse) {
            whenFail();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, java.lang.Throwable throwable, org.json.JSONObject errorResponse) {
            whenFail();
        }

        private void whenFail()
        {
            if(_listener != null)
                _listener.onTopupPinCodeResponse(null, true);
        }
    }

    public void fetchTrans()
    {
        // A fetch replaces any queued poll or retry, so only one polling chain runs.
        _handler.removeCallbacks(_runnable);

        RequestParams params = new RequestParams();
        params.put("cmd", "topup_pincode_get_trans");
        params.put("uid", _global.getUserInfo().getUserId());
        params.put("page_no", _transPageNo);

        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(_global.getCookieStore());
        client.get(_global.getWebConfig().getResServiceUrl(), params, new HttpResponseFetchTransHandler());

        if(_listener != null)
            _listener.onBeginTopupPinCodeFetchTrans();
    }

    private class HttpResponseFetchTransHandler extends JsonHttpResponseHandler {


        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject obj) {

            // A success clears the failure count, so five more failures in a row are needed before
            // the loop stops.
            _failTimes = 0;

            // The next poll is queued before the listener sees the data, so listener code runs
            // while a fetch is already pending.
            if(_fetch)
                _handler.postDelayed(_runnable, _timing);

            if(_listener != null)
                _listener.onTopupPinCodeTransFetch(obj);
        }


        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            whenFail();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, org.json.JSONArray errorResponse) {
            whenFail();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, org.json.JSONObject errorResponse) {
            whenFail();
        }

        // Retries after a short delay until the fail limit is reached
        private void whenFail()
        {
            _failTimes ++;

            // While polling, with a limit of 5, failures 1 to 4 retry after 5 s. The fifth stops
            // the loop until startFetchTrans or another fetchTrans call.
            if(_fetch && _failTimes < _maxFailTimes)
                _handler.postDelayed(_runnable, 1000 * 5);
        }
    }

    /**
     * Every poll and retry posts this same object, so one removeCallbacks call on it cancels all
     * pending fetches.
     */
    private Runnable _runnable = new Runnable() {
        @Override
        public void run() {
            fetchTrans();
        }
    };
}

/*
 * Sends Truemoney card topups and polls the signed-in user's Truemoney transaction list over HTTP,
 * reporting to one OnTopupTruemoneyResponse listener. topup sends the AES-encrypted, hex-encoded
 * card number with cmd true_money_topup, and HttpResponseTopupHandler passes the result on.
 * startFetchTrans starts a loop in which fetchTrans requests page _transPageNo with cmd
 * true_money_get_trans. HttpResponseFetchTransHandler reposts _runnable 20 s after a success or 5
 * s after a failure, until stopFetchTrans or a fifth failure in a row. The polling methods share
 * the flag, the counter, the page number and the Handler.
 */
package com.almera.business.packages;

import android.os.Handler;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.almera.model.global.GlobalData;
import com.almera.security.AESEncryption;

import org.apache.http.Header;
import org.json.JSONObject;

public class TopupTruemoney {
    private GlobalData _global;
    private OnTopupTruemoneyResponse _listener;

    /**
     * The fetch handlers reschedule only while this is true; startFetchTrans sets it and
     * stopFetchTrans clears it.
     */
    private boolean _fetch;
    /**
     * Poll interval after a success: 1000 * 20 = 20000 ms.
     */
    private int _timing = 1000 * 20;
    /**
     * Consecutive fetch failures, compared against _maxFailTimes; topup failures never touch it.
     */
    private int _failTimes = 0;
    private int _maxFailTimes = 5;

    /**
     * Page sent as page_no; setTransPageNo changes it for the next fetch without sending one.
     */
    private int _transPageNo = 1;

    private AESEncryption _aesEncrypt = new AESEncryption();

    /**
     * Created by new Handler() on the constructing thread, which must have a Looper; all delayed
     * fetches run on that thread.
     */
    private Handler _handler;

    public TopupTruemoney(){
        _handler = new Handler();
    }

    /**
     * Pass global here. The no-argument constructor leaves it null, and topup or fetchTrans would
     * then fail.
     */
    public TopupTruemoney(GlobalData global)
    {
        this();
        _global = global;
    }

    // Event Listener
    public void setListener(OnTopupTruemoneyResponse listener) {
        _listener = listener;
    }

    /**
     * Called only when a listener is set; the begin callbacks fire as soon as a request is queued.
     */
    public interface OnTopupTruemoneyResponse {
        void onBeginTruemoneyTopup();
        void onTruemoneyTopupResponse(JSONObject json, boolean isHttpError);

        void onBeginTruemoneyFetchTrans();
        void onTopupTruemoneyTransReceived(JSONObject json);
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

        // Cancels queued polls and retries only. A fetch in flight will not reschedule on success
        // or failure, since _fetch is now false.
        _handler.removeCallbacks(_runnable);
    }

    public void setTransPageNo(int pageNo)
    {
        _failTimes = 0;

        _transPageNo = pageNo;
    }

    public void topup(String cardNo)
    {
        try {
            RequestParams params = new RequestParams();
            // Unlike the PIN-code topup, only the uid and the encrypted card number go with this
            // command.
            params.put("cmd", "true_money_topup");
            params.put("uid", _global.getUserInfo().getUserId());
            params.put("card_no", AESEncryption.bytesToHex(_aesEncrypt.encrypt(cardNo)));

            AsyncHttpClient client = new AsyncHttpClient();
            client.setCookieStore(_global.getCookieStore());
            client.get(_global.getWebConfig().getResServiceUrl(), params, new HttpResponseTopupHandler());

            if(_listener != null)
                _listener.onBeginTruemoneyTopup();

        }catch (Exception e) {
        }
    }

    /**
     * A success passes the JSON object with isHttpError false; each of the three failure overloads
     * passes null with isHttpError true, with no retry.
     */
    private class HttpResponseTopupHandler extends JsonHttpResponseHandler {


        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject obj) {

            if(_listener != null)
                _listener.onTruemoneyTopupResponse(obj, false);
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
                _listener.onTruemoneyTopupResponse(null, true);
        }
    }

    public void fetchTrans()
    {
        // A fetch replaces any queued poll or retry, so only one polling chain runs.
        _handler.removeCallbacks(_runnable);

        RequestParams params = new RequestParams();
        params.put("cmd", "true_money_get_trans");
        params.put("uid", _global.getUserInfo().getUserId());
        params.put("page_no", _transPageNo);

        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(_global.getCookieStore());
        client.get(_global.getWebConfig().getResServiceUrl(), params, new HttpResponseFetchTransHandler());

        if(_listener != null)
            _listener.onBeginTruemoneyFetchTrans();
    }

    private class HttpResponseFetchTransHandler extends JsonHttpResponseHandler {


        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject obj) {

            // A success restarts the failure count, so the next five failures in a row are allowed
            // before the loop ends.
            _failTimes = 0;

            // Scheduling happens before the listener call, so a poll is already pending while the
            // listener handles the data.
            if(_fetch)
                _handler.postDelayed(_runnable, _timing);

            if(_listener != null)
                _listener.onTopupTruemoneyTransReceived(obj);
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

            // While polling, failures 1 to 4 retry after 5000 ms. The fifth ends the loop until
            // startFetchTrans or another fetchTrans call.
            if(_fetch && _failTimes < _maxFailTimes)
                _handler.postDelayed(_runnable, 1000 * 5);
        }
    }

    /**
     * One shared object for polls and retries, which lets a single removeCallbacks clear every
     * queued fetch.
     */
    private Runnable _runnable = new Runnable() {
        @Override
        public void run() {
            fetchTrans();
        }
    };
}

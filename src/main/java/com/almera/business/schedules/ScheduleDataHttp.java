/*
 * Fetches the schedule list and single-program video details from the resource service and reports
 * them through ScheduleDataHttpListener. requestSchedules first reads JSON stored in ScheduleDB
 * and sends get_schedules only when none is stored. Either way the JSON ends up in
 * _jsonObjSchedules and is parsed into groups on an AsyncTask, whose result goes to
 * onScheduleDataResponse. requestVideoLink cancels any earlier program request and sends
 * get_program, and parseJSONVideoLinkData fills one shared ScheduleData before
 * onScheduleProgramResponse. Both requests use the global cookie store.
 */
package com.almera.business.schedules;

import android.content.Context;
import android.os.AsyncTask;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.almera.lib.video.VideoSrcData;
import com.almera.lib.video.VideoUtil;
import com.almera.model.ScheduleDB;
import com.almera.model.global.GlobalData;
import com.almera.security.AESEncryption;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class ScheduleDataHttp {
  private AsyncHttpClient _httpClientRequestScheduleData;
  private AsyncHttpClient _httpClientRequestVideoLink;
  private GlobalData _global;
  private Context _context;
  private ScheduleDB _scheduleDB;
  /**
   * A single instance is reused for every program response and is overwritten without clear.
   * Fields that the VIDEO_SRC_OBJ branch does not set keep the values of an earlier MATCH
   * response, and the listener receives the same object each time.
   */
  private ScheduleData _currScheduleData;
  private AESEncryption _aesEncrypt;
  /**
   * Hex form of the AES encryption of the constant "VIP", sent as the flag parameter for VIP
   * users.
   */
  private String _channelFlag;
  /**
   * Set from the cache or the HTTP response just before the parsing task starts, and read by that
   * task on its background thread.
   */
  private JSONObject _jsonObjSchedules;
  private ScheduleDataHttpListener _listener;

  public ScheduleDataHttp(GlobalData global, Context context) {
    this._global = global;
    this._context = context;
    this._scheduleDB = new ScheduleDB(context);
    this._currScheduleData = new ScheduleData();

    try {
      this._aesEncrypt = new AESEncryption();
      this._channelFlag = AESEncryption
          .bytesToHex(this._aesEncrypt.encrypt("VIP"));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void setListener(ScheduleDataHttpListener listener) {
    this._listener = listener;
  }

  /**
   * Cancels requests tied to _context on the last program client, interrupting them, and swallows
   * any exception.
   */
  public void cancelRequestVideoLink() {
    try {
      if (this._httpClientRequestVideoLink != null) {
        this._httpClientRequestVideoLink.cancelRequests(this._context, true);
      }
    } catch (Exception e) {

    }

  }

  /**
   * 
   * @param channelId
   *          : la id cua dai phat song
   */
  public void requestVideoLink(long programId, long channelId, long videoSrcId) {
    // Only one program request runs at a time, because each call cancels the previous one before
    // starting.
    this.cancelRequestVideoLink();
    RequestParams params = new RequestParams();
    params.put("uid", this._global.getUserInfo().getUserId());
    params.put("cmd", "get_program");
    params.put("pg_id", programId);
    params.put("ch_id", channelId);
    params.put("video_src_id", videoSrcId);

    // VIP users send the encrypted flag; everyone else sends an empty value.
    if (this._global.getUserInfo().getIsVIP()) {
      params.put("flag", this._channelFlag);
    } else {
      params.put("flag", "");
    }

    AsyncHttpClient httpClient = new AsyncHttpClient();
    this._httpClientRequestVideoLink = httpClient;
    this._httpClientRequestVideoLink.setCookieStore(this._global
        .getCookieStore());

    this._httpClientRequestVideoLink.get(this._global.getWebConfig()
        .getResServiceUrl(), params, new HttpResponseVideoLinkHandler());

    // The begin callback fires once the request is queued, not when it completes.
    if (this._listener != null) {
      this._listener.onScheduleProgramBeginRequest();
    }
  }

  /**
   * Success bodies go to parseJSONVideoLinkData. Failures of every body type go to whenFail, which
   * does nothing, so a failed request produces no listener callback.
   */
  private class HttpResponseVideoLinkHandler extends JsonHttpResponseHandler {
    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject obj) {
      parseJSONVideoLinkData(obj);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers,
        String responseString, Throwable throwable) {
      whenFail();
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable error,
        JSONObject errorResponse) {
      whenFail();
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable error,
        JSONArray errorResponse) {
      whenFail();
    }

    private void whenFail() {
    }
  }

  /**
   * If IS_SUCCESS is false, nothing is reported. If access is denied, the listener gets the raw
   * JSON with null item and sources. Otherwise the shared item is filled and passed on with the
   * parsed ALL_VIDEO_SRC list, which is null when that key is absent. Any missing key throws a
   * JSONException that is swallowed, and then no callback follows.
   */
  private void parseJSONVideoLinkData(JSONObject jsonData) {
    try {
      boolean isSuccess = jsonData.getBoolean("IS_SUCCESS");
      if (isSuccess) {
        boolean allowToAccessRes = jsonData
            .getBoolean("ALLOWED_TO_ACCESS_RESOURCE");

        if (allowToAccessRes) {
          ArrayList<VideoSrcData> allVideoSrcData = null;
          if(jsonData.has("ALL_VIDEO_SRC")) allVideoSrcData = VideoUtil.allVideoSrcJsonStrToVideoSrcData(jsonData.getJSONArray("ALL_VIDEO_SRC"));
         
          // With MATCH present, channel, program id and name come from the top level, and the
          // unpublish flags and source come from MATCH. Without it, only channel, source and
          // source unpublish come from VIDEO_SRC_OBJ.
          if (jsonData.has("MATCH")) {
            JSONObject jsonProgram = jsonData.getJSONObject("MATCH");
            this._currScheduleData.setAllowAccessToResource(jsonData
                .getBoolean("ALLOWED_TO_ACCESS_RESOURCE"));
            this._currScheduleData.setProgramUnpublish(jsonProgram
                .getInt("UNPUBLISH"));
            this._currScheduleData.setVideoSrcUnpublish(jsonProgram
                .getInt("VIDEO_SRC_UNPUBLISH"));
            this._currScheduleData.setChannelId(jsonData.getLong("TV_ID"));
            this._currScheduleData.setProgramId(jsonData.getLong("PROGRAM_ID"));
            this._currScheduleData.setTitle(jsonData.getString("PROGRAM_NAME"));
            this._currScheduleData
                .setVideoSrc(jsonProgram.getString("VIDEO_SRC"));
            this._currScheduleData.setVideoSrcId(jsonProgram
                .getLong("VIDEO_SRC_ID"));
          } else {
            JSONObject jsonProgram = jsonData.getJSONObject("VIDEO_SRC_OBJ");
            this._currScheduleData.setAllowAccessToResource(jsonData
                .getBoolean("ALLOWED_TO_ACCESS_RESOURCE"));
            this._currScheduleData.setVideoSrcUnpublish(jsonProgram
                .getInt("VIDEO_SRC_UNPUBLISH"));
            this._currScheduleData.setChannelId(jsonProgram.getLong("TV_ID"));
            this._currScheduleData
                .setVideoSrc(jsonProgram.getString("VIDEO_SRC"));
            this._currScheduleData.setVideoSrcId(jsonProgram
                .getLong("VIDEO_SRC_ID"));
          }
          if (this._listener != null) {
            this._listener.onScheduleProgramResponse(jsonData,
                this._currScheduleData, allVideoSrcData);
          }
        } else {
          if (this._listener != null) {
            this._listener.onScheduleProgramResponse(jsonData, null, null);
          }
        }
        
        
      }
    } catch (Exception e) {

    }
  }

  /**
   * Stored JSON skips the network: the stored string is parsed and handed straight to the parsing
   * task. If that string fails to parse, the failure is swallowed after the begin callback, so no
   * response callback follows.
   */
  public void requestSchedules() {
    String jsonData = this._scheduleDB.getJSONData();
    if (jsonData == null) {
      RequestParams params = new RequestParams();
      params.put("uid", this._global.getUserInfo().getUserId());
      params.put("cmd", "get_schedules");

      AsyncHttpClient httpClient = new AsyncHttpClient();
      this._httpClientRequestScheduleData = httpClient;
      this._httpClientRequestScheduleData.setCookieStore(this._global
          .getCookieStore());

      this._httpClientRequestScheduleData.get(this._global.getWebConfig()
          .getResServiceUrl(), params, new HttpResponseRequestSchedulesHandler());

      if (this._listener != null) {
        this._listener.onScheduleDataBeginRequest();
      }
    } else {
      try {
        if (this._listener != null) {
          this._listener.onScheduleDataBeginRequest();
        }
        // The begin callback runs before parsing, so the listener hears it for cached data too.
        this._jsonObjSchedules = new JSONObject(jsonData);
        new showAllSchedulesAsyncTask().execute();
      } catch (Exception e) {

      }
    }

  }

  public void cancelRequestScheduleData() {
    try {
      if (this._httpClientRequestScheduleData != null) {
        this._httpClientRequestScheduleData.cancelRequests(this._context, true);
      }
    } catch (Exception e) {

    }
  }

  private class HttpResponseRequestSchedulesHandler extends
      JsonHttpResponseHandler {

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject obj) {
      _jsonObjSchedules = obj;
      // Stored as received, before parsing, when the service reports success.
      if (obj.optBoolean("IS_SUCCESS")) _scheduleDB.storeJSONData(obj.toString());
      // Parsing runs even when IS_SUCCESS is false; the task then returns null.
      new showAllSchedulesAsyncTask().execute();
    }

    @Override
    public void onFailure(int statusCode, Header[] headers,
        String responseString, Throwable error) {
      whenFail();
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable error,
        JSONObject errorResponse) {
      whenFail();
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable error,
        JSONArray errorResponse) {
      whenFail();
    }

    private void whenFail() {
    }
  }

  /**
   * Builds the groups off the main thread from _jsonObjSchedules, and onPostExecute hands them
   * with the JSON to the listener.
   */
  private class showAllSchedulesAsyncTask extends
      AsyncTask<Void, Object, ArrayList<ScheduleGroupData>> {
    private boolean _isSuccess;
    private boolean _isExists = false;

    @Override
    protected ArrayList<ScheduleGroupData> doInBackground(Void... params) {
      try {
        ScheduleData data;

        boolean isSuccess = _jsonObjSchedules.getBoolean("IS_SUCCESS");

        // A false IS_SUCCESS returns null with _isExists still false.
        if (!isSuccess) {
          this._isSuccess = false;
          return null;
        }

        JSONArray jsonArrAllMatches = _jsonObjSchedules
            .getJSONArray("ALL_MATCHS");
        JSONArray jsonArrAllLeagues = _jsonObjSchedules
            .getJSONArray("ALL_LEAGUES");

        int allMatchesLength = jsonArrAllMatches.length();
        int allLeaguesLength = jsonArrAllLeagues.length();

        // True when either array has entries. For example, with 0 matches and 2 leagues that both
        // hold no MATCHS, the result is an empty, non-null list.
        this._isExists = (allMatchesLength + allLeaguesLength) > 0;

        if (this._isExists) {
          ArrayList<ScheduleGroupData> allSchedules = new ArrayList<ScheduleGroupData>();

          // load coming
          int i;
          ScheduleGroupData schGroupData;
          JSONObject jsonObj;
          // Every ALL_MATCHS entry goes into one coming group. That group takes its category id
          // and title from the first entry and is added only if there is at least one entry, so 3
          // entries give a first group of 3 items.
          schGroupData = new ScheduleGroupData();
          for (i = 0; i < allMatchesLength;) {
            jsonObj = jsonArrAllMatches.getJSONObject(i);
            data = (new ScheduleData(jsonObj.getLong("PROGRAM_ID"),
                jsonObj.getLong("TV_ID"), jsonObj.getString("PROGRAM_NAME"),
                schGroupData));
            data.setCategoryId(jsonObj.getLong("CATEGORY_ID"));
            data.setCategoryName(jsonObj.getString("CATEGORY_NAME"));
            data.setStartTime(jsonObj.getString("PROGRAM_START_TIME_STR"));
            data.setImgIconName(jsonObj.getString("CATEGORY_LOGO"));
            data.setStartTS(jsonObj.getLong("PROGRAM_START_TIME_COUNT_DOWN_TS"));

            if (i == 0) {
              schGroupData.setCategoryId(data.getCategoryId());
              schGroupData.setTitle(data.getCategoryName());
              schGroupData.setIsComing(true);
              allSchedules.add(schGroupData);
            }
            schGroupData.addItem(data);
            i++;
          }

          // load matches
          JSONArray jsonArrMatches;
          long catId = 0;
          int j;
          // Each league becomes its own group, keyed by the league's CATEGORY_ID, which every item
          // in it also takes. A league with an empty MATCHS array adds no group.
          for (i = 0; i < allLeaguesLength;) {
            jsonObj = jsonArrAllLeagues.getJSONObject(i);
            catId = jsonObj.getLong("CATEGORY_ID");

            schGroupData = new ScheduleGroupData();
            jsonArrMatches = jsonObj.getJSONArray("MATCHS");
            // Reused for the current league's match count, because the coming-group count is no
            // longer needed.
            allMatchesLength = jsonArrMatches.length();
            for (j = 0; j < allMatchesLength;) {
              // jsonObj now points at the match, which is why the league's id was read into catId
              // beforehand.
              jsonObj = jsonArrMatches.getJSONObject(j);
              data = (new ScheduleData(jsonObj.getLong("PROGRAM_ID"),
                  jsonObj.getLong("TV_ID"), jsonObj.getString("PROGRAM_NAME"),
                  schGroupData));
              data.setCategoryId(catId);
              data.setCategoryName(jsonObj.getString("CATEGORY_NAME"));
              data.setStartTime(jsonObj.getString("PROGRAM_START_TIME_STR"));
              data.setImgIconName(jsonObj.getString("CATEGORY_LOGO"));
              data.setStartTS(jsonObj
                  .getLong("PROGRAM_START_TIME_COUNT_DOWN_TS"));
              if (j == 0) {
                schGroupData.setCategoryId(data.getCategoryId());
                schGroupData.setTitle(data.getCategoryName());
                schGroupData.setIsComing(false);
                allSchedules.add(schGroupData);
              }

              schGroupData.addItem(data);
              j++;
            }
            i++;
          }

          return allSchedules;
        }
        return null;
      } catch (Exception e) {
      }

      // Any JSON error mid-parse lands here and returns null, but _isExists may already be true.
      return null;
    }

    @Override
    protected void onPostExecute(ArrayList<ScheduleGroupData> result) {
      // Both branches pass the JSON and the result, so the listener can receive a null list when
      // parsing failed or there is no data.
      if (this._isExists) {
        if(_listener!=null) {
          _listener.onScheduleDataResponse(_jsonObjSchedules, result);
        }
      } else {
        // no data
        if(_listener!=null) {
          _listener.onScheduleDataResponse(_jsonObjSchedules, result);
        }
      }
    }
  }

  /**
   * Begin callbacks fire when a request is queued or stored data is found. Response callbacks
   * carry the raw JSON alongside parsed data that may be null.
   */
  public interface ScheduleDataHttpListener {
    public void onScheduleDataBeginRequest();

    public void onScheduleProgramBeginRequest();

    public void onScheduleDataResponse(JSONObject jsonData,
        ArrayList<ScheduleGroupData> allSchedules);

    public void onScheduleProgramResponse(JSONObject jsonData,
        ScheduleData currScheduleData, ArrayList<VideoSrcData> allVideoSrcData);
  }
}

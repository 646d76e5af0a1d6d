/*
 * Fetches one page of movie listings for a category, first from the local MovieDB store and
 * otherwise from the web service, and hands the resulting JSON to every registered listener. The
 * category form of fetchData prunes old stored data, then either answers synchronously from
 * storage or sends an asynchronous GET. The search form always goes to the network.
 * HttpResponseHandler stores qualifying category pages and notifies listeners on success. On
 * failure it retries by calling fetchData again until the shared _loadFailCount passes
 * _reloadTimes, and only then reports the failure.
 */
package com.almera.business.movies;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.almera.model.MovieDB;
import com.almera.model.global.GlobalData;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class HttpMovieData {

	/**
	 * Each listener gets every success and every reported failure, whether the page came from
	 * storage or the network.
	 */
	private ArrayList<IHttpMovieDataListener> _listeners;
	
	private GlobalData _global;
	
	private int _reloadTimes = 10;
	
	/**
	 * Shared by every handler this instance creates, so failures of overlapping requests add to
	 * the same count.
	 */
	private int _loadFailCount = 0;
	
	private MovieDB _movieDB;
	
	public HttpMovieData(Context context) {
		
		// The context must be the application's GlobalData object, or this cast throws
		// ClassCastException.
		_global = (GlobalData)context;
		
		_movieDB = new MovieDB(context);
		
		_listeners = new ArrayList<IHttpMovieDataListener>();
	}
	
	public HttpMovieData(Context context, int reloadTimes) {
			
		this(context);
		
		_reloadTimes = reloadTimes;
	}
	
	public void setListener(IHttpMovieDataListener listener) {
		
		// contains uses equals, so registering the same listener twice still notifies it only
		// once.
		if (!_listeners.contains(listener)) {
			
			_listeners.add(listener);
		}
	}
		
	public int getReloadTimes() {
		return _reloadTimes;
	}

	public void setReloadTimes(int reloadTimes) {
		_reloadTimes = reloadTimes;
	}

	public void fetchData(long catId, int pageNo) {
		
		_movieDB.clearOldData();
		
		final String jsonStorage = _movieDB.getJSONData(catId, pageNo);
		
		// A null result means no stored copy of this category page exists, so it is requested from
		// the web service.
		if (jsonStorage == null)
		{
			RequestParams params = new RequestParams();
			params.put("cmd", "get_movies");
			params.put("cat_id", catId);
			params.put("page_no", pageNo);
			
			AsyncHttpClient client = new AsyncHttpClient();
	    	client.setCookieStore(_global.getCookieStore());
	    	// The request completes asynchronously, so listeners hear about network results only
	    	// after fetchData has returned.
	    	client.get(_global.getWebConfig().getResServiceUrl(), params, new HttpResponseHandler(catId, pageNo));
		}
		else
		{
			try {
				
				// Stored pages reach listeners synchronously, before fetchData returns; if the
				// stored text fails to parse, the exception is swallowed and no listener is
				// called.
				JSONObject jobj = new JSONObject(jsonStorage);
				
				for (IHttpMovieDataListener listener : _listeners) {
					listener.onHttpMovieDataFetchSuccess(catId, pageNo, jobj);
				}
				
			} catch (Exception e) {}
		}
	}

	/**
	 * Never consults stored data; the handler keeps keyword and tags so that whenFail repeats this
	 * search rather than a category fetch.
	 */
	public void fetchData(String keyword, String tags, long catId, int pageNo) {
		
		RequestParams params = new RequestParams();
		params.put("cmd", "get_movies_search");
		params.put("keyword", keyword);
		params.put("tags", tags);
		params.put("cat_id", catId);
		params.put("page_no", pageNo);
		
		AsyncHttpClient client = new AsyncHttpClient();
    	client.setCookieStore(_global.getCookieStore());
    	client.get(_global.getWebConfig().getResServiceUrl(), params, new HttpResponseHandler(catId, pageNo, keyword, tags));
	}
	
	/**
	 * The handler remembers catId and pageNo, and a search's keyword and tags, so that callbacks
	 * and retries refer to the same page.
	 */
	private class HttpResponseHandler extends JsonHttpResponseHandler {
		
		private long _catId;
		
		private int _pageNo;
		
		private String _keyword;
		
		private String _tags;
		
		public HttpResponseHandler() {
		}
		
		public HttpResponseHandler(long catId, int pageNo, String keyword, String tags) {
			this(catId, pageNo);
			_keyword = keyword;
			_tags = tags;
		}
		
		public HttpResponseHandler(long catId, int pageNo) {
			this();
			_catId = catId;	
			_pageNo = pageNo;
		}
		
		@Override
	    public void onSuccess(int statusCode, Header[] headers, JSONObject obj) {
			
	    	// Any success resets the shared count, even when other requests of this instance are
	    	// still failing.
	    	_loadFailCount = 0;
	    	try {	    		
	    		/**
	    		 * Store data in db
	    		 */
	    		if (_catId > 0 && obj.getJSONObject("PAGGER").getInt("VIDEO_COUNT") > 0) {	    			
						
					_movieDB.storeJSONData(obj.toString(), _catId, _pageNo);
				}	    		
	    		for (IHttpMovieDataListener listener : _listeners) {
					listener.onHttpMovieDataFetchSuccess(_catId, _pageNo, obj);
				}
	    		
	    	} catch (Exception e) {
	    		// An exception thrown by a listener in the loop above also lands here, so
	    		// listeners then receive a fail call for the same page.
	    		for (IHttpMovieDataListener listener : _listeners) {
					listener.onHttpMovieDataFetchFail(_catId, _pageNo);
				}
	    	}
	    }
		
		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString,
				Throwable throwable) {
			
			// All three failure overloads funnel into whenFail, so text, object and array error
			// bodies are counted alike.
			whenFail();
		}
		
		@Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            
            whenFail();
        }
		
		@Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
            
            whenFail();
        }
		
		/**
		 * With _reloadTimes at 10, failures 1 to 10 retry and the 11th reports failure. With 0,
		 * the first failure reports at once.
		 * The count starts again after a success or a reported failure.
		 */
		private void whenFail() {
			_loadFailCount++;
			
			if (_loadFailCount > _reloadTimes) {
				_loadFailCount = 0;
				
				for (IHttpMovieDataListener listener : _listeners) {
					listener.onHttpMovieDataFetchFail(_catId, _pageNo);
				}
			}
			else if (_keyword != null) {
				fetchData(_keyword, _tags, _catId, _pageNo);
			}
			else {
				// Retrying through fetchData checks stored data again before going back to the
				// network.
				fetchData(_catId, _pageNo);
			}
		}
	}
	
	/**
	 * Both callbacks are empty, so a subclass can override just the one it needs; being an inner
	 * class, it needs an enclosing HttpMovieData instance to be created.
	 */
	public class OnHttpFetchCompleted implements IHttpMovieDataListener {

		@Override
		public void onHttpMovieDataFetchSuccess(long catId, int pageNo,
				JSONObject jsonMovieObj) {
			
		}

		@Override
		public void onHttpMovieDataFetchFail(long catId, int pageNo) {
			
		}
		
	}
}

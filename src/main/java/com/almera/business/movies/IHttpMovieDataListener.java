/*
 * Callbacks HttpMovieData uses to report the JSON of a fetched movie page, or a failed fetch, for
 * a category and page.
 */
package com.almera.business.movies;

import org.json.JSONObject;

public interface IHttpMovieDataListener {
	
	public void onHttpMovieDataFetchSuccess(long catId, int pageNo, JSONObject jsonMovieObj);
	
	public void onHttpMovieDataFetchFail(long catId, int pageNo);
}

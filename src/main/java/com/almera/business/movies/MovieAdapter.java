/*
 * Binds MovieData items to list rows that show a poster, the title, the year and a sound-language
 * flag, and fills in posters in the background. getView uses the ImageLoad in-memory cache first.
 * On a miss, a LoadImageDataTask checks that cache again and then MovieDB by movie id. If neither
 * has the bytes, it queues a network download with ImageLoad, whose result returns through
 * onLoadImageSuccess. Because rows are recycled, the poster view's tag holds the MovieData it
 * currently shows, and both the task and the callback compare against it before touching the view.
 */
package com.almera.business.movies;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.almera.app.R;
import com.almera.common.ImageLoad;
import com.almera.common.ImageView;
import com.almera.common.ListAdapterBase;
import com.almera.common.Util;
import com.almera.model.MovieDB;
import com.almera.model.global.GlobalData;

import java.util.Hashtable;

public class MovieAdapter extends ListAdapterBase<MovieData> implements ImageLoad.ImageLoadCompleteListener {

	private ImageLoad _imageLoad;
	
	/**
	 * Holds only the most recently created row holder, so clearCache recycles that one row's
	 * poster.
	 */
	private ViewHolder _viewHolder;

	private MovieDB _movieDB;
	
	private LoadImageDataTask _loadImgAsync;
	
	private GlobalData _global;
	
	/**
	 * One connection shared by all poster tasks; the first LoadImageDataTask opens it and release
	 * closes it.
	 */
	private SQLiteDatabase _db;
	
	public MovieAdapter(Context context) {
		
		super(context);
		
		_global = (GlobalData)context;
		
		_movieDB = new MovieDB(context);		
		
		_imageLoad = new ImageLoad(5);
		// Download results from ImageLoad come back to this adapter through onLoadImageSuccess and
		// onLoadImageFail.
		_imageLoad.setListener(this);

		_movieDB.clearOldData();
	}
	
	@Override
	public void clear() {		
		super.clear();
	}
	
	public void release() {
		if (_db != null) {
			_db.close();
		}
	}
	
	public void clearCache() {		
		_imageLoad.clearCache();
		
		if (_viewHolder != null) {
			_viewHolder.imgPoster.recycle();
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View view = super.getView(position, convertView, parent);		
		
		MovieData data = (MovieData)getItem(position);		
		
		ViewHolder holder;
		
		// A recycled view already carries its ViewHolder, so the view lookups and the background
		// alpha run once per row view.
		if (view.getTag() == null) {
			
			holder = new ViewHolder();
			
			holder.imgPoster = (ImageView)view.findViewById(R.id.imgPoster);
			
			holder.pgbPosterLoading = (ProgressBar)view.findViewById(R.id.pgbPosterLoading);
			
			holder.layoutMovieBg = (ViewGroup)view.findViewById(R.id.layoutMovieBg);
			// Drawable alpha ranges from 0 to 255, so 166 leaves the background about 65% opaque.
			holder.layoutMovieBg.getBackground().setAlpha(166);
			
			holder.txtMovieTitle = (TextView)view.findViewById(R.id.txtMovieTitle);
			holder.txtMovieWeight = (TextView)view.findViewById(R.id.txtMovieWeight);
			holder.txtMovieYear = (TextView)view.findViewById(R.id.txtMovieYear);
			holder.imgSoundNoFilm = (ImageView)view.findViewById(R.id.imgSoundNoFilm);
					
			_viewHolder = holder;
			
			view.setTag(holder);
		}
		else {
			
			holder = (ViewHolder)view.getTag();
		}
		
		// Resetting to the placeholder and showing the spinner first keeps a recycled row from
		// showing the previous movie's poster while the new one loads.
		holder.imgPoster.setImageResource(R.drawable.film_empty);
		holder.imgPoster.setContentDescription(data.getTitle());
		holder.pgbPosterLoading.setVisibility(View.VISIBLE);
		
		holder.txtMovieTitle.setText(data.getTitle());
		holder.txtMovieYear.setText(data.getYear());
		holder.txtMovieWeight.setVisibility(View.GONE);
		
		// Must be non-null, because equals is called on it. An empty string hides the flag, "sp"
		// and "es" share icon_flag_es, and any other code falls back to icon_flag_en.
		String imgFlagSound = data.getSound();
		
		if (imgFlagSound.equals("")) {
			holder.imgSoundNoFilm.setVisibility(View.GONE);
		}
		else {			
			
			Drawable imgFlagSoundDrawable;
			
			if (imgFlagSound.equals("th")) {
				imgFlagSoundDrawable = getDrawableByName("icon_flag_th", getContext());
			}
			else if (imgFlagSound.equals("en")) {
				imgFlagSoundDrawable = getDrawableByName("icon_flag_en", getContext());
			}
			else if (imgFlagSound.equals("cn")) {
				imgFlagSoundDrawable = getDrawableByName("icon_flag_cn", getContext());
			}
			else if (imgFlagSound.equals("jp")) {
				imgFlagSoundDrawable = getDrawableByName("icon_flag_jp", getContext());
			}
			else if (imgFlagSound.equals("kr")) {
				imgFlagSoundDrawable = getDrawableByName("icon_flag_kr", getContext());
			}
			else if (imgFlagSound.equals("sp") || imgFlagSound.equals("es")) {
				imgFlagSoundDrawable = getDrawableByName("icon_flag_es", getContext());
			}
			else {
				imgFlagSoundDrawable = getDrawableByName("icon_flag_en", getContext());
			}
			
			holder.imgSoundNoFilm.setImageDrawable(imgFlagSoundDrawable);
			holder.imgSoundNoFilm.setVisibility(View.VISIBLE);
		}
		
		// Records which movie this row shows now, so late results from tasks or downloads for an
		// earlier movie can be recognised and dropped.
		holder.imgPoster.setTag(data);
		
		// The cache key is the service URL plus "?n=" plus the image name; for example, image name
		// a.jpg gives "<url>?n=a.jpg". The task and onLoadImageSuccess rebuild the same string, so
		// all three must stay identical.
		String fetchUrl = new StringBuilder(String.valueOf(_global.getWebConfig().getResServiceUrl()))
		.append("?n=")
		.append(data.getImageName())
		.toString();
					
		byte[] imgBin = _imageLoad.getImageFormCache(fetchUrl);
		if (imgBin == null) {			
			// Each cache miss starts a new task, so fast scrolling can start several tasks for one
			// row; only the task whose movie matches the tag updates it.
			new LoadImageDataTask(holder, data).execute();
		}
		else {			
			holder.imgPoster.setImageBitmap(Util.binaryToBitmap(imgBin));
			holder.pgbPosterLoading.setVisibility(View.GONE);
		}
		
		return view;
	}
			
	private class LoadImageDataTask extends AsyncTask<Void, Void, Void> {
		
		private MovieData _item;
		
		private ViewHolder _holder;
				
		private Bitmap _bmp;
		
		public LoadImageDataTask(ViewHolder holder, MovieData data) {
			
			_holder = holder;
			_item = data;
			
			// The constructor runs on the thread that calls getView, so the connection is opened
			// there rather than in doInBackground.
			if (_db == null) {
				_db = _movieDB.getConnection();
			}
		}
		
		@Override
		protected Void doInBackground(Void... param) {	
			
			try {	
				
				String fetchUrl = new StringBuilder(String.valueOf(_global.getWebConfig().getResServiceUrl()))
				.append("?n=")
				.append(_item.getImageName())
				.toString();	
				
				// Checked again in the background because another task may have filled the cache
				// since getView looked.
				byte[] imgBin = _imageLoad.getImageFormCache(fetchUrl);
				if (imgBin == null) {
					
					if (imgBin == null) {
						
						imgBin = _movieDB.getOrInsertOrUpdatePoster(_item.getId(), _item.getImageName(), null, _db);
						
						if (imgBin != null) {
							// Copying stored bytes into the memory cache lets the next getView for
							// this image skip the task.
							_imageLoad.putImageToCache(fetchUrl, imgBin);
						}
					}
				}
				
				if (imgBin != null) {
					_bmp = Util.binaryToBitmap(imgBin);
				}
			}
			catch (Exception e) {}			
			
			return null;
		}
		
		
		@Override
		protected void onPostExecute(Void result) {			
			
			MovieData holderMovieData = (MovieData)_holder.imgPoster.getTag();
			
			// Compared by id: if the row has been reused for another movie, the result is dropped
			// and the newer load owns the view.
			if (holderMovieData.getId() == _item.getId())
			{			
				if (_bmp != null)
				{
					
					_holder.imgPoster.setImageBitmap(_bmp);
					_holder.pgbPosterLoading.setVisibility(View.GONE);
					
				}
				else {
					
					// No bytes were found in the cache or in MovieDB, so a download is queued with
					// cmd get_img_movie and the image name; it finishes in onLoadImageSuccess.
					String fetchUrl = new StringBuilder(String.valueOf(_global.getWebConfig().getResServiceUrl()))
					.append("?n=")
					.append(_item.getImageName())
					.toString();
					
					Hashtable<String, String> httpParams = new Hashtable<String, String>();
					httpParams.put("cmd", "get_img_movie");
					httpParams.put("img_name", _item.getImageName());
					
					_holder.imgPoster.setTag(_item);
					_imageLoad.addImg(fetchUrl, httpParams, _holder.imgPoster);
					_imageLoad.loadImage();
				}
			}
		}
	}
	
	static class ViewHolder {
		
		ImageView imgPoster;
		ImageView imgSoundNoFilm;
		TextView txtMovieTitle;
		TextView txtMovieWeight;
		TextView txtMovieYear;
		ViewGroup layoutMovieBg;
		ProgressBar pgbPosterLoading;
	}

	/**
	 * The bytes are saved to MovieDB only while the row still shows the movie they were fetched
	 * for, so they are never kept under another movie's id.
	 */
	@Override
	public void onLoadImageSuccess(String fetchUrl, Bitmap bitmap, byte[] bitmapBinary, View view) {

		ImageView imgPoster = (ImageView)view;
		
		MovieData holderMovieData = (MovieData)imgPoster.getTag();		
		
		String checkFetchUrl = new StringBuilder(String.valueOf(_global.getWebConfig().getResServiceUrl()))
		.append("?n=")
		.append(holderMovieData.getImageName())
		.toString();
		
		// Compared by URL, which is built from the image name, because the view arrives back from
		// ImageLoad without the original MovieData.
		if (checkFetchUrl.equals(fetchUrl)) {
			_movieDB.getOrInsertOrUpdatePoster(holderMovieData.getId(), holderMovieData.getImageName(), bitmapBinary);
					
			// The spinner is found through the poster's parent, so pgbPosterLoading must be a
			// sibling of imgPoster in the row layout.
			imgPoster.setImageBitmap(bitmap);	
			
			((ViewGroup)view.getParent()).findViewById(R.id.pgbPosterLoading).setVisibility(View.GONE);
		}
	}

	/**
	 * Failures are ignored, so the placeholder and spinner stay visible.
	 */
	@Override
	public void onLoadImageFail(String fetchUrl, int reloadCount, View view) {
		
	}
}

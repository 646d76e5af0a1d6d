/*
 * Shows the series entries of one movie as list rows that all use a single poster bitmap, taken
 * from the first item's parent movie. setItems looks for the poster bytes in the ImageLoad cache
 * and then in MovieDB; if it finds them, it decodes them into _bmp and starts BitmapHueAsyncTask
 * to build six hue-shifted copies. getView fills each row and picks one of three poster states: a
 * random hue copy once the task has finished, a one-time network fetch while there is no bitmap,
 * or the plain bitmap otherwise. onLoadImageSuccess saves fetched bytes to MovieDB and starts the
 * hue task. The task's onPostExecute sets _hueFinish and refreshes every row, and clearCache
 * recycles the bitmaps and resets the hue state.
 */
package com.almera.business.movies;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.almera.app.R;
import com.almera.common.GraphicsUtils;
import com.almera.common.ImageLoad;
import com.almera.common.ImageView;
import com.almera.common.ListAdapterBase;
import com.almera.common.Util;
import com.almera.model.MovieDB;
import com.almera.model.global.GlobalData;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Random;

public class MovieSeriesAdapter extends ListAdapterBase<Series> implements ImageLoad.ImageLoadCompleteListener
{
    /**
     * Application object cast from the constructor's context; it supplies the resource service URL
     * used to build poster URLs.
     */
    private GlobalData _global;

    private MovieDB _movieDB;

    /**
     * The one poster bitmap shared by every row. It is set by setItems or onLoadImageSuccess and
     * recycled and nulled by clearCache.
     */
    private Bitmap 	_bmp;
    /**
     * Holder of the most recently created row view; only clearCache reads it, to recycle that
     * row's poster.
     */
    private ViewHolder _viewHolder;
    private Typeface _typeFaceNumeric;
    private Random _rand;

    private ImageLoad _imageLoad;

    /**
     * Six hue-shifted copies of _bmp, written on a background thread by BitmapHueAsyncTask;
     * getView reads them only once _hueFinish is true.
     */
    private Bitmap[] _bmpHue = null;
    /**
     * Index of the hue copy handed out last, so that two consecutive calls to getHueBitmap never
     * return the same copy.
     */
    private int      _prevHueIndx=0;
    /**
     * True while a network poster fetch is queued, so only one row starts a fetch. It is cleared
     * on failure, on a URL mismatch, or when the hue task finishes.
     */
    private boolean  _isDoFetchImage;
    /**
     * Becomes true in the hue task's onPostExecute, and false when a new task is constructed or
     * clearCache runs.
     */
    private boolean  _hueFinish;

    private BitmapHueAsyncTask _hueAsync;

    public MovieSeriesAdapter(Context context)
    {
        super(context);

        // The context passed in must itself be a GlobalData, otherwise this cast throws
        // ClassCastException.
        _global = (GlobalData)context;

        _movieDB = new MovieDB(context);

        _imageLoad = new ImageLoad(5);
        _imageLoad.setListener(this);

        _typeFaceNumeric =  Typeface.createFromAsset(context.getAssets(), "fonts/numeric.otf");

        _movieDB.clearOldData();


        _rand = new Random();
    }

    /**
     * _hueFinish is cleared before anything is recycled, so a later getView falls back to _bmp or
     * a fetch instead of drawing recycled hue copies. The hue copies are recycled only when _bmp
     * is non-null.
     */
    public void clearCache()
    {
        _hueFinish = false;

        _imageLoad.clearCache();

        // clear the old bitmap.
        _prevHueIndx = 0;
        if (_bmp != null)
        {
            _bmp.recycle();
            if (_bmpHue != null)
                for(Bitmap b : _bmpHue)
                    b.recycle();
            _bmp = null;
        }

        // Only the poster view of the last holder created is recycled here.
        if (_viewHolder != null) {
            ImageView imgPoster = _viewHolder.imgPoster;
            imgPoster.recycle();
        }
    }

    /**
     * Cancels the hue task with interruption; _hueAsync keeps pointing at the cancelled task.
     */
    public void release()
    {
        if (_hueAsync!=null)
            _hueAsync.cancel(true);
    }

    @Override
    public ListAdapterBase<Series> setItems(ArrayList<Series> items)
    {
        // An empty list leaves _bmp and the hue state as they were.
        if (items.size() > 0) {
            long movieId = items.get(0).getParent().getId();

            String imgServerName = items.get(0).getParent().getImageName();
            // The URL is the service URL plus "?n=" plus the image name, for example "u" and
            // "a.jpg" give "u?n=a.jpg". getView and onLoadImageSuccess build the same string, so
            // cache keys and the success check match.
            String fetchUrl = _global.getWebConfig().getResServiceUrl() + "?n=" + imgServerName;

            byte[] imgBin = _imageLoad.getImageFormCache(fetchUrl);
            // On an ImageLoad cache miss it falls back to the poster stored in MovieDB, passing no
            // image data.
            if (imgBin == null) {
                imgBin = _movieDB.getOrInsertOrUpdatePoster(movieId, imgServerName, null);
            }

            // If neither source has the poster, _bmp is not set here and getView starts a network
            // fetch instead.
            if (imgBin != null) {
                _bmp = Util.binaryToBitmap(imgBin);
                _hueAsync = new BitmapHueAsyncTask(_bmp);
                _hueAsync.execute();
            }
        }

        return super.setItems(items);
    }

    @Override
    public View getView (int position, View convertView, ViewGroup parent)
    {
        View itemView = super.getView(position, convertView, parent);
        Series movieSeries = (Series) getItem(position);
        MovieData movie = movieSeries.getParent();

        ViewHolder holder;

        // A view without a tag is a freshly created one, so its holder is built once and stored
        // with setTag for later reuse.
        if (itemView.getTag() == null) {
            holder = new ViewHolder();

            holder.imgPoster = (com.almera.common.ImageView) itemView.findViewById(R.id.imgPoster);
            holder.imgPoster.setAutoRecycle(false);
            holder.pgbPosterLoading = (ProgressBar) itemView.findViewById(R.id.pgbPosterLoading);
            holder.txtMovieWeight   = (TextView)    itemView.findViewById(R.id.txtMovieWeight);
            holder.txtMovieWeight.setTypeface(_typeFaceNumeric);
            holder.imgSoundNoFilm 	= (com.almera.common.ImageView) itemView.findViewById(R.id.imgSoundNoFilm);

            _viewHolder = holder;
            itemView.setTag(holder);
        }
        else {
            holder = (ViewHolder) itemView.getTag();
        }

        // The placeholder and spinner are reset first because a reused view still shows the
        // previous row's poster.
        holder.imgPoster.setImageResource(R.drawable.film_empty);
        holder.imgPoster.setContentDescription(movie.getTitle());

        holder.pgbPosterLoading.setVisibility(View.VISIBLE);

        holder.txtMovieWeight.setText(Integer.toString(movieSeries.getWeight()));
        holder.txtMovieWeight.setVisibility(View.VISIBLE);

        // Sound info
        String sound = movie.getSound();
        // An empty code hides the flag. "sp" and "es" share one flag, and any unlisted code shows
        // the "en" flag.
        if (sound.equals("")) {
            holder.imgSoundNoFilm.setVisibility(View.GONE);
        }
        else {
            Drawable flagImg;
            if (sound.equals("th"))
                flagImg = getDrawableByName ("icon_flag_th", getContext());
            else if (sound.equals("en"))
                flagImg = getDrawableByName ("icon_flag_en", getContext());
            else if (sound.equals("cn"))
                flagImg = getDrawableByName ("icon_flag_cn", getContext());
            else if (sound.equals("jp"))
                flagImg = getDrawableByName ("icon_flag_jp", getContext());
            else if (sound.equals("kr"))
                flagImg = getDrawableByName ("icon_flag_kr", getContext());
            else if (sound.equals("sp") || sound.equals("es"))
                flagImg = getDrawableByName ("icon_flag_es", getContext());
            else // Default
                flagImg = getDrawableByName ("icon_flag_en", getContext());

            holder.imgSoundNoFilm.setImageDrawable(flagImg);
            holder.imgSoundNoFilm.setVisibility(View.VISIBLE);
        }

        // A hue copy is used only once all six exist. Before that, the plain _bmp is shown, or the
        // placeholder and spinner stay while a fetch runs.
        if (_hueFinish) {
            holder.imgPoster.setImageBitmap(getHueBitmap(_bmp));
            holder.pgbPosterLoading.setVisibility(View.GONE);
        }
        else if (_bmp == null) {
            // Only the first row that sees no bitmap queues the fetch. Other rows keep the
            // placeholder until the hue task's notifyDataSetChanged redraws them.
            if (! _isDoFetchImage) {
                _isDoFetchImage = true;
                String imgServerName = movie.getImageName();
                String fetchUrl = _global.getWebConfig().getResServiceUrl() + "?n=" + imgServerName;
                Hashtable<String, String> httpParams = new Hashtable<String, String>();
                httpParams.put("cmd","get_img_movie");
                httpParams.put("img_name", movie.getImageName());

                // The movie is stored on the poster view so onLoadImageSuccess can recover its id
                // and image name from the view alone.
                holder.imgPoster.setTag(movie);
                _imageLoad.addImg (fetchUrl, httpParams, holder.imgPoster);
                _imageLoad.loadImage();
            }
        }
        else {
            holder.imgPoster.setImageBitmap(_bmp);
            holder.pgbPosterLoading.setVisibility(View.GONE);
        }

        return itemView;
    }

    /**
     * It draws an index from 0 to 5 and redraws until it differs from _prevHueIndx. For example,
     * with a previous index of 2, draws of 2 and then 4 return _bmpHue[4] and store 4. It returns
     * _bmp when _bmp is null or the array does not hold six entries.
     */
    private Bitmap getHueBitmap(Bitmap bmpOrigin)
    {
        Bitmap re;

        // pick a hue variant different from the previous one
        int colorIndx;
        int rand = _rand.nextInt(6 - 0) + 0;
        while(rand == _prevHueIndx) {
            rand = _rand.nextInt(6 - 0) + 0;
        }
        colorIndx = rand;
        _prevHueIndx = colorIndx;

        if (_bmp != null) {
            if (_bmpHue.length == 6) {
                re = _bmpHue[colorIndx];
            }
            else {
                re = _bmp;
            }
        }
        else {
            re = _bmp;
        }

        return re;
    }

    /**
     * The fetched bytes are stored in MovieDB before anything else. The bitmap is then shown only
     * if fetchUrl matches the URL rebuilt from the movie tagged on the view. A mismatch just
     * clears _isDoFetchImage so a later getView can fetch again.
     */
    @Override
    public void onLoadImageSuccess(String fetchUrl, Bitmap bmp, byte[] bmpBinary, View holderView)
    {
        ImageView imgPoster = (ImageView)holderView;
        MovieData movie = (MovieData)imgPoster.getTag();

        _movieDB.getOrInsertOrUpdatePoster(movie.getId(), movie.getImageName(), bmpBinary);

        final String fetchCoverUrl = _global.getWebConfig().getResServiceUrl() + "?n=" + movie.getImageName();
        if (fetchCoverUrl.equals(fetchUrl)) {
            ViewGroup parent = (ViewGroup)holderView.getParent();
            // The spinner is found through the poster's parent view, because the row's holder is
            // not available in this callback.
            parent.findViewById(R.id.pgbPosterLoading).setVisibility(View.GONE);

            imgPoster.setImageBitmap(bmp);
            _bmp = bmp;
            // An existing hue task is reused rather than replaced; a new one is created only when
            // none exists yet.
            if (_hueAsync == null)
                _hueAsync = new BitmapHueAsyncTask(_bmp);
            _hueAsync.execute();
        }
        else {
            _isDoFetchImage = false;
        }
    }

    /**
     * Clearing the flag lets the next getView call queue the fetch again; failCount is not used.
     */
    @Override
    public void onLoadImageFail(String fetchUrl, int failCount, View holderView)
    {
        _isDoFetchImage = false;
    }

    /**
     * Builds hue-shifted copies of the bitmap at 60-degree steps from 60 to 360 off the UI thread,
     * and stores them in the adapter's _bmpHue.
     */
    private class BitmapHueAsyncTask extends AsyncTask<Void, Void, Void>
    {
        private Bitmap _bmp;
        public BitmapHueAsyncTask(Bitmap bmp)
        {
            _bmp = bmp;
            // The flag is reset at construction so rows stop using old hue copies while new ones
            // are built.
            _hueFinish = false;
        }

        @Override
        protected Void doInBackground(Void... param)
        {
            _bmpHue = new Bitmap[] {GraphicsUtils.hue(_bmp, 60),
                    GraphicsUtils.hue(_bmp, 120),
                    GraphicsUtils.hue(_bmp, 180),
                    GraphicsUtils.hue(_bmp, 240),
                    GraphicsUtils.hue(_bmp, 300),
                    GraphicsUtils.hue(_bmp, 360)};

            return null;
        }

        @Override
        protected void onPostExecute(Void bmp)
        {
            _hueFinish = true;
            _isDoFetchImage = false;
            notifyDataSetChanged();
        }
    }

    /**
     * Caches a row's child views so getView looks them up only once per created view.
     */
    static class ViewHolder
    {
        com.almera.common.ImageView imgPoster;
        TextView txtMovieWeight;
        ProgressBar pgbPosterLoading;
        com.almera.common.ImageView imgSoundNoFilm;
    }

}

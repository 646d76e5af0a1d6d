/*
 * Binds channel rows in a list and shows each channel's logo, either from a stored binary or by
 * downloading it. For each row, getView reads that channel's logo record from the map passed to
 * setCheckNewLogos. A stored image that is not flagged as new is decoded at once; otherwise the
 * logo is queued on the image loader. The loader calls onLoadImageSuccess with the image view,
 * whose tag carries the channel, and the downloaded bytes are then written to the channel
 * database. Logos of non-free channels appear in grayscale unless the user is VIP.
 */
package com.almera.business.channels;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.almera.app.R;
import com.almera.common.ImageLoad;
import com.almera.common.ImageView;
import com.almera.common.ListAdapterBase;
import com.almera.common.Util;
import com.almera.model.TVChannelDb;
import com.almera.model.global.GlobalData;

import java.util.HashMap;
import java.util.Hashtable;

public class ChannelDataAdapter extends ListAdapterBase<ChannelData> implements ImageLoad.ImageLoadCompleteListener {
	private GlobalData _global;
	private ViewHolder _viewHolder;
	private ImageLoad _imageLoad;
	private TVChannelDb _tvDb;
	/**
	 * Keys are channel ids as decimal strings, and each entry holds an IS_NEW_LOGO Integer and
	 * LOGO_IMG_BIN bytes. The map must be set before rows are bound, because getView reads it
	 * without a null check.
	 */
	private Hashtable<String, HashMap<String, Object>> _checkNewLogos;
	private int _imgBindingCount = 0;

	private LinearLayout.LayoutParams _layoutParamLogo;

	public ChannelDataAdapter(Context context) {
		super(context);
		// The context must be the GlobalData application object, or this cast throws.
		_global = (GlobalData)context;

		// Initial Image loader and Listener
		_imageLoad = new ImageLoad(5);
		_imageLoad.setListener(this);
		
		// One shared params object sizes every logo to 80 by 80 pixels.
		_layoutParamLogo = new LinearLayout.LayoutParams(80, 80);
	}

	public ChannelDataAdapter(Context context, ImageLoad imgLoad) {
		super(context);
		_global = (GlobalData)context;

		// Initial Image loader and Listener
		_imageLoad = imgLoad;
		_imageLoad.setListener(this);

		_layoutParamLogo = new LinearLayout.LayoutParams(80, 80);
	}

	public void setCheckNewLogos(Hashtable<String, HashMap<String, Object>> checkNewLogos) {
		_checkNewLogos = checkNewLogos;
	}

	public void setTvChannelDb(TVChannelDb tvDb) {
		_tvDb = tvDb;
	}

	public void clearCache() {
		_imageLoad.clearCache();
		if (_viewHolder != null)
			_viewHolder.imgLogo.recycle();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = super.getView(position, convertView, parent);
		final ChannelData item = (ChannelData)this.getItem(position);
		ViewHolder viewHolder;
		final boolean isVIP = _global.getUserInfo().getIsVIP();
		
		if (rowView.getTag() == null) {
			viewHolder = new ViewHolder();
			viewHolder.pgbLogoLoading = (ProgressBar)rowView.findViewById(R.id.pgbLogoLoading);
			viewHolder.imgLogo = (ImageView)rowView.findViewById(R.id.imgLogo);
			
			// Only the most recently created holder is kept, and clearCache recycles its image.
			_viewHolder = viewHolder;

			rowView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)rowView.getTag();
		}
		
		viewHolder.pgbLogoLoading.setTag(item.getChannelId());
		viewHolder.pgbLogoLoading.setVisibility(View.GONE);
		
		viewHolder.imgLogo.setLayoutParams(_layoutParamLogo);
		viewHolder.imgLogo.setImageResource(R.drawable.channels_empty);
		viewHolder.imgLogo.setContentDescription(item.getChannelName());
		// The channel travels on the view's tag so the download callback can recover it to pick
		// the colouring and to store the bytes.
		viewHolder.imgLogo.setTag(item);
		
			boolean isNewLogo = true;
			byte[] logoImgBinary = null;

			if (_checkNewLogos.containsKey(Long.toString(item.getChannelId()))) {
				HashMap<String, Object> checkNewLogo = _checkNewLogos.get(Long.toString(item.getChannelId()));

				// Any non-zero flag counts as new, which forces a download even when bytes are
				// stored.
				isNewLogo = (Integer) checkNewLogo.get("IS_NEW_LOGO") != 0;
				logoImgBinary = (byte[]) checkNewLogo.get("LOGO_IMG_BIN");
			}

			// Use the cached logo only when it is not marked as new
			if (!isNewLogo && logoImgBinary != null) {
				Bitmap bitmap = BitmapFactory.decodeByteArray(logoImgBinary, 0, logoImgBinary.length);

				// A non-free channel shown to a non-VIP user gets the grayscale copy of the
				// decoded logo.
				if (item.getIsFree() == 0 && !isVIP)
					viewHolder.imgLogo.setImageBitmap(Util.bitmapToGrayscale(bitmap));
				else viewHolder.imgLogo.setImageBitmap(bitmap);

				viewHolder.pgbLogoLoading.setVisibility(View.GONE);
				_imgBindingCount++;
			} else {
				Hashtable<String, String> httpParams = new Hashtable<String, String>();
				httpParams.put("cmd", "get_img_channel");
				httpParams.put("img_name", item.getImageName());
				_imageLoad.addImg(String.format("%s?n=%s", _global.getWebConfig().getResServiceUrl(),item.getImageName()), httpParams, viewHolder.imgLogo);
				_imageLoad.loadImage();
			}
		
		return rowView;
	}

	@Override
	public void onLoadImageSuccess(String fetchUrl, Bitmap bitmap, byte[] bitmapBinary,	View view) {
		boolean isVIP = _global.getUserInfo().getIsVIP();
		ImageView imgLogo = ((ImageView)view);
		ChannelData item = (ChannelData)imgLogo.getTag();
		
		if (item.getIsFree() == 0 && !isVIP)
			imgLogo.setImageBitmap(Util.bitmapToGrayscale(bitmap));
		else imgLogo.setImageBitmap(bitmap);

		_imgBindingCount++;
		((ViewGroup)view.getParent()).findViewById(R.id.pgbLogoLoading).setVisibility(View.GONE);
		
		if (imgLogo.getTag() != null)
			_tvDb.updateLogoBinary(bitmapBinary, item.getChannelId());
	}

	@Override
	public void onLoadImageFail(String fetchUrl, int step, View view) {
		
	}

	static class ViewHolder {
		ProgressBar pgbLogoLoading;
		ImageView imgLogo;
	}
}

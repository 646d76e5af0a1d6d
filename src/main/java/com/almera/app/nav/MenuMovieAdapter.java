/*
 * Builds the movie-category list for the navigation menu and draws each row. doPrepareData reads
 * the category array from MenuData and drops categories with no videos. It also drops categories
 * flagged 18 unless the user's settings allow them. Each remaining entry becomes a MenuItemData
 * with id, title, count, series flag, flag and an icon resource name picked from the category id.
 * getView reads those fields back to choose a corner badge and load the icon by name, while the
 * two preparation flags block re-entry and hold back change notifications during a rebuild.
 */
package com.almera.app.nav;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.almera.app.R;
import com.almera.common.ImageView;
import com.almera.common.ListAdapterBase;
import com.almera.model.MenuData;
import com.almera.model.global.GlobalData;

import org.json.JSONArray;
import org.json.JSONObject;

public class MenuMovieAdapter extends ListAdapterBase<MenuItemData> {
	
	private GlobalData _global;
	private PrepareDataAsyncTask _prepareDataAsync;
	/**
	 * False from the start of a rebuild until it returns. While it is false, notifyDataSetChanged
	 * does nothing, so the list is never redrawn half-built.
	 */
	private boolean _isPrepareDataFinish;
	/**
	 * Re-entry guard for doPrepareData: a second call while this is true returns at once and
	 * leaves the items untouched.
	 */
	private boolean _isPreparing;
	private MenuData _menuData;
	/**
	 * Raw array from the last read, kept whole, including entries that were skipped, for
	 * getJSONMovieMenu. It stays null until a rebuild reaches the read.
	 */
	private JSONArray _jsonMovieMenu;
	
	/**
	 * Caches a row's child views on the row's tag, so recycled rows skip the findViewById lookups.
	 */
	static class ViewHolder {
		ViewGroup layoutMenuItemContainer;
		ImageView imgMenuIcon = null;
		ImageView imgMovieCornor = null;
		TextView txtMenuTitle = null;
		TextView txtComment = null;
	}

	public MenuMovieAdapter(Context context, GlobalData global) {
		super(context);
		
		this._global = global;
		this._menuData = new MenuData(context);
	}

	/**
	 * Requests cancellation of the held preparation task, if any, before the items are emptied.
	 */
	@Override
	public void clear() {
		if (_prepareDataAsync != null) {
			_prepareDataAsync.cancel(true);
		}
		
		super.clear();
	}

	/**
	 * Ignored while a rebuild is running, so the caller must notify again after doPrepareData
	 * returns, as onPostExecute does.
	 */
	@Override
	public void notifyDataSetChanged() {
		if (_isPrepareDataFinish) {
			super.notifyDataSetChanged();
		}
	}
	
	/**
	 * Runs the rebuild off the UI thread, then notifies on the UI thread once _isPrepareDataFinish
	 * is true again, so that notification is not swallowed.
	 */
	private class PrepareDataAsyncTask extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected Void doInBackground(Void... param) {
			doPrepareData();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Unlike clear, this only cancels the task and leaves the items in place.
	 */
	public void release() {
		if (_prepareDataAsync != null) {
			_prepareDataAsync.cancel(true);
		}
	}
	
	public JSONArray getJSONMovieMenu() {
		return _jsonMovieMenu;
	}
	
	/**
	 * Runs the rebuild on the calling thread.
	 */
	public void prepareData() {
		doPrepareData();
	}
	
	public void doPrepareData() {
		if (_isPreparing) {
			return;
		}

		// Both flags are set before clear(), so any change notification raised while the list is
		// emptied and refilled is ignored.
		_isPrepareDataFinish = false;
		_isPreparing = true;
		
		clear();
		
		try {
		    // If this read or length() throws, the outer catch ends the loop. Items already added
		    // stay, and the flags below are still reset.
		    JSONArray jsonArrMenu = _menuData.getMovieMenu();
		    _jsonMovieMenu = jsonArrMenu;
		    
			int arrSize = jsonArrMenu.length();
			
			for (int i = 0; i < arrSize; i++) {
				// A category missing a key is left out; the ones after it are still listed.
				try {
					JSONObject jsonMenuItem = jsonArrMenu.getJSONObject(i);
				
					String videoCount = jsonMenuItem.getString("VIDEO_COUNT");
				
					// The count is compared as text, so only the exact string "0" marks an empty
					// category.
					if (videoCount.equals("0")) {
						// Check if no videos.
						continue;
					} else if (jsonMenuItem.getString("FLAG").equals("18")) {
						// Check if 18+
						if (!_global.getUserInfo().getShow18Menu()) {
							continue;
						}
					}
				
					MenuItemData menuItemData = new MenuItemData(jsonMenuItem.getLong("CA_ID"),
							jsonMenuItem.getString("CATEGORY_NAME_TH"));

					// The row's comment is the raw VIDEO_COUNT text, not a parsed number.
					menuItemData.setComment(jsonMenuItem.getString("VIDEO_COUNT"));
					menuItemData.setIsSeries(jsonMenuItem.getInt("IS_SERIES"));
					menuItemData.setFlag(jsonMenuItem.getString("FLAG"));
				
					String iconStr;
				
					// The chosen name is a drawable resource name that getView resolves through
					// getDrawableByName. Paired ids share one icon, and an id not listed, such as
					// 28, falls to icon_m_all_2.
					switch (jsonMenuItem.getInt("CA_ID")) {
					case -100:
						iconStr = "icon_m_movie_new";
						break;
					case 1:
					case 2:
						iconStr = "icon_m_movie_th";
						break;
					case 3:
					case 4:
						iconStr = "icon_m_movie_in";
						break;
					case 5:
					case 6:
						iconStr = "icon_m_movie_cn";
						break;
					case 7:
					case 8:
						iconStr = "icon_m_movie_kr"; 
						break;
					case 9:
					case 10:
						iconStr = "icon_m_movie_jp"; 
						break;
					case 11:
						iconStr = "icon_m_variety";
						break;
					case 12:
						iconStr = "icon_m_show";
						break;
					case 13:
					case 14:
						iconStr = "icon_m_cartoon";
						break;
					case 15:
						iconStr = "icon_m_adult_2";
						break;
					case 16:
					case 17:
					case 20:
						iconStr = "icon_m_adult";
						break;
					case 19:
						iconStr = "icon_m_adult_4";
						break;
					case 18:
						iconStr = "icon_m_all_2";
						break;
					case 21:
						iconStr = "icon_m_documentary2";
						break;
					case 22:
						iconStr = "icon_m_adult_1";
						break;
					case 23:
						iconStr = "icon_m_healthy";
						break;
					case 24:
						iconStr = "icon_m_adult_3";
						break;
					case 25:
						iconStr = "icon_m_adult_3";
						break;
					case 26:
						iconStr = "icon_m_football_player";
						break;
					case 27:
						iconStr = "icon_m_3d";
						break;
					default:
						iconStr = "icon_m_all_2";
						break;
					}
				
					menuItemData.setIcon(iconStr);
				
					addItem(menuItemData);
				} catch (Exception ex) {
				}
			}
		
		} catch (Exception ex) {
			
		}
		
		// Reached after success and after either catch, so a failed read never leaves _isPreparing
		// stuck at true.
		_isPrepareDataFinish = true;
		_isPreparing = false;
	}
	
	@Override
	public View getView(int i, View convertView, ViewGroup parent) {
		// The base adapter supplies an inflated or recycled row, and a null tag means its holder
		// has not been built yet.
		View view = super.getView(i, convertView, parent);
		MenuItemData menu = (MenuItemData) getItem(i);
		ViewHolder viewHolder = null;
		
		if (view.getTag() == null) {
			viewHolder = new ViewHolder();
			viewHolder.imgMenuIcon = (ImageView) view.findViewById(R.id.imgMenuIcon);
			viewHolder.imgMovieCornor = (ImageView) view.findViewById(R.id.imgMovieCornor);
			viewHolder.txtMenuTitle = (TextView) view.findViewById(R.id.txtMenuTitle);
			viewHolder.txtComment = (TextView) view.findViewById(R.id.txtComment);
			viewHolder.layoutMenuItemContainer = (ViewGroup) view.findViewById(R.id.layoutMenuItemContainer);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		
		// Badge priority is the 18 flag first, then series, then category id. For example, a
		// series in category 12 gets cornor_2, not cornor_1.
		if (menu.getFlag() != null && menu.getFlag().equals("18")) {
			// 18+
			viewHolder.imgMovieCornor.setImageDrawable(getContext().getResources().getDrawable(R.drawable.icon_menu_cornor_4));
		} else if (menu.getIsSeries() == 1) {
			// Series
			viewHolder.imgMovieCornor.setImageDrawable(getContext().getResources().getDrawable(R.drawable.icon_menu_cornor_2));
		} else {
			long menuId = menu.getMenuId();
			if (menuId == -100) {
				viewHolder.imgMovieCornor.setImageDrawable(getContext().getResources().getDrawable(R.drawable.icon_menu_cornor_5));
			} else if (menuId == 12 || menuId == 21 || menuId == 23 || menuId == 26) {
				// Show, Documentary, Healthy, Football.
				viewHolder.imgMovieCornor.setImageDrawable(getContext().getResources().getDrawable(R.drawable.icon_menu_cornor_1));
			} else {
				viewHolder.imgMovieCornor.setImageDrawable(getContext().getResources().getDrawable(R.drawable.icon_menu_cornor_3));
			}
		}
		
		viewHolder.txtMenuTitle.setText(menu.getMenuTitle());
		viewHolder.txtComment.setText(menu.getComment());
		
		String iconName = menu.getIcon();
		// When the name resolves to no drawable, the icon view keeps the image from its previous
		// binding.
		Drawable icon = this.getDrawableByName(iconName, getContext());
		
		if (icon != null) {
			viewHolder.imgMenuIcon.setImageDrawable(icon);
		}
		
		return view;
	}
}

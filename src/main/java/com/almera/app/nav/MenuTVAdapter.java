/*
 * Builds the TV-category list for the navigation menu from channel groups stored in TVChannelDb,
 * and draws each row. doPrepareData parses each stored group as JSON and skips groups rated 18+
 * unless the user allows them. It adds one MenuItemData per group with its channel count, rate and
 * an icon name picked from the category id, then appends an all-channels item carrying a summed
 * count. getView maps the category id, and for some ids the rate, to a corner badge. Two
 * preparation flags block re-entry and hold back change notifications during a rebuild.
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
import com.almera.model.TVChannelDb;
import com.almera.model.global.GlobalData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MenuTVAdapter extends ListAdapterBase<MenuItemData> {
	
	private GlobalData _global;
	private PrepareDataAsyncTask _prepareDataAsync;
	/**
	 * False while a rebuild runs, so that notifyDataSetChanged is suppressed until the list is
	 * complete.
	 */
	private boolean _isPrepareDataFinish;
	/**
	 * Makes a call that arrives during a rebuild return at once without changing anything.
	 */
	private boolean _isPreparing;
	private TVChannelDb _tvDb;
	
	static class ViewHolder {
		ViewGroup layoutMenuItemContainer;
		ImageView imgMenuIcon = null;
		ImageView imgMovieCornor = null;
		TextView txtMenuTitle = null;
		TextView txtComment = null;
	}

	public MenuTVAdapter(Context context, GlobalData global) {
		super(context);
		
		this._global = global;
		this._tvDb = new TVChannelDb(context);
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
	 * Dropped while a rebuild is running, so a notification must follow the rebuild, as in
	 * onPostExecute.
	 */
	@Override
	public void notifyDataSetChanged() {
		if (_isPrepareDataFinish) {
			super.notifyDataSetChanged();
		}
	}
	
	/**
	 * Rebuilds in the background, then notifies on the UI thread after the flags say the rebuild
	 * is finished.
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
	 * Cancels the task only; the items stay as they are.
	 */
	public void release() {
		if (_prepareDataAsync != null) {
			_prepareDataAsync.cancel(true);
		}
	}
	
	public void prepareData() {
		doPrepareData();
	}
	
	public void doPrepareData() {
		if (_isPreparing) {
			return;
		}

		_isPrepareDataFinish = false;
		_isPreparing = true;
		
		clear();
		
		// Added only after every group has been processed, so it is the last row when the loop
		// completes. Its id -1 and null flag give it cornor_3 in getView.
		MenuItemData allItemData = new MenuItemData(-1, "แสดงทุกช่อง");
		allItemData.setIcon("icon_m_all");
		
		int numAllCh = 0;

		// Each entry is one category group stored as a JSON string. An empty result returns early
		// with the flags reset and no all-channels row.
		ArrayList<String> channelsList = _tvDb.getChannels(-1);
		if (channelsList.size() <= 0) {
			_isPrepareDataFinish = true;
			_isPreparing = false;
			return;
		}
		
		// A single malformed group throws out of the whole loop, so later groups and the
		// all-channels row are not added.
		try {
			for (String chGroupString : channelsList) {
				JSONObject chObj = new JSONObject(chGroupString);
				String rateType = chObj.getString("RATE");
				// The rate must equal "18+" exactly. Channels of a skipped group are not counted
				// toward the all-channels total.
				if (rateType.equals("18+") && !_global.getUserInfo().getShow18Menu()) {
					continue;
				}
				
				int chCatId = chObj.getInt("CATEGORY_ID");
				JSONArray jsonArrMenu = chObj.getJSONArray("CHANNELS");
				
				// Only groups with a positive id add to the total, so category 0 shows its own
				// count but stays out of the sum. For example, groups 0 (5 channels), 1 (3) and 2
				// (4) give a total of 7.
				if (chCatId > 0) {
					int categoryListSize = jsonArrMenu.length();
					numAllCh += categoryListSize;
				}
				MenuItemData menuItemData = new MenuItemData(chCatId, chObj.getString("CATEGORY_NAME_TH"));
				menuItemData.setComment(Integer.toString(jsonArrMenu.length()));
				menuItemData.setFlag(chObj.getString("RATE"));
				
				String iconStr = "";
				
				// Ids 0 to 12 each have their own icon, and any other id, such as 13, gets
				// icon_m_tv.
				switch (chCatId) {
				case 0:
				iconStr = "icon_m_hd";
				break;
				case 1:
				iconStr = "icon_m_theater";
				break;
				case 2:
				iconStr = "icon_m_sport";
				break;
				case 3:
				iconStr = "icon_m_music";
				break;
				case 4:
				iconStr = "icon_m_news";
				break;
				case 5:
				iconStr = "icon_m_documentary1";
				break;
				case 6:
				iconStr = "icon_m_variety";
				break;
				case 7:
				iconStr = "icon_m_freetv";
				break;
				case 8:
				iconStr = "icon_m_child";
				break;
				case 9:
				iconStr = "icon_m_adult_3";
				break;
				case 10:
				iconStr = "icon_m_knowledge";
				break;
				case 11:
				iconStr = "icon_m_digitaltv";
				break;
				case 12:
				iconStr = "icon_m_inter";
				break;
				default:
				iconStr = "icon_m_tv";
				break;
				}
				
				menuItemData.setIcon(iconStr);
				
				addItem(menuItemData);
			}
			
			allItemData.setComment(Integer.toString(numAllCh));
			addItem(allItemData);
		
		} catch (Exception ex) {
			
		}
			
		_isPrepareDataFinish = true;
		_isPreparing = false;
	}
	
	@Override
	public View getView(int i, View convertView, ViewGroup parent) {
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
		
		// The badge is chosen by id first. Only ids 9, 12, the all-channels -1 and unlisted ids
		// reach the rate check, so id 9 rated 18+ gets cornor_4.
		long menuId = menu.getMenuId();
		if (menuId == 1) {
			viewHolder.imgMovieCornor.setImageDrawable(getContext().getResources().getDrawable(R.drawable.icon_menu_cornor_2));
		} else if (menuId == 10 || menuId == 5) {
			viewHolder.imgMovieCornor.setImageDrawable(getContext().getResources().getDrawable(R.drawable.icon_menu_cornor_5));
		} else if (menuId == 0 || menuId == 4 || menuId == 6 || menuId == 7 || menuId == 11) {
			viewHolder.imgMovieCornor.setImageDrawable(getContext().getResources().getDrawable(R.drawable.icon_menu_cornor_3));
		} else if (menuId == 2 || menuId == 3 || menuId == 8) {
			// กีฬา, ดนตรี, เด็ก
			viewHolder.imgMovieCornor.setImageDrawable(getContext().getResources().getDrawable(R.drawable.icon_menu_cornor_1));
		} else {
			// 18+
			if (menu.getFlag() != null && menu.getFlag().equals("18+")) {
				viewHolder.imgMovieCornor.setImageDrawable(getContext().getResources().getDrawable(R.drawable.icon_menu_cornor_4));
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

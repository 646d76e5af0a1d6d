/*
 * Builds and draws the main navigation menu for an ExpandableListView through the
 * ExpandableListAdapterHelper base class. prepareData adds groups 1400 and 1300, then group 1500,
 * whose children come from the movie category JSON read from MenuData. Categories with a zero
 * video count, or with flag "18" when the user's show-18 setting is off, are skipped. getGroupView
 * and getChildView fill the rows the base class returns with titles and icons looked up by name,
 * and movie children also get a video-count badge.
 */
package com.almera.app.nav;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.almera.app.R;
import com.almera.common.ExpandableListAdapterHelper;
import com.almera.common.ExpandableListGroup;
import com.almera.model.MenuData;
import com.almera.model.global.GlobalData;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainMenuAdapter extends ExpandableListAdapterHelper<MainMenuItem> {
	private GlobalData _global;
	private MenuData _menuData;
	/**
	 * Holds the last movie array read by prepareData; it stays null until a read succeeds.
	 */
	private JSONArray _jsonMovieMenu;
	
	public MainMenuAdapter(Context context, GlobalData global) {
		super(context);
		_global = global;
		_menuData = new MenuData(context);
		setLayoutGroupId(R.layout.main_menu_group).setLayoutChildId(R.layout.main_menu_child);
	}
	
	public JSONArray getJSONMovieMenu(){
		return _jsonMovieMenu;
	}
	
	public void prepareData() {
		// Other code matches on these group ids; getChildView, for example, shows counters only
		// under 1500.
		newGroup(1400, "ผังรายการ", "ic_schedule");
		
		newGroup(1300, "ดูทีวี", "ic_tv");
		// An exception while reading the movie menu itself is swallowed, and the movie group may
		// then be missing.
		try{
			// Movie menu
			JSONArray jsonArrMenu = _menuData.getMovieMenu();
			// The array is stored before any filtering, so getJSONMovieMenu returns every
			// category, including ones left out of the menu.
			this._jsonMovieMenu = jsonArrMenu;
			
			ExpandableListGroup<MainMenuItem> movieGroupMenu = newGroup(1500, "ดูหนัง", "ic_film");
	        // If getMovieMenu returned null, the group above is already added and this call
	        // throws, which leaves the movie group empty.
	        int length = jsonArrMenu.length();
	        for (int i = 0; i < length; i++) {
	            // A category missing a key is left out; the ones after it are still listed.
	            try {
	                JSONObject jsonMenuItem = jsonArrMenu.getJSONObject(i);

	                // skip empty categories and adult categories unless enabled for the user
	                if(jsonMenuItem.getString("VIDEO_COUNT").equals("0")) continue;
	                if(jsonMenuItem.getString("FLAG").equals("18") && !_global.getUserInfo().getShow18Menu())continue;
	                long menuId = jsonMenuItem.getLong("CA_ID");
	                String menuTitle = jsonMenuItem.getString("CATEGORY_NAME_TH");
	                // The icon name is built from the flag; for example, FLAG "18" gives
	                // "menu_18".
	                String iconName = "menu_"+jsonMenuItem.getString("FLAG");
	                MainMenuItem item = new MainMenuItem(menuId, menuTitle, iconName);
	                // The count is kept as a string extra, and getChildView reads it back to fill
	                // the badge.
	                item.setStringExtra("VIDEO_COUNT", jsonMenuItem.getString("VIDEO_COUNT"));
	                movieGroupMenu.add(item );
	            } catch (Exception ex) {
	            }
	        }
	        
	        
		}catch(Exception ex){
			
		}
	}
	@Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
    	
		// The base class inflates a new group row or reuses convertView before this method fills
		// in its content.
		View v = super.getGroupView(groupPosition, isExpanded, convertView, parent);
    	
    	ExpandableListGroup<MainMenuItem> group = (ExpandableListGroup<MainMenuItem>)getGroup(groupPosition);

		TextView lblMenuGroupTitle = (TextView) v.findViewById(R.id.lblMenuGroupTitle);
		lblMenuGroupTitle.setText( group.getTitle() );
		
        Drawable icon = getDrawableByName(group.getIconName(), this.getApplicationContext());
        // If no drawable matches the name, the ImageView is left as it is.
        if(icon!=null){
		    ImageView imgMenuGroup = (ImageView)v.findViewById(R.id.imgMenuGroup);
		    imgMenuGroup.setImageDrawable(icon);
        }
		
		return v;
	}
	
	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		
		View v = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
		ExpandableListGroup<MainMenuItem> group = (ExpandableListGroup<MainMenuItem>)getGroup(groupPosition);
		
		MainMenuItem menuChild = (MainMenuItem) getChild(groupPosition, childPosition);
		
		TextView lblMenuChildTitle = (TextView) v.findViewById(R.id.lblMenuChildTitle);
		lblMenuChildTitle.setText(menuChild.getTitle());
		
		ImageView imgMenuChild = (ImageView) v.findViewById(R.id.imgMenuChild);
		// The child icon is hidden first and shown only when a drawable resolves, so a reused row
		// does not keep another item's icon.
		imgMenuChild.setVisibility(View.GONE);
		
		String iconName = menuChild.getIconName();
		if(iconName!=null){
	        Drawable icon = getDrawableByName(iconName, getApplicationContext());
	        if(icon!=null){
			    imgMenuChild = (ImageView) v.findViewById(R.id.imgMenuChild);
			    imgMenuChild.setImageDrawable(icon);
			    imgMenuChild.setVisibility(View.VISIBLE);
	        }
		}
		
		
		TextView lblCounter = (TextView) v.findViewById(R.id.lblCounter);
		// The counter is hidden by default and shown only for children of group 1500 that have a
		// non-empty VIDEO_COUNT.
		lblCounter.setVisibility(View.GONE);
		
		if( group.getGroupId() == 1500 ){
			String videoCount = menuChild.getStringExtra("VIDEO_COUNT", "");
			if(!"".equals(videoCount)){
				lblCounter.setText(videoCount);
				lblCounter.setVisibility(View.VISIBLE);
			}
		}
		
		return v;
	}
	

}

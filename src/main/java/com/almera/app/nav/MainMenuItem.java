package com.almera.app.nav;

import com.almera.common.ExplanadableListChild;

/**
 * Child entry of the menu lists: an id and title, optionally an icon name.
 */
public class MainMenuItem extends ExplanadableListChild {

	public MainMenuItem(long itemId, String itemTitle) {
		super(itemId, itemTitle);
	}
	
	public MainMenuItem(long itemId, String itemTitle, String iconName) {
		super(itemId, itemTitle, iconName);
	}

}

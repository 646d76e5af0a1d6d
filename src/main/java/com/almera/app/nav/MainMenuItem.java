/*
 * A menu child entry whose id, title and optional icon name go straight to the ExpandableListChild
 * constructors.
 */
package com.almera.app.nav;

import com.almera.common.ExpandableListChild;

public class MainMenuItem extends ExpandableListChild {

	public MainMenuItem(long itemId, String itemTitle) {
		super(itemId, itemTitle);
	}
	
	public MainMenuItem(long itemId, String itemTitle, String iconName) {
		super(itemId, itemTitle, iconName);
	}

}

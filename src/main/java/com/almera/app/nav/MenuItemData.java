/*
 * Holds one menu entry in mutable fields: an id, a title, an icon name, a comment, a flag and a
 * series value stored as an int. The constructors chain, each one adding a single field to the one
 * before. Fields that are not passed stay null, and the series value stays 0, until a setter
 * changes them.
 */
package com.almera.app.nav;

public class MenuItemData {
	private long _menuId;
	private String _menuTitle;
	private String _icon;
	private String _comment;
	private String _flag;
	private int _isSeries;

	public MenuItemData(long menuId){
		_menuId = menuId;
    }
	
	public MenuItemData(long menuId, String menuTitle){
        this(menuId);
        _menuTitle = menuTitle;
    }
	
	/**
	 * For example, MenuItemData(5, "A", "x") sets the id through the one-argument constructor, the
	 * title through the two-argument one, and then the icon.
	 */
	public MenuItemData(long menuId, String menuTitle, String icon){
		this(menuId, menuTitle);
        _icon = icon;
    }
	
	public long getMenuId() {
		return _menuId;
	}

	public void setMenuId(long menuId) {
		this._menuId = menuId;
	}

	public String getMenuTitle() {
		return _menuTitle;
	}

	public void setMenuTitle(String menuTitle) {
		this._menuTitle = menuTitle;
	}

	public String getIcon() {
		return _icon;
	}

	public void setIcon(String icon) {
		this._icon = icon;
	}
	
	public String getComment() {
		return _comment;
	}

	public void setComment(String comment) {
		this._comment = comment;
	}

	public String getFlag() {
		return _flag;
	}

	public void setFlag(String flag) {
		this._flag = flag;
	}

	public int getIsSeries() {
		return _isSeries;
	}

	public void setIsSeries(int isSeries) {
		this._isSeries = isSeries;
	}


}

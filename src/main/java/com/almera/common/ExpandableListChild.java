/*
 * Plain holder for one row of an expandable list: a fixed id and icon name, a title that can
 * change, and a map of string extras for whatever else a screen keeps with the row.
 */
package com.almera.common;

import java.util.HashMap;

/**
 * One row of an expandable list: its id, title, icon name and string extras.
 */
public class ExpandableListChild {
	private long _id;
	private String _title;
	private String _iconName;
	private HashMap<String, String> _extras = new HashMap<String, String>();

	/**
	 * Leaves id 0 and title and icon name null.
	 */
	public ExpandableListChild() {
	}

	public ExpandableListChild(long id, String title) {
		this(id, title, null);
	}

	public ExpandableListChild(long id, String title, String iconName) {
		_id = id;
		_title = title;
		_iconName = iconName;
	}

	public long getId() {
		return _id;
	}

	public String getTitle() {
		return _title;
	}

	public void setTitle(String title) {
		_title = title;
	}

	public String getIconName() {
		return _iconName;
	}

	public void setStringExtra(String key, String value) {
		_extras.put(key, value);
	}

	public String getStringExtra(String key, String defaultValue) {
		// A missing key and a key stored with null both give the default.
		String value = _extras.get(key);
		return value != null ? value : defaultValue;
	}
}

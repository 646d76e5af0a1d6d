/*
 * Holds one group's id, title and icon name together with its rows, in the order they were added.
 */
package com.almera.common;

import java.util.ArrayList;

/**
 * One group of an expandable list and its rows.
 */
public class ExpandableListGroup<T> {
	private long _groupId;
	private String _title;
	private String _iconName;
	private ArrayList<T> _items = new ArrayList<T>();

	public ExpandableListGroup(long groupId, String title, String iconName) {
		_groupId = groupId;
		_title = title;
		_iconName = iconName;
	}

	/**
	 * Returns the group so rows can be added in a chain.
	 */
	public ExpandableListGroup<T> add(T item) {
		_items.add(item);
		return this;
	}

	public T get(int index) {
		return _items.get(index);
	}

	public int size() {
		return _items.size();
	}

	public void setItems(ArrayList<T> items) {
		// Keeps the given list itself, so later changes to that list show in the group.
		_items = items;
	}

	public long getGroupId() {
		return _groupId;
	}

	public String getTitle() {
		return _title;
	}

	public String getIconName() {
		return _iconName;
	}
}

/*
 * Keeps an ordered list of groups, each holding rows of type T, and serves them to an expandable
 * list view by position. Callers set the group and child layout ids, then build content with
 * newGroup and the group's add. Subclasses override getGroupView and getChildView to fill the
 * views this class inflates or recycles. clear only empties the list, so the caller notifies the
 * view afterwards.
 */
package com.almera.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import java.util.ArrayList;

/**
 * Base of the app's expandable list adapters. Group and child ids are the items' own ids, so a
 * click listener gets the id of the row clicked.
 */
public class ExpandableListAdapterHelper<T extends ExpandableListChild> extends BaseExpandableListAdapter {
	private Context _context;
	private ArrayList<ExpandableListGroup<T>> _groups = new ArrayList<ExpandableListGroup<T>>();
	private int _layoutGroupId;
	private int _layoutChildId;

	public ExpandableListAdapterHelper(Context context) {
		_context = context;
	}

	/**
	 * Returns the context given to the constructor, whatever kind of context it is.
	 */
	public Context getApplicationContext() {
		return _context;
	}

	/**
	 * Returns this so the layout setters can be chained; both layouts must be set before the list
	 * draws its first row.
	 */
	public ExpandableListAdapterHelper<T> setLayoutGroupId(int layout) {
		_layoutGroupId = layout;
		return this;
	}

	public ExpandableListAdapterHelper<T> setLayoutChildId(int layout) {
		_layoutChildId = layout;
		return this;
	}

	/**
	 * The group is appended after the existing ones, so its position is the group count before the
	 * call.
	 */
	public ExpandableListGroup<T> newGroup(long id, String title, String iconName) {
		ExpandableListGroup<T> group = new ExpandableListGroup<T>(id, title, iconName);
		_groups.add(group);
		return group;
	}

	public ExpandableListGroup<T> getGroupAt(int groupPosition) {
		return _groups.get(groupPosition);
	}

	public void clear() {
		_groups.clear();
	}

	@Override
	public int getGroupCount() {
		return _groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return _groups.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return _groups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return _groups.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids come from the items, so with hasStableIds true they must be unique and must not
		// change while the items are shown.
		return _groups.get(groupPosition).getGroupId();
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return _groups.get(groupPosition).get(childPosition).getId();
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// A recycled view is returned untouched; filling it in is left to subclasses.
		if (convertView != null) {
			return convertView;
		}
		return LayoutInflater.from(_context).inflate(_layoutGroupId, parent, false);
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		if (convertView != null) {
			return convertView;
		}
		return LayoutInflater.from(_context).inflate(_layoutChildId, parent, false);
	}

	public Drawable getDrawableByName(String name, Context context) {
		return drawableByName(name, context);
	}

	static Drawable drawableByName(String name, Context context) {
		if (name == null) {
			return null;
		}
		// getIdentifier returns 0 when no drawable of that name exists, which maps to null, the
		// same as a null name.
		int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
		return id == 0 ? null : context.getResources().getDrawable(id);
	}
}

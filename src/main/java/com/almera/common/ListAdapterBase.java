/*
 * Backs a list, grid or spinner with an ordered list of items. addItem and clear change that list
 * and tell attached views when called on the main thread, while setItems swaps in a list and
 * leaves the caller to report it. getView only inflates or recycles the row layout set by
 * setLayout, leaving subclasses to fill it.
 */
package com.almera.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Base of the app's list, grid and spinner adapters: holds the items and inflates the row
 * layout set by setLayout. Rows come back without a tag, so a subclass can keep its holder there.
 */
public class ListAdapterBase<T> extends BaseAdapter {
	private Context _context;
	private ArrayList<T> _items = new ArrayList<T>();
	private int _layout;

	public ListAdapterBase(Context context) {
		_context = context;
	}

	public Context getContext() {
		return _context;
	}

	public void setLayout(int layout) {
		_layout = layout;
	}

	/** Views are told at once on the main thread; a background caller notifies them itself. */
	public void addItem(T item) {
		_items.add(item);
		notifyOnMainThread();
	}

	public void clear() {
		_items.clear();
		notifyOnMainThread();
	}

	private void notifyOnMainThread() {
		// Comparing loopers tells whether this is the main thread; on any other thread the change
		// is made but not reported.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			notifyDataSetChanged();
		}
	}

	/** Keeps the given list; the caller notifies the views. */
	public ListAdapterBase<T> setItems(ArrayList<T> items) {
		_items = items;
		return this;
	}

	@Override
	public int getCount() {
		return _items.size();
	}

	@Override
	public T getItem(int position) {
		return _items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so a row's id changes when items before it are added or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView != null) {
			return convertView;
		}
		// The layout must have been set with setLayout before the first row is drawn.
		return LayoutInflater.from(_context).inflate(_layout, parent, false);
	}

	/** The app's drawable of that name, or null when there is none. */
	public Drawable getDrawableByName(String name, Context context) {
		return ExpandableListAdapterHelper.drawableByName(name, context);
	}
}

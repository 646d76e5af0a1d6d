/*
 * Grid view that, after setExpanded(true), measures itself with a near-unbounded height so that
 * every row is laid out. It then fixes its layout height to the result, so an enclosing scroll
 * view does the scrolling.
 */
package com.almera.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

/**
 * A grid that, when expanded, takes the height of all its rows, so that it can sit inside a
 * scroll view.
 */
public class ExpandableHeightGridView extends GridView {
	private boolean _expanded;

	public ExpandableHeightGridView(Context context) {
		super(context);
	}

	public ExpandableHeightGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExpandableHeightGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setExpanded(boolean expanded) {
		_expanded = expanded;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (_expanded) {
			// The size is shifted right by two because a measure spec keeps its mode in the top
			// two bits, so the size must fit in the bits below them.
			int expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
			super.onMeasure(widthMeasureSpec, expandSpec);
			// Needs layout params, which a grid placed in a parent has; storing the measured
			// height makes the parent give the grid its full height.
			getLayoutParams().height = getMeasuredHeight();
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}

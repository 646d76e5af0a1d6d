/*
 * Spinner adapter for choosing a page. Each row shows the paging_text string, a space, then the
 * PagingData's text. The constructor sets the row layout, and the drop-down list reuses the same
 * row view.
 */
package com.almera.business.movies;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.almera.app.R;
import com.almera.common.ListAdapterBase;

public class MoviePagingAdapter extends ListAdapterBase<PagingData> {

	public MoviePagingAdapter(Context context) {
		
		super(context);
		
		setLayout(R.layout.spinner_paging_item);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View view = super.getView(position, convertView, parent);		
		
		PagingData data = (PagingData)getItem(position);
		
		ViewHolder holder;
		
		// The holder is created once per row view and reused when the view is recycled.
		if (view.getTag() == null) {
			
			holder = new ViewHolder();
			holder.txtPageNo = (TextView)view.findViewById(R.id.txtPageNo);
			holder.layoutContainer = (ViewGroup)view.findViewById(R.id.layoutContainer);
			view.setTag(holder);
		}
		else {			
			holder = (ViewHolder)view.getTag();
		}
		
		// The alpha is set on every bind, in both the closed spinner and the drop-down; 172 of 255
		// leaves the background about 67% opaque.
		holder.layoutContainer.getBackground().setAlpha(172);		
		holder.txtPageNo.setText(new StringBuilder(getContext().getString(R.string.paging_text))
		.append(" ")
		.append(data.getText())
		.toString());
		
		return view;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		
		// Drop-down rows use the same layout and text as the closed spinner.
		return this.getView(position, convertView, parent);
	}
	
	static class ViewHolder {
		
		TextView 	txtPageNo;
		ViewGroup	layoutContainer;
	}
}

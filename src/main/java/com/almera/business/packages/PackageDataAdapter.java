/*
 * Binds each PackageData to a list row, showing its Th name and a detail line made of its points,
 * a space and the "points" string resource. For example, 50 points gives "50 " followed by that
 * string. Each new row view gets a holder built once and stored in its tag, and reused views read
 * the holder back.
 */
package com.almera.business.packages;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.almera.app.R;
import com.almera.common.ListAdapterBase;

public class PackageDataAdapter extends ListAdapterBase<PackageData> {
	
	public PackageDataAdapter(Context context)
	{
		super(context);
	}

	@Override
	public View getView (int position, View convertView, ViewGroup parent)
	{
		View itemView = super.getView(position, convertView, parent);
		PackageData article = (PackageData) getItem(position);

		ViewHolder holder;

		// A view without a tag is a new one, so its child views are looked up here once and cached
		// in the holder.
		if (itemView.getTag() == null) {
			holder = new ViewHolder();

			holder.txtPackageName 	 = (TextView) itemView.findViewById(R.id.txtPackageName);
			holder.txtPackageDetail  = (TextView) itemView.findViewById(R.id.txtPackageDetail);
			holder.txtPackageCmd 	 = (TextView) itemView.findViewById(R.id.txtPackageCmd);
			itemView.setTag(holder);
		}
		else {
			holder = (ViewHolder) itemView.getTag();
		}

		holder.txtPackageName.setText(article.getPackageNameTh());
		holder.txtPackageDetail.setText(Integer.toString(article.getPoints()) + " " + getContext().getResources().getString(R.string.points));

		return itemView;
	}

	static class ViewHolder {
		TextView txtPackageName;
		TextView txtPackageDetail;
		TextView txtPackageCmd;
	}
}

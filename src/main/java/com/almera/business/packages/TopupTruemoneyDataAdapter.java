/*
 * Binds TopupTruemoneyData items to list rows for an adapter built on ListAdapterBase. getView
 * caches each row's widgets in a ViewHolder kept as the view's tag, resets every indicator to a
 * neutral state, then branches on the status code. With "-1" the row shows three progress bars,
 * with "1" it shows value and points text beside icon_topup_ok, and any other code shows a status
 * message with icon_topup_no_values and icon_topup_fail.
 */
package com.almera.business.packages;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.almera.app.R;
import com.almera.common.ListAdapterBase;

public class TopupTruemoneyDataAdapter extends ListAdapterBase<TopupTruemoneyData> {


    /**
     * Caches the card, date, value, points and status widgets of one row; each of value, points
     * and status has a text, an image and a progress bar, and only one is shown at a time.
     */
    static class ViewHolder {
    	TextView txtCardNo;
        TextView txtResponseDate;
        TextView txtValue;
        TextView txtPoints;
        TextView txtStatus;
        ImageView imgValue;
        ImageView imgPoints;
        ImageView imgStatus;
    	ProgressBar pgbValue;
        ProgressBar pgbPoints;
        ProgressBar pgbStatus;
    }

    public TopupTruemoneyDataAdapter(Context context) {
        super(context);
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        View newView = super.getView(position, convertView, parent);

        TopupTruemoneyData item = getItem(position);

        TopupTruemoneyDataAdapter.ViewHolder holder;
        // A null tag means the row was not prepared here yet; a reused row returns its existing
        // holder.
        if(newView.getTag() == null)
        {
        	holder = new TopupTruemoneyDataAdapter.ViewHolder();
            holder.txtCardNo = (TextView)newView.findViewById(R.id.txtCardNo);
            holder.txtResponseDate = (TextView)newView.findViewById(R.id.txtResponseDate);
            holder.txtValue = (TextView)newView.findViewById(R.id.txtValue);
            holder.txtPoints = (TextView)newView.findViewById(R.id.txtPoints);
            holder.txtStatus = (TextView)newView.findViewById(R.id.txtStatus);
            holder.pgbValue = (ProgressBar)newView.findViewById(R.id.pgbValue);
            holder.pgbPoints= (ProgressBar)newView.findViewById(R.id.pgbPoints);
            holder.pgbStatus = (ProgressBar)newView.findViewById(R.id.pgbStatus);
            holder.imgValue = (ImageView)newView.findViewById(R.id.imgValue);
            holder.imgPoints= (ImageView)newView.findViewById(R.id.imgPoints);
            holder.imgStatus = (ImageView)newView.findViewById(R.id.imgStatus);

            newView.setTag(holder);
        }
        else
        {
            holder = (TopupTruemoneyDataAdapter.ViewHolder)newView.getTag();
        }



        holder.txtCardNo.setText(item.getCardNo());
        holder.txtResponseDate.setText(item.getResponseDateStr());
        // Value and points start as "-" and hidden; only status "1" replaces and shows them.
        holder.txtValue.setText("-");
        holder.txtPoints.setText("-");
        holder.txtStatus.setText(item.getStatusCode());

        // Every indicator is reset before branching, since a reused row still holds the previous
        // item's visibility and images.
        holder.txtValue.setVisibility(View.GONE);
        holder.txtPoints.setVisibility(View.GONE);
        holder.txtStatus.setVisibility(View.GONE);
        holder.pgbValue.setVisibility(View.GONE);
        holder.pgbPoints.setVisibility(View.GONE);
        holder.pgbStatus.setVisibility(View.GONE);
        holder.imgValue.setVisibility(View.VISIBLE);
        holder.imgPoints.setVisibility(View.VISIBLE);
        holder.imgStatus.setVisibility(View.VISIBLE);

        if(item.getStatusCode().equals("-1"))
        {
            // Status "-1": progress bars replace all three icons and no text is shown.
            holder.imgValue.setVisibility(View.GONE);
            holder.imgPoints.setVisibility(View.GONE);
            holder.imgStatus.setVisibility(View.GONE);
            holder.pgbValue.setVisibility(View.VISIBLE);
            holder.pgbPoints.setVisibility(View.VISIBLE);
            holder.pgbStatus.setVisibility(View.VISIBLE);
        }else if(item.getStatusCode().equals("1")){
            // Status "1": value and points text replace their icons, and the status icon stays
            // visible with icon_topup_ok.
            holder.txtValue.setText(item.getValueStr());
            holder.txtPoints.setText(item.getPointsStr());
            holder.txtValue.setVisibility(View.VISIBLE);
            holder.txtPoints.setVisibility(View.VISIBLE);
            holder.imgValue.setVisibility(View.GONE);
            holder.imgPoints.setVisibility(View.GONE);
            holder.imgStatus.setImageResource(R.drawable.icon_topup_ok);
        }else {

            // Codes 3, 4 and 5 get their own message. Any other code keeps the raw code as text,
            // which failure rows show.
            holder.txtStatus.setVisibility(View.VISIBLE);
            if(item.getStatusCode().equals("3"))
                holder.txtStatus.setText(getContext().getResources().getString(R.string.topup_true_status_3));
            else if(item.getStatusCode().equals("4"))
                holder.txtStatus.setText(getContext().getResources().getString(R.string.topup_true_status_4));
            else if(item.getStatusCode().equals("5"))
                holder.txtStatus.setText(getContext().getResources().getString(R.string.topup_true_status_5));

            // For example, status "4" shows the topup_true_status_4 string, icon_topup_no_values
            // for value and points, and icon_topup_fail for status.
            holder.imgValue.setImageResource(R.drawable.icon_topup_no_values);
            holder.imgPoints.setImageResource(R.drawable.icon_topup_no_values);
            holder.imgStatus.setImageResource(R.drawable.icon_topup_fail);
        }



        return newView;
    }
}

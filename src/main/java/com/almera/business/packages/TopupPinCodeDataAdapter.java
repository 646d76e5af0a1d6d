/*
 * Binds TopupPinCodeData items to list rows for an adapter built on ListAdapterBase. getView takes
 * the row view from the base class and caches its child widgets in a ViewHolder kept as the view's
 * tag. It then sets the card number and date text and picks a status indicator from the item's
 * status code: a progress bar for "-1", icon_topup_ok for "1", and icon_topup_fail for any other
 * code.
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

public class TopupPinCodeDataAdapter extends ListAdapterBase<TopupPinCodeData> {
    /**
     * Caches a row's child widgets so a reused row skips the findViewById lookups; one instance
     * lives in each row's tag.
     */
    static class ViewHolder {
    	TextView txtCardNo;
    	TextView txtTranxDate;
    	TextView txtStatus;
    	ImageView imgStatus;
    	ProgressBar pgbStatus;
    }

    public TopupPinCodeDataAdapter(Context context) {
        super(context);
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        View newView = super.getView(position, convertView, parent);

        TopupPinCodeData item = getItem(position);

        TopupPinCodeDataAdapter.ViewHolder holder;
        // A null tag means this row has not been prepared here yet; a reused row already carries
        // its holder.
        if(newView.getTag() == null)
        {
        	holder = new TopupPinCodeDataAdapter.ViewHolder();
            holder.txtCardNo = (TextView)newView.findViewById(R.id.txtCardNo);
            holder.txtTranxDate = (TextView)newView.findViewById(R.id.txtTranxDate);
            holder.txtStatus = (TextView)newView.findViewById(R.id.txtStatus);
            holder.pgbStatus = (ProgressBar)newView.findViewById(R.id.pgbStatus);
            holder.imgStatus = (ImageView)newView.findViewById(R.id.imgStatus);

            newView.setTag(holder);
        }
        else
        {
            holder = (TopupPinCodeDataAdapter.ViewHolder)newView.getTag();
        }



        holder.txtCardNo.setText(item.getCardNo());
        holder.txtTranxDate.setText(item.getTranxDateStr());
        holder.txtStatus.setText(item.getStatusCode());

        // Every indicator is reset first because a reused row keeps the visibility of the item it
        // showed before; the status text is filled but this adapter always leaves it hidden.
        holder.txtStatus.setVisibility(View.GONE);
        holder.pgbStatus.setVisibility(View.GONE);
        holder.imgStatus.setVisibility(View.VISIBLE);

        if(item.getStatusCode().equals("-1"))
        {
            holder.imgStatus.setVisibility(View.GONE);
            holder.pgbStatus.setVisibility(View.VISIBLE);
        }else if(item.getStatusCode().equals("1")){
            holder.imgStatus.setImageResource(R.drawable.icon_topup_ok);
        }else {
            holder.imgStatus.setImageResource(R.drawable.icon_topup_fail);
        }

        return newView;
    }


}

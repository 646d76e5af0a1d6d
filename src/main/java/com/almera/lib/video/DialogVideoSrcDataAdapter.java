/*
 * Fills the rows of the video source dialog, one per VideoSrcData. Each row shows the item's bit
 * rate text plus a label and a signal icon chosen from the item's free flag and from whether the
 * current user is VIP. The row layout is set in the constructor and getView binds the data;
 * getDropDownView reuses getView.
 */
package com.almera.lib.video;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.almera.app.R;
import com.almera.common.ListAdapterBase;
import com.almera.model.global.GlobalData;

public class DialogVideoSrcDataAdapter extends ListAdapterBase<VideoSrcData> {

    private GlobalData _global;

    public DialogVideoSrcDataAdapter(Context context, GlobalData global) {
        super(context);
        _global = global;
        setLayout(R.layout.dialog_video_src_list_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        VideoSrcData item = (VideoSrcData) getItem(position);

        ViewGroup layout = null;
        TextView txtBitRateText;
        TextView txtComment;
        ImageView imgMediaSignal;

        // On a row view with no tag, the container is stored as the tag. A recycled view is
        // recognised by that tag and its child views are found again through the container.
        if (view.getTag() == null) {
            txtBitRateText = (TextView) view.findViewById(R.id.txtBitRateText);
            txtComment = (TextView) view.findViewById(R.id.txtComment);
            imgMediaSignal = (ImageView) view.findViewById(R.id.imgMediaSignal);
            layout = (ViewGroup) view.findViewById(R.id.layoutContainer);
            view.setTag(layout);
        } else {
            layout = (ViewGroup) view.getTag();
            txtBitRateText = (TextView) layout.findViewById(R.id.txtBitRateText);
            txtComment = (TextView) layout.findViewById(R.id.txtComment);
            imgMediaSignal = (ImageView) layout.findViewById(R.id.imgMediaSignal);
        }

        txtBitRateText.setText(item.getBitRateText());
        // Label and icon cases: a free item (isFree 1) for a VIP user gets "VIP" with the
        // media-signal icon, and a free item for a non-VIP user gets "FREE" with the second signal
        // icon. Any other isFree value gets "VIP", so a VIP user sees "VIP" on every row.
        if (item.getIsFree() == 1) {
            // VIP status is read from GlobalData on every row bind, so a change shows up the next
            // time the rows are redrawn.
            if (_global.getUserInfo().getIsVIP()) {
                txtComment.setText("VIP");
                txtComment.setTextColor(getContext().getResources().getColor(R.color.video_src_vip_text_color));
                imgMediaSignal.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_media_signal));
            } else {
                txtComment.setText("FREE");
                txtComment.setTextColor(getContext().getResources().getColor(R.color.video_src_free_text_color));
                imgMediaSignal.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_signal_2));
            }
        } else {
            txtComment.setText("VIP");
            txtComment.setTextColor(getContext().getResources().getColor(R.color.video_src_vip_text_color));
            imgMediaSignal.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_media_signal));
        }
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }

}

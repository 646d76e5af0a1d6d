/*
 * Binds schedule groups and their items to an expandable list. prepareData turns each
 * ScheduleGroupData into a list group, and the group flagged as coming gets a fixed resource
 * title. The group and child view methods fill recycled rows through holders kept in each view's
 * tag. Each child row shows an icon from the image store when one is found; otherwise the icon is
 * queued on an ImageLoad, whose success callback stores the bytes and draws them. A row whose
 * start is still ahead shows a running countdown, while a started one hides it and gets a
 * different background.
 */
package com.almera.business.schedules;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.almera.app.R;
import com.almera.common.CountdownChronometer;
import com.almera.common.ExpandableListAdapterHelper;
import com.almera.common.ExpandableListGroup;
import com.almera.common.ImageLoad;
import com.almera.common.ImageView;
import com.almera.common.Util;
import com.almera.model.ImageDB;
import com.almera.model.global.GlobalData;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONObject;

public class ScheduleAdapter extends
        ExpandableListAdapterHelper<ScheduleData> implements
        ImageLoad.ImageLoadCompleteListener {
    private Context _context;
    private GlobalData _global;
    private ImageLoad _imageLoad;
    private ImageDB _imgDb;
    private ExpandableListView _expv;
    /**
     * Category key for icon bytes in the image store, shared by the lookup in getChildView and the
     * write in onLoadImageSuccess.
     */
    private String _imgDbCategory = "SCHEDULE_IMG";

    public ScheduleAdapter(Context context, GlobalData global,
            ExpandableListView expv) {
        super(context);
        this._context = context;
        this._global = global;
        this._imageLoad = new ImageLoad(5);
        // This adapter is the listener, so finished downloads come back to onLoadImageSuccess with
        // the view they were queued for.
        this._imageLoad.setListener(this);
        this._imgDb = new ImageDB(context);
        this._expv = expv;
        // Layouts the base helper uses for group rows and child rows.
        this.setLayoutGroupId(R.layout.schedule_group).setLayoutChildId(
                R.layout.schedule_item);
    }

    /**
     * Adds one list group per entry of result, in order, keyed by the group's category id and
     * holding that group's own items list; jsonData is not read.
     */
    public void prepareData(JSONObject jsonData,
            ArrayList<ScheduleGroupData> result) {
        for (ScheduleGroupData schGroupData : result) {
            schGroupData.getTitle();
            String title = schGroupData.getTitle();

            // For the coming group built by ScheduleDataHttp, the title would be the first item's
            // category name; here it is replaced by the fixed string resource.
            if (schGroupData.getIsComing()) {
                title = this._context.getResources().getString(
                        R.string.schedule_commimg_title);
            }

            ExpandableListGroup<ScheduleData> expGroup = this.newGroup(
                    schGroupData.getCategoryId(), title, null);
            expGroup.setItems(schGroupData.getItems());
        }
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
            View convertView, ViewGroup parent) {
        View view = super.getGroupView(groupPosition, isExpanded, convertView,
                parent);
        ExpandableListGroup<ScheduleData> group = (ExpandableListGroup<ScheduleData>) this
                .getGroup(groupPosition);
        GroupViewHolder holder;

        // A view without a tag has not been bound yet, so its title view is looked up once and
        // cached; recycled views reuse the cached holder.
        if (view.getTag() == null) {
            holder = new GroupViewHolder();
            holder.txtGroupTitle = (TextView) view
                    .findViewById(R.id.txtGroupTitle);
            view.setTag(holder);
        } else {
            holder = (GroupViewHolder) view.getTag();
        }
        holder.txtGroupTitle.setText(group.getTitle());

        return view;
    }

    @SuppressLint("NewApi")
    @Override
    public View getChildView(int groupPosition, int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {
        View view = super.getChildView(groupPosition, childPosition,
                isLastChild, convertView, parent);
        ExpandableListGroup<ScheduleData> group = (ExpandableListGroup<ScheduleData>) this
                .getGroup(groupPosition);
        ScheduleData item = (ScheduleData) this.getChild(groupPosition,
                childPosition);

        ChildViewHolder holder;
        if (view.getTag() == null) {
            holder = new ChildViewHolder();
            holder.layoutWrapper = (ViewGroup) view
                    .findViewById(R.id.layoutWrapper);
            holder.imgSchIcon = (ImageView) view.findViewById(R.id.imgSchIcon);
            holder.txtTitle = (TextView) view.findViewById(R.id.txtTitle);
            holder.txtStartTime = (TextView) view.findViewById(R.id.txtStartTime);
            holder.chronometer = (CountdownChronometer)view.findViewById(R.id.chronometer);
            // The countdown format is set only when the holder is created, so recycled rows keep
            // it without setting it again.
            holder.chronometer.setCustomChronoFormat(this.getApplicationContext().getString(R.string.schedule_countdown_time_format));
            view.setTag(holder);
        } else {
            holder = (ChildViewHolder) view.getTag();
        }

        // The icon view carries the item it now shows, so onLoadImageSuccess can tell whether a
        // finished download still belongs to this row.
        holder.imgSchIcon.setTag(item);

        holder.txtTitle.setText(item.getTitle());
        holder.txtStartTime.setText(item.getStartTime());
        // A recycled row drops the previous item's icon until this item's icon is drawn.
        holder.imgSchIcon.setImageBitmap(null);

        if (item.getImgIconName() != null) {
            Hashtable<String, String> httpParams = new Hashtable<String, String>();
            httpParams.put("cmd", "get_img_schedule");
            httpParams.put("img_name", item.getImgIconName());
            // Looks the icon up by name, category key and the item's category id, passing no bytes
            // to write; a null result sends the icon to the downloader.
            byte[] imgBin = this._imgDb.getOrUpdateOrInsert(
                    item.getImgIconName(), this._imgDbCategory,
                    item.getCategoryId(), null);

            if (imgBin == null) {
                // The fetch URL is the resource service URL plus ?n= and the icon name;
                // onLoadImageSuccess rebuilds the same string to match it, so the two must change
                // together.
                this._imageLoad.addImg(
                        this._global.getWebConfig().getResServiceUrl() + "?n="
                                + item.getImgIconName(), httpParams,
                        holder.imgSchIcon);
                this._imageLoad.loadImage();
            } else {
                holder.imgSchIcon.setImageBitmap(Util
                        .binaryToBitmap(imgBin));
            }
        }
        
        // Start timestamps are in seconds, like Util.getCurrentUnixTimestamp, and are multiplied
        // by 1000 for the chronometer base, e.g. 1000 s becomes 1000000 ms. The chronometer is
        // stopped first so that a recycled row's earlier countdown does not keep running against
        // its old base.
        if(item.getStartTS()>Util.getCurrentUnixTimestamp()) {
            holder.chronometer.stop();
            holder.chronometer.setVisibility(View.VISIBLE);
            holder.chronometer.setBase(item.getStartTS()*1000);
            holder.chronometer.start();
            // setBackground is used when the SDK level is above 16, and setBackgroundDrawable
            // otherwise.
            if (Build.VERSION.SDK_INT > 16) {
                holder.layoutWrapper.setBackground(getDrawableByName("my_schedule_item", this._context));
            } else {
                holder.layoutWrapper.setBackgroundDrawable(getDrawableByName("my_schedule_item", this._context));
            }
        }else{
            holder.chronometer.stop();
            holder.chronometer.setVisibility(View.GONE);
            if (Build.VERSION.SDK_INT > 16) {
                holder.layoutWrapper.setBackground(getDrawableByName("my_schedule_running_item", this._context));
            } else {
                holder.layoutWrapper.setBackgroundDrawable(getDrawableByName("my_schedule_running_item", this._context));
            }
        }

        return view;
    }

    /**
     * Stores the downloaded bytes under the tagged item's icon name and category, then draws
     * whatever bytes the store returns, when the view still shows the item they were fetched for.
     */
    @Override
    public void onLoadImageSuccess(String fetchUrl, Bitmap bitmap,
            byte[] bitmapBinary, View view) {
        ImageView imgLogo = (ImageView) view;
        ViewGroup parent = (ViewGroup) view.getParent();

        // Only a view that carries an item is handled; getChildView sets that tag on every bind.
        if (imgLogo.getTag() != null) {
            ScheduleData item = (ScheduleData) imgLogo.getTag();
            // A view rebound to another item while the download ran drops these bytes.
            if (!fetchUrl.equals(this._global.getWebConfig().getResServiceUrl() + "?n=" + item.getImgIconName()))
                return;
            byte[] imgBin = this._imgDb.getOrUpdateOrInsert(
                    item.getImgIconName(), this._imgDbCategory,
                    item.getCategoryId(), bitmapBinary);
            if (imgBin != null) {
                imgLogo.setImageBitmap(Util
                        .binaryToBitmap(imgBin));
            }
        }
    }

    @Override
    public void onLoadImageFail(String fetchUrl, int errorCode, View view) {
    }

    static class GroupViewHolder {
        TextView txtGroupTitle;
    }

    /**
     * Caches a child row's subviews, which are found once per inflated view and reused on every
     * rebind.
     */
    static class ChildViewHolder {
        ViewGroup layoutWrapper;
        TextView txtTitle;
        TextView txtStartTime;
        TextView txtCountDownTime;
        CountdownChronometer chronometer;
        ImageView imgSchIcon;
    }
}

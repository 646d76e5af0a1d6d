/*
 * Shows the TV channels from the local database as a full-screen list of category groups, each
 * holding a grid of channel logos. A refresh shows a wait dialog, then LoadDataAsyncTask reads one
 * JSON string per group plus the logo-check table off the UI thread. Next, renderViews clears the
 * screen and showAllChannelsAsyncTask parses the groups one by one, building each group's layout
 * on the UI thread. A ChannelsInGroupAsyncTask then fills each group's grid, hiding the group when
 * it has nothing to show. Tapping a channel opens it when it is free or the user is VIP, and
 * otherwise asks for a top-up or a login.
 */
package com.almera.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.almera.app.nav.DialogUserMenu;
import com.almera.business.channels.ChannelData;
import com.almera.business.channels.ChannelDataAdapter;
import com.almera.business.packages.DialogTopupSelection;
import com.almera.business.users.DialogLoginSelection;
import com.almera.common.DialogPleaseWait;
import com.almera.common.ExpandableHeightGridView;
import com.almera.common.Util;
import com.almera.model.TVChannelDb;
import com.almera.model.global.GlobalData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the listener for its own top-up, login and wait dialogs, so their button choices come
 * back through the callbacks below.
 */
public class ChannelsActivity extends Activity implements DialogTopupSelection.DialogTopupSelectionListener, DialogLoginSelection.DialogLoginSelectionListener, DialogPleaseWait.OnDialogRefreshButtonClickListener {
    private GlobalData _global;
    private BroadcastReceiver _bReceiver;
    private DialogTopupSelection _dialogTopupSelection;
    private DialogLoginSelection _dlgLoginSelection;
    private DialogPleaseWait _dlgPleaseWait;
    private DialogUserMenu _dialogUserMenu;
    private ViewGroup _layoutChannelGroups;
    private TVChannelDb _tvDb;

    /**
     * Holds one JSON string per category group, each with a CHANNELS array and a CATEGORY_NAME_TH
     * title. It is written on a background thread in LoadDataAsyncTask and read only after that
     * task finishes.
     */
    private ArrayList<String> _jsonChannels;
    /**
     * Total channel count across all groups, including 18+ channels that are filtered out of the
     * grids; it is set only after every group has been published.
     */
    private int _channelsCount;

    /**
     * Loaded together with _jsonChannels and handed unchanged to every group's adapter, so it must
     * be set before any group task is built.
     */
    private Hashtable<String, HashMap<String, Object>> _checkNewLogos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set up the window layout
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Both window features are set before setContentView, because Android rejects
        // requestWindowFeature once content has been added.
        setContentView(R.layout.activity_channels);

        // The application object is the shared GlobalData, whose user info drives the login, VIP
        // and 18+ checks below.
        _global = (GlobalData) this.getApplication();

        // Initialize database
        _tvDb = new TVChannelDb(getApplicationContext());

        _layoutChannelGroups = (ViewGroup) findViewById(R.id.layoutChannelGroups);

        _dialogTopupSelection = new DialogTopupSelection(this);
        _dialogTopupSelection.setListener(this);

        _dlgLoginSelection = new DialogLoginSelection(this);
        _dlgLoginSelection.setListener(this);

        _dlgPleaseWait = new DialogPleaseWait(this);
        _dlgPleaseWait.setListener(this);

        _dialogUserMenu = new DialogUserMenu(this);

        // The receiver is filtered on ACTION_MAIN and reacts only to the extras it checks, so
        // other ACTION_MAIN broadcasts are ignored.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MAIN);
        _bReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, android.content.Intent intent) {
                // Either the splash-finished or the VIP-change extra reloads all groups, so the
                // badge colours and paid access reflect the current user.
                if (intent.hasExtra("FINISH_SPLASHSCREEN")) {
                    intent.getBooleanExtra("FINISH_SPLASHSCREEN", false);

                    refresh();
                } else if (intent.hasExtra("USER_VIP_STATUS_CHANGED")) {
                    refresh();
                }
            }
        };

        // Registered through Util but released with unregisterReceiver in onDestroy, so both must
        // refer to the same receiver object.
        Util.registerAppReceiver(this, _bReceiver, intentFilter);

        refresh();
    }

    /**
     * The dialog shown here stays open until a delayed dismiss posted after the groups load.
     */
    private void refresh() {
        // Each call starts a new load; groups already on screen stay until renderViews clears
        // them.
        _dlgPleaseWait.show();

        new LoadDataAsyncTask().execute();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(_bReceiver);
        // The wait dialog is dismissed here so that it is not left showing after the activity that
        // owns it is gone.
        _dlgPleaseWait.dismiss();

        super.onDestroy();
    }

    @Override
    public void onTopupSelection(String cmd) {
        // Top-up requires a login first. For a logged-in user the command picks the tab: TOPUP
        // gives 0, UPDATE_PACKAGE gives 1, and any other command starts the activity with no tab
        // extra.
        if (!_global.getUserInfo().getIsLogin()) {
            _dlgLoginSelection.show();
        } else {
            Intent intent = new Intent(this, TopupTruemoneyActivity.class);

            if (cmd.equalsIgnoreCase("TOPUP")) {
                intent.putExtra("TAB_BUTTON_INDEX", 0);
            } else if (cmd.equalsIgnoreCase("UPDATE_PACKAGE")) {
                intent.putExtra("TAB_BUTTON_INDEX", 1);
            }

            startActivity(intent);
        }
    }

    @Override
    public void onLoginSelection(String cmd) {
        Intent intent = null;

        // Commands are matched ignoring case. An unknown command leaves intent null, so nothing is
        // started.
        if (cmd.equalsIgnoreCase("FACEBOOK_LOGIN")) {
            intent = new Intent(this, SocialFBActivity.class);
            intent.putExtra("AUTO_LOGIN", true);
            intent.putExtra("ACTIVITY_REFERER", "CHANNELS_ACTIVITY");
        } else if (cmd.equalsIgnoreCase("LOCAL_LOGIN")) {
            intent = new Intent(this, UserTasksActivity.class);
            intent.putExtra("TAB_BUTTON_INDEX", 0);
            intent.putExtra("ACTIVITY_REFERER", "CHANNELS_ACTIVITY");
        } else if (cmd.equalsIgnoreCase("REGISTER")) {
            intent = new Intent(this, UserTasksActivity.class);
            intent.putExtra("TAB_BUTTON_INDEX", 1);
            intent.putExtra("ACTIVITY_REFERER", "CHANNELS_ACTIVITY");
        }

        if (intent != null) {
            startActivity(intent);
        }
    }

    @Override
    public void onDialogRefreshButtonClick() {

    }

    private void renderViews() {
        // Removing the old views first keeps a second refresh from stacking duplicate groups.
        _layoutChannelGroups.removeAllViews();

        new showAllChannelsAsyncTask().execute();
    }

    /**
     * Fills one group's adapter off the UI thread and reports false when the group should be
     * hidden.
     */
    private class ChannelsInGroupAsyncTask extends AsyncTask<Void, Void, Boolean> {
        private JSONArray _jsonArrChannels;
        private GridView _grdChannelContainer;
        private ChannelDataAdapter _adapter;

        private boolean _show18Menu;

        public ChannelsInGroupAsyncTask(JSONArray jsonArrChannels, GridView grdChannelContainer, Context appContext) {
            _jsonArrChannels = jsonArrChannels;
            _grdChannelContainer = grdChannelContainer;

            // Initialize channel adapter
            _adapter = new ChannelDataAdapter(appContext);
            _adapter.setLayout(R.layout.channel_item);
            _adapter.setTvChannelDb(_tvDb);
            _adapter.setCheckNewLogos(_checkNewLogos);

            // Read once, on the UI thread, when the task is built; a change made while it runs
            // does not affect this group.
            _show18Menu = _global.getUserInfo().getShow18Menu();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean ret = true;
            int i, count;

            try {
                count = _jsonArrChannels.length();

                int count18 = 0;

                // Example: with three channels all rated "18+" and the menu off, count18 reaches
                // 3, which equals count, so the result is false. With one non-18+ channel, only
                // that one is added and the group shows. An empty array also gives false unless
                // the menu is on.
                for (i = 0; i < count; i++) {
                    JSONObject oObj = _jsonArrChannels.getJSONObject(i);

                     /* Count menu 18 */
                    if (oObj.getString("RATE").equals("18+")) {
                        count18++;
                    }

                    if (!oObj.getString("RATE").equals("18+") || (oObj.getString("RATE").equals("18+") && _show18Menu)) {
                        ChannelData cData = new ChannelData(oObj.getLong("TV_ID"), oObj.getString("CHANNEL_NAME_TH"), oObj.getString("LOGO_SMALL"));
                        cData.setCatId(oObj.getLong("CATEGORY_ID"));
                        cData.setIsFree(oObj.getInt("IS_FREE"));
                        cData.setRate(oObj.getString("RATE"));

                        _adapter.addItem(cData);
                    }
                }

                if ((count18 == count) && !_show18Menu)
                    ret = false;
            } catch (Exception e) {
            }

            return ret;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // Hides or shows the view two levels above the grid, so the group's title disappears
            // with its channels.
            if (!result) {
                (((View) _grdChannelContainer.getParent().getParent())).setVisibility(GridView.GONE);
            } else {
                (((View) _grdChannelContainer.getParent().getParent())).setVisibility(GridView.VISIBLE);

                // The cast below assumes the channel_group layout uses ExpandableHeightGridView
                // for this grid.
                _grdChannelContainer.setAdapter(_adapter);
                ((ExpandableHeightGridView) _grdChannelContainer).setExpanded(true);
                // A tapped row hands its logo, tagged with the channel, to the click listener.
                _grdChannelContainer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The row's logo view is passed on because its tag carries the ChannelData
                        // that the listener needs.
                        new ChannelClickEventListener().onClick(view.findViewById(R.id.imgLogo));
                    }
                });

                // The wait dialog is dismissed 2000 ms after each visible group binds, and after
                // the last group is published whether any shows or not.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        _dlgPleaseWait.dismiss();
                    }
                }, 2000L);
            }
        }

    }

    private class ChannelClickEventListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // A view without a tag is ignored.
            if (v.getTag() != null) {
                boolean isVIP = _global.getUserInfo().getIsVIP();

                ChannelData cData = (ChannelData) v.getTag();

                // A non-zero IS_FREE value or VIP status opens the channel with its category, id
                // and name. Otherwise a logged-in user is offered a top-up and a logged-out user
                // the login choices.
                if (cData.getIsFree() != 0 || isVIP) {
                    Intent intent = new Intent(ChannelsActivity.this, ChannelActivity.class);

                    intent.putExtra("CAT_ID", cData.getCatId());
                    intent.putExtra("CH_ID", cData.getChannelId());
                    intent.putExtra("CH_NAME", cData.getChannelName());

                    startActivity(intent);
                } else {
                    if (_global.getUserInfo().getIsLogin()) {
                        _dialogTopupSelection.show();
                    } else {
                        _dlgLoginSelection.show();
                    }
                }
            }
        }
    }

    /**
     * Parses each group string in the background and publishes the group object and its channel
     * array together. The 50 ms sleep spaces out the UI updates, and a parse error stops all later
     * groups.
     */
    private class showAllChannelsAsyncTask extends AsyncTask<Void, Object, Void> {
        /**
         * Shadows the activity's field of the same name; the total is copied across in
         * onPostExecute.
         */
        private int _channelsCount = 0;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                for (String jsonStr : _jsonChannels) {
                    JSONObject oObj = new JSONObject(jsonStr);
                    JSONArray jsonArrChannels = oObj.getJSONArray("CHANNELS");
                    publishProgress(oObj, jsonArrChannels);

                    Thread.sleep(50);
                }
            } catch (Exception e) {
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Object... p) {
            super.onProgressUpdate();

            try {
                JSONObject oGroup = (JSONObject) p[0];
                JSONArray jsonArrChannels = (JSONArray) p[1];

                // Counts every channel in the array before any rate filtering.
                _channelsCount += jsonArrChannels.length();

                ViewGroup layGroup = (ViewGroup) Util.inflate(getApplicationContext(), R.layout.channel_group);
                _layoutChannelGroups.addView(layGroup);

                TextView txtGroupTitle = (TextView) layGroup.findViewById(R.id.txtGroupTitle);
                txtGroupTitle.setText(oGroup.getString("CATEGORY_NAME_TH"));

                final ImageButton btnNavUmenu = (ImageButton) layGroup.findViewById(R.id.btnNavUmenu);
                btnNavUmenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        _dialogUserMenu.show();
                    }
                });

                // The user badge is green for a logged-in VIP, red for a logged-in non-VIP and
                // plain when logged out.
                if (_global.getUserInfo().getIsLogin()) {
                    if (_global.getUserInfo().getIsVIP()) {
                        btnNavUmenu.setImageResource(R.drawable.ic_person_green);
                    } else {
                        btnNavUmenu.setImageResource(R.drawable.ic_person_red);
                    }
                } else {
                    btnNavUmenu.setImageResource(R.drawable.ic_person);
                }

                GridView grdChannelContainer = (GridView) layGroup.findViewById(R.id.grdChannelContainer);

                // Each group starts its own task. On Android's default executor these tasks run
                // one after another, so groups fill in the order they were published.
                new ChannelsInGroupAsyncTask(jsonArrChannels, grdChannelContainer, getApplicationContext()).execute();
            } catch (Exception e) {
            }
        }

        @Override
        protected void onPostExecute(Void v) {
            // Publishes the total for the activity once all progress updates have been delivered.
            ChannelsActivity.this._channelsCount = this._channelsCount;
            // This dismissal runs even if every group was hidden, so the dialog cannot stay open
            // for lack of a visible group.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    _dlgPleaseWait.dismiss();
                }
            }, 2000L);
        }

    }

    private class LoadDataAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Both fields are assigned here before onPostExecute runs, so renderViews sees the
            // loaded data.
            _jsonChannels = _tvDb.getChannels(-1L);
            _checkNewLogos = _tvDb.checkNewLogos();
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // Runs on the UI thread, which the view clearing inside renderViews needs.
            renderViews();
        }

    }
}

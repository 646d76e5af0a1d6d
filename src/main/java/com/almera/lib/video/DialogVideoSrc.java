/*
 * Shows a dialog that lists one channel's video sources and passes the row the user clicks to a
 * listener. Clicking a row does not close the dialog. Callers must set the list and channel name
 * with setVideoSrcList and setChName before show(), because onStart is where those values are
 * copied into the adapter and the name field. Values set later appear only on the next start.
 * onStart also preselects a row after a short delay, and onKeyDown adds D-pad wrap-around between
 * the close button and the list.
 */
package com.almera.lib.video;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.almera.app.R;
import android.widget.ListView;
import com.almera.model.global.GlobalData;

import java.util.ArrayList;

public class DialogVideoSrc extends Dialog {

    private Activity _activity;
    private ListView _listviewVideoSrc;
    private TextView _txtDialogTitle;
    private Button _btnCloseDialog;
    private TextView _txtChName;
    private ArrayList<VideoSrcData> _items;
    private OnVideoSrcDialogListener _listener;
    private DialogVideoSrcDataAdapter _adapter;
    private GlobalData _global;
    private String _chName;
    private ViewGroup _layoutWrapper;
    private ViewGroup _layoutDialotWrapper;

    /**
     * The context must be an Activity whose Application is a GlobalData, because both this cast
     * and the adapter's VIP checks rely on it. The adapter is built once and reused every time the
     * dialog is shown.
     */
    public DialogVideoSrc(Activity context) {
        super(context, R.style.dialogStyle);
        _activity = context;
        _global = (GlobalData) _activity.getApplication();
        _adapter = new DialogVideoSrcDataAdapter(_activity, _global);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, because window features cannot be requested once
        // content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_video_src);

        _layoutWrapper = (ViewGroup) findViewById(R.id.layoutWrapper);
        // Drawable alpha runs from 0 to 255, so 162 leaves the outer background about 64% opaque.
        _layoutWrapper.getBackground().setAlpha(162);

        _listviewVideoSrc = (ListView) findViewById(R.id.listviewVideoSrc);
        _listviewVideoSrc.setAdapter(_adapter);
        _listviewVideoSrc.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                // A click only notifies the listener and the dialog stays open. With no listener
                // set, the click does nothing.
                VideoSrcData item = (VideoSrcData) _adapter.getItem(index);
                if (_listener != null) {
                    _listener.onVideoSrcSelected(item);
                }
            }
        });

        _txtDialogTitle = (TextView) findViewById(R.id.txtDialogTitle);

        _btnCloseDialog = (Button) findViewById(R.id.btnCloseDialog);
        _btnCloseDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogVideoSrc.this.dismiss();
            }
        });

        _txtChName = (TextView) findViewById(R.id.txtChName);

        _layoutDialotWrapper = (ViewGroup) findViewById(R.id.layoutDialotWrapper);
        // An alpha of 191 out of 255 makes the inner panel and the title backgrounds about 75%
        // opaque.
        _layoutDialotWrapper.getBackground().setAlpha(191);

        _txtDialogTitle = (TextView) findViewById(R.id.txtDialogTitle);
        _txtDialogTitle.getBackground().setAlpha(191);

        // Lets D-pad Down move focus from the close button straight into the list.
        _btnCloseDialog.setNextFocusDownId(R.id.listviewVideoSrc);
    }

    @Override
    public void onStart() {
        // The adapter is cleared first, so a dialog shown again with a null list comes up empty
        // instead of keeping the previous rows.
        _adapter.clear();
        if (_items != null) {
            _adapter.setItems(_items);
        }
        _adapter.notifyDataSetChanged();
        _txtChName.setText(_chName);

        // The selection is delayed 50 ms so the ListView has a chance to lay out its rows. cnt
        // counts row views that already exist; before layout it is 0 and nothing would be
        // selected.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                int cnt = _listviewVideoSrc.getChildCount();
                if (cnt > 0) {
                    _listviewVideoSrc.clearFocus();
                    // Taking focus from touch lets the selection below be highlighted even when
                    // the device is in touch mode.
                    _listviewVideoSrc.requestFocusFromTouch();

                    // Single item: select it. VIP: select the second item when more than two exist,
                    // otherwise the first. Others: select the last item.
                    if (cnt == 1) {
                        _listviewVideoSrc.setSelection(0);
                    } else {
                        // Worked cases: cnt 3 with a VIP user selects index 1, cnt 2 with a VIP
                        // user selects index 0, and cnt 3 with a non-VIP user selects index 2.
                        boolean isVIP = _global.getUserInfo().getIsVIP();
                        if (isVIP) {
                            if (cnt > 2) {
                                _listviewVideoSrc.setSelection(1);
                            } else {
                                _listviewVideoSrc.setSelection(0);
                            }
                        } else {
                            _listviewVideoSrc.setSelection(cnt - 1);
                        }
                    }
                }

            }
        }, 50);
        super.onStart();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The custom handling runs only while the list has row views. Every key still reaches
        // Dialog.onKeyDown at the end, so default focus movement runs after these selection
        // changes.
        if (_listviewVideoSrc.getChildCount() > 0) {

            View focused = getWindow().getCurrentFocus();

            // Handle right, left, down if focus is on _btnCloseDialog
            if (focused != null &&
                    focused.getId() == _btnCloseDialog.getId()) {

                _btnCloseDialog.clearFocus();

                if (keyCode == 21) { // Left
                    // From the close button, Left jumps to the last row view and Right to the
                    // first. For example, with 4 rows Left selects index 3.
                    _listviewVideoSrc.setSelection( _listviewVideoSrc.getChildCount() - 1 );
                } else if (keyCode == 22) { // Right
                    _listviewVideoSrc.setSelection(0);
                } else if (keyCode == 20) { // Down
                    _btnCloseDialog.clearFocus();
                }

            } else if (focused != null && focused.getId() == _listviewVideoSrc.getId()) {

                if (keyCode == 19) { // Up: wrap from the first item to the last one
                    if (_listviewVideoSrc.getSelectedItemPosition() == 0) {
                        // Example: with 5 rows, Up at position 0 selects 4, and Up at position 3
                        // selects 2.
                        _listviewVideoSrc.setSelection(_listviewVideoSrc.getChildCount()-1);
                    } else {
                        _listviewVideoSrc.setSelection(_listviewVideoSrc.getSelectedItemPosition()-1);
                    }
                } else if (keyCode == 20) { // Down. Leave the list after the last item
                    // Down on the last row (position 4 of 5) clears the list's focus, so the
                    // default key handling can move focus out of the list.
                    if (_listviewVideoSrc.getSelectedItemPosition() == _listviewVideoSrc.getChildCount()-1) {
                        _listviewVideoSrc.clearFocus();
                    } else { // no need to handle. Simply increase index
                        if (_listviewVideoSrc.getSelectedItemPosition()
                                <
                            _listviewVideoSrc.getChildCount()) {
                            _listviewVideoSrc.setSelection(
                                _listviewVideoSrc.getSelectedItemPosition() + 1);
                        }
                    }
                }

                if (keyCode == 21) { // Left. Wrap from the first item to the last item
                    if (_listviewVideoSrc.getSelectedItemPosition() == 0) {
                        _listviewVideoSrc.setSelection(_listviewVideoSrc.getChildCount()-1);
                    } else {
                        _listviewVideoSrc.setSelection(_listviewVideoSrc.getSelectedItemPosition()-1);
                    }
                }

                if (keyCode == 22) { // Right. Wrap from the last item to the first item
                    // Example: with 5 rows, Right at position 4 selects 0, and Right at position 2
                    // selects 3.
                    if (_listviewVideoSrc.getSelectedItemPosition() == _listviewVideoSrc.getChildCount()-1) {
                        _listviewVideoSrc.setSelection(0);
                    } else {
                        _listviewVideoSrc.setSelection(_listviewVideoSrc.getSelectedItemPosition() + 1);
                    }
                }

            }

        }
        return super.onKeyDown(keyCode, event);
    }



    /**
     * Only the reference is stored. onStart reads it, so the list must be set before show() to
     * appear.
     */
    public void setVideoSrcList(ArrayList<VideoSrcData> items) {
        _items = items;
    }

    /**
     * The name appears in the channel name field on the next onStart.
     */
    public void setChName(String chName) {
        _chName = chName;
    }

    public void setListener(OnVideoSrcDialogListener listener) {
        _listener = listener;
    }

    /**
     * Receives the VideoSrcData of the clicked row from the list's click callback.
     */
    public static interface OnVideoSrcDialogListener {
        void onVideoSrcSelected(VideoSrcData videoSrc);
    }
}

/*
 * Shows a dialog holding an expandable menu of user actions, built by UserMenuAdapter, and routes
 * each child click by its group id and child id to an activity, a sub-dialog or a logout flow.
 * onCreate builds the views and helper dialogs once, and onStart calls refresh every time the
 * dialog is shown. refresh reloads the adapter, expands every group and sizes the list so it fits
 * inside the scroll view. Logout runs from a confirm dialog to a progress dialog to a UserHttp
 * request that has a Handler timeout. onUserTasksFinish and the timeout runnable share two flags
 * that decide which of them reports the result.
 */
package com.almera.app.nav;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ScrollView;

import com.almera.app.R;
import com.almera.app.SocialFBActivity;
import com.almera.app.SplashScreenActivity;
import com.almera.app.TopupPinCodeActivity;
import com.almera.app.TopupTruemoneyActivity;
import com.almera.app.UserTasksActivity;
import com.almera.business.users.DialogConfig;
import com.almera.business.users.DialogUserDealer;
import com.almera.business.users.UserHttp;
import com.almera.common.ExpandableListGroup;
import com.almera.model.AppConfigDB;
import com.almera.model.global.GlobalData;

import org.json.JSONObject;

public class DialogUserMenu extends Dialog implements ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener, UserHttp.UserTasksListener, ExpandableListView.OnGroupExpandListener, ExpandableListView.OnGroupCollapseListener{
	private UserMenuAdapter _menuAdapter;
	private Button _btnDialogClose;
	private ScrollView _scroll;
	private ExpandableListView _exvMainMenu;
	private Activity _activity;
	private AlertDialog _alertDlg;
	private ViewGroup _layoutDialotWrapper; 
	private UserHttp  _users;
	private AlertDialog _confirmDlgLogout;
	private ProgressDialog _progressDlg;
	private DialogConfig _dialogConfig;
	/**
	 * onUserTasksFinish sets this to true and logout() resets it; the timeout runnable reports a
	 * cancel only while it is still false.
	 */
	private boolean _isHttpResponseLogout;
	/**
	 * The handler and runnable hold at most one pending logout timeout. The OK handler removes it
	 * and nulls _runnable, so each new logout posts a fresh one.
	 */
	private Handler _handler;
	private Runnable _runnable;
	private boolean _isHttpCancelLogout;
	/**
	 * Timeout in milliseconds: 15000 ms is 15 seconds before an unanswered logout is cancelled.
	 */
	private int _cancelHttpTimeout=15000;
	private DialogUserDealer _dialogUserDealer;
	private AppConfigDB _appCfgDB;
	private GlobalData _global;
	
	
	/**
	 * The activity is both the dialog's context and the owner used for intents. Its Application
	 * must be a GlobalData, or the cast throws ClassCastException.
	 */
	public DialogUserMenu(Activity activity) {
		super(activity, R.style.dialogStyle);
		_activity = activity;
		_global  = (GlobalData)_activity.getApplication();
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_user_menu);

        _global = (GlobalData)_activity.getApplication();
        _appCfgDB = new AppConfigDB(_activity.getApplication());
	
        _layoutDialotWrapper = (ViewGroup)findViewById(R.id.layoutDialotWrapper);
        // An alpha of 191 out of 255 makes the wrapper background about 75% opaque.
        _layoutDialotWrapper.getBackground().setAlpha(191);
        
        // Confirm dialog for logout
        _confirmDlgLogout = new AlertDialog.Builder(_activity).create();
        _confirmDlgLogout.setIcon(R.drawable.ic_logout);
        _confirmDlgLogout.setTitle(_activity.getResources().getString(R.string.user_logout_dlg_title));
        _confirmDlgLogout.setMessage(_activity.getResources().getString(R.string.user_logout_dlg_confirm));
        // The progress dialog is created on the first OK and reused afterwards. It cannot be
        // cancelled, so it closes only on a response or on the timeout.
        _confirmDlgLogout.setButton("OK", new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int which) {
        	   if (_progressDlg == null) {
	    			_progressDlg = new ProgressDialog(_activity);
	    			_progressDlg.setTitle(_activity.getResources().getString(R.string.msg_logout_title));
	    			_progressDlg.setMessage(_activity.getResources().getString(R.string.msg_please_wait)+"\t\t\t\n");
	    			_progressDlg.setIcon(R.drawable.ic_logout);
	    			_progressDlg.setCancelable(false);
	    			_progressDlg.setCanceledOnTouchOutside(false);
        	   }

    			_progressDlg.show();
    	    	if(_handler!=null){
    	    		_handler.removeCallbacks(_runnable);
    	    		_runnable = null;
    	    	}
    	        // _users is already set here, because displayView creates it before it shows this
    	        // confirm dialog for child 1111.
    	        logout();
           }
        });
        _confirmDlgLogout.setButton2("CANCEL", new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int which) {
           }
        });		
        
        // Close button
        _btnDialogClose = (Button)findViewById(R.id.btnDialogClose); 
        _btnDialogClose.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				DialogUserMenu.this.dismiss();
			}
 		
 	   });
        
        // One notice dialog is reused both for logout errors and for the timeout message; its OK
        // button only closes it.
        _alertDlg = new AlertDialog.Builder(getContext()).create();
		_alertDlg.setTitle(getContext().getResources().getString(R.string.dlg_title_notice));
		_alertDlg.setButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
        
        // Expandable menu
        _scroll = (ScrollView)findViewById(R.id.scroll);
        _exvMainMenu = (ExpandableListView)findViewById(R.id.exvMainMenu);
        _exvMainMenu.getBackground().setAlpha(191);
        _exvMainMenu.setOnChildClickListener(this);
        _exvMainMenu.setOnGroupClickListener(this);
        
        // The adapter gets the application context rather than the activity, so its views are
        // inflated without the activity theme.
        _menuAdapter = new UserMenuAdapter(_activity.getApplicationContext(), _global);
        _exvMainMenu.setAdapter(_menuAdapter);
    }
	
	@Override
	public void onStart() {
		// Calling refresh here rebuilds the menu from prepareData every time the dialog is shown,
		// not only when it is first created.
		refresh();
		super.onStart();
	}
	
	public void refresh(){
		// The adapter is null until onCreate has run, so calling refresh before that does nothing.
		if(_menuAdapter!=null){
			_menuAdapter.prepareData();
	        _menuAdapter.notifyDataSetChanged();
	        
	        int menuGroupCount = _menuAdapter.getGroupCount();
	        // Every group is expanded so that all children are laid out. The height set below
	        // counts them as if they were all visible.
	        for (int i = 0; i < menuGroupCount; i++)
	            _exvMainMenu.expandGroup(i);
	        
	        // set _exvMainMenu height so that all expanded items fit inside the scroll view
	        setExpandableListViewHeight(_exvMainMenu); 
	        
	        _scroll.refreshDrawableState();
	        // Focus and selection are posted 200 ms later on the UI thread so they run after this
	        // refresh's layout request. setSelectedChild(0, 0) expects group 0 to have at least
	        // one child.
	        _exvMainMenu.postDelayed(new Runnable() {
	            @Override
	            public void run() {
	                _exvMainMenu.requestFocusFromTouch();
	                _exvMainMenu.setSelectedChild(0, 0, true);
	            }
	        }, 200);
		}
	}
	
	/**
	 * Clears both flags, sends the logout request and, if no timeout is pending, posts one. The OK
	 * handler nulls _runnable, so each confirmed logout gets its own timeout.
	 */
	private void logout(){
		_isHttpCancelLogout=false;
		_isHttpResponseLogout=false;
		_users.logout();
		if(_runnable==null){
			// Cancel the logout request if no response arrives in time
			_runnable = new Runnable() {
	            @Override
	            public void run() {
	            	// The timeout acts only if no response has arrived. It then cancels the
	            	// request, hides the progress dialog and shows a warning.
	            	if(_isHttpResponseLogout==false && _isHttpCancelLogout==false ){
	            		_users.cancelLogout();
		            	if (_progressDlg != null){
		            		_progressDlg.dismiss();
		            	}
		            	_alertDlg.setIcon(R.drawable.ic_warning);
		            	_alertDlg.setMessage(getContext().getString(R.string.http_user_cancel));
		                _alertDlg.show();
	            	}
	            }
	        };
	        _handler = null;
	        // The Handler is bound to the thread that calls logout, here the UI thread from the
	        // click, so the timeout also runs there.
	        _handler = new Handler();
	        _handler.postDelayed(_runnable, _cancelHttpTimeout);
		}
	}
	
	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		// Marks the group's flat row as checked. Returning false lets the list still run its
		// default expand or collapse.
		int flatPos = parent.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(groupPosition));
		parent.setItemChecked(flatPos, true);
		return false;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		// The child's title and the group id are looked up before dispatch. Returning true
		// consumes the click, so the list does no default handling.
		ExpandableListGroup<MainMenuItem> group = _menuAdapter.getGroupAt(groupPosition);
		String title = group.get(childPosition).getTitle();
		displayView(groupPosition, childPosition, group.getGroupId(), id, title );
		int selectedChild = parent.getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupPosition, childPosition));
		parent.setItemChecked(selectedChild, true);
		return true;
	}

	@Override
	public void onGroupExpand(int groupPosition) {
	}

	@Override
	public void onGroupCollapse(int groupPosition) {
	}
	
	// ###########################
	// Height of the expandable list view
	// ###########################
	public void setExpandableListViewHeight(ExpandableListView listView) {
        // get total height of all items
        int totalHeight = 0;
        // Sums measured row heights because the list sits inside a ScrollView and must be given
        // its full height. measure(0, 0) passes UNSPECIFIED specs, so each row reports its natural
        // size.
        int adapterGroupCount = _menuAdapter.getGroupCount();
        int measureHeight = 0;
        for (int i = 0; i < adapterGroupCount; i++) {
            // Header rows past the second are counted here; the row and the 30 px added below
            // stand for the first two.
            if (i >= 2) {
                View groupItem = _menuAdapter.getGroupView(i, true, null, listView);
                groupItem.measure(0, 0);
                totalHeight += groupItem.getMeasuredHeight();
            }
            int childCount = _menuAdapter.getChildrenCount(i);    // adding child count
            for (int j = 0; j < childCount; j++) {
                View listItem = _menuAdapter.getGroupView(i, true, null, listView);
                listItem.measure(0, 0);
                measureHeight = listItem.getMeasuredHeight();
                // addition measured listItem height
                totalHeight += measureHeight;
            }
        }
        
        // set ExpandableList height
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // For example, with 2 groups of 3 and 2 children, each row 48 px high, and 7 attached
        // rows: 5×48 = 240, plus 7×2 = 14, plus the last measured 48, gives 302. Adding the 30
        // below makes 332.
        params.height = totalHeight + (listView.getChildCount() * _menuAdapter.getGroupCount()) + measureHeight;
        // The extra 30 px is added only when there are exactly two groups.
        if(adapterGroupCount==2) params.height += 30;
        listView.setLayoutParams(params);
        listView.requestLayout();
        listView.refreshDrawableState();
    }
	
	/**
	 * Intent branches start an activity and then dismiss this dialog. The dealer, config and
	 * logout branches show another dialog and leave this one open.
	 */
	private void displayView(int groupPosition, int childPosition, long groupId, long childId, String title) {
		Intent intent=null;
 		if(groupId==1100){ // Login Actions
 			if(childId==-1){
 				return;
 			}
 			if(childId==1104){
 				intent =new Intent(_activity, SocialFBActivity.class);
 				intent.putExtra("AUTO_LOGIN", true);
 			}
 			if(childId==1101 
 					|| childId==1102
 					|| childId==1103){
 				int index=0;
 				// Maps child 1101 to tab 0, 1102 to tab 1 and 1103 to tab 2.
 				switch ((int) childId) {
				case 1101:
					index=0;
					break;
				case 1102:
					index=1;
					break;
				case 1103:
					index=2;
					break;
				default:
					index=0;
					break;
				}

				// A dealer uid of 0 opens UserTasksActivity, and a positive uid opens the dealer
				// dialog, where 1103 goes to tab 1 instead of 2. A negative uid leaves intent
				// null, so nothing happens.
				if(_global.getUIDDealer()==0){
	 				intent =new Intent(_activity, UserTasksActivity.class);
	 				intent.putExtra("TAB_BUTTON_INDEX", index);
	 			}else if(_global.getUIDDealer()>0){
	 				if(childId==1103) index=1;
	 				// The dealer dialog is created once and reused. Only its start tab is updated
	 				// before each show.
	 				if(_dialogUserDealer==null){
                        _dialogUserDealer = new DialogUserDealer(_activity);
	 				}
	 				_dialogUserDealer.setStartTabIndex(index);
	 				_dialogUserDealer.show();
	 			}
 			}else if(childId == 1106){
 				if(_dialogConfig==null){
 					_dialogConfig = new DialogConfig(_activity);
 				}
 				_dialogConfig.show();
 			}else if(childId == 1111){
 				// UserHttp is created on the first logout with this dialog as its listener, so
 				// that logout() and onUserTasksFinish can use it.
 				if(_users==null){
 					_users = new UserHttp(_global, _activity.getApplication());
 					_users.setListener(this);
 				}
 				_confirmDlgLogout.show();
 			}
		} else if(groupId==1200){ // Top up
 			// TopupTruemoneyActivity opens on tab 0 for 1203, tab 1 for 1201 and tab 2 for 1202.
 			// 1204 and 1205 open TopupPinCodeActivity on tabs 0 and 1.
 			if(childId==1201){
 				intent = new Intent(_activity, TopupTruemoneyActivity.class);
 				intent.putExtra("TAB_BUTTON_INDEX", 1);
 			} else if(childId==1203){
 				intent = new Intent(_activity, TopupTruemoneyActivity.class);
 				intent.putExtra("TAB_BUTTON_INDEX", 0);
 			} else if(childId==1202){
 				intent = new Intent(_activity, TopupTruemoneyActivity.class);
 				intent.putExtra("TAB_BUTTON_INDEX", 2);
 			} else if(childId==1204){
 				intent = new Intent(_activity, TopupPinCodeActivity.class);
 				intent.putExtra("TAB_BUTTON_INDEX", 0);
 			} else if(childId==1205){
 				intent = new Intent(_activity, TopupPinCodeActivity.class);
 				intent.putExtra("TAB_BUTTON_INDEX", 1);
 			}
		} else if(groupId==1300){
 			// In group 1300 only child 1302 is handled; any other child there does nothing.
 			if(childId==1302){
 				intent = new Intent(_activity, TopupPinCodeActivity.class);
 				intent.putExtra("TAB_BUTTON_INDEX", 1);
 			}
		}

 		// Ids that match no branch leave intent null, so the dialog stays open and nothing starts.
 		if(intent!=null){
 			_activity.startActivity(intent);
 			DialogUserMenu.this.dismiss();
 		}
	}

	@Override
	public void onUserTasksHttpError() {
	}

	@Override
	public void onUserTasksFinish(String cmd, boolean isSuccess, int resultCode, JSONObject jsonObj) {
		// The flag is set first for any command, so a pending timeout no longer reports once a
		// response has arrived.
		_isHttpResponseLogout=true;
		if (_progressDlg != null){
			_progressDlg.dismiss();
		}

		if (cmd.equals("user_logout")){
			if(isSuccess){
            	// Send Broadcast for update UI in Activity
   			 	Intent intentBcast = (new Intent(Intent.ACTION_MAIN)).putExtra("USER_LOGOUT", true);
   			 	_activity.sendBroadcast(intentBcast);
   			 	
   			    Intent intent = new Intent(_activity, SplashScreenActivity.class);
   				_activity.startActivity(intent);

   				DialogUserMenu.this.dismiss();
			}else{
            	_alertDlg.setIcon(R.drawable.ic_warning);
            	// Appends the result code to the error message; for example, code 401 gives the
            	// message followed by "\n CODE:401".
            	_alertDlg.setMessage(new StringBuilder(getContext().getString(R.string.msg_logout_error))
            			.append("\n CODE:").append(resultCode).toString());
                _alertDlg.show();
			}
		}
	}
}

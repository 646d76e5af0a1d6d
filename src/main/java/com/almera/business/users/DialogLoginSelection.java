/*
 * Offers three login choices and a close button, reports the chosen option to a listener as a
 * command string, then closes. onCreate routes every clickable view to this class's onClick and
 * sets the D-pad focus order. onStart applies the stored title and gives focus to the first
 * choice.
 */
package com.almera.business.users;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.almera.app.R;

public class DialogLoginSelection extends Dialog implements View.OnClickListener {
	public interface DialogLoginSelectionListener {
		public void onLoginSelection(String cmd);
	}
	
	private Activity _activity;
    /**
     * Title text that onStart shows. onCreate fills it from a resource, so a setTitle call made
     * before the dialog is first created is replaced, while one made afterwards shows at the next
     * start.
     */
    private CharSequence _title;
    private DialogLoginSelectionListener _listener;
    private ViewGroup _layoutWrapper;
    private TextView _txtDlgTitle;
    private ViewGroup _layoutSelection1;
    private ViewGroup _layoutSelection2;
    private ViewGroup _layoutSelection3;
    private Button _btnCloseDlg;
    
	public DialogLoginSelection(Activity activity){
		super(activity, R.style.dialogStyle);
		this._activity = activity;
	}
	
	public void setListener(DialogLoginSelectionListener listener) {
		this._listener = listener;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.dialog_login_selection);
	    
	    this._title = _activity.getResources().getString(R.string.user_login_dlg_title);
	    this._txtDlgTitle = (TextView)this.findViewById(R.id.txtDlgTitle);
	    this._btnCloseDlg = (Button)findViewById(R.id.btnCloseDlg);
	    this._btnCloseDlg.setOnClickListener(this);
	    this._layoutWrapper = (ViewGroup) this.findViewById(R.id.layoutWrapper);
	    this._layoutWrapper.getBackground().setAlpha(162);
	    this._layoutSelection1 = (ViewGroup) this.findViewById(R.id.layoutSelection1);
	    this._layoutSelection2 = (ViewGroup) this.findViewById(R.id.layoutSelection2);
	    this._layoutSelection3 = (ViewGroup) this.findViewById(R.id.layoutSelection3);
	    this._layoutSelection1.setOnClickListener(this);
	    this._layoutSelection2.setOnClickListener(this);
	    this._layoutSelection3.setOnClickListener(this);
	    
	    this._layoutSelection1.getBackground().setAlpha(175);
	    this._layoutSelection2.getBackground().setAlpha(175);
	    this._layoutSelection3.getBackground().setAlpha(175);
	    
	    // Focus links let D-pad movement to the right go from close to choice 1, from choice 2 to
	    // choice 3, and from choice 3 back to close.
	    this._btnCloseDlg.setNextFocusLeftId(R.id.layoutSelection3);
	    this._btnCloseDlg.setNextFocusRightId(R.id.layoutSelection1);
	    this._btnCloseDlg.setNextFocusDownId(R.id.layoutSelection1);
	    this._layoutSelection2.setNextFocusRightId(R.id.layoutSelection3);
	    this._layoutSelection3.setNextFocusLeftId(R.id.layoutSelection2);
	    this._layoutSelection3.setNextFocusRightId(R.id.btnCloseDlg);
	}
	
	@Override
	public void onStart() {
		this._txtDlgTitle.setText(this._title);
		this._layoutSelection1.setFocusable(true);
		this._layoutSelection1.requestFocus();
	    super.onStart();
	}
	
	@Override
	public void onClick(View view) {
		// Maps each choice to a command: selection 1 gives FACEBOOK_LOGIN, selection 2 gives
		// LOCAL_LOGIN and selection 3 gives REGISTER, and any other id falls back to
		// FACEBOOK_LOGIN. A choice closes the dialog even when no listener is set.
		if(view.getId() == R.id.btnCloseDlg)
			this.dismiss();
		else{
			if(this._listener != null){
				String cmd = "FACEBOOK_LOGIN";
				if(view.getId() == R.id.layoutSelection1)
					cmd = "FACEBOOK_LOGIN";
				else if(view.getId() == R.id.layoutSelection2)
					cmd = "LOCAL_LOGIN";
				else if(view.getId() == R.id.layoutSelection3)
					cmd = "REGISTER";
				this._listener.onLoginSelection(cmd);
			}
		    this.dismiss();
		}
	}
	
	@Override
	public void setTitle(CharSequence title) {
		this._title = title;
	}
}

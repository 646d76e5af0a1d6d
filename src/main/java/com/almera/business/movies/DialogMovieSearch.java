/*
 * Modal dialog that collects a movie search keyword and hands it to a listener. onCreate builds
 * the views and wires up the Enter key and the search and close buttons. A keyword set before
 * creation is stored and copied into the text box once the box exists. A blank keyword shows a
 * warning alert instead of searching, and closing the alert returns focus to the text box.
 */
package com.almera.business.movies;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.almera.app.R;
import com.almera.model.global.GlobalData;

public class DialogMovieSearch extends Dialog {
	private Activity _activity;
	private GlobalData _global;
	private String _keyword;
	private Button _btnClose;
	private Button _btnSearch;
	private EditText _txtKeyword;
	private SearchButtonClickListener _listener;
	private AlertDialog _alertDlg;
	private ViewGroup _layoutDialotWrapper;
	private ViewGroup _layoutWrapper;

	public DialogMovieSearch(Activity activity) {
		super(activity, R.style.dialogStyle);

		_activity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.dialog_movie_search);

		_global = (GlobalData)_activity.getApplication();

		_layoutWrapper = (ViewGroup)findViewById(R.id.layoutWrapper);
		// Alpha runs on a 0 to 255 scale, so both backgrounds are drawn partly transparent.
		_layoutWrapper.getBackground().setAlpha(162);

		_layoutDialotWrapper = (ViewGroup)findViewById(R.id.layoutDialotWrapper);
		_layoutDialotWrapper.getBackground().setAlpha(191);

		_txtKeyword = (EditText) findViewById(R.id.txtKeyword);
		// This restores a keyword that was set through setKeyword before the dialog was created.
		_txtKeyword.setText(_keyword);

		_btnClose = (Button) findViewById(R.id.btnClose);
		_btnSearch = (Button) findViewById(R.id.btnSearch);

		_alertDlg = new AlertDialog.Builder(_activity).create();
		_alertDlg.setTitle(_activity.getResources().getString(R.string.dlg_title_notice));
		_alertDlg.setButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Focus moves back to the keyword box 50 ms later, after this click handler has
				// returned, rather than during it.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						_txtKeyword.requestFocusFromTouch();
						_txtKeyword.requestFocus();
					}
				},50);
			}
		});


		_txtKeyword.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean result = false;

				// Only the key-down of Enter starts a search, and returning true consumes that
				// event; all other keys fall through.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					_btnSearch.performClick();
					result = true;
				}

				return result;
			}
		});

		_btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		_btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_txtKeyword.getText().toString().trim().isEmpty()) {
					_alertDlg.setIcon(R.drawable.ic_warning);
					_alertDlg.setMessage(_activity.getResources().getString(R.string.movie_search_keyword_required) + "\n");
					_alertDlg.show();
				} else if (_listener != null) {
					_keyword = _txtKeyword.getText().toString().trim();
					// This dialog always passes empty tags and category id 0.
					String tags = "";
					long catId = 0;

					_listener.onSearchButtonClick(_keyword, tags, catId);
				}
			}
		});

		// These settings make D-pad focus loop among the text box, the search button and the close
		// button.
		_txtKeyword.setNextFocusUpId(R.id.btnClose);
		_txtKeyword.setNextFocusLeftId(R.id.btnClose);
		_btnSearch.setNextFocusRightId(R.id.btnClose);
		_btnClose.setNextFocusLeftId(R.id.btnSearch);
		_btnClose.setNextFocusRightId(R.id.txtKeyword);
		_btnClose.setNextFocusDownId(R.id.txtKeyword);
	}

	public void setListener(SearchButtonClickListener listener) {
		_listener = listener;
	}

	public String getKeyword() {
		// Before onCreate this returns the stored keyword; after it, this returns the box's
		// current text, trimmed.
		return _txtKeyword == null ? _keyword : _txtKeyword.getText().toString().trim();
	}

	public void setKeyword(String keyword) {
		_keyword = keyword;

		if (_txtKeyword != null) {
			_txtKeyword.setText(keyword);
		}
	}

	public interface SearchButtonClickListener {
		void onSearchButtonClick(String keyword, String tags, long catId);
	}
}

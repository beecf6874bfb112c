/*
 * Asks for the password of the network the model has selected. The layout is posted to mHandler,
 * and the prompt text includes that network's SSID. Pressing Enter in the field and tapping OK
 * both call setPassword, which lets the model validate the length. A valid password is stored with
 * setAccessKey and the flow moves to NssViewSettingup; otherwise a single reusable error dialog is
 * shown. A checkbox switches masking on and off and starts in the checked, unmasked state.
 */
package com.draratro.nssetup.app.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.draratro.nssetup.app.R;
import com.draratro.nssetup.app.log.NssLog;

public class NssViewInputPassword extends NssViewBase {

	private static NssViewInputPassword instance;
	private static final String TAG = NssViewInputPassword.class.getSimpleName();

	/**
	 * Built on the first failed attempt and then reused by every later failure.
	 */
	private AlertDialog mPasswordLengthErrorDialog;

	/**
	 * Kept in a field because the key and click listeners read the current text from it.
	 */
	private EditText mEditText;

	private NssViewInputPassword(Activity activity) {
		super(activity);
	}

	// called by NssViewManager
	public static NssViewInputPassword getInstance(Activity activity) {
		if (instance == null) {
			instance = new NssViewInputPassword(activity);
		}
		return instance;
	}

	@Override
	protected void onResume() {
		NssLog.d(TAG, "onResume()");

		// Activation and layout are queued on mHandler and run after onResume returns; until then
		// mIsActive stays false.
		mHandler.post(new Runnable() {
			public void run() {
				mIsActive = true;
				setLayout();
			}
		});
	}

	@Override
	protected void onPause() {
		mIsActive = false;
		NssLog.d(TAG, "onPause()");
	}

	@Override
	protected void setLayout() {
		mActivity.setContentView(R.layout.a07_input_password);
		setTitle(R.string.a07_input_password_title);
		String notification = String.format(mActivity.getText(R.string.a07_input_password).toString(), mNssModel.getSelectedApSsid());
		((TextView)mActivity.findViewById(R.id.input_password_notification_body)).setText(notification);

		mEditText = (EditText) mActivity.findViewById(R.id.password_edit); //If Return key is pressed, onKey method of this Listener is called.
		mEditText.setOnKeyListener(new View.OnKeyListener() {
			//Sending the password by Enter key is the same as pushing the "OK" button.
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean result = false;
				// Submits when Enter is released, the same as OK, and consumes the key event.
				if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER)&&(event.getAction() == KeyEvent.ACTION_UP)) {
					setPassword(mEditText.getText().toString(), v);
					result = true;
				}
				return result;
			}
		});
		mEditText.requestFocus();

		//Show key board
		InputMethodManager inputMethodManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The field receives focus before the keyboard is requested, so the keyboard opens for it.
		inputMethodManager.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);

		final CheckBox ifShowPassword = (CheckBox) mActivity.findViewById(R.id.if_show_password_box);
		ifShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// A null transformation shows the text plainly; a new PasswordTransformationMethod
				// masks it again.
				if (isChecked){
					mEditText.setTransformationMethod(null);
				}else{
					mEditText.setTransformationMethod(new PasswordTransformationMethod());
				}
			}
		});
		// Called after the listener is attached, so if this changes the state the listener fires
		// and removes the masking.
		ifShowPassword.setChecked(true);
		final Button okButton = (Button) mActivity.findViewById(R.id.input_password_button);
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setPassword(mEditText.getText().toString(), v);
				NssLog.d(TAG, "sendPassword02");
			}
		});
	}

	@Override
	public void destroy() {
		mNssModel.removeNssModelListener(this);
		instance = null;
		mNssModel.loadInitialWifiSetting();
	}

	private void setPassword(String password, View v) {
		// Validation is left entirely to the model. On failure nothing is stored and the screen
		// stays as it is.
		if (mNssModel.checkPasswordLength(password)) {
			mNssModel.setAccessKey(password);
			//Hide key board
			InputMethodManager inputMethodManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			// v is either the edit box or the OK button, and either one's window token is enough
			// to hide the keyboard.
			inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			transit(NssViewSettingup.getInstance(mActivity));
		}else{
			showPasswordLengthErrorDialog();
		}
	}

	private void showPasswordLengthErrorDialog() {
		NssLog.d(TAG, "Show password length alert dialog.");
		// Created lazily, only once per instance.
		if (mPasswordLengthErrorDialog == null) {
			mPasswordLengthErrorDialog = new AlertDialog.Builder(mActivity)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.setTitle(R.string.a25_password_invalid_title)
			.setMessage(R.string.a25_password_invalid)
			.create();
		}
		// Repeated failures while the dialog is already open do not show it a second time.
		if (!mPasswordLengthErrorDialog.isShowing()) {
			mPasswordLengthErrorDialog.show();
		}
	}
}

/*
 * Runs the screen where the user types a network name by hand and picks its security type from a
 * spinner. Pressing OK builds an ApData from the typed name, a quoted empty key and the chosen
 * security, stores it in the model and then calls checkSelectedApSecurity. The
 * onSecurityNoneApSelected and onSecurityApSelected callbacks act only while the screen is active:
 * the first asks for confirmation before moving to NssViewSettingup, the second moves to
 * NssViewInputPassword. The last confirmed name and security are kept in fields, so returning to
 * this screen shows them again until destroy discards the instance.
 */
package com.draratro.nssetup.app.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.draratro.nssetup.app.R;
import com.draratro.nssetup.app.aputil.ApData;
import com.draratro.nssetup.app.aputil.ApDataCreator;
import com.draratro.nssetup.app.aputil.SecurityInterface;
import com.draratro.nssetup.app.aputil.SecuritySpinnerCreator;
import com.draratro.nssetup.app.log.NssLog;

public class NssViewInputManualSsid extends NssViewBase {

	/**
	 * The one shared instance: getInstance creates it on first use and destroy sets it back to
	 * null, so the next getInstance builds a new one with the Activity it is given then.
	 */
	private static NssViewInputManualSsid instance;// Singleton
	private static final String TAG = NssViewInputManualSsid.class.getSimpleName();
    
	/**
	 * Refilled into the edit box whenever the layout is rebuilt; only the OK handler updates it,
	 * so text typed and then cancelled is not kept.
	 */
	private String mSelectedSsid = "";
    /**
     * Stays null until the spinner reports a selection, and is passed to ApDataCreator as it is.
     */
    private SecurityInterface mSecurity;
    private Spinner mSecuritySpinner;
    /**
     * Rebuilt on every setLayout call, so it always belongs to the current content view.
     */
    private AlertDialog mSecurityNoneDialog;

	/* Singleton */
    private NssViewInputManualSsid(Activity activity) {
        super(activity);
    }

    // called by NssViewManager
    public static NssViewInputManualSsid getInstance(Activity activity) {
        // While an instance exists, the Activity passed on later calls is ignored.
        if (instance == null) {
            instance = new NssViewInputManualSsid(activity);
        }
        return instance;
    }
    
    /**
     * override NssViewBase's transit()
     * @param nextController
     */
    protected void transit(NssViewBase nextController) {
    	NssLog.d(TAG, "Manual Input SSID = true");
    	super.transit(nextController);
    }
    
    @Override
    protected void onResume() {
        NssLog.d(TAG, "onResume()");

        // mIsActive gates both security callbacks below. Unlike the other screens, the layout is
        // built right away here rather than posted to mHandler.
        mIsActive = true;
        setLayout();
    }

    @Override
    protected void onPause() {
        mIsActive = false;
    }

    @Override
    public void destroy() {
        // Unregisters from the model before the singleton is cleared, then has the model reload
        // its initial Wi-Fi setting.
        mNssModel.removeNssModelListener(this);
        instance = null;
        mNssModel.loadInitialWifiSetting();
    }

    @Override
    protected void setLayout() {
        // setContentView replaces the whole view tree, so every listener, the spinner and the
        // dialog below are created again on each resume.
        mActivity.setContentView(R.layout.a19_manual_ssid);
        setTitle(R.string.a19_manual_input_title);
        
        final Button okButton = (Button) mActivity.findViewById(R.id.security_select_ok_button);

        final EditText ssidEdit = (EditText) mActivity.findViewById(R.id.ssid_edit);
        NssLog.d(TAG, "ssidEdit inputType = " + ssidEdit.getInputType());
        ssidEdit.setText(mSelectedSsid);
        ssidEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// OK is enabled only for 1 to 32 characters: typing a 33rd character disables it,
				// and deleting back to 32 enables it again. The length is counted in characters,
				// not bytes.
				if ((ssidEdit.getText().length() == 0) || ((32 < ssidEdit.getText().length()))) {
					okButton.setEnabled(false);
				} else {
					okButton.setEnabled(true);
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
        // Pressing Enter key control
        ssidEdit.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
            	NssLog.d(TAG, "onKey");
                boolean result = false;
                // Acts only when Enter is released. It consumes the key and hides the keyboard but
                // does not submit; the user still has to press OK.
                if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    InputMethodManager im = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Hide Soft keyboard
                    im.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    result = true;
                }
                return result;
            }
        });
        
        // show soft keyboard
        InputMethodManager inputMethodManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Asks for the keyboard using SHOW_IMPLICIT and moves focus to the name field. The null
        // transformation set right after shows the name as plain text.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
        ssidEdit.requestFocus();

        // set *showPassword
        ssidEdit.setTransformationMethod(null);

        // layout spinner
        mSecuritySpinner = new SecuritySpinnerCreator(mActivity) {
            // Each selection overwrites mSecurity; onSecurityNotSelected leaves the previous value
            // in place.
            public void onSecuritySelected(SecurityInterface security) {
                mSecurity = security;
            }

            public void onSecurityNotSelected() {
            }
        }.getSpinner();
        // Restores the earlier choice by using the security's id as the spinner position.
        if (mSecurity != null) {
            mSecuritySpinner.setSelection(mSecurity.getId());
        }
        RelativeLayout spinnerLayout = (RelativeLayout) mActivity.findViewById(R.id.security_list_spinner_view);
        spinnerLayout.addView(mSecuritySpinner);

        // "OK" button control
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Only the typed name and the chosen security vary here; the key is always the
            	// literal two-character string of a pair of double quotes.
            	ApData apData = ApDataCreator.createFromRawData(ssidEdit.getText().toString(), "\"\"", mSecurity);
                mSelectedSsid = apData.getSsid();
                // The entry is stored before checkSelectedApSecurity is called.
                mNssModel.setApDataToUse(apData, true);

                mNssModel.checkSelectedApSecurity();
                NssLog.d(TAG, "SSID = " + apData.getSsid());
                NssLog.d(TAG, "Hide keyboard.");
            }
        });
        // Sets the starting state when a name was restored, because the watcher fires only on
        // later edits.
        if (ssidEdit.getText().length() != 0) {
        	okButton.setEnabled(true);
        }

        // "Cancel" button control
        final Button cancelButton = (Button) mActivity.findViewById(R.id.security_select_cancel_button);
        // Hides the keyboard before handing control to the base class's transitBack.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                NssLog.d(TAG, "Hide keyboard.");
                InputMethodManager im = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hide Soft keyboard
                im.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                NssViewInputManualSsid.this.transitBack();
            }
        });

        // The positive button moves on to NssViewSettingup. The negative button only dismisses the
        // dialog and leaves the user here to change the entry.
        mSecurityNoneDialog = new AlertDialog.Builder(mActivity)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	mSecurityNoneDialog.dismiss();
                transit(NssViewSettingup.getInstance(mActivity));
            }
        })
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	mSecurityNoneDialog.dismiss();
            }
        })
        .create();
    }

    @Override
    public void onSecurityNoneApSelected() {
        // Ignored while another screen is showing.
        if (!mIsActive) {
            return;
        }

        InputMethodManager im = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the window of the currently focused view to hide the keyboard before the dialog
        // appears.
        im.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        // The message is formatted with the SSID the model currently reports as selected.
        mSecurityNoneDialog.setMessage(String.format(mActivity.getText(R.string.a20_security_none_ap_notification).toString(), mNssModel.getSelectedApSsid()));
        mSecurityNoneDialog.show();
    }

	@Override
	public void onSecurityApSelected() {
		if (!mIsActive) {
			return;
		}
		// A secured network needs a key, so control goes to the password screen.
		transit(NssViewInputPassword.getInstance(mActivity));
	}
}

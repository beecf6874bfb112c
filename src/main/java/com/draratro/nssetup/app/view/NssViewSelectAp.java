/*
 * Shows the access points from the model's common AP list, with refresh and manual-SSID buttons,
 * and routes the user onward based on the chosen AP's security. Picking an AP stores it in the
 * model and asks the model to check its security. The security callbacks then either show a
 * confirm dialog leading to the setup screen (no security) or move to password input. Refresh
 * shows a non-cancelable progress dialog and asks the model to reload. The finished or failed
 * callback dismisses that dialog, and on success also rebuilds the layout. One instance is kept in
 * a static field until destroy clears it.
 */
package com.draratro.nssetup.app.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.draratro.nssetup.app.R;
import com.draratro.nssetup.app.aplistview.ApListViewCreator;
import com.draratro.nssetup.app.aputil.ApData;
import com.draratro.nssetup.app.log.NssLog;

/*
 * Select AP to be used for Speaker setup.
 */
public class NssViewSelectAp extends NssViewBase {
    private static final String TAG = NssViewSelectAp.class.getSimpleName();

    /**
     * Singleton holder; once set, getInstance ignores its activity argument, so the first activity
     * is kept until destroy nulls this field.
     */
    private static NssViewSelectAp instance = null;

    /**
     * Created only in setLayout's branch for a list with more than one adapter entry; its OK
     * button leads to the setup screen.
     */
    private AlertDialog mSecurityNoneDialog;

    /**
     * Non-null while a refresh is running; refreshList checks it so repeated taps start only one
     * refresh.
     */
    private ProgressDialog mRefreshDialog;

    private NssViewSelectAp(Activity activity) {
        super(activity);
    }

    public static NssViewSelectAp getInstance(Activity activity) {
        if (null == instance) {
            instance = new NssViewSelectAp(activity);
        }
        return instance;
    }

    @Override
    protected void onResume() {
        NssLog.d(TAG, "onResume()");
        mHandler.post(new Runnable() {
            public void run() {
                mIsActive = true;
                // Clears any AP chosen earlier each time the screen resumes.
                mNssModel.setApDataToUse(null, false);
                setLayout();
                NssLog.d(TAG, "Manual Input SSID = false");
            }
        });
    }

    @Override
    protected void onPause() {
        mIsActive = false;
        NssLog.d(TAG, "onPause()");
    }

    private void setSelectedApToUse(ApData apData) {
        mNssModel.setApDataToUse(apData, false);
        mNssModel.checkSelectedApSecurity();
    }

    @Override
    protected void setLayout() {

        // The view tree is inflated anew on every call, so after a refresh the list is rebuilt
        // from the model's current common AP list.
        RelativeLayout mainLayout = (RelativeLayout)mActivity.getLayoutInflater().inflate(
                R.layout.a06_select_ap, null);

        LinearLayout viewLayout = (LinearLayout)mainLayout.findViewById(R.id.ap_list_view_layout_parent);
        LinearLayout buttonsParent = (LinearLayout)viewLayout.findViewById(R.id.ap_list_view_layout);

        LinearLayout buttonsLayout = (LinearLayout)mActivity.getLayoutInflater().inflate(
                R.layout.select_ap_buttons, null);
        Button refreshButton = (Button)buttonsLayout.findViewById(R.id.ap_list_refresh_button);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                refreshList();
            }
        });

        Button manualInputButton = (Button)buttonsLayout.findViewById(R.id.ap_list_manual_button);
        manualInputButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                transit(NssViewInputManualSsid.getInstance(mActivity));
            }
        });

        mActivity.setContentView(mainLayout);
        setTitle(R.string.a06_select_ap_title);

        ApListViewCreator apListCreator = new ApListViewCreator(mActivity,
                mNssModel.getCommonApList()) {
            public void onApSelected(ApData apData) {
                setSelectedApToUse(apData);
            };
        };

        // The buttons become a list footer, so the adapter count below includes that footer.
        apListCreator.addFooterView(buttonsLayout);

        ListView apListView = apListCreator.create();

        NssLog.d(TAG, "AP count = " + apListView.getAdapter().getCount());
        // With the footer counted, a count of 1 is treated as an empty AP list: the buttons go
        // into the static layout and no list view or security dialog is set up.
        if (apListView.getAdapter().getCount() == 1) {
            buttonsParent.addView(buttonsLayout);
        } else {
            Log.i(TAG, "Set ApListView");

            // Replaces the placeholder children of the parent layout with the AP list view at
            // index 0.
            viewLayout.removeAllViews();
            viewLayout.addView(apListView, 0);

            mSecurityNoneDialog = new AlertDialog.Builder(mActivity)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            mSecurityNoneDialog.dismiss();
                            transit(NssViewSettingup.getInstance(mActivity));
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            mSecurityNoneDialog.dismiss();
                        }
                    }).create();
        }
    }

    @Override
    public void destroy() {
        // Unregisters from the model, clears the singleton so the next getInstance builds a fresh
        // view, then has the model reload its initial Wi-Fi setting.
        mNssModel.removeNssModelListener(this);
        instance = null;
        mNssModel.loadInitialWifiSetting();
    }

    @Override
    public boolean transitBack() {
        // Back completes here only when active and the parent is the confirm-current-AP screen;
        // otherwise false leaves the transition to the caller.
        if (mIsActive) {
            onPauseBack();
            if (mParentControl == NssViewConfirmCurrentAP.getInstance(mActivity)) {
                mParentControl.onResumeBack();
                return true; // Back transition is finished.
            }
        }
        return false; // Back transition is not finished.
    }

    @Override
    public void onSecurityNoneApSelected() {
        if (mIsActive) {
            // The selected SSID is substituted into the notification text's format string before
            // the dialog is shown.
            mSecurityNoneDialog.setMessage(String.format(mActivity
                    .getText(R.string.a20_security_none_ap_notification).toString(),
                    mNssModel.getSelectedApSsid()));
            mSecurityNoneDialog.show();
        }
    }

    @Override
    public void onSecurityApSelected() {
        transit(NssViewInputPassword.getInstance(mActivity));
    }

    /**
     * Set new list to UI
     * 
     */
    @Override
    public void onApListRefreshFinished() {
        // Dismissing and nulling the dialog lets refreshList start another refresh; setLayout then
        // rebuilds the list from the refreshed data.
        mHandler.post(new Runnable() {
            public void run() {
                mRefreshDialog.dismiss();
                mRefreshDialog = null;
                // Generate new list view
                setLayout();
            }
        });
    }

    /**
     * Close the refresh progress dialog and keep the current list.
     */
    @Override
    public void onApListRefreshFailed() {
        // Same dialog cleanup as on success, but the layout is not rebuilt, so the old list stays
        // on screen.
        mHandler.post(new Runnable() {
            public void run() {
                mRefreshDialog.dismiss();
                mRefreshDialog = null;
            }
        });

    }

    /**
     * Show AP list refresh progress dialog.
     * Get AP list from JBConnect NS.
     */
    private void refreshList() {
        // A refresh is started only when no progress dialog exists, i.e. no refresh is pending.
        if (mRefreshDialog == null) {
            mRefreshDialog = new ProgressDialog(mActivity);
            mRefreshDialog.setCancelable(false);
            mRefreshDialog.setMessage(mActivity.getText(R.string.a26_refreshing));
            mRefreshDialog.show();
            mNssModel.refreshApList();
        }
    }
}

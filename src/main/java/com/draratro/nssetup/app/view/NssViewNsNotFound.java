/*
 * Shown when the search finds nothing. It offers a two-item list, a retry button and a cancel
 * button. Tapping a list item opens one of two information dialogs, each created on its first use
 * and reused afterwards. Retry transits back to NssViewSearchNs, and cancel finishes the Activity.
 * The layout is posted through mHandler on resume, and destroy unregisters from the model, clears
 * the singleton and reloads the initial Wi-Fi setting.
 */
package com.draratro.nssetup.app.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.draratro.nssetup.app.R;
import com.draratro.nssetup.app.log.NssLog;

public class NssViewNsNotFound extends NssViewBase {

	private static NssViewNsNotFound instance;
	private static final String TAG = NssViewNsNotFound.class.getSimpleName();
	/**
	 * Both dialogs are created on the first tap of their item and reused on later taps while this
	 * instance lives.
	 */
	private AlertDialog mExpOperationNs;
	private AlertDialog mExpOperationOther;

	private NssViewNsNotFound(Activity activity) {
		super(activity);
	}

	public static NssViewNsNotFound getInstance(Activity activity) {
		if (instance == null) {
			instance = new NssViewNsNotFound(activity);
		}
		return instance;
	}

	@Override
	protected void onResume() {
		NssLog.d(TAG, "onResume()");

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
	protected boolean transitBack() {
		if (mIsActive) {
			onPauseBack();
		}
		return false;
	}

	@Override
	protected void setLayout() {
		mActivity.setContentView(R.layout.a04_ns_not_found);
		setTitle(R.string.a04_ns_not_found_title);
		ListView listView = (ListView) mActivity.findViewById(R.id.ns_not_found_list);
		// The array order fixes the list positions that the click handler tests: index 0 is the
		// first string and index 1 the second.
		String[] listItems = {
				mActivity.getText(R.string.a04_button_sa_ns_series).toString(),
				mActivity.getText(R.string.a04_button_other).toString()	};
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Position 0 opens the first dialog and position 1 the second; the list has no
				// other rows.
				if (position == 0) {
					if (mExpOperationNs == null) {
						mExpOperationNs =
							new AlertDialog.Builder(mActivity)
							.setMessage(R.string.a28_how_to_reset_ns_sa)
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Its only button just closes the dialog and leaves the screen
									// unchanged.
									dialog.cancel();
								}
							})
							.create();
					}
					mExpOperationNs.show();
				} else if (position == 1) {
					if (mExpOperationOther == null) {
						mExpOperationOther = new AlertDialog.Builder(mActivity)
						.setMessage(R.string.a29_how_to_reset_other)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						})
						.create();
					}
					mExpOperationOther.show();
				}
			}
		});
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity, android.R.layout.simple_expandable_list_item_1, listItems);
		listView.setAdapter(adapter);
		
		// The retry label is inserted into the message, so the text names the button it refers to.
		String notification = String.format(mActivity.getText(R.string.a04_ns_not_found_2).toString(),	mActivity.getText(R.string.retry));
		((TextView)mActivity.findViewById(R.id.notification_not_found_2)).setText(notification);

		Button retryButton = (Button) mActivity
		.findViewById(R.id.ns_not_found_retry_button);
		retryButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Runs the search screen again through the base class's transit.
				transit(NssViewSearchNs.getInstance(mActivity));
			}
		});
		Button cancelButton = (Button) mActivity
		.findViewById(R.id.ns_not_found_cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Ends the Activity directly instead of going through the manager's back handling.
				mActivity.finish();
			}
		});
	}

	@Override
	public void destroy() {
		mNssModel.removeNssModelListener(this);
		instance = null;
		mNssModel.loadInitialWifiSetting();
	}
}

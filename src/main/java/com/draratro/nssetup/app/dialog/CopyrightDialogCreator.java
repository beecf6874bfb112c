package com.draratro.nssetup.app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.draratro.nssetup.app.R;

/**
 * Creates the information dialog with the application's version and copyright.
 */
public abstract class CopyrightDialogCreator {

	private Activity mActivity;

	public CopyrightDialogCreator(Activity activity) {
		mActivity = activity;
	}

	public abstract void onOkButtonClick(DialogInterface dialog, int which);

	public AlertDialog create() {
		// Starts empty so that, if the package lookup fails, the version line is still formatted,
		// with an empty version.
		String versionName = "";
		try {
			versionName = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Keep the version empty.
		}

		// The text is the a24_version line, formatted with the version name, then a newline, then
		// a24_copyright.
		View view = mActivity.getLayoutInflater().inflate(R.layout.a24_copyright_dialog, null);
		((TextView) view.findViewById(R.id.copyright_text)).setText(
				String.format(mActivity.getText(R.string.a24_version).toString(), versionName) + "\n"
						+ mActivity.getText(R.string.a24_copyright));

		return new AlertDialog.Builder(mActivity)
				.setView(view)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Forwards each OK click to the subclass. As with any AlertDialog button,
						// the dialog is also dismissed after the click.
						onOkButtonClick(dialog, which);
					}
				})
				.create();
	}
}

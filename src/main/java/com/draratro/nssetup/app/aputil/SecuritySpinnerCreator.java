/*
 * Builds a Spinner of the six security choices and reports each selection to the subclass as a
 * SecurityInterface. Its id is the spinner position, and its security string is the SECURITIES
 * entry at that position. The first item is shown with a localized open label, but Security reads
 * the static array, so position 0 still yields SECURITY_NONE.
 */
package com.draratro.nssetup.app.aputil;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.draratro.nssetup.app.R;
import com.draratro.nssetup.app.nscommunicator.SoapXmlConstants;

/**
 * Creates the spinner in which the user chooses the security of a network typed by hand.
 */
public abstract class SecuritySpinnerCreator {

	/**
	 * This order is the spinner order. Positions map straight back into this array, so reordering
	 * it changes the meaning of every position.
	 */
	private static final String[] SECURITIES = {
		SoapXmlConstants.SECURITY_NONE,
		SoapXmlConstants.SECURITY_WEP,
		SoapXmlConstants.SECURITY_WPA_TKIP,
		SoapXmlConstants.SECURITY_WPA,
		SoapXmlConstants.SECURITY_WPA2_TKIP,
		SoapXmlConstants.SECURITY_WPA2,
	};

	private Activity mActivity;

	public SecuritySpinnerCreator(Activity activity) {
		mActivity = activity;
	}

	public abstract void onSecuritySelected(SecurityInterface security);

	public abstract void onSecurityNotSelected();

	public Spinner getSpinner() {
		// The layout is inflated without a parent, and the spinner is then taken from inside it.
		Spinner spinner = (Spinner) mActivity.getLayoutInflater().inflate(R.layout.security_list_spinner, null)
				.findViewById(R.id.security_item_spinner);

		// Cloning lets the first label be replaced without touching SECURITIES. Otherwise
		// getSecurity for position 0 would return the localized text.
		String[] items = SECURITIES.clone();
		items[0] = mActivity.getText(R.string.a19_security_open).toString();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity, R.layout.spinner_dropdown_textview, items);
		adapter.setDropDownViewResource(R.layout.spinner_dropdown_textview);
		spinner.setAdapter(adapter);
		spinner.setPrompt(mActivity.getText(R.string.a19_select_security));

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// A Spinner also reports its initial selection, so position 0 normally arrives
				// once before the user picks anything.
				onSecuritySelected(new Security(position));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				onSecurityNotSelected();
			}
		});
		return spinner;
	}

	private static class Security implements SecurityInterface {
		private final int mId;

		Security(int id) {
			mId = id;
		}

		@Override
		public int getId() {
			return mId;
		}

		@Override
		public String getSecurity() {
			// The id is a spinner position, so it stays within the six entries of SECURITIES.
			return SECURITIES[mId];
		}
	}
}

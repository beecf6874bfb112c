/*
 * Builds a ListView of access points for an activity and reports the chosen one to the subclass
 * through onApSelected. Each row shows the SSID, and it shows the lock icon unless the security is
 * exactly SECURITY_NONE. Footer views must be passed to addFooterView before create(), because
 * create() attaches them to the new list before it sets the adapter.
 */
package com.draratro.nssetup.app.aplistview;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.draratro.nssetup.app.R;
import com.draratro.nssetup.app.aputil.ApData;
import com.draratro.nssetup.app.nscommunicator.SoapXmlConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates the list of access points, one row an AP with a lock for secured ones, followed by the footer views.
 */
public abstract class ApListViewCreator {

	private Activity mActivity;
	private List<ApData> mApList;
	/**
	 * Footers are read only when create() runs, so a footer added after that never reaches a list
	 * that has already been built.
	 */
	private List<View> mFooterViews = new ArrayList<View>();

	public ApListViewCreator(Activity activity, List<ApData> apList) {
		mActivity = activity;
		mApList = apList;
	}

	public abstract void onApSelected(ApData apData);

	public void addFooterView(View view) {
		mFooterViews.add(view);
	}

	public ListView create() {
		ListView listView = new ListView(mActivity);
		for (View footer : mFooterViews) {
			listView.addFooterView(footer);
		}

		listView.setAdapter(new ArrayAdapter<ApData>(mActivity, R.layout.ap_list_item, mApList) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled row is reused when the list offers one, so the layout is inflated
				// only for rows that have none.
				View row = convertView != null ? convertView
						: mActivity.getLayoutInflater().inflate(R.layout.ap_list_item, parent, false);
				ApData apData = getItem(position);
				((TextView) row.findViewById(R.id.ap_name_in_list)).setText(apData.getSsid());
				row.findViewById(R.id.secure_icon).setVisibility(
						apData.getSecurity().compareTo(SoapXmlConstants.SECURITY_NONE) == 0 ? View.INVISIBLE : View.VISIBLE);
				return row;
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions at or past the AP count belong to footer views. With 3 APs and one
				// footer, tapping position 3 is ignored.
				if (position < mApList.size()) {
					onApSelected(mApList.get(position));
				}
			}
		});
		return listView;
	}
}

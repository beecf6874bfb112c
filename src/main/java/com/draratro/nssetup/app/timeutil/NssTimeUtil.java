package com.draratro.nssetup.app.timeutil;

import android.app.Activity;
import android.content.SharedPreferences;

import java.util.Date;

public class NssTimeUtil {

	private static final String LAST_SETTING_TIME_IN_MILLIS = "Last setting time";
	private static final String TAG = NssTimeUtil.class.getSimpleName();
	public static final int DAY_IN_MILLISEC = 24 * 60 * 60 * 1000;
	private static final int MINUTES = 60;
	private static final int HOURS = 24;
	private static final int SECONDS = 60;
	private static final int MILLI = 1000;
	private Activity mActivity;

	/**
	 * Constructor
	 */
	public NssTimeUtil(Activity activity) {
		mActivity = activity;
	}

	/**
	 * This function store current time in milliseconds
	 */
	public void saveCurrentTimeInMillis() {
		SharedPreferences pref = mActivity.getPreferences(Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		Date date = new Date();
		long saveTime = date.getTime();
		editor.putLong(LAST_SETTING_TIME_IN_MILLIS, saveTime);
		editor.commit();
	}

	/**
	 * This function return the saved past time in millisec to the caller
	 */
	public long getSavedTimeInMillis() {
		SharedPreferences pref = mActivity.getPreferences(Activity.MODE_PRIVATE);
		return pref.getLong(LAST_SETTING_TIME_IN_MILLIS, 0);
	}

	/**
	 * This function checks the difference between the saved past time and the current time
	 * against the time span passed as argument. If the difference is less, the function
	 * returns TRUE, otherwise it returns FALSE to show that the time span has elapsed.
	 */
	public boolean setupCompletedPreviously(long limitElapsedTime) {
		Date dateObj = new Date();
		long present = dateObj.getTime();
		long past = getSavedTimeInMillis();
		
		long timeElapsedSinceLastSetup = present - past;
		if (timeElapsedSinceLastSetup < limitElapsedTime) {
			// Time elapsed since last setup is less than the limit
			return true;
		} else {
			// The limit has elapsed after last setup
			return false;

		}
	}
	
	/**
	 * This function set 0 to LAST_SETTING_TIME_IN_MILLIS from preference
	 */
	public void clearPastSettingTime() {
		SharedPreferences pref = mActivity.getPreferences(Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putLong(LAST_SETTING_TIME_IN_MILLIS, 0);
		editor.commit();
	}

}

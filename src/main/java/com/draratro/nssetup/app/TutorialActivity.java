/*
 * Shows a bundled how-to page in a WebView under a custom title bar, choosing the asset folder
 * that matches the device language. onCreate sets up the window and the WebView. onStart loads the
 * page each time the activity becomes visible. The back key steps through the WebView history
 * before it leaves the activity.
 */
package com.draratro.nssetup.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import com.draratro.nssetup.app.log.NssLog;

public class TutorialActivity extends Activity {
	
	private static final String TAG = TutorialActivity.class.getSimpleName();
	/**
	 * Language codes that have a bundled howto folder, matched exactly against the locale's
	 * language code.
	 */
	private static final String[] LANGUAGES = {
		"da",
		"de",
		"en",
		"es",
		"fi",
		"fr",
		"it",
		"ja",
		"nl",
		"pl",
		"pt",
		"sv",
		"th",
		"zh",
		"zh-rTW",
	};
	
	private WebView mWebView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.how_to_webview);

		// setFeatureInt is called after setContentView, which is the order the custom title needs.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.custom_title);
		TextView title = (TextView) findViewById(R.id.custom_title);
		title.setText(R.string.app_name);
		
		mWebView = (WebView) findViewById(R.id.web_view);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView history, and runs the default handling only when there is
		// no earlier page.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack())
		{
			mWebView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
    public void onStart() {
        super.onStart();
        
        // English is the default when the device language is not in the list.
        String filePath = "file:///android_asset/howto/en/topic02.html";
        
        
		String language = getResources().getConfiguration().locale.getLanguage();
		NssLog.d(TAG, "Current Language = " + language);
        for (String lang : LANGUAGES)
        {
        	if (lang.compareTo(language) == 0)
        	{
        		// Chinese with country TW uses the separate folder, so zh_TW loads
        		// .../zh-rTW/topic02.html while zh_CN loads .../zh/topic02.html.
        		if (lang.compareTo("zh") == 0 &&
        			getResources().getConfiguration().locale.getCountry().compareTo("TW") == 0)
        		{
        			filePath = "file:///android_asset/howto/zh-rTW/topic02.html";
        		}
        		else
        		{
        			filePath = "file:///android_asset/howto/" + lang + "/topic02.html";	
        		}
        		break;
        	}
        }

        // Loading in onStart reloads the page whenever the activity becomes visible again.
        mWebView.loadUrl(filePath);
	}

}

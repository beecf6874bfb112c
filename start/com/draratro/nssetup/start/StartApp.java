package com.draratro.nssetup.start;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draratro.nssetup.app.R;
import com.draratro.nssetup.app.WelcomeActivity;
import com.draratro.nssetup.stubs.ShadowWifiRadio;
import com.draratro.nssetup.stubs.ShadowWifiRadio.AccessPoint;
import com.draratro.nssetup.stubs.SpeakerStandIn;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: brings up the stand-ins (the Wi-Fi radio with a small home network that the phone is on, and the
 * speaker in setup mode), launches the launcher activity, WelcomeActivity, under Robolectric as Android would, and
 * prints what the screen shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws IOException {
		ShadowWifiRadio.reset();
		ShadowWifiRadio.addAccessPoint(new AccessPoint("Home", "00:11:22:33:44:01", "[WPA2-PSK-CCMP][ESS]", -45, "home-key-123"));
		ShadowWifiRadio.addAccessPoint(new AccessPoint("Cafe", "00:11:22:33:44:02", "[ESS]", -60, null));
		ShadowWifiRadio.addAccessPoint(new AccessPoint("Office", "00:11:22:33:44:03", "[WPA-PSK-TKIP][ESS]", -70, "office-key-1"));
		ShadowWifiRadio.startOn(ShadowWifiRadio.saveNetwork("Home", "home-key-123"));
		SpeakerStandIn speaker = new SpeakerStandIn("A0:B1:C2:D3:E4:F5");
		speaker.start();
		try {
			WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

			System.out.println("== NS Setup: WelcomeActivity ==");
			System.out.println("Title: " + ((TextView) activity.findViewById(R.id.custom_title)).getText());
			print(activity.findViewById(android.R.id.content));
			System.out.println("Stand-ins up: the Wi-Fi radio (Home, Cafe and Office in range, the phone on Home) and the"
					+ " speaker in setup mode (" + SpeakerStandIn.SETUP_SSID + ", SOAP on 127.0.0.1:8080, SSDP on"
					+ " 127.0.0.1:1900). Setup runs against them.");
		} finally {
			speaker.stop();
		}
	}

	private static void print(View view) {
		if (view instanceof TextView) {
			System.out.println(view.getClass().getSimpleName() + " "
					+ view.getResources().getResourceEntryName(view.getId()) + ": \"" + ((TextView) view).getText() + "\"");
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}
}

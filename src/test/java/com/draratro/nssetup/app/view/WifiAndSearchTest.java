/*
 * Tests the wizard's first steps: the Wi-Fi-off prompt and its failure dialog, the notice of a
 * recent setup, the search for the speaker and its not-found screen. Each test sets the static
 * ShadowWifiRadio state, the speaker or stored preferences before launch(), then clicks dialogs or
 * buttons, waits for screen titles and checks the radio and speaker state afterwards.
 */
package com.draratro.nssetup.app.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.format.DateUtils;
import android.widget.TextView;

import com.draratro.nssetup.app.R;
import com.draratro.nssetup.stubs.ShadowWifiRadio;
import com.draratro.nssetup.stubs.SpeakerStandIn;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class WifiAndSearchTest extends SetupWizard {

	@Test
	public void wifiOffAsksToTurnItOnAndOkGoesOnToTheSearch() throws Exception {
		// The radio state is static, so it must be set before launch() for the activity to find
		// Wi-Fi off at its first check.
		ShadowWifiRadio.setWifiOn(false);
		launch();

		AlertDialog dialog = latestDialog();
		assertEquals(activity.getString(R.string.a02_wifi_on), messageOf(dialog));
		clickDialog(dialog, DialogInterface.BUTTON_POSITIVE);

		waitForTitle(R.string.a03_ns_searching_title);
		assertTrue(wifi().isWifiEnabled());
		// connectedSsid() gives a name only in the COMPLETED state, so "Home" means the join after
		// switching on found a matching key.
		assertEquals("Home", ShadowWifiRadio.connectedSsid());

		pause();
		// Wi-Fi that the wizard switched on is expected to be off again once the activity is
		// paused.
		waitFor("Wi-Fi off again on leaving", () -> !wifi().isWifiEnabled());
	}

	@Test
	public void cancellingTheWifiDialogEndsTheWizard() {
		ShadowWifiRadio.setWifiOn(false);
		launch();

		clickDialog(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
		// Cancelling must not have switched the radio on.
		assertFalse(wifi().isWifiEnabled());
	}

	@Test
	public void wifiThatCannotBeTurnedOnShowsTheFailureDialogWhoseOkEndsTheWizard() {
		ShadowWifiRadio.setWifiOn(false);
		// With switching set to fail, setWifiEnabled returns false and changes nothing, so OK on
		// the prompt leads to the failure dialog instead of the search.
		ShadowWifiRadio.setSwitchFails(true);
		launch();

		clickDialog(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		AlertDialog failed = latestDialog();
		assertEquals(activity.getString(R.string.a15_wifi_on_failed, "NS Setup"), messageOf(failed));
		clickDialog(failed, DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aSetupDoneWithinADayIsNoticedAndOkClearsItAndGoesOn() throws Exception {
		// One hour ago lies within a day, so the notice is expected.
		long doneAt = System.currentTimeMillis() - DateUtils.HOUR_IN_MILLIS;
		Context context = RuntimeEnvironment.getApplication();
		// commit() writes synchronously, so the value is stored before launch() reads it.
		context.getSharedPreferences("NssActivity", Context.MODE_PRIVATE).edit().putLong("Last setting time", doneAt).commit();
		launch();

		AlertDialog notice = latestDialog();
		// The formatting flags here must match the activity's exactly, or the message comparison
		// fails.
		String time = DateUtils.formatDateTime(activity, doneAt, 145);
		assertEquals(activity.getString(R.string.a17_setup_completed_before, time, "OK"), messageOf(notice));
		clickDialog(notice, DialogInterface.BUTTON_POSITIVE);

		// The -1 default tells a removed key apart from one that OK reset to 0.
		assertEquals(0, activity.getPreferences(Context.MODE_PRIVATE).getLong("Last setting time", -1));
		waitForTitle(R.string.a03_ns_searching_title);
	}

	@Test
	public void cancellingTheDoneBeforeNoticeEndsTheWizard() {
		Context context = RuntimeEnvironment.getApplication();
		context.getSharedPreferences("NssActivity", Context.MODE_PRIVATE).edit()
				.putLong("Last setting time", System.currentTimeMillis()).commit();
		launch();

		clickDialog(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theSearchJoinsTheSpeakerAndConfirmsTheNetworkItSees() throws Exception {
		launch();
		assertEquals(activity.getString(R.string.a03_ns_searching_title), title());

		waitForTitle(R.string.a05_connect_same_ap_title);
		assertEquals("Home", ((TextView) activity.findViewById(R.id.ap_ssid)).getText().toString());
		// The phone ends on the speaker's setup network, and the speaker has had a rescan followed
		// by a device-info request, with no X_SetDeviceInfo yet.
		assertEquals(SpeakerStandIn.SETUP_SSID, ShadowWifiRadio.connectedSsid());
		assertEquals(Arrays.asList("X_SetWirelessStart", "X_GetDeviceInfo"), speaker.actions());
	}

	@Test
	public void whenTheSpeakerDoesNotSeeThePhonesNetworkTheSearchGoesToTheList() throws Exception {
		// Home then drops out of the speaker's SsidList, so the wizard cannot confirm the phone's
		// network.
		home.seenBySpeaker = false;
		launch();

		waitForTitle(R.string.a06_select_ap_title);
	}

	@Test
	public void aSpeakerNotFoundShowsHelpRetryAndCancel() throws Exception {
		speaker.stop();
		// stop() leaves the setup network in range, so it is removed here to make the speaker
		// unreachable both by scan and over the network.
		ShadowWifiRadio.removeAccessPoint(SpeakerStandIn.SETUP_SSID);
		launch();
		shadowOf(Looper.getMainLooper()).idleFor(121, TimeUnit.SECONDS);
		assertEquals(activity.getString(R.string.a04_ns_not_found_title), title());
		assertHelpItemsOpenTheirDialogs(R.id.ns_not_found_list);

		click(R.id.ns_not_found_retry_button);
		assertEquals(activity.getString(R.string.a03_ns_searching_title), title());
		// Retry starts the search over, so it needs the same wait to fail again before Cancel can
		// be clicked.
		shadowOf(Looper.getMainLooper()).idleFor(121, TimeUnit.SECONDS);
		click(R.id.ns_not_found_cancel_button);
		assertTrue(activity.isFinishing());
	}
}

/*
 * Runs the wizard from key entry through setting up and each of its outcomes. These are the three
 * progress stages to completion, a wrong key, networks the phone cannot join, an unreachable or
 * refusing speaker, the timeout, and cancelling. Tests build on SetupWizard's networks and
 * speaker. They poll the progress text or the screen title, draining the main looper between
 * checks.
 */
package com.draratro.nssetup.app.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.draratro.nssetup.app.R;
import com.draratro.nssetup.app.TutorialActivity;
import com.draratro.nssetup.stubs.ShadowWifiRadio;
import com.draratro.nssetup.stubs.ShadowWifiRadio.AccessPoint;
import com.draratro.nssetup.stubs.SpeakerStandIn;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class SettingUpTest extends SetupWizard {

	/**
	 * Polls until the progress line shows the given stage text.
	 */
	private void waitForStage(int stageId) throws InterruptedException {
		final String stage = activity.getString(stageId);
		waitFor("the stage \"" + stage + "\"", () -> stage.equals(text(R.id.in_which_setting_progress)));
	}

	/**
	 * Configured SSIDs are stored in quotes, so SETUP_SSID is wrapped the same way for the
	 * comparison.
	 */
	private boolean setupNetworkSaved() {
		return wifi().getConfiguredNetworks().stream().anyMatch(c -> c.SSID.equals("\"" + SpeakerStandIn.SETUP_SSID + "\""));
	}

	@Test
	public void aNewNetworkWithTheRightKeyGoesThroughTheThreeStagesToCompletion() throws Exception {
		toApList();
		tapRow("Office");
		enterKey("office-key-1");
		assertEquals(activity.getString(R.string.a08_ns_setting_title), title());
		// The first stage, shown as soon as the key is sent, is the password stage.
		assertEquals(activity.getString(R.string.a08_in_which_setting_password), text(R.id.in_which_setting_progress));

		waitForStage(R.string.a08_in_which_setting_information);
		waitForStage(R.string.a08_in_which_setting_connection);
		// By the connection stage the speaker has already joined Office.
		assertEquals("Office", speaker.joinedSsid());
		waitForTitle(R.string.a09_ns_setting_complete_title);
		assertEquals("Office", ShadowWifiRadio.connectedSsid());
		// Removal of the setup network is polled separately because it may happen after the
		// completion screen shows.
		waitFor("the setup network to be removed", () -> !setupNetworkSaved());
	}

	@Test
	public void aNetworkWithAJapaneseNameReachesTheSpeakerIntact() throws Exception {
		// A non-ASCII SSID must reach the speaker with every character unchanged.
		ShadowWifiRadio.addAccessPoint(new AccessPoint("自宅の無線", "00:11:22:33:44:06", "[WPA2-PSK-CCMP][ESS]", -50, "jitaku-key-1"));
		toApList();
		tapRow("自宅の無線");
		enterKey("jitaku-key-1");

		waitForStage(R.string.a08_in_which_setting_connection);
		assertEquals("自宅の無線", speaker.joinedSsid());
	}

	@Test
	public void thePhonesOwnNetworkCompletesAndCheckSoundTutorialAndTheSavedTimeWork() throws Exception {
		toKeyEntryForHome();
		enterKey(HOME_KEY);
		waitForTitle(R.string.a09_ns_setting_complete_title);
		assertEquals("Home", speaker.joinedSsid());

		click(R.id.check_sound_button);
		// The check-sound button must make the speaker play exactly one sound.
		waitFor("the test sound", () -> speaker.soundCount() == 1);

		click(R.id.complete_ok);
		Intent tutorial = shadowOf(activity).getNextStartedActivity();
		assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
		// OK on the completion screen starts the tutorial and finishes the wizard.
		assertTrue(activity.isFinishing());

		pause();
		launch();
		// Launching again after a completed setup shows the completed-before dialog, so the
		// completion is remembered across launches.
		assertEquals(activity.getString(R.string.a17_setup_completed_before_title),
				shadowOf(latestDialog()).getTitle().toString());
	}

	@Test
	public void aWrongKeyForANewNetworkShowsTheIncorrectKeyScreenWhoseButtonReturnsToKeyEntry() throws Exception {
		toApList();
		tapRow("Office");
		enterKey("wrong-key-9");

		waitForTitle(R.string.a11_incorrect_accesskey_title);
		// A rejected key leaves the speaker unjoined. The button then returns to key entry for the
		// same network.
		assertEquals("", speaker.joinedSsid());
		click(R.id.communication_failed_button);
		idle();
		assertEquals(activity.getString(R.string.a07_input_password, "Office"), text(R.id.input_password_notification_body));
	}

	@Test
	public void aSavedNetworkThatCannotBeJoinedShowsTheConfiguredTroubleScreen() throws Exception {
		// Office is saved on the phone with a different key, so joining it fails. The trouble text
		// names the network and the app, and its OK opens the system Wi-Fi settings.
		ShadowWifiRadio.saveNetwork("Office", "old-office-key");
		toApList();
		tapRow("Office");
		enterKey("office-key-1");

		waitForTitle(R.string.a23_configured_trouble_title);
		assertEquals(activity.getString(R.string.a23_configured_trouble, "Office", "NS Setup"),
				text(R.id.configured_trouble_notification));
		click(R.id.configured_trouble_ok_button);
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void aTypedNetworkThatCannotBeJoinedShowsTheManualTroubleScreenWhoseOkReturns() throws Exception {
		toApList();
		click(R.id.ap_list_manual_button);
		// Security position 2 with a key that Office does not take, so joining the typed network
		// fails.
		typeNetwork("Office", 2);
		enterKey("wrong-key-9");

		waitForTitle(R.string.a22_manual_input_trouble_title);
		click(R.id.manual_trouble_ok_button);
		// OK on the trouble screen returns to the manual screen with the SSID kept.
		assertEquals(activity.getString(R.string.a19_manual_input_title), title());
		assertEquals("Office", text(R.id.ssid_edit));
	}

	@Test
	public void aSpeakerThatCannotBeReachedOrRefusesShowsTheFailureDialogAndLeavingRestoresWifi() throws Exception {
		toKeyEntryForHome();
		// Stopped before the key is sent, so the speaker cannot be reached and the
		// communication-failed dialog appears.
		speaker.stop();
		enterKey(HOME_KEY);

		waitFor("the communication-failed dialog", () -> latestDialog() != null && latestDialog().isShowing()
				&& activity.getString(R.string.a18_ns_communication_failed).equals(messageOf(latestDialog())));
		// Started again before retrying, so the retry reaches the speaker. The speaker then
		// receives X_SetDeviceInfo but joins nothing, and another dialog shows.
		speaker.start();
		clickDialog(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.a08_ns_setting_title), title());
		waitFor("the refused settings", () -> latestDialog().isShowing() && speaker.actions().contains("X_SetDeviceInfo"));
		assertEquals("", speaker.joinedSsid());

		// The negative button ends the wizard. After the pause the phone returns to Home, and the
		// setup network must remain saved.
		clickDialog(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
		pause();
		waitFor("the phone back on Home", () -> "Home".equals(ShadowWifiRadio.connectedSsid()));
		assertTrue("kept: the phone was on it", setupNetworkSaved());
	}

	@Test
	public void aSpeakerNotFoundInTimeShowsSetupFailedWithHelpAndRetry() throws Exception {
		toKeyEntryForHome();
		// With a key that is not Home's, the speaker is not found on the network in time.
		enterKey("not-the-home-key");
		waitForStage(R.string.a08_in_which_setting_connection);
		// Moves the main looper's clock 181 seconds ahead, enough for the wait for the speaker to
		// give up.
		shadowOf(Looper.getMainLooper()).idleFor(181, TimeUnit.SECONDS);

		assertEquals(activity.getString(R.string.a12_setup_failed_title), title());
		// The failure text quotes the retry button's label, Retry.
		assertEquals(activity.getString(R.string.a12_setup_failed_2, "Retry"), text(R.id.notification_setup_failed_2));
		assertHelpItemsOpenTheirDialogs(R.id.ns_setup_failed_list);

		click(R.id.ns_setup_failed_retry_button);
		// Retry starts again from the speaker search.
		assertEquals(activity.getString(R.string.a03_ns_searching_title), title());
	}

	@Test
	public void cancelOnSetupFailedEndsTheWizard() throws Exception {
		toKeyEntryForHome();
		enterKey("not-the-home-key");
		// Advancing the clock alone reaches the failure screen, without first waiting for the
		// connection stage.
		shadowOf(Looper.getMainLooper()).idleFor(181, TimeUnit.SECONDS);
		assertEquals(activity.getString(R.string.a12_setup_failed_title), title());

		click(R.id.ns_setup_failed_cancel_button);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backWhileSettingUpAsksToCancelNoGoesOnAndYesEnds() throws Exception {
		toKeyEntryForHome();
		enterKey(HOME_KEY);

		// Back during setting up asks whether to cancel. No keeps setting up running, so the next
		// stage still arrives, and Yes finishes the wizard.
		back();
		AlertDialog cancel = latestDialog();
		assertEquals(activity.getString(R.string.a13_if_setting_cancel), messageOf(cancel));
		clickDialog(cancel, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(cancel.isShowing());
		assertFalse(activity.isFinishing());
		waitForStage(R.string.a08_in_which_setting_information);

		back();
		clickDialog(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}
}

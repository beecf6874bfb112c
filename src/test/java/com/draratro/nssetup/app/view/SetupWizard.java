package com.draratro.nssetup.app.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.draratro.nssetup.app.NssActivity;
import com.draratro.nssetup.app.R;
import com.draratro.nssetup.app.WelcomeActivity;
import com.draratro.nssetup.app.aputil.ApData;
import com.draratro.nssetup.stubs.ShadowWifiRadio;
import com.draratro.nssetup.stubs.ShadowWifiRadio.AccessPoint;
import com.draratro.nssetup.stubs.SpeakerStandIn;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs the setup wizard as a user would, against the Wi-Fi and speaker stand-ins: a home network that the phone is
 * on and that the speaker sees, an open network and a WPA network, and the speaker in setup mode.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SetupWizard {

	protected static final String HOME_KEY = "home-key-123";
	/**
	 * Signal strength in dBm (Home -45, Cafe -60, Office -70) sets the strongest-first order the
	 * list tests expect.
	 */
	protected final AccessPoint home = new AccessPoint("Home", "00:11:22:33:44:01", "[WPA2-PSK-CCMP][ESS]", -45, HOME_KEY);
	/**
	 * Cafe is open: it has no security tag and no key.
	 */
	protected final AccessPoint cafe = new AccessPoint("Cafe", "00:11:22:33:44:02", "[ESS]", -60, null);
	protected final AccessPoint office = new AccessPoint("Office", "00:11:22:33:44:03", "[WPA-PSK-TKIP][ESS]", -70, "office-key-1");
	protected final SpeakerStandIn speaker = new SpeakerStandIn("A0:B1:C2:D3:E4:F5");
	protected ActivityController<NssActivity> controller;
	protected NssActivity activity;
	private boolean mPaused;

	@Before
	public void setUpHomeNetwork() throws Exception {
		// The radio state is static, so it is reset before each test.
		ShadowWifiRadio.reset();
		ShadowWifiRadio.addAccessPoint(home);
		ShadowWifiRadio.addAccessPoint(cafe);
		ShadowWifiRadio.addAccessPoint(office);
		// Saves Home with its key and starts the phone connected to it.
		ShadowWifiRadio.startOn(ShadowWifiRadio.saveNetwork(home.ssid, HOME_KEY));
		speaker.start();
	}

	@After
	public void leave() {
		// Pauses before stopping the speaker, so the wizard lets go of its singletons first.
		pause();
		speaker.stop();
	}

	/** Starts the wizard the way WelcomeActivity's Setup button does. */
	protected void launch() {
		// A new activity is not paused yet, so pause() must act on it again.
		mPaused = false;
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		welcome.findViewById(R.id.setup_button).performClick();
		// Builds the wizard from the exact intent the welcome screen started, so the action and
		// extras match a real launch.
		controller = Robolectric.buildActivity(NssActivity.class, shadowOf(welcome).getNextStartedActivity()).setup();
		activity = controller.get();
	}

	/** Leaves the wizard: the activity pauses, and the views and the model let go of their singletons. */
	protected void pause() {
		// Guarded so that a test which already paused is not paused a second time by leave().
		if (controller != null && !mPaused) {
			mPaused = true;
			controller.pause();
			idle();
		}
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// Polls every 50 ms for up to 150 s of real time, draining the main looper each time, so
		// work off the main thread can finish and post back.
		for (long end = System.currentTimeMillis() + 150000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
		}
		fail("Timed out waiting for " + what);
	}

	protected void waitForTitle(final int titleId) throws InterruptedException {
		final String expected = activity.getString(titleId);
		waitFor("the screen \"" + expected + "\"", () -> expected.equals(title()));
	}

	protected String title() {
		TextView title = (TextView) activity.findViewById(R.id.custom_title);
		// Null when the current screen has no custom title.
		return title == null ? null : title.getText().toString();
	}

	protected void click(int viewId) {
		activity.findViewById(viewId).performClick();
		idle();
	}

	protected void back() {
		// Delivers Back to the activity's onKeyUp directly, not through the view tree.
		activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	protected String text(int viewId) {
		return ((TextView) activity.findViewById(viewId)).getText().toString();
	}

	/** @return the list of access points on the AP list screen, or null when it shows only the buttons */
	protected ListView apList() {
		// When the list is shown, it is the first child of this layout.
		Object first = ((ViewGroup) activity.findViewById(R.id.ap_list_view_layout_parent)).getChildAt(0);
		return first instanceof ListView ? (ListView) first : null;
	}

	/** Searches, then goes from the confirm screen to the AP list. */
	protected void toApList() throws InterruptedException {
		launch();
		waitForTitle(R.string.a05_connect_same_ap_title);
		click(R.id.connect_different_ap_button);
	}

	/** Searches, confirms the phone's network Home and goes to key entry. */
	protected void toKeyEntryForHome() throws InterruptedException {
		launch();
		waitForTitle(R.string.a05_connect_same_ap_title);
		click(R.id.connect_same_ap_button);
	}

	protected void tapRow(String ssid) {
		ListView list = apList();
		// The last adapter position is not read as ApData. If no SSID matches, nothing is clicked.
		for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
			if (ssid.equals(((ApData) list.getAdapter().getItem(i)).getSsid())) {
				// The position and id are both i. No row view is passed.
				list.performItemClick(null, i, i);
				idle();
			}
		}
	}

	protected Spinner securitySpinner() {
		// The spinner is the first child of its holder view.
		return (Spinner) ((ViewGroup) activity.findViewById(R.id.security_list_spinner_view)).getChildAt(0);
	}

	/** On the manual screen: types the SSID, chooses the security at that spinner position and presses OK. */
	protected void typeNetwork(String ssid, int securityPosition) {
		((EditText) activity.findViewById(R.id.ssid_edit)).setText(ssid);
		// Idles after selecting so the selection has been handled before OK is pressed.
		securitySpinner().setSelection(securityPosition);
		idle();
		click(R.id.security_select_ok_button);
	}

	protected void enterKey(String key) {
		((EditText) activity.findViewById(R.id.password_edit)).setText(key);
		click(R.id.input_password_button);
	}

	/** The two help items explain how to put an SA-NS series speaker, or another one, into setup mode. */
	protected void assertHelpItemsOpenTheirDialogs(int listId) {
		ListView help = (ListView) activity.findViewById(listId);
		help.performItemClick(null, 0, 0);
		assertEquals(activity.getString(R.string.a28_how_to_reset_ns_sa), messageOf(latestDialog()));
		help.performItemClick(null, 1, 1);
		assertEquals(activity.getString(R.string.a29_how_to_reset_other), messageOf(latestDialog()));
	}

	protected static AlertDialog latestDialog() {
		// The most recent AlertDialog, whether or not it is still showing.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static void clickDialog(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		idle();
	}

	protected static String messageOf(AlertDialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	protected WifiManager wifi() {
		return (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
	}
}

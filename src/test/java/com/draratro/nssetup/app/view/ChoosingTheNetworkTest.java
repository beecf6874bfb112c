/*
 * Walks the wizard from the speaker search to the start of setting up. It covers confirming the
 * phone's current network, the list of networks both phone and speaker see, refresh and its
 * failure, the manual SSID screen and key entry. SetupWizard starts Home, Cafe, Office and the
 * speaker before each test. A test changes seenBySpeaker or adds networks before launch to shape
 * what the search finds.
 */
package com.draratro.nssetup.app.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.draratro.nssetup.app.R;
import com.draratro.nssetup.stubs.ShadowWifiRadio;
import com.draratro.nssetup.stubs.ShadowWifiRadio.AccessPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ChoosingTheNetworkTest extends SetupWizard {

	/**
	 * Builds each row through the adapter and reads its SSID, skipping the adapter's last item as
	 * tapRow does. With lockedOnly set, only rows whose lock icon is visible are kept.
	 */
	private List<String> rows(boolean lockedOnly) {
		ListView list = apList();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (!lockedOnly || row.findViewById(R.id.secure_icon).getVisibility() == View.VISIBLE) {
				rows.add(text(row, R.id.ap_name_in_list));
			}
		}
		return rows;
	}

	private static String text(View row, int id) {
		return ((android.widget.TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void confirmingThePhonesSecuredNetworkGoesToKeyEntryAndDifferentGoesToTheListAndBack() throws Exception {
		launch();
		// The phone starts on Home, which the speaker also sees, so the search ends on the confirm
		// screen naming it.
		waitForTitle(R.string.a05_connect_same_ap_title);
		assertEquals("Home", text(R.id.ap_ssid));

		click(R.id.connect_different_ap_button);
		assertEquals(activity.getString(R.string.a06_select_ap_title), title());
		// Back from the list returns to the confirm screen rather than leaving the wizard.
		back();
		assertEquals(activity.getString(R.string.a05_connect_same_ap_title), title());

		click(R.id.connect_same_ap_button);
		assertEquals(activity.getString(R.string.a07_input_password_title), title());
		// Home is WPA2, so confirming it leads to key entry for Home.
		assertEquals(activity.getString(R.string.a07_input_password, "Home"), text(R.id.input_password_notification_body));
	}

	@Test
	public void confirmingThePhonesOpenNetworkGoesStraightToTheSetup() throws Exception {
		// Makes the phone start on Cafe, saved with no key, instead of Home.
		ShadowWifiRadio.startOn(ShadowWifiRadio.saveNetwork(cafe.ssid, null));
		launch();
		waitForTitle(R.string.a05_connect_same_ap_title);
		assertEquals("Cafe", text(R.id.ap_ssid));

		click(R.id.connect_same_ap_button);
		// An open network needs no key, so the wizard skips key entry and goes straight to setting
		// up.
		assertEquals(activity.getString(R.string.a08_ns_setting_title), title());
	}

	@Test
	public void theListShowsTheCommonNetworksStrongestFirstAndRefreshRedrawsIt() throws Exception {
		// At -30 this is the strongest signal of all, but the speaker does not see it, so it must
		// not appear in the list.
		AccessPoint neighbour = new AccessPoint("Neighbour", "00:11:22:33:44:04", "[WPA2-PSK-CCMP][ESS]", -30, "n-key-123");
		neighbour.seenBySpeaker = false;
		ShadowWifiRadio.addAccessPoint(neighbour);
		// With the phone's own network unseen by the speaker, the wizard opens on the list instead
		// of the confirm screen.
		home.seenBySpeaker = false;
		office.seenBySpeaker = true;
		launch();
		waitForTitle(R.string.a06_select_ap_title);
		// Rows run from the strongest signal: Cafe at -60, then Office at -70. Only Office has a
		// key, so only its row shows the lock.
		assertEquals(Arrays.asList("Cafe", "Office"), rows(false));
		assertEquals(Arrays.asList("Office"), rows(true));

		// Only the speaker's view changes, so the refresh has to ask the speaker again to pick up
		// Home.
		home.seenBySpeaker = true;
		click(R.id.ap_list_refresh_button);
		Dialog refreshing = ShadowDialog.getLatestDialog();
		assertTrue(refreshing.isShowing());
		waitFor("the refreshed list", () -> !refreshing.isShowing());
		// Home at -45 now leads the list. The speaker received the pair X_SetWirelessStart then
		// X_GetDeviceInfo twice: once for the first search and once for the refresh.
		assertEquals(Arrays.asList("Home", "Cafe", "Office"), rows(false));
		assertEquals(Arrays.asList("X_SetWirelessStart", "X_GetDeviceInfo", "X_SetWirelessStart", "X_GetDeviceInfo"),
				speaker.actions());

		tapRow("Office");
		assertEquals(activity.getString(R.string.a07_input_password, "Office"), text(R.id.input_password_notification_body));
		enterKey("office-key-1");
		// The speaker joining Office shows that setting up goes on working after a refresh.
		waitFor("the speaker to take the refreshed transaction", () -> "Office".equals(speaker.joinedSsid()));
	}

	@Test
	public void aFailedRefreshKeepsTheListAndManualGoesToTheManualScreen() throws Exception {
		toApList();
		List<String> before = rows(false);

		// With the speaker stopped the refresh fails. The wizard must stay on the list with the
		// same rows as before.
		speaker.stop();
		click(R.id.ap_list_refresh_button);
		Dialog refreshing = ShadowDialog.getLatestDialog();
		waitFor("the failed refresh", () -> !refreshing.isShowing());
		assertEquals(activity.getString(R.string.a06_select_ap_title), title());
		assertEquals(before, rows(false));

		click(R.id.ap_list_manual_button);
		assertEquals(activity.getString(R.string.a19_manual_input_title), title());
	}

	@Test
	public void anOpenNetworkIsConfirmedByADialogNamingIt() throws Exception {
		home.seenBySpeaker = false;
		launch();
		waitForTitle(R.string.a06_select_ap_title);

		tapRow("Cafe");
		AlertDialog dialog = latestDialog();
		// An open network is confirmed by a dialog that names it. No keeps the list, and Yes goes
		// straight to setting up.
		assertEquals(activity.getString(R.string.a20_security_none_ap_notification, "Cafe"), messageOf(dialog));
		clickDialog(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(dialog.isShowing());
		assertEquals(activity.getString(R.string.a06_select_ap_title), title());

		tapRow("Cafe");
		clickDialog(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.a08_ns_setting_title), title());
	}

	@Test
	public void withNoNetworkInCommonOnlyTheButtonsShow() throws Exception {
		home.seenBySpeaker = false;
		cafe.seenBySpeaker = false;
		office.seenBySpeaker = false;
		launch();
		waitForTitle(R.string.a06_select_ap_title);

		// With no network in common there is no list at all, not an empty one. apList returns null
		// when the first child is not a ListView.
		assertNull(apList());
		assertNotNull(activity.findViewById(R.id.ap_list_refresh_button));
		assertNotNull(activity.findViewById(R.id.ap_list_manual_button));
	}

	@Test
	public void theManualScreenUsesTheChosenSecurityAndCancelGoesBack() throws Exception {
		toApList();
		click(R.id.ap_list_manual_button);

		EditText ssid = (EditText) activity.findViewById(R.id.ssid_edit);
		View ok = activity.findViewById(R.id.security_select_ok_button);
		assertFalse(ok.isEnabled());
		// 33 characters is one more than the 32-octet maximum for a Wi-Fi SSID, so OK stays
		// disabled.
		ssid.setText("123456789012345678901234567890123");
		assertFalse(ok.isEnabled());
		ssid.setText("Attic");
		assertTrue(ok.isEnabled());

		// Position 0 of the spinner is the open security. Position 5 leads to key entry, so it is
		// a secured type.
		assertEquals(activity.getString(R.string.a19_security_open), securitySpinner().getItemAtPosition(0));
		typeNetwork("Attic", 5);
		assertEquals(activity.getString(R.string.a07_input_password, "Attic"), text(R.id.input_password_notification_body));

		// Back from key entry returns to the manual screen with the typed SSID kept.
		back();
		// Robolectric reports as the current focus the view that the test gives it, as the user's tap does.
		shadowOf(activity).setCurrentFocus(activity.findViewById(R.id.ssid_edit));
		assertEquals("Attic", text(R.id.ssid_edit));
		typeNetwork("Attic", 0);
		AlertDialog open = latestDialog();
		assertEquals(activity.getString(R.string.a20_security_none_ap_notification, "Attic"), messageOf(open));
		// No on the open-network dialog stays on the manual screen, and its cancel then returns to
		// the list.
		clickDialog(open, DialogInterface.BUTTON_NEGATIVE);

		click(R.id.security_select_cancel_button);
		assertEquals(activity.getString(R.string.a06_select_ap_title), title());
	}

	@Test
	public void aNetworkTypedByHandThatIsNotInTheScanIsJoinedAsHidden() throws Exception {
		// Attic is set hidden, so it is not in the scan, and the wizard must save the typed
		// network as hidden.
		AccessPoint attic = new AccessPoint("Attic", "00:11:22:33:44:05", "[WPA2-PSK-CCMP][ESS]", -50, "attic-key-1");
		attic.hidden = true;
		ShadowWifiRadio.addAccessPoint(attic);
		toApList();
		click(R.id.ap_list_manual_button);
		typeNetwork("Attic", 5);
		enterKey("attic-key-1");

		final String sending = activity.getString(R.string.a08_in_which_setting_information);
		// The saved configurations are read only once setting up has reached the information
		// stage.
		waitFor("the key check", () -> sending.equals(text(R.id.in_which_setting_progress)));
		// WifiConfiguration.SSID holds the name wrapped in double quotes.
		assertTrue(wifi().getConfiguredNetworks().stream().anyMatch(c -> c.SSID.equals("\"Attic\"") && c.hiddenSSID));
	}

	@Test
	public void keyEntryRejectsAKeyOfTheWrongLengthTogglesMaskingAndGoesOnWithEnter() throws Exception {
		toKeyEntryForHome();

		EditText key = (EditText) activity.findViewById(R.id.password_edit);
		// Five characters is shorter than a WPA2 key may be, so the invalid-key dialog shows. Its
		// OK leaves key entry in place.
		key.setText("short");
		click(R.id.input_password_button);
		AlertDialog invalid = latestDialog();
		assertTrue(invalid.isShowing());
		assertEquals(activity.getString(R.string.a25_password_invalid), messageOf(invalid));
		clickDialog(invalid, DialogInterface.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.a07_input_password_title), title());

		CheckBox show = (CheckBox) activity.findViewById(R.id.if_show_password_box);
		// The key starts unmasked, and checking the box applies password masking.
		assertNull(key.getTransformationMethod());
		show.performClick();
		assertTrue(key.getTransformationMethod() instanceof PasswordTransformationMethod);

		key.setText(HOME_KEY);
		// Enter on the key field also submits the key, with no button press.
		key.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		idle();
		assertEquals(activity.getString(R.string.a08_ns_setting_title), title());
	}
}

/*
 * Checks NssModel.checkPasswordLength against the security of the access point given to
 * setApDataToUse. WEP keys need one of four exact lengths, and WPA keys need a length within a
 * range. The model comes from getInstance with a set-up activity, and its state is reset after
 * each test.
 */
package com.draratro.nssetup.app.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.draratro.nssetup.app.WelcomeActivity;
import com.draratro.nssetup.app.aputil.ApData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NssModelTest {

	private final NssModel model = NssModel.getInstance(Robolectric.buildActivity(WelcomeActivity.class).setup().get());

	@After
	public void release() {
		// Runs after every test, so an access point chosen in one test does not carry into the
		// next through the instance getInstance returns.
		model.loadInitialWifiSetting();
	}

	@Test
	public void aWepKeyHas5Or10Or13Or26Characters() {
		model.setApDataToUse(new ApData("Attic", "00:11:22:33:44:05", "WEP"), false);
		for (int length : new int[] {5, 10, 13, 26}) {
			// new char[n] is n NUL characters, each replaced by 'k'. For example, length 5 gives
			// kkkkk.
			assertTrue("length " + length, model.checkPasswordLength(new String(new char[length]).replace('\0', 'k')));
		}
		// Each rejected length sits next to an accepted one: 4 and 6 around 5, 12 below 13, and 27
		// just past 26.
		for (int length : new int[] {4, 6, 12, 27}) {
			assertFalse("length " + length, model.checkPasswordLength(new String(new char[length]).replace('\0', 'k')));
		}
	}

	@Test
	public void aWpaKeyHas8To64Characters() {
		model.setApDataToUse(new ApData("Home", "00:11:22:33:44:01", "WPA2-PSK(AES)"), false);
		// The boundaries are checked from both sides: 7 fails, 8 and 64 pass, and 65 fails.
		assertFalse(model.checkPasswordLength("1234567"));
		assertTrue(model.checkPasswordLength("12345678"));
		assertTrue(model.checkPasswordLength(new String(new char[64]).replace('\0', 'k')));
		assertFalse(model.checkPasswordLength(new String(new char[65]).replace('\0', 'k')));
	}
}

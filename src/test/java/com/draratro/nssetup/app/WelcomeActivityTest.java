/*
 * Drives WelcomeActivity under Robolectric. It checks the labels, the app icon, the setup button's
 * colour for each state, and what each of the three buttons starts or shows. The activity is built
 * and set up through the controller field. A test that needs lifecycle steps, such as resuming
 * after the wizard starts, drives that same controller.
 */
package com.draratro.nssetup.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

	/**
	 * JUnit creates a new test instance for each test method, so every test gets its own freshly
	 * set-up activity.
	 */
	private final ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
	private final WelcomeActivity activity = controller.get();

	@Test
	public void opensWithTitleAndButtons() {
		assertEquals("Welcome", ((TextView) activity.findViewById(R.id.custom_title)).getText().toString());
		assertEquals("Set up the speaker", ((TextView) activity.findViewById(R.id.setup_button)).getText().toString());
		assertEquals("User's guide", ((TextView) activity.findViewById(R.id.users_guide_button)).getText().toString());
		assertTrue(activity.findViewById(R.id.information_button).isShown());
		assertEquals("Information", ((TextView) activity.findViewById(R.id.information_button)).getText().toString());
	}

	@Test
	public void artShowsAndTheSetupButtonLooksDifferentWhenPressedOrDisabled() {
		// colorOf needs the icon's current drawable to be a GradientDrawable. This check therefore
		// also fails if the icon is some other kind of drawable. Its fill must be fully opaque.
		Drawable icon = activity.getDrawable(activity.getApplicationInfo().icon);
		assertTrue(icon.getIntrinsicWidth() > 0);
		assertEquals(0xFF, Color.alpha(colorOf(icon)));

		View button = activity.findViewById(R.id.setup_button);
		int normal = colorOf(button.getBackground());
		// Pressed is cleared before the button is disabled, so the disabled colour is read on its
		// own. The three colours must all differ from one another.
		button.setPressed(true);
		int pressed = colorOf(button.getBackground());
		button.setPressed(false);
		button.setEnabled(false);
		int disabled = colorOf(button.getBackground());
		assertEquals(0xFF, Color.alpha(normal));
		assertNotEquals(normal, pressed);
		assertNotEquals(normal, disabled);
		assertNotEquals(pressed, disabled);
	}

	/**
	 * Reads the fill colour of the drawable the current state shows. It throws ClassCastException
	 * if that drawable is not a GradientDrawable.
	 */
	private static int colorOf(Drawable drawable) {
		return ((GradientDrawable) drawable.getCurrent()).getColor().getDefaultColor();
	}

	@Test
	public void setupStartsTheWizardAndIsEnabledAgainOnResume() {
		activity.findViewById(R.id.setup_button).performClick();

		// The button is disabled right after the click. The lifecycle round trip below must enable
		// it again.
		assertFalse(activity.findViewById(R.id.setup_button).isEnabled());
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(NssActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(Intent.ACTION_VIEW, started.getAction());

		// After a full pause, stop, restart, start and resume, as when returning from the wizard,
		// the button must be enabled again.
		controller.pause().stop().restart().start().resume();
		assertTrue(activity.findViewById(R.id.setup_button).isEnabled());
	}

	@Test
	public void usersGuideOpensTheHelpPage() {
		activity.findViewById(R.id.users_guide_button).performClick();

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		// The help page opens as an ACTION_VIEW intent with the exact address from the app's
		// resources.
		assertEquals("http://vendor.example/help", started.getDataString());
	}

	@Test
	public void informationShowsVersionAndCopyrightUntilOk() {
		activity.findViewById(R.id.information_button).performClick();

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		String text = ((TextView) dialog.findViewById(R.id.copyright_text)).getText().toString();
		assertTrue(text, text.startsWith("Version 1.0\n"));
		assertTrue(text, text.contains(activity.getString(R.string.a24_copyright)));

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the queued main-looper work, so the dismissal that follows the click has happened
		// before isShowing is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}
}

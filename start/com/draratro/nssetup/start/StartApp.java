package com.draratro.nssetup.start;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draratro.nssetup.app.R;
import com.draratro.nssetup.app.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches the launcher activity, WelcomeActivity, under Robolectric as Android would, and prints what
 * the screen shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

		System.out.println("== NS Setup: WelcomeActivity ==");
		System.out.println("Title: " + ((TextView) activity.findViewById(R.id.custom_title)).getText());
		print(activity.findViewById(android.R.id.content));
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

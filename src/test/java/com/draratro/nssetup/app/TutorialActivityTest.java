/*
 * Checks under Robolectric that TutorialActivity loads topic02 from the howto asset folder that
 * matches the device locale. English is the fallback for a language with no folder of its own.
 * Each test sets the locale through a resource qualifier. Each test also reads the asset itself,
 * which proves the page exists and holds text in the expected language.
 */
package com.draratro.nssetup.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.io.InputStream;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

	/**
	 * Checks both the URL last given to the WebView and the asset's content. A URL pointing at a
	 * missing or wrong-language file therefore fails.
	 */
	private static void assertLoads(String folder, String expectedText) throws Exception {
		TutorialActivity activity = Robolectric.buildActivity(TutorialActivity.class).setup().get();

		WebView webView = (WebView) activity.findViewById(R.id.web_view);
		assertEquals("file:///android_asset/howto/" + folder + "/topic02.html", shadowOf(webView).getLastLoadedUrl());
		InputStream page = activity.getAssets().open("howto/" + folder + "/topic02.html");
		// The \A delimiter matches only at the start of input, so next() returns the whole file as
		// one token.
		String html = new Scanner(page, "UTF-8").useDelimiter("\\A").next();
		assertTrue(html, html.contains(expectedText));
	}

	@Test
	@Config(qualifiers = "en")
	public void englishLoadsTheEnglishPage() throws Exception {
		assertLoads("en", "Playing music on your speaker");
	}

	@Test
	@Config(qualifiers = "de")
	public void aListedLanguageLoadsItsOwnPage() throws Exception {
		assertLoads("de", "Musik auf dem Lautsprecher abspielen");
	}

	@Test
	@Config(qualifiers = "zh-rTW")
	public void chineseInTaiwanLoadsTraditionalChinese() throws Exception {
		assertLoads("zh-rTW", "在揚聲器上播放音樂");
	}

	@Test
	@Config(qualifiers = "ko")
	public void anUnlistedLanguageFallsBackToEnglish() throws Exception {
		// Korean expects the en folder and the same English text as the first test.
		assertLoads("en", "Playing music on your speaker");
	}
}

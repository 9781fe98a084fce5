/*
 * These Robolectric tests start the app, switch to the More tab and drain the main looper before
 * each test. They then click rows and check what follows: started intents, dialogs, toasts and
 * values in the "language_sp" preferences. The helper click() performs a click, idles the looper
 * so any posted work runs, and takes the next started intent. The helper open() also checks that
 * intent's target and builds that screen from it. The audio and language tests build a second
 * MainActivity to show that the stored choices survive a fresh start.
 */
package com.landano.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The More tab: audio switch, FAQ, About, feedback, language, FFmpeg licence. */
@RunWith(RobolectricTestRunner.class)
public class MoreTabTest {
	private MainActivity main;

	@Before
	public void openMoreTab() {
		main = TestSupport.startApp();
		main.findViewById(R.id.tabMore).performClick();
		// Idling runs whatever the tab click posted, so the More tab's views exist before any test
		// looks them up.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent click(int id) {
		main.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric returns null here when the click started no activity; the feedback and
		// language tests ignore this value and read dialogs instead.
		return shadowOf(main).getNextStartedActivity();
	}

	private <T extends Activity> T open(int id, Class<T> screen) {
		Intent intent = click(id);
		// The target class is checked before the screen is built, so a row that opens the wrong
		// screen fails here.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// setup() takes the new screen through create, start and resume, so its views hold their
		// loaded content.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	@Test
	public void audioSwitchIsStoredAndShownAgain() {
		CompoundButton toggle = (CompoundButton) main.findViewById(R.id.toggle);
		assertTrue(!toggle.isChecked());
		toggle.performClick();
		// The switch writes "hasAudio" into "language_sp" as soon as it is clicked.
		assertTrue(main.getSharedPreferences("language_sp", 0).getBoolean("hasAudio", false));

		// A new MainActivity has to read the stored value, which shows the switch is restored from
		// preferences and not just kept in the old view.
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		again.findViewById(R.id.tabMore).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(((CompoundButton) again.findViewById(R.id.toggle)).isChecked());
	}

	@Test
	public void faqAboutAndLicenceScreens() throws Exception {
		FaqActivity faq = open(R.id.faq, FaqActivity.class);
		assertEquals("file:///android_asset/faq.html", shadowOf((WebView) faq.findViewById(R.id.webView)).getLastLoadedUrl());
		AboutActivity about = open(R.id.more_about, AboutActivity.class);
		assertEquals("Version:1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());
		// The test compares against the current year from Calendar, so it does not depend on a
		// fixed year.
		assertTrue(((TextView) about.findViewById(R.id.getyear)).getText().toString()
				.contains(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
		LicenseActivity licence = open(R.id.more_ffmpeg, LicenseActivity.class);
		assertTrue(((TextView) licence.findViewById(R.id.license)).getText().toString().contains("LGPL"));
	}

	@Test
	public void feedbackGoesOutByMail() {
		click(R.id.more_feedback);
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.feedback_btnYes).performClick();
		// With the text empty, the send button only shows the feedback_empty toast.
		assertEquals(main.getString(R.string.feedback_empty), ShadowToast.getTextOfLatestToast());
		((EditText) dialog.findViewById(R.id.feedback_content)).setText("Great app");
		dialog.findViewById(R.id.feedback_btnYes).performClick();
		// The send goes out as a chooser, and the mail intent itself travels inside the chooser as
		// EXTRA_INTENT.
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertEquals("Great app", mail.getStringExtra(Intent.EXTRA_TEXT));
		// The subject carries the version, 1.0, which is also shown on the About screen.
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains(" 1.0]"));
	}

	@Test
	public void languageChangeRestartsInGerman() {
		click(R.id.more_language);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((RadioGroup) dialog.findViewById(R.id.languageGroup)).check(R.id.l_german);
		dialog.findViewById(R.id.l_btnYes).performClick();
		assertEquals("Deutsch", main.getSharedPreferences("language_sp", 0).getString("default_l_name", ""));
		// Confirming a language finishes MainActivity and starts a restart intent flagged with
		// is_from_language = 1.
		assertTrue(main.isFinishing());
		Intent restart = shadowOf(main).getNextStartedActivity();
		assertEquals(1, restart.getIntExtra("is_from_language", 0));

		// Building from the restart intent is what makes the new MainActivity open on page 3, the
		// last of the four pages.
		MainActivity german = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, ((ViewPager) german.findViewById(R.id.vPager)).getCurrentItem());
		// The first child of the language row is its label, which now reads in German.
		TextView label = (TextView) ((android.view.ViewGroup) german.findViewById(R.id.more_language)).getChildAt(0);
		assertEquals("Sprache", label.getText().toString());

		german.findViewById(R.id.more_language).performClick();
		RadioGroup group = (RadioGroup) ShadowDialog.getLatestDialog().findViewById(R.id.languageGroup);
		// Reopening the dialog preselects German, because the stored "Deutsch" is mapped back to
		// its radio button.
		assertEquals(R.id.l_german, group.getCheckedRadioButtonId());
	}
}

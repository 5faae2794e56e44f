/*
 * Drives the settings screen, the T9 settings, About and the crash report through Robolectric, and
 * checks what each one writes to the shared preferences and how the main screen reacts. Most tests
 * build ContactsCommonActivity and open ContactsPrefs from its menu. They act on preferences found
 * by key or title, then pause and resume the main activity so that it reads the stored values
 * again. The find, tap and choose helpers wrap the preference clicks and call idle() before the
 * test checks anything. Tests that change process-wide state, the default locale and the default
 * uncaught exception handler, put it back in finally.
 */
package kz.lanlerix.aContacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import kz.lanlerix.aContacts.cr.CrashReportActivity;
import kz.lanlerix.aContacts.vc.ColorPickerDialog;

/** Settings, T9 settings, About and the crash report. */
public class SettingsTest extends AppTest
{
	/** Opens the settings from the main screen's menu. */
	private ContactsPrefs settings(ContactsCommonActivity main)
	{
		// The menu item with id 0 must start ContactsPrefs for a result:
		// getNextStartedActivityForResult only sees activities started that way, and it gives null
		// otherwise. setup() runs create, start and resume on the new screen.
		shadowOf(main).clickMenuItem(0);
		return Robolectric.buildActivity(ContactsPrefs.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
	}

	/** The preference with this key or title, wherever it is in the screens. */
	private static Preference find(PreferenceGroup group, String keyOrTitle)
	{
		// Depth-first and in screen order, so the first preference whose key or title matches
		// wins, even when a later nested one also matches.
		for (int i = 0; i < group.getPreferenceCount(); i++)
		{
			Preference pref = group.getPreference(i);
			// String.valueOf turns a missing title into the text "null", so such a preference
			// matches only the string "null" by title.
			if (keyOrTitle.equals(pref.getKey()) || keyOrTitle.equals(String.valueOf(pref.getTitle())))
				return pref;
			// A nested group is searched once to test for a match and again to return it.
			if (pref instanceof PreferenceGroup && find((PreferenceGroup) pref, keyOrTitle) != null)
				return find((PreferenceGroup) pref, keyOrTitle);
		}
		// Null means nothing matched. Callers cast and tap the result directly, so a misspelled
		// key fails with a NullPointerException rather than a failed assertion.
		return null;
	}

	private static Preference find(PreferenceActivity activity, String keyOrTitle)
	{
		return find(activity.getPreferenceScreen(), keyOrTitle);
	}

	/** Taps the preference, as a row of its screen does. */
	private static void tap(PreferenceActivity activity, Preference pref)
	{
		// performClick with the owning screen runs the same path as a tapped row: a checkbox
		// toggles and saves, and a list preference opens its dialog.
		pref.performClick(activity.getPreferenceScreen());
		idle();
	}

	/** Taps a list preference and chooses this entry in its dialog. */
	private static void choose(PreferenceActivity activity, String key, int entry)
	{
		tap(activity, find(activity, key));
		// This relies on the list preference's dialog being the newest dialog shown, which holds
		// because tap just opened it.
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// The position and the id are both the entry index. The ListPreference saves the value at
		// that index, not the entry's label.
		list.performItemClick(list.getAdapter().getView(entry, null, list), entry, entry);
		idle();
	}

	private android.content.SharedPreferences prefs()
	{
		// Mode 0 is MODE_PRIVATE. This is the same named file the app reads, so the assertions see
		// exactly what the screens stored.
		return app.getSharedPreferences(ContactsCommonActivity.PREFS_NAME, 0);
	}

	@Test
	public void preferencesAreStoredUnderTheirKeysAndTheMainScreenReadsThem() throws Exception
	{
		ActivityController<ContactsCommonActivity> controller = Robolectric.buildActivity(ContactsCommonActivity.class).setup();
		ContactsPrefs settings = settings(controller.get());

		CheckBoxPreference withEmail = (CheckBoxPreference) find(settings, "contacts_with_email_pref");
		// A single tap stores true only if the box starts unchecked, so this relies on the default
		// being off.
		tap(settings, withEmail);
		assertTrue(prefs().getBoolean("contacts_with_email_pref", false));
		choose(settings, "DEFAULT_VIEW_PREF", 1);
		assertEquals("ListView", prefs().getString("DEFAULT_VIEW_PREF", null));

		ListPreference groups = (ListPreference) find(settings, "DEFAULT_GROUP_NAME");
		// The entries come from the contact groups. ContactsStandIn.GROUP_MY_CONTACTS and the
		// starred group are the two system groups that the contacts provider creates on its own.
		assertEquals(Arrays.asList("All contacts", "Friends", "Starred in Android", "System Group: My Contacts", "Work"),
				Arrays.asList(groups.getEntries()).stream().map(CharSequence::toString).collect(java.util.stream.Collectors.toList()));
		choose(settings, "date_format_pref", 5);
		// The date format is a static that changes as soon as the entry is chosen, before any
		// resume.
		assertEquals("dd.MM.yyyy", TimeUtil.DT_FORMAT);

		// The resume makes the main screen re-read the preferences and reload. awaitNames waits
		// for that reload before the view mode is checked.
		controller.pause().resume();
		ContactsCommonActivityTest.awaitNames(controller.get(), "Anna Smith", "Boris Petrov", "Elena Kim", "Fiona Green");
		assertTrue(((kz.lanlerix.aContacts.vc.ContactList) ((android.widget.GridView) controller.get().findViewById(R.id.grid))
				.getAdapter()).isListView);
	}

	@Test
	public void aNewLanguageRestartsTheMainScreen() throws Exception
	{
		// Choosing a language changes the JVM's default locale, which would leak into later tests
		// unless it is saved and restored.
		java.util.Locale before = java.util.Locale.getDefault();
		try
		{
			ActivityController<ContactsCommonActivity> controller = Robolectric.buildActivity(ContactsCommonActivity.class).setup();
			ContactsPrefs settings = settings(controller.get());
			choose(settings, "app_language_pref", 3);
			assertEquals("de", prefs().getString("app_language_pref", null));

			controller.pause().resume();
			// On resume the main screen sees the changed language, finishes itself and starts a
			// fresh copy of itself.
			assertTrue(controller.get().isFinishing());
			assertEquals(ContactsCommonActivity.class.getName(), nextStarted().getComponent().getClassName());

			// System is the device's own language again.
			choose(settings, "app_language_pref", 0);
			assertEquals("system", prefs().getString("app_language_pref", null));
			// Choosing system resets the default locale at once, with no resume, to the locale of
			// the system resources.
			assertEquals(android.content.res.Resources.getSystem().getConfiguration().locale, java.util.Locale.getDefault());
		} finally
		{
			java.util.Locale.setDefault(before);
		}
	}

	@Test
	public void colourEntriesStoreThePickedColourForTheGrid() throws Exception
	{
		ActivityController<ContactsCommonActivity> controller = Robolectric.buildActivity(ContactsCommonActivity.class).setup();
		ContactsPrefs settings = settings(controller.get());
		tap(settings, find(settings, "foreground_color1_pref"));
		ColorPickerDialog picker = (ColorPickerDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.pick_color), shadowOf(picker).getTitle().toString());
		// The first child of the dialog's content view is the palette. Each swatch's background is
		// a ColorDrawable, so a swatch's colour is read from it.
		ViewGroup palette = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < palette.getChildCount(); i++)
		{
			View swatch = palette.getChildAt(i);
			// Only the red swatch is clicked. If no swatch is red, nothing is stored, and the int
			// read below falls back to 0, which fails the check.
			if (((ColorDrawable) swatch.getBackground()).getColor() == Color.RED)
				swatch.performClick();
		}
		assertFalse(picker.isShowing());
		assertEquals(Color.RED, prefs().getInt("foreground_color1_pref", 0));

		controller.pause().resume();
		// COLOR_ROW1 is a static that the main screen loads from the preferences on resume.
		assertEquals(Color.RED, ContactsCommonActivity.COLOR_ROW1);
	}

	@Test
	public void shortcutsBackupRestoreAndHelp() throws Exception
	{
		ContactsPrefs settings = settings(ContactsCommonActivityTest.launch(app));
		tap(settings, find(settings, app.getString(R.string.pref_shortcuts_calllog)));
		List<Intent> broadcasts = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The latest broadcast is taken, so any earlier broadcasts in the application's record do
		// not matter.
		Intent shortcut = broadcasts.get(broadcasts.size() - 1);
		assertEquals(ContactsPrefs.INSTALL_SHORTCUT, shortcut.getAction());
		Intent launch = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(CallLogActivity.class.getName(), launch.getComponent().getClassName());
		// The default of true makes this pass only when the shortcut intent carries the extra set
		// to false.
		assertFalse(launch.getBooleanExtra("autoClose", true));

		tap(settings, find(settings, app.getString(R.string.pref_backup)));
		assertEquals(app.getString(R.string.msg_backup_completed), ShadowToast.getTextOfLatestToast());
		// A file of another kind in the backup folder is passed over, not an error.
		new java.io.File(Utils.getBackupDir(), "readme.txt").createNewFile();
		tap(settings, find(settings, app.getString(R.string.pref_restore)));
		for (org.robolectric.shadows.ShadowLog.LogItem item : org.robolectric.shadows.ShadowLog.getLogs())
			assertFalse(item.msg, item.msg.startsWith("Error while restoring"));
		assertEquals(app.getString(R.string.msg_restore_completed), ShadowToast.getTextOfLatestToast());

		tap(settings, find(settings, app.getString(R.string.pref_help_about)));
		assertEquals(About.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void t9SettingsApplyOnTheMainScreen() throws Exception
	{
		ActivityController<ContactsCommonActivity> controller = Robolectric.buildActivity(ContactsCommonActivity.class).setup();
		ContactsPrefs settings = settings(controller.get());
		tap(settings, find(settings, app.getString(R.string.pref_t9_pref)));
		// The T9 screen is built from the intent that the settings tap started, so it sees the
		// same extras.
		AcT9Preference t9 = Robolectric.buildActivity(AcT9Preference.class, shadowOf(settings).getNextStartedActivity()).setup().get();

		tap(t9, find(t9, "display_t9_onload_pref"));
		tap(t9, find(t9, "t9_big_keys_pref"));
		choose(t9, "t9_search_def_lang_pref", 2);
		assertEquals("German", prefs().getString("t9_search_def_lang_pref", null));

		// The dialer button brings the keypad up before the resume, so the key labels are visible
		// when they are checked.
		controller.get().findViewById(R.id.btnDIALER).performClick();
		controller.pause().resume();
		assertEquals("2\nA\u00c4BC", ((TextView) controller.get().findViewById(R.id.btnT9_num2)).getText().toString());

		ContactsCommonActivity next = ContactsCommonActivityTest.launch(app);
		assertEquals(View.VISIBLE, next.findViewById(R.id.searchT9).getVisibility());
		float density = app.getResources().getDisplayMetrics().density;
		// A big key is 64 dp, converted to pixels and rounded: at density 1.5 that is 96 px, and
		// at density 1.0 it is 64 px.
		assertEquals(Math.round(64 * density), next.findViewById(R.id.btnT9_num2).getLayoutParams().height);
	}

	@Test
	public void aboutShowsHelpAboutAndWhatsNew() throws Exception
	{
		About about = Robolectric.buildActivity(About.class).setup().get();
		// The help text is loaded into the WebView as data, so it is checked through the last data
		// the shadow received.
		assertTrue(shadowOf((WebView) about.findViewById(R.id.wvHelp)).getLastLoadData().data.contains("T9 search"));

		about.findViewById(R.id.btnAbout).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("aContacts\nv. 1.3.3", ((TextView) dialog.findViewById(R.id.tvApp)).getText().toString());
		assertEquals(About.MY_EMAIL, ((TextView) dialog.findViewById(R.id.tvEmail)).getText().toString());

		about.findViewById(R.id.btnWhatsNew).performClick();
		String text = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvWhatsNew)).getText().toString();
		assertTrue(text.startsWith("v. 1.3.3"));

		about.findViewById(R.id.btnClose).performClick();
		assertTrue(about.isFinishing());
	}

	@Test
	public void crashOpensTheReportWhichMailsTheTraceAndBuild() throws Exception
	{
		// Launching the app installs its own default handler. The previous one is kept so that
		// later tests do not inherit it.
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		try
		{
			ContactsCommonActivity main = ContactsCommonActivityTest.launch(app);
			// The handler is called directly, so nothing is thrown in the test. It is expected to
			// start the report with the stack trace as an extra and to finish the main screen.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
			Intent report = shadowOf(main).getNextStartedActivity();
			assertEquals(CrashReportActivity.class.getName(), report.getComponent().getClassName());
			assertTrue(report.getStringExtra(CrashReportActivity.EXTRA_STACKTRACE).contains("IllegalStateException: boom"));
			assertTrue(main.isFinishing());

			CrashReportActivity crash = Robolectric.buildActivity(CrashReportActivity.class, report).setup().get();
			// The stackTrace view shows the fixed crash_report_msg string, not the trace itself.
			// The trace only goes into the mail.
			assertEquals(app.getString(R.string.crash_report_msg), ((TextView) crash.findViewById(R.id.stackTrace)).getText().toString());
			crash.findViewById(R.id.compose).performClick();
			Intent mail = nextStarted();
			assertEquals("mailto:crashreports@mail.example", address(mail));
			String body = mail.getStringExtra(Intent.EXTRA_TEXT);
			assertTrue(body.contains("IllegalStateException: boom") && body.contains("Version=v. 1.3.3"));
			assertTrue(crash.isFinishing());

			// A second report screen is needed to test Close, because Compose has already finished
			// the first one.
			CrashReportActivity again = Robolectric.buildActivity(CrashReportActivity.class, report).setup().get();
			again.findViewById(R.id.close).performClick();
			assertTrue(again.isFinishing());
		} finally
		{
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}
}

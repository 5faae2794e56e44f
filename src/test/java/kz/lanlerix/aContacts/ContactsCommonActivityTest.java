/*
 * Tests the main grid screen's launch, default group and preference handling, and supplies static
 * helpers that the contact-screen test also uses. launch() starts the activity with the launcher
 * intent and polls until the grid has an adapter; names() reads the grid as contact names, and
 * awaitNames() polls until they match. setPref() writes the preferences file the screen reads, so
 * it must run before launch() to have an effect.
 */
package kz.lanlerix.aContacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kz.lanlerix.aContacts.vc.ContactVCModel;
import standin.StandIns;

public class ContactsCommonActivityTest extends AppTest
{
	/** Launches the main screen as the launcher does and waits for its load. */
	static ContactsCommonActivity launch(Context app) throws Exception
	{
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app,
				ContactsCommonActivity.class);
		ContactsCommonActivity activity = Robolectric.buildActivity(ContactsCommonActivity.class, launch).setup().get();
		GridView grid = (GridView) activity.findViewById(R.id.grid);
		// The adapter is set only once loading ends, so the helper polls instead of asserting at
		// once.
		StandIns.waitFor(() -> grid.getAdapter() != null);
		return activity;
	}

	static List<String> names(ContactsCommonActivity activity)
	{
		GridView grid = (GridView) activity.findViewById(R.id.grid);
		ArrayList<String> names = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			names.add(((ContactVCModel) grid.getAdapter().getItem(i)).contactName);
		// Names keep grid order, so callers can check sorting.
		return names;
	}

	/** Waits until the grid shows just these names, in this order. */
	static void awaitNames(ContactsCommonActivity activity, String... expected) throws Exception
	{
		try
		{
			// On timeout the equality is asserted again, so the failure shows the expected and
			// actual lists instead of a bare timeout.
			StandIns.waitFor(() -> names(activity).equals(Arrays.asList(expected)));
		} catch (AssertionError timedOut)
		{
			assertEquals(Arrays.asList(expected), names(activity));
		}
	}

	/**
	 * Writes one preference: a Boolean is stored as a boolean and any other value is cast to
	 * String, so another type throws ClassCastException.
	 */
	static void setPref(Context app, String key, Object value)
	{
		android.content.SharedPreferences.Editor editor = app.getSharedPreferences(ContactsCommonActivity.PREFS_NAME,
				Context.MODE_PRIVATE).edit();
		if (value instanceof Boolean)
			editor.putBoolean(key, (Boolean) value);
		else
			editor.putString(key, (String) value);
		// commit() writes synchronously, so a launch right after sees the value.
		editor.commit();
	}

	private void setPref(String key, String value)
	{
		setPref(app, key, value);
	}

	@Test
	public void launcherShowsTheDefaultGroupSortedByName() throws Exception
	{
		// Without preferences the default group shows five people sorted by name; the sixth
		// appears only under "All contacts".
		assertEquals(Arrays.asList("Anna Smith", "Boris Petrov", "Carla Diaz", "Elena Kim", "Fiona Green"), names(launch(app)));
	}

	@Test
	public void allContactsGroupShowsEveryone() throws Exception
	{
		setPref("DEFAULT_GROUP_NAME", "All contacts");
		assertEquals(Arrays.asList("Anna Smith", "Boris Petrov", "Carla Diaz", "Dmitry Ivanov", "Elena Kim", "Fiona Green"), names(launch(app)));
	}

	@Test
	public void whatsNewShowsOnTheFirstStartOnly() throws Exception
	{
		launch(app);
		Dialog first = ShadowDialog.getLatestDialog();
		assertTrue(first.isShowing());
		TextView text = (TextView) first.findViewById(R.id.tvWhatsNew);
		// The what's-new text starts with a version string.
		assertTrue(text.getText().toString().startsWith("v. 1.3.3"));

		launch(app);
		// No new dialog on the second launch, so the latest dialog is still the first one.
		assertEquals(first, ShadowDialog.getLatestDialog());
	}

	@Test
	public void startScreenPrefOpensThatScreen() throws Exception
	{
		setPref("default_screen_pref", "Alphabet screen");
		ContactsCommonActivity activity = launch(app);
		// This preference makes the main screen start the alphabet screen straight away.
		assertEquals(AlphabetActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void themePrefSetsTheTheme() throws Exception
	{
		setPref("theme_pref", "Blue");
		launch(app);
		// THEME_ID is static, so the chosen theme is read from the class after launch.
		assertEquals(R.style.Theme_Blue, ContactsCommonActivity.THEME_ID);
	}
}

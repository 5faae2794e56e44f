/*
 * Robolectric tests of the letter grid and the company list, run against AppTest's sample data.
 * Each test opens the screen, checks what it lists, taps a row and checks the started intent. When
 * a calling activity is set before setup, the screen acts as a picker instead: it returns the
 * tapped value as the result intent's action and finishes. The last test adds many companies to
 * check that counts stay right after scrolling.
 */
package kz.lanlerix.aContacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.Contacts;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandIns;

/** The letter picker and the company picker. */
public class AlphabetAndCompanyTest extends AppTest
{
	/**
	 * Reads each adapter item through toString, so the assertions compare labels in adapter order.
	 */
	private static List<String> items(AdapterView<?> view)
	{
		ArrayList<String> items = new ArrayList<String>();
		for (int i = 0; i < view.getAdapter().getCount(); i++)
			items.add(view.getAdapter().getItem(i).toString());
		return items;
	}

	private static void tap(AdapterView<?> view, int position)
	{
		// Builds a fresh row view and passes the position as both position and id, so a tap works
		// without a laid-out child.
		view.performItemClick(view.getAdapter().getView(position, null, view), position, position);
	}

	@Test
	public void alphabetListsFirstLettersAndOpensOrReturnsOne() throws Exception
	{
		AlphabetActivity activity = Robolectric.buildActivity(AlphabetActivity.class).setup().get();
		GridView grid = (GridView) activity.findViewById(R.id.alphabet_grid);
		// Six cells, A to F, one for each first letter in the sample data.
		assertEquals(Arrays.asList("A", "B", "C", "D", "E", "F"), items(grid));

		tap(grid, 1);
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ContactsCommonActivity.class.getName(), open.getComponent().getClassName());
		// With no caller, the tap opens the contacts screen filtered by the letter carried in
		// paramWhereABC.
		assertEquals("B", open.getStringExtra("paramWhereABC"));

		ActivityController<AlphabetActivity> picker = Robolectric.buildActivity(AlphabetActivity.class);
		// The calling activity is set before setup so it is already in place when the screen
		// starts, which makes the screen a picker.
		shadowOf(picker.get()).setCallingActivity(new ComponentName(app, ContactsCommonActivity.class));
		picker.setup();
		tap((GridView) picker.get().findViewById(R.id.alphabet_grid), 2);
		assertEquals(Activity.RESULT_OK, shadowOf(picker.get()).getResultCode());
		assertEquals("C", shadowOf(picker.get()).getResultIntent().getAction());
		assertTrue(picker.get().isFinishing());
	}

	@Test
	public void alphabetLongPressBroadcastsAShortcut() throws Exception
	{
		AlphabetActivity activity = Robolectric.buildActivity(AlphabetActivity.class).setup().get();
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		// Position 4 is the fifth cell, E, which the shortcut's name and extra are expected to
		// carry.
		AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, 4, 4);
		menu.setCurrentMenuInfo(info);
		activity.onCreateContextMenu(menu, activity.findViewById(R.id.alphabet_grid), info);
		activity.onContextItemSelected(menu.getItem(0));

		List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The newest recorded broadcast is the one this menu choice sent.
		Intent shortcut = broadcasts.get(broadcasts.size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
		assertEquals("E", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		// The shortcut wraps an intent with the same letter extra that a tap sends, so launching
		// it opens the filtered screen.
		assertEquals("E", ((Intent) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getStringExtra("paramWhereABC"));
	}

	@Test
	public void companiesAreListedOnceWithTheirCountsAndOpenOrReturnOne() throws Exception
	{
		CompanyActivity activity = Robolectric.buildActivity(CompanyActivity.class).setup().get();
		ListView list = activity.getListView();
		// The company rows fill in after setup, so it polls for the single Lanlerix row counting
		// its two contacts.
		StandIns.waitFor(() -> list.getChildCount() == 1 && "Lanlerix (2)".equals(((TextView) list.getChildAt(0)).getText().toString()));

		tap(list, 0);
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("Lanlerix", open.getStringExtra("paramWhereORG"));

		ActivityController<CompanyActivity> picker = Robolectric.buildActivity(CompanyActivity.class);
		shadowOf(picker.get()).setCallingActivity(new ComponentName(app, ContactsCommonActivity.class));
		picker.setup();
		tap(picker.get().getListView(), 0);
		// As a picker, the company screen returns the bare name, without the count shown in the
		// row.
		assertEquals("Lanlerix", shadowOf(picker.get()).getResultIntent().getAction());
	}

	@Test
	public void scrolledCompanyRowsGetTheirOwnCounts() throws Exception
	{
		// Adds thirty contacts, Worker 10 to Worker 39, each in its own Company 10 to Company 39,
		// so the list is long enough to scroll.
		for (int i = 10; i < 40; i++)
		{
			ContentValues person = new ContentValues();
			person.put(Contacts.People.NAME, "Worker " + i);
			long id = ContentUris.parseId(app.getContentResolver().insert(Contacts.People.CONTENT_URI, person));
			ContentValues org = new ContentValues();
			org.put(Contacts.Organizations.PERSON_ID, id);
			org.put(Contacts.Organizations.COMPANY, "Company " + i);
			app.getContentResolver().insert(Contacts.Organizations.CONTENT_URI, org);
		}
		CompanyActivity activity = Robolectric.buildActivity(CompanyActivity.class).setup().get();
		ListView list = activity.getListView();
		StandIns.waitFor(() -> list.getChildCount() > 0 && ((TextView) list.getChildAt(0)).getText().toString().endsWith("(1)"));

		// In name order Company 10 is at position 0, so position 20 is Company 30, placed at the
		// top.
		list.setSelection(20);
		StandIns.waitFor(() -> list.getFirstVisiblePosition() == 20);
		// Recounts the visible rows after the scroll; the top row must show its own count of 1,
		// not that of the row shown there before.
		activity.updateCountInUi();
		assertEquals("Company 30 (1)", ((TextView) list.getChildAt(0)).getText().toString());
	}
}

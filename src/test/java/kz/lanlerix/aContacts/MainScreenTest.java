/*
 * Drives the main contacts screen under Robolectric and checks what it shows and what it starts
 * when favourites, the list/grid toggle, load filters, taps, context menus, the T9 pad, search,
 * picker results, shortcut extras and menus are used. Most tests launch the screen through the
 * shared helper and then act by clicking views or by calling the activity's callbacks and the
 * grid's listeners directly. The grid fills after setup returns, so every check of its contents
 * goes through awaitNames or a waitFor poll. The screen reads preferences when it launches or when
 * an action runs, so the order of setPref against launch and taps matters. Each started intent is
 * taken from the Robolectric shadow one at a time, so each action is followed by exactly one read.
 */
package kz.lanlerix.aContacts;

import static kz.lanlerix.aContacts.ContactsCommonActivityTest.awaitNames;
import static kz.lanlerix.aContacts.ContactsCommonActivityTest.launch;
import static kz.lanlerix.aContacts.ContactsCommonActivityTest.setPref;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Contacts;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import kz.lanlerix.aContacts.vc.ContactList;
import kz.lanlerix.aContacts.vc.ContactVCModel;
import standin.StandIns;

/** The main screen's jobs beyond the start: favourites, views, taps, menus, T9, search, filters. */
public class MainScreenTest extends AppTest
{
	/**
	 * The same GridView holds the adapter in both modes; the isListView checks below read the mode
	 * from that adapter.
	 */
	private static GridView grid(Activity activity)
	{
		return (GridView) activity.findViewById(R.id.grid);
	}

	/**
	 * Builds the screen for a given intent instead of the shared launcher, so search, suggestion
	 * and shortcut intents reach onCreate; it returns only once the grid has an adapter, because
	 * the contacts are loaded after setup returns.
	 */
	private static ContactsCommonActivity start(Intent intent) throws Exception
	{
		ContactsCommonActivity activity = Robolectric.buildActivity(ContactsCommonActivity.class, intent).setup().get();
		StandIns.waitFor(() -> grid(activity).getAdapter() != null);
		return activity;
	}

	@Test
	public void favouritesButtonTogglesStarredAndAll() throws Exception
	{
		// The first click narrows the grid to starred contacts and the second brings back all six,
		// one more than the default launch shows elsewhere in this class.
		ContactsCommonActivity activity = launch(app);
		activity.findViewById(R.id.btnFAVS).performClick();
		awaitNames(activity, "Anna Smith");
		activity.findViewById(R.id.btnFAVS).performClick();
		awaitNames(activity, "Anna Smith", "Boris Petrov", "Carla Diaz", "Dmitry Ivanov", "Elena Kim", "Fiona Green");
	}

	@Test
	public void favouritesSwitchAListToTheGridWhenTheViewChangesAutomatically() throws Exception
	{
		// Both prefs must be in place before launch, because the view mode is read at start; the
		// list-mode check confirms that the later switch to grid comes from the favourites click.
		setPref(app, "DEFAULT_VIEW_PREF", "ListView");
		setPref(app, "automatically_change_view_pref", true);
		ContactsCommonActivity activity = launch(app);
		assertTrue(((ContactList) grid(activity).getAdapter()).isListView);

		activity.findViewById(R.id.btnFAVS).performClick();
		awaitNames(activity, "Anna Smith");
		assertFalse(((ContactList) grid(activity).getAdapter()).isListView);
	}

	@Test
	public void holdingMenuTogglesTheViewAndStoresIt() throws Exception
	{
		ContactsCommonActivity activity = launch(app);
		// Three key-downs with no key-up between them imitate holding Menu, and the single key-up
		// then ends the hold that toggles the view.
		KeyEvent menu = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
		for (int i = 0; i < 3; i++)
			activity.onKeyDown(KeyEvent.KEYCODE_MENU, menu);
		activity.onKeyUp(KeyEvent.KEYCODE_MENU, menu);

		// Waits for both the list mode and the five default rows, because the toggle reloads the
		// adapter and the count is right only after that reload.
		StandIns.waitFor(() -> ((ContactList) grid(activity).getAdapter()).isListView && grid(activity).getAdapter().getCount() == 5);
		assertEquals("ListView", app.getSharedPreferences(ContactsCommonActivity.PREFS_NAME, 0).getString("DEFAULT_VIEW_PREF", null));
		// Builds row 0 straight from the adapter to check that the list layout fills both the name
		// and the first number.
		View row = grid(activity).getAdapter().getView(0, null, grid(activity));
		assertEquals("Anna Smith", ((android.widget.TextView) row.findViewById(R.id.name)).getText().toString());
		assertEquals("+7 701 555 0101", ((android.widget.TextView) row.findViewById(R.id.number)).getText().toString());
	}

	@Test
	public void loadFiltersKeepOnlyContactsWithPhotoPhoneOrEmail() throws Exception
	{
		// Each launch reads the filter prefs again; the email filter is turned off before the
		// phone filter is tried, but the photo filter is added on top of phones, so the last
		// launch needs both a phone and a photo.
		setPref(app, "contacts_with_email_pref", true);
		awaitNames(launch(app), "Anna Smith", "Boris Petrov", "Elena Kim", "Fiona Green");
		setPref(app, "contacts_with_email_pref", false);
		setPref(app, "contacts_with_phones_pref", true);
		awaitNames(launch(app), "Anna Smith", "Boris Petrov", "Carla Diaz", "Elena Kim");
		setPref(app, "contacts_with_photo_pref", true);
		awaitNames(launch(app), "Anna Smith");
	}

	@Test
	public void photosFollowTheDisplayPrefs() throws Exception
	{
		ContactsCommonActivity activity = launch(app);
		ContactVCModel anna = (ContactVCModel) grid(activity).getAdapter().getItem(0);
		// The row is built before the check, because the bitmap is asserted only after the adapter
		// has produced the view for that contact.
		grid(activity).getAdapter().getView(0, null, grid(activity));
		assertNotNull(anna.mBitmapPhoto);

		// With the favourites-only photo pref set, a fresh launch gives a new adapter and model,
		// and after getView the first contact's bitmap stays null.
		setPref(app, "display_only_favs_photo_pref", true);
		activity = launch(app);
		anna = (ContactVCModel) grid(activity).getAdapter().getItem(0);
		grid(activity).getAdapter().getView(0, null, grid(activity));
		assertNull(anna.mBitmapPhoto);
	}

	@Test
	public void tapAndLongTapDoTheActionsThePrefsName() throws Exception
	{
		ContactsCommonActivity activity = launch(app);
		GridView grid = grid(activity);
		// The listener is called directly with a null view; position 0 and id 1 are the first
		// contact, whose id, name and photo must ride on the view intent.
		grid.getOnItemClickListener().onItemClick(grid, null, 0, 1);
		Intent view = nextStarted();
		assertEquals(ContactViewActivity.class.getName(), view.getComponent().getClassName());
		assertEquals(1, view.getIntExtra(ContactViewActivity.PARAMETER_NAME_CONTACT_ID, 0));
		assertEquals("Anna Smith", view.getStringExtra(ContactViewActivity.PARAMETER_NAME_CONTACT_NAME));
		assertNotNull(view.getParcelableExtra(ContactViewActivity.PARAMETER_NAME_CONTACT_PHOTO));

		// The default long tap leaves the grid to open the context menu.
		assertFalse(grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 1));

		// Prefs are read on each tap, so changing them between calls on the same screen switches
		// the action without a relaunch.
		setPref(app, "action_on_short_touch_pref", "Call");
		grid.getOnItemClickListener().onItemClick(grid, null, 1, 2);
		assertEquals("tel:+7 701 555 0202", address(nextStarted()));
		setPref(app, "action_on_long_touch_pref", "SMS");
		// A long tap that runs an action returns true and consumes the event, unlike the default
		// long tap above, which returned false.
		assertTrue(grid.getOnItemLongClickListener().onItemLongClick(grid, null, 1, 2));
		assertEquals("sms:+7 701 555 0202", address(nextStarted()));
		setPref(app, "action_on_long_touch_pref", "Email");
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 1, 2);
		assertEquals("mailto:boris@example.org", address(nextStarted()));

		// A tap's context menu opens the menu, whatever the long tap does.
		setPref(app, "action_on_short_touch_pref", "Context menu");
		setPref(app, "action_on_long_touch_pref", "Call");
		// This time the grid's real child view is passed; no activity is started, and the latest
		// dialog carries the contact's name as its title.
		grid.getOnItemClickListener().onItemClick(grid, grid.getChildAt(1), 1, 2);
		assertNull(nextStarted());
		assertEquals("Boris Petrov", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
		// assertSame shows that the grid's long-click listener is the adapter object itself.
		assertSame(grid.getAdapter(), grid.getOnItemLongClickListener());
	}

	/** Opens the context menu of the contact at position as the grid does, its info on each item. */
	private static ContextMenuBuilder contextMenu(ContactsCommonActivity activity, int position)
	{
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		// Only the position matters to the activity here; the target view is null and the id is 0.
		AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, 0);
		menu.setCurrentMenuInfo(info);
		activity.onCreateContextMenu(menu, grid(activity), info);
		return menu;
	}

	/**
	 * Matches on the localised title instead of an id or index, and searches only the top level,
	 * not submenus; a missing item fails the test with its title.
	 */
	private static MenuItem item(ContextMenuBuilder menu, int titleRes, Context context)
	{
		String title = context.getString(titleRes);
		for (int i = 0; i < menu.size(); i++)
			if (title.equals(menu.getItem(i).getTitle().toString()))
				return menu.getItem(i);
		throw new AssertionError("no item " + title);
	}

	@Test
	public void contextMenuActsOnTheContact() throws Exception
	{
		ContactsCommonActivity activity = launch(app);
		ContextMenuBuilder menu = contextMenu(activity, 0);
		assertEquals("Anna Smith", menu.getHeaderTitle().toString());

		MenuItem call = item(menu, R.string.call, activity);
		// The call submenu lists each number as "type: number", in the order the assertion fixes.
		ArrayList<String> numbers = new ArrayList<String>();
		for (int i = 0; i < call.getSubMenu().size(); i++)
			numbers.add(call.getSubMenu().getItem(i).getTitle().toString());
		assertEquals(java.util.Arrays.asList("Mobile: +7 701 555 0101", "Home: +7 727 255 5010"), numbers);
		assertEquals("anna@example.com", item(menu, R.string.email, activity).getSubMenu().getItem(0).getTitle().toString());

		// A submenu's item is chosen after its header, which keeps the contact's menu info.
		activity.onContextItemSelected(call);
		// Index 1 of the submenu is the second, home number, and that one is dialled.
		activity.onContextItemSelected(call.getSubMenu().getItem(1));
		assertEquals("tel:+7 727 255 5010", address(shadowOf(activity).getNextStartedActivity()));

		activity.onContextItemSelected(item(menu, R.string.open, activity));
		assertEquals(ContactViewActivity.class.getName(), nextStarted().getComponent().getClassName());

		// Each action starts an activity whose extras carry the contact: the name for history, the
		// first number for a reminder, id 1 as a long for speed dial, and a built title for the
		// calendar event.
		activity.onContextItemSelected(item(menu, R.string.call_history, activity));
		assertEquals("Anna Smith", shadowOf(activity).getNextStartedActivity().getStringExtra("contactName"));
		activity.onContextItemSelected(item(menu, R.string.reminder_to_call, activity));
		assertEquals("+7 701 555 0101", shadowOf(activity).getNextStartedActivity().getStringExtra("phoneNumber"));
		activity.onContextItemSelected(item(menu, R.string.speed_dial, activity));
		assertEquals(1L, shadowOf(activity).getNextStartedActivity().getLongExtra("contactID", 0));
		activity.onContextItemSelected(item(menu, R.string.add_event_in_cal, activity));
		assertEquals("Event with Anna Smith", shadowOf(activity).getNextStartedActivity().getStringExtra("title"));

		// Add to group: the group picker's result makes Anna a member of Work.
		MenuItem grouping = item(menu, R.string.grouping, activity);
		// The header is selected before its item, as for calls; item 0 of the grouping submenu
		// adds and item 1 removes.
		activity.onContextItemSelected(grouping);
		activity.onContextItemSelected(grouping.getSubMenu().getItem(0));
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(GroupContactActivity.class.getName(), picker.intent.getComponent().getClassName());
		// The picker's result names the group through the intent's action and the contact through
		// the extra; membership is then read back through the content resolver.
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent("Work").putExtra("selectedContactID", 1L));
		assertTrue(Utils.getContactsIDsByGroup(activity.getContentResolver(), "Work").contains(1));

		// Remove from group: the picker hands back the group's id.
		activity.onContextItemSelected(grouping);
		activity.onContextItemSelected(grouping.getSubMenu().getItem(1));
		picker = shadowOf(activity).getNextStartedActivityForResult();
		// Removing also needs the group's id, 4 here, which the picker returns alongside the
		// contact.
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent("Work").putExtra("selectedContactID", 1L)
				.putExtra("selectedGroupID", 4L));
		assertFalse(Utils.getContactsIDsByGroup(activity.getContentResolver(), "Work").contains(1));
	}

	private static void press(Activity activity, int id)
	{
		activity.findViewById(id).performClick();
	}

	@Test
	public void t9KeysFilterByNameAndNumberAndCall() throws Exception
	{
		ContactsCommonActivity activity = launch(app);
		// Opening the dialer must make the T9 pad visible before any key is pressed.
		press(activity, R.id.btnDIALER);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.searchT9).getVisibility());

		// A positive intrinsic width shows that the delete key's image actually loaded.
		assertTrue(((ImageButton) activity.findViewById(R.id.T9Delete)).getDrawable().getIntrinsicWidth() > 0);
		// Keys 2 then 6 keep two contacts; a third 6 leaves one, and the field holds the digits in
		// typing order, 266.
		press(activity, R.id.btnT9_num2);
		press(activity, R.id.btnT9_num6);
		awaitNames(activity, "Anna Smith", "Boris Petrov");
		press(activity, R.id.btnT9_num6);
		awaitNames(activity, "Anna Smith");
		EditText dial = (EditText) activity.findViewById(R.id.dialTxt);
		assertEquals("266", dial.getText().toString());

		// A delete steps back one key and restores the two-key matches; a long press clears the
		// field and brings back the full default set of five.
		press(activity, R.id.T9Delete);
		awaitNames(activity, "Anna Smith", "Boris Petrov");
		activity.findViewById(R.id.T9Delete).performLongClick();
		awaitNames(activity, "Anna Smith", "Boris Petrov", "Carla Diaz", "Elena Kim", "Fiona Green");

		// Digits also match inside the numbers.
		for (int key : new int[] { R.id.btnT9_opt1, R.id.btnT9_num3, R.id.btnT9_opt1, R.id.btnT9_num3 })
			press(activity, key);
		awaitNames(activity, "Carla Diaz");

		// Tapping the dial field dials its text as a tel URI.
		press(activity, R.id.dialTxt);
		assertEquals("tel:0303", address(nextStarted()));
	}

	@Test
	public void backspaceAfterMoreKeysRestoresTheSetOfTheKeysLeft() throws Exception
	{
		// After deleting back to 26, pressing 7 must filter the restored two-key set: 267 matches
		// one contact, 2677 matches none, and a delete returns to 267 and that one match.
		ContactsCommonActivity activity = launch(app);
		press(activity, R.id.btnDIALER);
		for (int key : new int[] { R.id.btnT9_num2, R.id.btnT9_num6, R.id.btnT9_num6 })
			press(activity, key);
		awaitNames(activity, "Anna Smith");
		press(activity, R.id.T9Delete);
		awaitNames(activity, "Anna Smith", "Boris Petrov");

		press(activity, R.id.btnT9_num7);
		awaitNames(activity, "Boris Petrov");
		press(activity, R.id.btnT9_num7);
		awaitNames(activity);
		press(activity, R.id.T9Delete);
		awaitNames(activity, "Boris Petrov");
		assertEquals("267", ((EditText) activity.findViewById(R.id.dialTxt)).getText().toString());
	}

	@Test
	public void t9KeysTypedWhileTheListLoadsAreReplayedAndCanBeDeleted() throws Exception
	{
		ContactsCommonActivity activity = launch(app);
		press(activity, R.id.btnDIALER);
		// The private list is reached by reflection so that its loading flag can be forced on
		// while the keys are pressed.
		java.lang.reflect.Field contList = ContactsCommonActivity.class.getDeclaredField("mContList");
		contList.setAccessible(true);
		ContactList list = (ContactList) contList.get(activity);
		list.isLoading = true;
		for (int key : new int[] { R.id.btnT9_num2, R.id.btnT9_num6, R.id.btnT9_num6 })
			press(activity, key);
		// The search's timer finds the list loading and leaves the keys buffered.
		Thread.sleep(1200);

		// The load ends and posts its update, as startLoadContacts does.
		list.isLoading = false;
		// The private update runnable is run directly on the test thread after the flag is
		// cleared, just as the end of a load would post it.
		java.lang.reflect.Field loaded = ContactsCommonActivity.class.getDeclaredField("mUpdateResults");
		loaded.setAccessible(true);
		((Runnable) loaded.get(activity)).run();
		// All three buffered keys, 266, are applied at once, leaving one match.
		awaitNames(activity, "Anna Smith");

		// A delete after the replay removes only the last buffered key, which shows that the
		// replayed keys are kept as typed digits.
		press(activity, R.id.T9Delete);
		assertEquals("26", ((EditText) activity.findViewById(R.id.dialTxt)).getText().toString());
		awaitNames(activity, "Anna Smith", "Boris Petrov");
	}

	@Test
	public void aChangedNameOnGridSettingReloadsTheGrid() throws Exception
	{
		// The controller is kept, not only the activity, so the same screen can be paused and
		// resumed later.
		org.robolectric.android.controller.ActivityController<ContactsCommonActivity> main =
				Robolectric.buildActivity(ContactsCommonActivity.class).setup();
		awaitNames(main.get(), "Anna Smith", "Boris Petrov", "Carla Diaz", "Elena Kim", "Fiona Green");

		// Someone joins the group meanwhile; the reload that the setting asks for shows him.
		ContentValues gleb = new ContentValues();
		gleb.put(Contacts.People.NAME, "Gleb Orlov");
		// The new person is added to the group that the default view lists, so only a reload can
		// make him appear.
		long id = android.content.ContentUris.parseId(app.getContentResolver().insert(Contacts.People.CONTENT_URI, gleb));
		Contacts.People.addToGroup(app.getContentResolver(), id, "System Group: My Contacts");
		// The setting changes before the pause and resume; without the reload it causes, the sixth
		// name would not appear.
		setPref(app, "always_display_name_on_grid_pref", true);
		main.pause().resume();
		awaitNames(main.get(), "Anna Smith", "Boris Petrov", "Carla Diaz", "Elena Kim", "Fiona Green", "Gleb Orlov");
	}

	@Test
	public void anEmergencyNumberFallsBackToTheOtherDialerWhenNoneDials() throws Exception
	{
		// A dialer component is registered to resolve a tel intent for 112, and activity checking
		// is switched on so that a start resolving to nothing fails; the screen must then pick
		// this registered component.
		android.content.ComponentName htcDialer = new android.content.ComponentName("com.android.htccontacts", "com.android.htccontacts.HtcDialer");
		android.content.pm.ResolveInfo installed = new android.content.pm.ResolveInfo();
		installed.activityInfo = new android.content.pm.ActivityInfo();
		installed.activityInfo.packageName = htcDialer.getPackageName();
		installed.activityInfo.name = htcDialer.getClassName();
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent().setComponent(htcDialer).setData(Uri.fromParts("tel", "112", null)), installed);
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).checkActivities(true);
		ContactsCommonActivity activity = launch(app);
		press(activity, R.id.btnDIALER);
		((EditText) activity.findViewById(R.id.dialTxt)).setText("112");
		press(activity, R.id.dialTxt);
		Intent dial = nextStarted();
		assertEquals(htcDialer, dial.getComponent());
		assertEquals("tel:112", address(dial));
	}

	@Test
	public void t9LongPressesAndHiding() throws Exception
	{
		// Back hides the pad only when this pref is set before launch.
		setPref(app, "hide_t9_on_back_click_pref", true);
		ContactsCommonActivity activity = launch(app);
		press(activity, R.id.btnDIALER);

		// A long press on 1 calls voicemail instead of typing.
		activity.findViewById(R.id.btnT9_num1).performLongClick();
		assertEquals("voicemail:", address(shadowOf(activity).getNextStartedActivity()));
		// A long press on opt1 types a plus sign; pressing 1 then makes +1, which matches only the
		// number that starts that way.
		activity.findViewById(R.id.btnT9_opt1).performLongClick();
		assertEquals("+", ((EditText) activity.findViewById(R.id.dialTxt)).getText().toString());
		press(activity, R.id.btnT9_num1);
		awaitNames(activity, "Carla Diaz");

		// A long press on opt2 opens the language list; choosing index 1 and confirming relabels
		// key 2 and stores the choice in the prefs.
		activity.findViewById(R.id.btnT9_opt2).performLongClick();
		AlertDialog languages = (AlertDialog) ShadowDialog.getLatestDialog();
		android.widget.ListView list = languages.getListView();
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		languages.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("2\n\u0410\u0411\u0412\u0413", ((Button) activity.findViewById(R.id.btnT9_num2)).getText().toString());
		assertEquals("Russian", app.getSharedPreferences(ContactsCommonActivity.PREFS_NAME, 0).getString("t9_search_def_lang_pref", null));

		// With the pref set, Back hides the pad and shows the main panel again.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, activity.findViewById(R.id.searchT9).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.panelMainForm).getVisibility());

		// A fast fling down hides the pad too.
		press(activity, R.id.btnDIALER);
		View pad = activity.findViewById(R.id.searchT9);
		// The touch moves 290 pixels down, from y 10 to y 300, in 40 ms, which the pad treats as a
		// fast downward fling and hides itself.
		long t = android.os.SystemClock.uptimeMillis();
		pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 100, 10, 0));
		pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_MOVE, 100, 150, 0));
		pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 40, android.view.MotionEvent.ACTION_UP, 100, 300, 0));
		assertEquals(View.GONE, pad.getVisibility());
	}

	@Test
	public void searchFindsByAnyFieldAndSavesTheQuery() throws Exception
	{
		// Each query starts a fresh screen through ACTION_SEARCH; none of these queries is part of
		// a shown name, so the matches come from the contacts' other fields.
		awaitNames(start(new Intent(Intent.ACTION_SEARCH).putExtra("query", "lanlerix")), "Anna Smith", "Boris Petrov");
		awaitNames(start(new Intent(Intent.ACTION_SEARCH).putExtra("query", "book fair")), "Carla Diaz");
		awaitNames(start(new Intent(Intent.ACTION_SEARCH).putExtra("query", "Abay")), "Elena Kim");
		awaitNames(start(new Intent(Intent.ACTION_SEARCH).putExtra("query", "0404")), "Dmitry Ivanov");
		ContentValues macys = new ContentValues();
		macys.put(Contacts.Organizations.PERSON_ID, 4);
		macys.put(Contacts.Organizations.COMPANY, "Macy's");
		// The organisation is inserted after the earlier searches, and its apostrophe has to
		// survive the search query.
		app.getContentResolver().insert(Contacts.Organizations.CONTENT_URI, macys);
		awaitNames(start(new Intent(Intent.ACTION_SEARCH).putExtra("query", "Macy's")), "Dmitry Ivanov");

		// Polls the saved-query table until this query appears exactly once; the cursor is closed
		// in finally on every poll, even when the count is still wrong.
		Uri suggestions = Uri.parse("content://" + ContactSearchSuggestionProvider.AUTHORITY + "/suggestions");
		StandIns.waitFor(() -> {
			android.database.Cursor cur = app.getContentResolver().query(suggestions, new String[] { "query" }, "query = ?",
					new String[] { "book fair" }, null);
			try
			{
				return cur.getCount() == 1;
			} finally
			{
				cur.close();
			}
		});
	}

	@Test
	public void suggestionClickOpensThatContact() throws Exception
	{
		// A suggestion click arrives as this action with the person's content URI, and the screen
		// opens contact 3 at once.
		Intent click = new Intent("android.provider.Contacts.SEARCH_SUGGESTION_CLICKED", Uri.parse("content://contacts/people/3"));
		Robolectric.buildActivity(ContactsCommonActivity.class, click).setup();
		Intent view = nextStarted();
		assertEquals(3, view.getIntExtra(ContactViewActivity.PARAMETER_NAME_CONTACT_ID, 0));
		assertEquals("Carla Diaz", view.getStringExtra(ContactViewActivity.PARAMETER_NAME_CONTACT_NAME));
	}

	@Test
	public void lettersGroupsAndCompaniesFilterTheGrid() throws Exception
	{
		ContactsCommonActivity activity = launch(app);
		press(activity, R.id.btnABC);
		ShadowActivity.IntentForResult letters = shadowOf(activity).getNextStartedActivityForResult();
		// Each picker returns its choice as the result intent's action; each new filter replaces
		// the previous one, which is why the group result ignores the letter B.
		shadowOf(activity).receiveResult(letters.intent, Activity.RESULT_OK, new Intent("B"));
		awaitNames(activity, "Boris Petrov");

		press(activity, R.id.btnGROUP);
		ShadowActivity.IntentForResult groups = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(groups.intent, Activity.RESULT_OK, new Intent("Friends"));
		awaitNames(activity, "Anna Smith", "Carla Diaz");

		// A long press on the group button opens the company picker instead.
		activity.findViewById(R.id.btnGROUP).performLongClick();
		ShadowActivity.IntentForResult companies = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(CompanyActivity.class.getName(), companies.intent.getComponent().getClassName());
		shadowOf(activity).receiveResult(companies.intent, Activity.RESULT_OK, new Intent("Lanlerix"));
		awaitNames(activity, "Anna Smith", "Boris Petrov");
	}

	@Test
	public void shortcutExtrasFilterTheGrid() throws Exception
	{
		// Each extra is read when a fresh screen is created: a letter, a group and a company; the
		// Work group includes a contact that the default view leaves out.
		Intent main = new Intent(app, ContactsCommonActivity.class);
		awaitNames(start(new Intent(main).putExtra("paramWhereABC", "C")), "Carla Diaz");
		awaitNames(start(new Intent(main).putExtra("paramWhere", "Work")), "Boris Petrov", "Dmitry Ivanov");
		awaitNames(start(new Intent(main).putExtra("paramWhereORG", "Lanlerix")), "Anna Smith", "Boris Petrov");
	}

	/**
	 * Runs the action and then names what it started: the component class when the intent is
	 * explicit, otherwise the action and the data, with the data printing as null when there is
	 * none.
	 */
	private String startedBy(ContactsCommonActivity activity, Runnable action)
	{
		action.run();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction() + " " + intent.getData();
	}

	@Test
	public void menuAndButtonsStartWhatTheyName() throws Exception
	{
		ContactsCommonActivity activity = launch(app);
		ShadowActivity shadow = shadowOf(activity);
		// Options-menu items are clicked by id through the shadow, and each must start the screen
		// or action asserted.
		assertEquals(ContactsPrefs.class.getName(), startedBy(activity, () -> shadow.clickMenuItem(0)));
		assertEquals("com.android.phone.CallFeaturesSetting", startedBy(activity, () -> shadow.clickMenuItem(111)));
		assertEquals(Intent.ACTION_CALL + " voicemail:", startedBy(activity, () -> shadow.clickMenuItem(10)));
		assertEquals(kz.lanlerix.aContacts.callback.CallBacksListActivity.class.getName(), startedBy(activity, () -> shadow.clickMenuItem(9)));
		assertEquals(Intent.ACTION_INSERT + " " + Contacts.People.CONTENT_URI, startedBy(activity, () -> shadow.clickMenuItem(3)));
		assertEquals(kz.lanlerix.aContacts.speeddial.SpeedDialListActivity.class.getName(), startedBy(activity, () -> shadow.clickMenuItem(113)));
		assertEquals(CompanyActivity.class.getName(), startedBy(activity, () -> shadow.clickMenuItem(114)));

		// Short and long presses on the call-log button start different screens; a long press on
		// the dialer starts an implicit action with no data.
		assertEquals(CallLogActivity.class.getName(), startedBy(activity, () -> press(activity, R.id.btnCALLLOG)));
		assertEquals(kz.lanlerix.aContacts.speeddial.SpeedDialListActivity.class.getName(),
				startedBy(activity, () -> activity.findViewById(R.id.btnCALLLOG).performLongClick()));
		assertEquals("com.android.phone.action.TOUCH_DIALER null",
				startedBy(activity, () -> activity.findViewById(R.id.btnDIALER).performLongClick()));
	}
}

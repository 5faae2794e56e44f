/*
 * Tests the groups list and the ringtone picker. groups() builds the list activity and polls until
 * its rows, shown as a name with a member count, have loaded; rowMenu() builds a row's context
 * menu by hand and selects an entry, going into a submenu when needed; answer() fills in and
 * confirms the latest dialog. Assertions then query the content resolver, the started intents, the
 * recorded SMS inserts and the broadcasts. The picker test creates real files under external
 * storage and moves between folders by clicking rows.
 */
package kz.lanlerix.aContacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.Contacts;
import android.telephony.SmsManager;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandIns;

/** The groups screen and the ringtone picker it and the contact screen start. */
public class GroupsTest extends AppTest
{
	/**
	 * Reads each adapter item through String.valueOf, so group rows come out as "name (count)".
	 */
	private static List<String> rows(ListView list)
	{
		ArrayList<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(String.valueOf(list.getAdapter().getItem(i)));
		return rows;
	}

	private static GroupContactActivity groups() throws Exception
	{
		GroupContactActivity groups = Robolectric.buildActivity(GroupContactActivity.class).setup().get();
		// Waits for the Work row because the counts load after setup returns.
		StandIns.waitFor(() -> rows(groups.getListView()).contains("Work (2)"));
		return groups;
	}

	/**
	 * The four sample groups as listed, sorted by name with member counts; a test compares against
	 * it after undoing its changes.
	 */
	private static final String[] SAMPLE_GROUPS = { "Friends (2)", "Starred in Android (1)", "System Group: My Contacts (5)", "Work (2)" };

	/** Opens the row menu of the group at position and chooses the entry with this label. */
	private static void rowMenu(GroupContactActivity groups, int position, int label)
	{
		ContextMenuBuilder menu = new ContextMenuBuilder(groups);
		AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, position);
		menu.setCurrentMenuInfo(info);
		groups.onCreateContextMenu(menu, groups.getListView(), info);
		String title = groups.getString(label);
		// Top-level items are matched first; a submenu entry is chosen by selecting its parent and
		// then the entry, as a user would.
		for (int i = 0; i < menu.size(); i++)
		{
			MenuItem item = menu.getItem(i);
			if (title.equals(item.getTitle().toString()))
			{
				groups.onContextItemSelected(item);
				return;
			}
			if (item.hasSubMenu())
				for (int j = 0; j < item.getSubMenu().size(); j++)
					if (title.equals(item.getSubMenu().getItem(j).getTitle().toString()))
					{
						groups.onContextItemSelected(item);
						groups.onContextItemSelected(item.getSubMenu().getItem(j));
						return;
					}
		}
		// Reached only when no item or submenu item has this title.
		throw new AssertionError("no entry " + title);
	}

	/** Types into the latest dialog's text field and presses its first button. */
	private static void answer(String text)
	{
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// A null text leaves the dialog's fields alone, for plain confirmations.
		if (text != null)
			((EditText) find(dialog.getWindow().getDecorView(), EditText.class)).setText(text);
		// The first EditText in a depth-first walk gets the text before the positive button is
		// pressed.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * Depth-first search that checks the view itself before its children and returns the first
	 * match, or null when none is found.
	 */
	private static android.view.View find(android.view.View view, Class<?> type)
	{
		if (type.isInstance(view))
			return view;
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
			{
				android.view.View found = find(((android.view.ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	@Test
	public void groupsAreListedWithCountsAndOpenOrReturnOne() throws Exception
	{
		GroupContactActivity groups = groups();
		assertEquals(Arrays.asList(SAMPLE_GROUPS), rows(groups.getListView()));
		groups.getListView().performItemClick(null, 3, 3);
		// A tap in the plain list starts the group's contact list with the group name as
		// paramWhere; the intent is read from the application.
		assertEquals("Work", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("paramWhere"));

		ActivityController<GroupContactActivity> picker = Robolectric.buildActivity(GroupContactActivity.class);
		// A calling activity set before setup makes the screen act as a picker, so a tap returns
		// the name as the result action and the ID as selectedGroupID, here group 3.
		shadowOf(picker.get()).setCallingActivity(new ComponentName(app, ContactsCommonActivity.class));
		picker.setup();
		picker.get().getListView().performItemClick(null, 0, 0);
		assertEquals("Friends", shadowOf(picker.get()).getResultIntent().getAction());
		assertEquals(3L, shadowOf(picker.get()).getResultIntent().getLongExtra("selectedGroupID", 0));
	}

	@Test
	public void newRenameAndDeleteKeepSystemGroupsAndNonEmptyOnes() throws Exception
	{
		GroupContactActivity groups = groups();
		shadowOf(groups).clickMenuItem(GroupContactActivity.MENU_NEW_GROUP);
		answer("Family");
		// The new empty group sorts after Work, at position 4.
		assertEquals("Family (0)", rows(groups.getListView()).get(4));

		rowMenu(groups, 4, R.string.menu_rename_group);
		answer("Relatives");
		assertEquals("Relatives (0)", rows(groups.getListView()).get(4));

		// Position 2 is the system group and position 1 the starred group; both refuse changes
		// with a toast.
		rowMenu(groups, 2, R.string.menu_rename_group);
		answer("Mine");
		assertEquals(app.getString(R.string.msg_edt_sys_group), ShadowToast.getTextOfLatestToast());
		rowMenu(groups, 1, R.string.menu_del_group);
		assertEquals(app.getString(R.string.msg_del_sys_group), ShadowToast.getTextOfLatestToast());
		// Work still has two members, so deleting it is refused.
		rowMenu(groups, 3, R.string.menu_del_group);
		assertEquals(app.getString(R.string.msg_err_group_delete), ShadowToast.getTextOfLatestToast());

		// The empty group is deleted without a dialog and is gone from both the list and the
		// provider.
		rowMenu(groups, 4, R.string.menu_del_group);
		assertEquals(Arrays.asList(SAMPLE_GROUPS), rows(groups.getListView()));
		Cursor left = app.getContentResolver().query(Contacts.Groups.CONTENT_URI, null, "name = ?", new String[] { "Relatives" }, null);
		assertEquals(0, left.getCount());
		left.close();

		// A group that gained a member after its count was loaded is not deleted.
		shadowOf(groups).clickMenuItem(GroupContactActivity.MENU_NEW_GROUP);
		answer("Family");
		// Person 4 joins through the provider, outside the screen, while the list still shows the
		// group's old count of 0.
		Contacts.People.addToGroup(app.getContentResolver(), 4, "Family");
		rowMenu(groups, 4, R.string.menu_del_group);
		assertEquals(app.getString(R.string.msg_err_group_delete), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void clearingAGroupAndRemovingItsMembersFromThePhone() throws Exception
	{
		GroupContactActivity groups = groups();
		// Clearing empties the group but keeps its members as contacts.
		rowMenu(groups, 3, R.string.menu_clear_group);
		StandIns.waitFor(() -> rows(groups.getListView()).contains("Work (0)"));
		assertEquals("Boris Petrov", Utils.findContactNameByID(app.getContentResolver(), 2));

		// Removing Friends from the phone deletes its members, persons 1 and 3, after confirmation
		// and leaves everyone else.
		rowMenu(groups, 0, R.string.menu_remove_group_from_phone);
		answer(null);
		assertEquals("", Utils.findContactNameByID(app.getContentResolver(), 1));
		assertEquals("", Utils.findContactNameByID(app.getContentResolver(), 3));
		assertEquals("Boris Petrov", Utils.findContactNameByID(app.getContentResolver(), 2));
	}

	@Test
	public void mailSmsDetailsAndShortcutOfAGroup() throws Exception
	{
		GroupContactActivity groups = groups();
		rowMenu(groups, 3, R.string.menu_send_email_whole_group);
		Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The group mail is addressed to a member's e-mail address and also lists it in EXTRA_CC.
		assertEquals("mailto:boris@example.org", address(mail));
		assertEquals(Arrays.asList("boris@example.org"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_CC)));

		rowMenu(groups, 3, R.string.send_sms_group);
		answer("Meeting at 10");
		assertEquals("+7 701 555 0404", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getDestinationAddress());
		ArrayList<String> sent = new ArrayList<String>();
		for (org.robolectric.shadows.ShadowContentResolver.InsertStatement insert : shadowOf(app.getContentResolver()).getInsertStatements())
			if (insert.getUri().toString().startsWith("content://sms/sent"))
				sent.add(insert.getContentValues().getAsString("address") + ": " + insert.getContentValues().getAsString("body"));
		// Each member's number gets its own copy of the text, in member order.
		assertEquals(Arrays.asList("+7 701 555 0202: Meeting at 10", "+7 701 555 0404: Meeting at 10"), sent);

		rowMenu(groups, 3, R.string.menu_send_group_by_email);
		String details = shadowOf(groups).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
		// The shared group details include every member's name.
		assertTrue(details.contains("Boris Petrov") && details.contains("Dmitry Ivanov"));

		rowMenu(groups, 3, R.string.menu_add_shortcut);
		List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		Intent shortcut = broadcasts.get(broadcasts.size() - 1);
		// The shortcut is sent as a broadcast whose shortcut intent opens the group through
		// paramWhere.
		assertEquals("Work", ((Intent) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getStringExtra("paramWhere"));
	}

	/**
	 * Returns a column of the person row as a String, or null for SQL NULL, so a cleared ringtone
	 * can be checked with assertNull.
	 */
	private Object valueOf(long contactID, String column)
	{
		Cursor cur = app.getContentResolver().query(Utils.getContactUri(contactID), new String[] { column }, null, null, null);
		cur.moveToFirst();
		Object value = cur.isNull(0) ? null : cur.getString(0);
		cur.close();
		return value;
	}

	@Test
	public void ringtonesVoicemailAndPictureForEveryMember() throws Exception
	{
		// A group whose name contains a slash, with person 1 as its only member; it sorts last, at
		// position 4.
		ContentValues slashed = new ContentValues();
		slashed.put(Contacts.Groups.NAME, "Work/Home");
		app.getContentResolver().insert(Contacts.Groups.CONTENT_URI, slashed);
		Contacts.People.addToGroup(app.getContentResolver(), 1, "Work/Home");
		GroupContactActivity groups = groups();
		rowMenu(groups, 3, R.string.menu_custom_ringtone);
		ShadowActivity.IntentForResult picker = shadowOf(groups).getNextStartedActivityForResult();
		assertEquals(RingtonePicker.class.getName(), picker.intent.getComponent().getClassName());
		// The picked path comes back as the result action, and the confirmation writes it to every
		// member of Work.
		shadowOf(groups).receiveResult(picker.intent, Activity.RESULT_OK, new Intent("/sdcard/ring.ogg"));
		answer(null);
		assertEquals("/sdcard/ring.ogg", valueOf(2, "custom_ringtone"));
		assertEquals("/sdcard/ring.ogg", valueOf(4, "custom_ringtone"));
		// The default-ringtone action clears the column back to null.
		rowMenu(groups, 3, R.string.menu_default_ringtone);
		answer(null);
		assertNull(valueOf(4, "custom_ringtone"));

		rowMenu(groups, 3, R.string.menu_send_group_to_vmail);
		answer(null);
		// The voicemail flag is written after the confirmation returns, so the test polls for the
		// column's "1" or "0".
		StandIns.waitFor(() -> "1".equals(valueOf(4, "send_to_voicemail")));
		rowMenu(groups, 3, R.string.menu_cancel_send_group_to_vmail);
		answer(null);
		StandIns.waitFor(() -> "0".equals(valueOf(4, "send_to_voicemail")));
		rowMenu(groups, 4, R.string.menu_send_group_to_vmail);
		answer(null);
		// The slashed group's only member gets the flag as well.
		StandIns.waitFor(() -> "1".equals(valueOf(1, "send_to_voicemail")));

		rowMenu(groups, 3, R.string.msg_picture_all_group);
		picker = shadowOf(groups).getNextStartedActivityForResult();
		// The picture action asks for content and receives a bitmap in the data extra.
		assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
		shadowOf(groups).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888)));
		// The photos are written after the result is handled, so the test polls until both members
		// of Work have one.
		StandIns.waitFor(() -> Utils.isHavePhoto(app, 2) && Utils.isHavePhoto(app, 4));
	}

	@Test
	public void ringtonePickerBrowsesFoldersAndReturnsAnAudioFile() throws Exception
	{
		File music = new File(Environment.getExternalStorageDirectory(), "Music");
		// A Music folder holding one audio file and one text file.
		assertTrue(music.mkdirs() || music.isDirectory());
		assertTrue(new File(music, "song.mp3").createNewFile());
		assertTrue(new File(music, "notes.txt").createNewFile());

		ActivityController<RingtonePicker> controller = Robolectric.buildActivity(RingtonePicker.class);
		// A calling activity makes the picker hand its choice back as a result.
		shadowOf(controller.get()).setCallingActivity(new ComponentName(app, GroupContactActivity.class));
		RingtonePicker picker = controller.setup().get();
		ListView list = picker.getListView();
		// Row 0 is the up-one-level entry.
		assertEquals(app.getString(R.string.up_one_level), label(list, 0));
		// Folder rows are found by their full path, which is what the adapter items turn into as
		// strings.
		int musicRow = rows(list).indexOf(music.getPath());
		list.performItemClick(null, musicRow, musicRow);
		// Inside Music only the up entry and song.mp3 are listed, so the text file is left out.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("song.mp3", label(list, 1));

		// Going up and then back into Music checks moving in both directions.
		list.performItemClick(null, 0, 0);
		assertTrue(rows(list).contains(music.getPath()));
		list.performItemClick(null, rows(list).indexOf(music.getPath()), 0);
		// Picking the audio file sets RESULT_OK with its path as the action and finishes the
		// picker.
		list.performItemClick(null, 1, 1);
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals(new File(music, "song.mp3").getPath(), shadowOf(picker).getResultIntent().getAction());
		assertTrue(picker.isFinishing());
	}

	private static String label(ListView list, int position)
	{
		// The row shows a short label while the item holds the full path: the file row reads just
		// "song.mp3".
		LinearLayout row = (LinearLayout) list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.text)).getText().toString();
	}
}

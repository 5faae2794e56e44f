/*
 * Drives the contact detail screen under Robolectric: setUp launches the main grid, and open()
 * taps a grid position and builds the detail activity from the intent that tap started. Helpers
 * read the info panel as "kind entry" strings, choose entries of the actions dialog by their
 * string resource and confirm the latest alert. Each test then asserts on the intents the screen
 * starts, the toasts it shows and what the content resolver holds afterwards. The tests depend on
 * the fixed sample data, where grid position 0 is person 1, position 1 is person 2 and position 3
 * is person 5.
 */
package kz.lanlerix.aContacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.Contacts;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The contact screen: its details and its actions. */
public class ContactScreenTest extends AppTest
{
	/**
	 * The main screen, launched fresh for every test, whose grid open() taps to reach each detail
	 * screen.
	 */
	private ContactsCommonActivity main;

	@Before
	@Override
	public void setUp() throws Exception
	{
		super.setUp();
		// Launching waits until the grid has an adapter, so open() can tap positions straight
		// away.
		main = ContactsCommonActivityTest.launch(app);
	}

	/** Taps the contact at this position of the main grid and opens the screen it asks for. */
	private ContactViewActivity open(int position)
	{
		GridView grid = (GridView) main.findViewById(R.id.grid);
		// Calls the grid's click listener directly, as a tap would, with a null view and a zero
		// id; only the position varies.
		grid.getOnItemClickListener().onItemClick(grid, null, position, 0);
		// setup() runs the new activity through create, start and resume, so each call gives a
		// separate screen built from the intent the tap started.
		return Robolectric.buildActivity(ContactViewActivity.class, nextStarted()).setup().get();
	}

	/**
	 * The detail screen's info panel, read by rows() and clicked by the tap tests.
	 */
	private static ListView panel(Activity contact)
	{
		return (ListView) contact.findViewById(R.id.panelInfoContact);
	}

	/**
	 * Flattens the panel adapter into "kind entry" strings in adapter order, so a whole panel can
	 * be checked with one list equality.
	 */
	private static List<String> rows(Activity contact)
	{
		ArrayList<String> rows = new ArrayList<String>();
		for (int i = 0; i < panel(contact).getAdapter().getCount(); i++)
		{
			// Each adapter item is the screen's row holder; its mKind and mEntry fields are read
			// directly.
			ContactViewActivity.NumbersEmailsHelper neh = (ContactViewActivity.NumbersEmailsHelper) panel(contact).getAdapter().getItem(i);
			rows.add(neh.mKind + " " + neh.mEntry);
		}
		return rows;
	}

	private static String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Presses the positive button of the most recently shown dialog, which must be an AlertDialog.
	 */
	private static void yes()
	{
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idles after the click so the assertions that follow see the confirmed change.
		idle();
	}

	@Test
	public void detailsShowPhotoNameGroupsStarCompanyAndPanelRows() throws Exception
	{
		ContactViewActivity anna = open(0);
		// A contact with a stored photo shows it as a BitmapDrawable.
		assertTrue(((ImageView) anna.findViewById(R.id.imgContactPhoto)).getDrawable() instanceof BitmapDrawable);
		assertEquals("Anna Smith", text(anna, R.id.tvContactName));
		// Group names come back joined by newlines, in alphabetical order.
		assertEquals("Friends\nStarred in Android\nSystem Group: My Contacts", text(anna, R.id.tvContactGroup));
		assertTrue(((CheckBox) anna.findViewById(R.id.star)).isChecked());
		assertEquals("Lanlerix\nEngineer", text(anna, R.id.tvContactCompany));
		// The panel lists numbers before the e-mail address.
		assertEquals(Arrays.asList("number +7 701 555 0101", "number +7 727 255 5010", "email anna@example.com"), rows(anna));

		ContactViewActivity carla = open(2);
		// Without a photo the view holds the no_image drawable; comparing the resource id each
		// drawable was created from avoids comparing bitmaps.
		assertEquals(shadowOf(carla.getResources().getDrawable(R.drawable.no_image)).getCreatedFromResId(),
				shadowOf(((ImageView) carla.findViewById(R.id.imgContactPhoto)).getDrawable()).getCreatedFromResId());
		assertFalse(((CheckBox) carla.findViewById(R.id.star)).isChecked());
		// An empty company hides its field instead of showing a blank line.
		assertEquals(View.GONE, carla.findViewById(R.id.tvContactCompany).getVisibility());
		assertEquals(Arrays.asList("number +1 202 555 0303", "note Met at the book fair"), rows(carla));

		// Tapping the star marks this contact starred, so two people now match starred=1.
		carla.findViewById(R.id.star).performClick();
		Cursor starred = app.getContentResolver().query(Contacts.People.CONTENT_URI, new String[] { "name" }, "starred=1", null, "name");
		assertEquals(2, starred.getCount());
		starred.close();

		ContactViewActivity elena = open(3);
		// A richer contact shows number, e-mail, postal address and IM rows, in that order.
		assertEquals(Arrays.asList("number +7 701 555 0505", "email elena@example.com", "address 10 Abay Avenue, Almaty", "im elena.kim"),
				rows(elena));
	}

	@Test
	public void imRowsOfAnUnknownOrCustomProtocolNeitherCrashTheScreenNorTheSentDetails() throws Exception
	{
		// Adds two IM rows for person 5 whose aux_data is not a plain known protocol; their data
		// is "elena." plus the first three characters of aux_data, giving "elena.pre" and
		// "elena.cus".
		for (String aux : new String[] { "pre:9", "custom:Threema" })
		{
			ContentValues im = new ContentValues();
			im.put("person", 5);
			im.put("kind", Contacts.KIND_IM);
			im.put("type", Contacts.ContactMethods.TYPE_OTHER);
			im.put("data", "elena." + aux.substring(0, 3));
			im.put("aux_data", aux);
			app.getContentResolver().insert(Contacts.ContactMethods.CONTENT_URI, im);
		}
		ContactViewActivity elena = open(3);
		ListView panel = panel(elena);
		// Position 4 is the first added row, after the four rows the contact already had; building
		// its view must not throw.
		View row = panel.getAdapter().getView(4, null, panel);
		assertEquals("elena.pre", ((TextView) row.findViewById(R.id.tvItemText)).getText().toString());

		// Sending the details must still include the contact's existing IM entry.
		action(elena, R.string.msg_send_contact);
		assertTrue(nextStarted().getStringExtra(Intent.EXTRA_TEXT).contains("elena.kim"));
	}

	@Test
	public void tappingAPanelRowCallsMailsShowsTheAddressOrStartsIM() throws Exception
	{
		ContactViewActivity elena = open(3);
		ListView panel = panel(elena);
		// performItemClick takes view, position and id; rows 0 to 3 are number, e-mail, address
		// and IM.
		panel.performItemClick(null, 0, 0);
		assertEquals("tel:+7 701 555 0505", address(nextStarted()));
		panel.performItemClick(null, 1, 1);
		assertEquals("mailto:elena@example.com", address(nextStarted()));
		panel.performItemClick(null, 2, 2);
		// The address row opens its contact_methods URI; only the prefix is fixed, and the row id
		// at its end is not checked.
		assertTrue(nextStarted().getDataString().startsWith("content://contacts/people/5/contact_methods/"));
		panel.performItemClick(null, 3, 3);
		assertEquals("imto://gtalk/elena.kim", nextStarted().getDataString());
	}

	@Test
	public void callSmsAndEmailButtonsPickOrSayThereIsNone() throws Exception
	{
		ContactViewActivity anna = open(0);
		anna.findViewById(R.id.btnCallContact).performClick();
		// With two numbers the call button shows a picker dialog, whose list is found by that view
		// id.
		ListView numbers = (ListView) ShadowDialog.getLatestDialog().findViewById(777999);
		assertEquals(2, numbers.getAdapter().getCount());
		// Choosing the second entry dials the second number.
		numbers.performItemClick(null, 1, 1);
		assertEquals("tel:+7 727 255 5010", address(nextStarted()));
		// A single e-mail address is mailed at once, with no picker.
		anna.findViewById(R.id.btnEmailContact).performClick();
		assertEquals("mailto:anna@example.com", address(nextStarted()));

		ContactViewActivity boris = open(1);
		boris.findViewById(R.id.btnSmsContact).performClick();
		assertEquals("sms:+7 701 555 0202", address(nextStarted()));
		boris.findViewById(R.id.btnCallHistoryContact).performClick();
		// The call-history screen receives the contact's name as the contactName extra.
		assertEquals("Boris Petrov", nextStarted().getStringExtra("contactName"));

		ContactViewActivity fiona = open(4);
		// Position 4 has no numbers, so both the call button and the hardware call key only show a
		// toast.
		fiona.findViewById(R.id.btnCallContact).performClick();
		assertEquals(app.getString(R.string.msg_numbers_not_found), ShadowToast.getTextOfLatestToast());
		fiona.onKeyDown(KeyEvent.KEYCODE_CALL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CALL));
		assertEquals(app.getString(R.string.msg_numbers_not_found), ShadowToast.getTextOfLatestToast());
		// With one number the call key dials it directly.
		open(2).onKeyDown(KeyEvent.KEYCODE_CALL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CALL));
		assertEquals("tel:+1 202 555 0303", address(nextStarted()));
	}

	@Test
	public void theCallDialogShownAgainListsTheNumbersOfTheLastResumeAndLeavingEndsTheScreen() throws Exception
	{
		GridView grid = (GridView) main.findViewById(R.id.grid);
		// Taps and builds the screen by hand instead of through open(), so the controller can
		// pause and resume it later.
		grid.getOnItemClickListener().onItemClick(grid, null, 0, 0);
		org.robolectric.android.controller.ActivityController<ContactViewActivity> controller =
				Robolectric.buildActivity(ContactViewActivity.class, nextStarted()).setup();
		ContactViewActivity anna = controller.get();
		// The first press lists two numbers and is dismissed, so the second press tests what a
		// reshown dialog lists.
		anna.findViewById(R.id.btnCallContact).performClick();
		ShadowDialog.getLatestDialog().dismiss();

		// She gets a third number in the editor, and the screen comes back.
		action(anna, R.string.msg_edit);
		ContentValues phone = new ContentValues();
		phone.put("person", 1);
		phone.put("type", Contacts.Phones.TYPE_WORK);
		phone.put("number", "+7 727 255 0000");
		app.getContentResolver().insert(Contacts.Phones.CONTENT_URI, phone);
		// A pause and resume stands for returning from the editor; the screen must read the
		// numbers again.
		controller.pause().resume();

		anna.findViewById(R.id.btnCallContact).performClick();
		ListView numbers = (ListView) ShadowDialog.getLatestDialog().findViewById(777999);
		// Three entries show that the dialog lists the numbers read at the latest resume, not the
		// two shown first.
		assertEquals(3, numbers.getAdapter().getCount());
		numbers.performItemClick(null, 2, 2);
		assertEquals("tel:+7 727 255 0000", address(nextStarted()));

		// The calendar comes back to this screen; leaving it otherwise ends it.
		action(anna, R.string.add_event_in_cal);
		// Right after the calendar action, pausing leaves the screen alive.
		controller.pause();
		assertFalse(anna.isFinishing());
		// A later pause, with no such action pending, finishes it.
		controller.resume().pause();
		assertTrue(anna.isFinishing());
	}

	/** Chooses an entry of the contact's actions dialog. */
	private static void action(ContactViewActivity contact, int label)
	{
		// Opens the actions dialog and clicks the entry whose item equals the resolved string.
		contact.findViewById(R.id.btnActionContact).performClick();
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(777999);
		// Items are compared with equals against the resource text, so only an exact match counts.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (contact.getString(label).equals(list.getAdapter().getItem(i)))
			{
				list.performItemClick(null, i, i);
				return;
			}
		// Reached only when no entry matched, so a missing action fails the test with its name.
		throw new AssertionError("no action " + contact.getString(label));
	}

	@Test
	public void actionsDialogStartsEachAction() throws Exception
	{
		ContactViewActivity anna = open(0);
		ShadowActivity shadow = shadowOf(anna);
		action(anna, R.string.msg_edit);
		Intent edit = nextStarted();
		assertEquals(Intent.ACTION_EDIT + " content://contacts/people/1", edit.getAction() + " " + edit.getDataString());
		action(anna, R.string.msg_send_contact);
		// The shared text must equal what Utils.getContactInfo builds for person 1.
		assertEquals(Utils.getContactInfo(app.getContentResolver(), 1), shadow.getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		action(anna, R.string.reminder_to_call);
		// The call reminder gets the contact's first number.
		assertEquals("+7 701 555 0101", shadow.getNextStartedActivity().getStringExtra("phoneNumber"));
		action(anna, R.string.menu_speeddial);
		// Speed dial gets the contact's ID as the contactID extra.
		assertEquals(1L, shadow.getNextStartedActivity().getLongExtra("contactID", 0));
		action(anna, R.string.add_event_in_cal);
		assertEquals("Event with Anna Smith", shadow.getNextStartedActivity().getStringExtra("title"));
		action(anna, R.string.msg_birthday);
		assertEquals("Anna Smith", shadow.getNextStartedActivity().getStringExtra("contactName"));
		action(anna, R.string.msg_web_profile);
		assertEquals(1L, nextStarted().getLongExtra("contactID", 0));

		action(anna, R.string.grouping_add);
		// The group picker's result carries the group name as the intent action; adding is given
		// only that name.
		ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
		shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent("Work"));
		assertTrue(Utils.getGroupsByContactID(app.getContentResolver(), 1).contains("Work"));
		action(anna, R.string.grouping_del);
		picker = shadow.getNextStartedActivityForResult();
		// Removal also gets the group's ID, 4, as the selectedGroupID extra.
		shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent("Work").putExtra("selectedGroupID", 4L));
		assertFalse(Utils.getGroupsByContactID(app.getContentResolver(), 1).contains("Work"));

		// A group whose name is part of one she is in already, "Friends".
		ContentValues group = new ContentValues();
		group.put(Contacts.Groups.NAME, "Friend");
		// Inserted straight into the provider so the group exists before the picker returns its
		// name.
		app.getContentResolver().insert(Contacts.Groups.CONTENT_URI, group);
		action(anna, R.string.grouping_add);
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent("Friend"));
		// Adding a group whose name is a substring of one already held still adds it, and the list
		// grows to four sorted names.
		assertEquals("Friend\nFriends\nStarred in Android\nSystem Group: My Contacts", Utils.getGroupsByContactID(app.getContentResolver(), 1));
	}

	/**
	 * Reads custom_ringtone from the person row; moveToFirst's result is not checked, so the
	 * contact must exist.
	 */
	private String ringtoneOf(long contactID)
	{
		Cursor cur = app.getContentResolver().query(Utils.getContactUri(contactID), new String[] { "custom_ringtone" }, null, null, null);
		cur.moveToFirst();
		String ringtone = cur.getString(0);
		cur.close();
		return ringtone;
	}

	@Test
	public void ringtoneActionStoresThePickedFileAndPlaysIt() throws Exception
	{
		// The picked file is one the media store knows, as a phone's music is.
		ContentValues song = new ContentValues();
		song.put(MediaStore.MediaColumns.DISPLAY_NAME, "song.mp3");
		song.put(MediaStore.MediaColumns.RELATIVE_PATH, "Music/");
		song.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
		// Inserting into the media store gives the song a content URI and a file path in the DATA
		// column; that path is what the picker returns.
		Uri songUri = app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song);
		Cursor media = app.getContentResolver().query(songUri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
		media.moveToFirst();
		String path = media.getString(0);
		media.close();
		ContactViewActivity boris = open(1);
		action(boris, R.string.menu_ringtone);
		ListView choices = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listDialogActions);
		// The first choice of the ringtone dialog starts the picker; the second, used below,
		// clears the ringtone.
		choices.performItemClick(null, 0, 0);
		ShadowActivity.IntentForResult picker = shadowOf(boris).getNextStartedActivityForResult();
		assertEquals(RingtonePicker.class.getName(), picker.intent.getComponent().getClassName());
		// The picker reports the chosen file path as the result intent's action.
		shadowOf(boris).receiveResult(picker.intent, Activity.RESULT_OK, new Intent(path));
		// The ringtone is written only after the confirmation.
		yes();
		assertEquals(path, ringtoneOf(2));
		assertTrue(rows(boris).contains("ringtone " + path));
		// The new ringtone row sits at position 2, after the contact's two other rows; tapping it
		// plays the media-store URI that matches the stored path.
		panel(boris).performItemClick(null, 2, 2);
		assertEquals(songUri, nextStarted().getData());

		action(boris, R.string.menu_ringtone);
		choices = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listDialogActions);
		choices.performItemClick(null, 1, 1);
		yes();
		// Clearing sets the column back to null.
		assertNull(ringtoneOf(2));
	}

	@Test
	public void rowMenuCallsTextsMakesTheDefaultNumberAndStartsGTalk() throws Exception
	{
		ContactViewActivity anna = open(0);
		// The context menu is built by hand with its menu info set, so both callbacks see panel
		// row 1, the second number.
		ContextMenuBuilder menu = new ContextMenuBuilder(anna);
		AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, 1, 1);
		menu.setCurrentMenuInfo(info);
		anna.onCreateContextMenu(menu, panel(anna), info);
		// A number row offers three entries: call, text and make default.
		assertEquals(3, menu.size());
		anna.onContextItemSelected(menu.getItem(0));
		assertEquals("tel:+7 727 255 5010", address(nextStarted()));
		anna.onContextItemSelected(menu.getItem(1));
		assertEquals("sms:+7 727 255 5010", address(nextStarted()));
		// Making the number default moves it to the top of the panel and into the person's number
		// column.
		anna.onContextItemSelected(menu.getItem(2));
		assertEquals("number +7 727 255 5010", rows(anna).get(0));
		Cursor cur = app.getContentResolver().query(Utils.getContactUri(1), new String[] { "number" }, null, null, null);
		cur.moveToFirst();
		assertEquals("+7 727 255 5010", cur.getString(0));
		cur.close();

		menu = new ContextMenuBuilder(anna);
		// Row 2 is the e-mail address; its first menu entry starts IM with that address.
		info = new AdapterView.AdapterContextMenuInfo(null, 2, 2);
		menu.setCurrentMenuInfo(info);
		anna.onCreateContextMenu(menu, panel(anna), info);
		anna.onContextItemSelected(menu.getItem(0));
		assertEquals("imto://gtalk/anna@example.com", nextStarted().getDataString());
	}

	@Test
	public void menuDeleteRemovesTheContactAfterConfirmation() throws Exception
	{
		ContactViewActivity dmitry = open(1);
		// Options menu item 1 edits the contact; item 2 deletes it after a confirmation.
		shadowOf(dmitry).clickMenuItem(1);
		assertEquals(Intent.ACTION_EDIT, nextStarted().getAction());
		shadowOf(dmitry).clickMenuItem(2);
		yes();
		assertTrue(dmitry.isFinishing());
		// The delete sets the static isChangedContent flag, and an empty name shows that person 2
		// is gone.
		assertTrue(ContactViewActivity.isChangedContent);
		assertEquals("", Utils.findContactNameByID(app.getContentResolver(), 2));
	}
}

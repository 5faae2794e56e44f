/*
 * Exercises the app's own stores for speed dials, birthdays, call reminders and web links through
 * their setting and list screens, then reads the results back through the util classes or the
 * content resolver. Each screen is built with the extras that its opening screens put on the
 * intent, and its buttons and dialogs are used as a user would use them. After a dialog is
 * confirmed, idle runs the posted work before anything is checked. Some checks move into the main
 * screen or the contact screen to see the stored data used there. Reminder timing is checked
 * against the alarms recorded by Robolectric's alarm manager.
 */
package kz.lanlerix.aContacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import kz.lanlerix.aContacts.bday.BDaySetActivity;
import kz.lanlerix.aContacts.bday.BDayUtils;
import kz.lanlerix.aContacts.callback.CallBackSetAlarmActivity;
import kz.lanlerix.aContacts.callback.CallBacks;
import kz.lanlerix.aContacts.callback.CallBacksListActivity;
import kz.lanlerix.aContacts.meta.WebInfoSetActivity;
import kz.lanlerix.aContacts.meta.WebInfoUtils;
import kz.lanlerix.aContacts.speeddial.SpeedDialListActivity;
import kz.lanlerix.aContacts.speeddial.SpeedDialSetActivity;
import kz.lanlerix.aContacts.speeddial.SpeedDialUtils;

/** The app's own providers and their screens: speed dials, birthdays, call reminders, web info. */
public class OwnProvidersTest extends AppTest
{
	private SpeedDialSetActivity speedDialFor(long contactID, String name)
	{
		// The setter reads the contact's name and id from these two extras.
		Intent intent = new Intent(app, SpeedDialSetActivity.class).putExtra("contactName", name).putExtra("contactID", contactID);
		return Robolectric.buildActivity(SpeedDialSetActivity.class, intent).setup().get();
	}

	@Test
	public void speedDialSetOffersTheNextFreeSlotAndOverwritesATakenOne() throws Exception
	{
		SpeedDialSetActivity anna = speedDialFor(1, "Anna Smith");
		Spinner slots = (Spinner) anna.findViewById(R.id.spinnerSpeedDialNum);
		Spinner phones = (Spinner) anna.findViewById(R.id.spinnerPhone);
		// For a contact with no dial yet, the slot spinner starts at 2; the phone spinner lists
		// the contact's two numbers, and the second one is stored.
		assertEquals(2, slots.getSelectedItem());
		assertEquals(2, phones.getAdapter().getCount());
		phones.setSelection(1);
		anna.findViewById(R.id.btnSetSpeedDial).performClick();
		assertEquals("+7 727 255 5010", SpeedDialUtils.findSpeedDialItem(app.getContentResolver(), 2).phoneNumber);
		assertTrue(anna.isFinishing());

		SpeedDialSetActivity boris = speedDialFor(2, "Boris Petrov");
		slots = (Spinner) boris.findViewById(R.id.spinnerSpeedDialNum);
		// With slot 2 taken, the next offer is 3; index 0 picks slot 2 again, which replaces the
		// first entry instead of adding one, so 2 stays the last slot used.
		assertEquals(3, slots.getSelectedItem());
		slots.setSelection(0);
		boris.findViewById(R.id.btnSetSpeedDial).performClick();
		SpeedDialUtils.SpeedDialItem two = SpeedDialUtils.findSpeedDialItem(app.getContentResolver(), 2);
		assertEquals("Boris Petrov", two.contactName);
		assertEquals("+7 701 555 0202", two.phoneNumber);
		assertEquals(2, SpeedDialUtils.getLastSpeedDialNum(app.getContentResolver()));
	}

	@Test
	public void speedDialListCallsAndDeletesAndTheT9KeysCallTheirSlot() throws Exception
	{
		// Entries are saved out of slot order, 3 and then 2; row 0 of the list shows slot 2, so
		// the list is ordered by slot.
		SpeedDialUtils.saveSpeedDial(app, new SpeedDialUtils.SpeedDialItem("Carla Diaz", "+1 202 555 0303", 3, 3, 0));
		SpeedDialUtils.saveSpeedDial(app, new SpeedDialUtils.SpeedDialItem("Anna Smith", "+7 701 555 0101", 2, 1, 0));

		SpeedDialListActivity list = Robolectric.buildActivity(SpeedDialListActivity.class).setup().get();
		ListView view = list.getListView();
		View first = view.getAdapter().getView(0, null, view);
		assertEquals("2", ((TextView) first.findViewById(R.id.tvSpeedDialNum)).getText().toString());
		assertEquals("Anna Smith", ((TextView) first.findViewById(R.id.tvSpeedDialContactName)).getText().toString());
		view.performItemClick(first, 0, 0);
		assertEquals("tel:+7 701 555 0101", address(nextStarted()));

		// On the main screen, a long press on T9 key 3 dials slot 3's number, while key 5 has no
		// entry and only shows a toast.
		ContactsCommonActivity main = ContactsCommonActivityTest.launch(app);
		main.findViewById(R.id.btnDIALER).performClick();
		main.findViewById(R.id.btnT9_num3).performLongClick();
		assertEquals("tel:+1 202 555 0303", address(nextStarted()));
		main.findViewById(R.id.btnT9_num5).performLongClick();
		assertEquals("5 - speed dial is not set", ShadowToast.getTextOfLatestToast());

		// Context item 0 deletes the entry at position 0, slot 2, after which the adapter holds
		// the single slot-3 entry.
		ContextMenuBuilder menu = new ContextMenuBuilder(list);
		AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, 0, 0);
		menu.setCurrentMenuInfo(info);
		list.onCreateContextMenu(menu, view, info);
		list.onContextItemSelected(menu.getItem(0));
		assertNull(SpeedDialUtils.findSpeedDialItem(app.getContentResolver(), 2));
		assertEquals(1, list.getListAdapter().getCount());
	}

	private BDaySetActivity birthdayOf(long contactID, String name)
	{
		Intent intent = new Intent(app, BDaySetActivity.class).putExtra("contactID", contactID).putExtra("contactName", name);
		return Robolectric.buildActivity(BDaySetActivity.class, intent).setup().get();
	}

	@Test
	public void birthdaySetSavesOpensTheCalendarShowsTheAgeAndDeletes() throws Exception
	{
		BDaySetActivity set = birthdayOf(1, "Anna Smith");
		set.findViewById(R.id.pickDateBirthday).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Calendar.MARCH is month index 2, and it is shown as 03, so 5 March 1990 reads
		// 03-05-1990, month first.
		picker.updateDate(1990, Calendar.MARCH, 5);
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("03-05-1990", ((TextView) set.findViewById(R.id.pickDateBirthday)).getText().toString());
		set.findViewById(R.id.btnSaveBirthday).performClick();

		// The date is stored as millis, so the year and the day are read back through a Calendar.
		BDayUtils.BDayItem birthday = BDayUtils.findBDay(app.getContentResolver(), 1, "birthday");
		Calendar date = Calendar.getInstance();
		date.setTimeInMillis(birthday.date);
		assertEquals(1990, date.get(Calendar.YEAR));
		assertEquals(5, date.get(Calendar.DAY_OF_MONTH));
		// Saving also starts a calendar insert titled with the name and repeating every year.
		Intent event = shadowOf(set).getNextStartedActivity();
		assertEquals("Birthday Anna Smith", event.getStringExtra("title"));
		assertEquals("YEARLY", event.getStringExtra("rrule"));

		// The contact screen is opened from the main screen, which sets the date formats up.
		ContactsCommonActivityTest.launch(app);
		Intent view = new Intent(app, ContactViewActivity.class).putExtra(ContactViewActivity.PARAMETER_NAME_CONTACT_ID, 1)
				.putExtra(ContactViewActivity.PARAMETER_NAME_CONTACT_NAME, "Anna Smith");
		ContactViewActivity contact = Robolectric.buildActivity(ContactViewActivity.class, view).setup().get();
		TextView line = (TextView) contact.findViewById(R.id.tvContactBDay);
		assertEquals(View.VISIBLE, line.getVisibility());
		// The expected text is built with the same TimeUtil calls, the date then the age, so the
		// check holds whatever day the test runs.
		assertEquals(TimeUtil.dtStrDate(birthday.date) + ", " + TimeUtil.age(birthday.date), line.getText().toString());

		// Reopening the setter shows the stored date; delete asks for confirmation, and the row is
		// gone only after the positive button and idle.
		BDaySetActivity again = birthdayOf(1, "Anna Smith");
		assertEquals("03-05-1990", ((TextView) again.findViewById(R.id.pickDateBirthday)).getText().toString());
		again.findViewById(R.id.btnDelBirthday).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertNull(BDayUtils.findBDay(app.getContentResolver(), 1, "birthday"));
	}

	/** Opens the reminder screen after the time settings are read, as the screens that open it do. */
	private CallBackSetAlarmActivity reminderFor(String name, String number)
	{
		TimeUtil.initTimeSettings(app);
		Intent intent = new Intent(app, CallBackSetAlarmActivity.class).putExtra("contactName", name).putExtra("phoneNumber", number);
		return Robolectric.buildActivity(CallBackSetAlarmActivity.class, intent).setup().get();
	}

	private Cursor reminders()
	{
		// Rows with Status 0, ordered by DateTime with the soonest first; a reminder that has been
		// called or cleared drops out of this query.
		return app.getContentResolver().query(CallBacks.CallBack.CONTENT_URI, null, "Status=0", null, "DateTime");
	}

	@Test
	public void reminderIsStoredAndItsAlarmSetPerTheRepeatPrefs() throws Exception
	{
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		CallBackSetAlarmActivity set = reminderFor("Boris Petrov", "+7 701 555 0202");
		set.findViewById(R.id.pickTime).performClick();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// The picked time shows in 24-hour form as 23:59.
		time.updateTime(23, 59);
		time.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("23:59", ((TextView) set.findViewById(R.id.pickTime)).getText().toString());
		set.findViewById(R.id.btnSetReminder).performClick();

		Cursor cur = reminders();
		assertTrue(cur.moveToFirst());
		// The stored row carries the name, the number and a generated reminder text.
		assertEquals("Boris Petrov", cur.getString(cur.getColumnIndex("ContactName")));
		assertEquals("+7 701 555 0202", cur.getString(cur.getColumnIndex("PhoneNumber")));
		assertEquals("Reminder to call Boris Petrov", cur.getString(cur.getColumnIndex("ReminderText")));
		long dateTime = cur.getLong(cur.getColumnIndex("DateTime"));
		cur.close();
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// The alarm fires at the row's stored time and repeats every 15 minutes, 15 × 60 × 1000 =
		// 900000 ms, while the repeat pref is on.
		assertEquals(dateTime, alarm.triggerAtTime);
		assertEquals(15 * 60 * 1000L, alarm.interval);

		// With repeat off, the next reminder's alarm has no interval.
		ContactsCommonActivityTest.setPref(app, "call_reminder_repeat_pref", false);
		reminderFor("Carla Diaz", "+1 202 555 0303").findViewById(R.id.btnSetReminder).performClick();
		assertEquals(0, alarms.peekNextScheduledAlarm().interval);
	}

	private void insertReminder(String name, String number, long dateTime)
	{
		// Writes a row straight through the provider, bypassing the set screen; Status is not set,
		// yet the row still matches Status=0 in reminders().
		ContentValues values = new ContentValues();
		values.put("ContactName", name);
		values.put("PhoneNumber", number);
		values.put("ReminderText", "Call " + name);
		values.put("DateTime", dateTime);
		app.getContentResolver().insert(CallBacks.CallBack.CONTENT_URI, values);
	}

	@Test
	public void alarmPostsTheNotificationAndWithoutRepeatSetsTheNextReminder() throws Exception
	{
		ContactsCommonActivityTest.setPref(app, "call_reminder_repeat_pref", false);
		// 3600000 ms puts this reminder one hour ahead, later than the one set next through the
		// screen.
		long later = System.currentTimeMillis() + 3600000;
		insertReminder("Boris Petrov", "+7 701 555 0202", later);
		reminderFor("Anna Smith", "+7 701 555 0101").findViewById(R.id.btnSetReminder).performClick();

		// The alarm the app set for Anna's reminder, the nearest one, goes off.
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Firing the alarm runs its receiver, and idle lets the notification be posted.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		idle();

		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification title is the reminder text; afterwards the next alarm is the one-hour
		// reminder, so firing a reminder with repeat off schedules the next pending one.
		assertEquals("Call Anna Smith", shadowOf(shadowOf(notifications).getNotification(R.drawable.ic_callback)).getContentTitle());
		assertEquals(later, alarms.getNextScheduledAlarm().triggerAtTime);
	}

	@Test
	public void reminderListCallsDeletesEditsAndClears() throws Exception
	{
		// The reminders are inserted out of time order, at one hour, one hour and one minute, and
		// one hour and two minutes; row 0 of the list is the earliest.
		long later = System.currentTimeMillis() + 3600000;
		insertReminder("Boris Petrov", "+7 701 555 0202", later + 60000);
		insertReminder("Anna Smith", "+7 701 555 0101", later);
		insertReminder("Carla Diaz", "+1 202 555 0303", later + 120000);

		CallBacksListActivity list = Robolectric.buildActivity(CallBacksListActivity.class).setup().get();
		ListView view = list.getListView();
		View first = view.getAdapter().getView(0, null, view);
		assertEquals("Call Anna Smith", ((TextView) first.findViewById(R.id.tvReminderText)).getText().toString());

		// A tap dials the reminder and removes it from the pending rows, leaving 2 of 3.
		view.performItemClick(first, 0, 0);
		assertEquals("tel:+7 701 555 0101", address(nextStarted()));
		Cursor cur = reminders();
		assertEquals(2, cur.getCount());
		cur.close();

		// The adapter is reloaded before the menu is built, so position 0 is now the
		// one-hour-and-one-minute reminder; item 1 edits its time.
		list.reload();
		ContextMenuBuilder menu = new ContextMenuBuilder(list);
		AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, 0, 0);
		menu.setCurrentMenuInfo(info);
		list.onCreateContextMenu(menu, view, info);
		list.onContextItemSelected(menu.getItem(1));
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(7, 30);
		time.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Boris's reminder, the one edited: at 7:30 it may sort before or after Carla's.
		cur = app.getContentResolver().query(CallBacks.CallBack.CONTENT_URI, null, "Status=0 AND ContactName=?", new String[] { "Boris Petrov" }, null);
		cur.moveToFirst();
		Calendar edited = Calendar.getInstance();
		edited.setTimeInMillis(cur.getLong(cur.getColumnIndex("DateTime")));
		assertEquals(7, edited.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, edited.get(Calendar.MINUTE));
		cur.close();

		// Item 0 deletes whichever reminder now sits at position 0, so only the remaining count is
		// checked.
		list.onContextItemSelected(menu.getItem(0));
		assertEquals(1, list.getListAdapter().getCount());

		// The Menu.FIRST item clears every reminder once the dialog is confirmed.
		shadowOf(list).clickMenuItem(android.view.Menu.FIRST);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		cur = reminders();
		assertEquals(0, cur.getCount());
		cur.close();
	}

	@Test
	public void reminderFromTheNotificationIsRemovedAndCalled() throws Exception
	{
		insertReminder("Carla Diaz", "+1 202 555 0303", System.currentTimeMillis());
		// These are the extras that a reminder's notification opens the list with; id 1 is the
		// only row inserted.
		Intent notification = new Intent(app, CallBacksListActivity.class).putExtra("callBackID", 1L).putExtra("phoneNumber",
				"+1 202 555 0303");
		CallBacksListActivity list = Robolectric.buildActivity(CallBacksListActivity.class, notification).setup().get();
		// The list finishes without showing itself, dials the number and removes the row.
		assertTrue(list.isFinishing());
		assertEquals("tel:+1 202 555 0303", address(nextStarted()));
		Cursor cur = reminders();
		assertEquals(0, cur.getCount());
		cur.close();
	}

	private WebInfoSetActivity webInfoOf(long contactID)
	{
		Intent intent = new Intent(app, WebInfoSetActivity.class).putExtra("contactID", contactID);
		return Robolectric.buildActivity(WebInfoSetActivity.class, intent).setup().get();
	}

	private static void type(Activity activity, int id, String text)
	{
		// Focuses the field before setting its text, as typing by a user would.
		EditText field = (EditText) activity.findViewById(id);
		field.requestFocus();
		field.setText(text);
	}

	@Test
	public void webInfoIsSavedChangedAndListedOnTheContactScreen() throws Exception
	{
		WebInfoSetActivity set = webInfoOf(1);
		// The MySpace icon stands out from the dark window.
		Drawable myspace = ((TextView) set.findViewById(R.id.tvMyspace)).getCompoundDrawables()[0];
		// Samples the icon's pixel at (16, 16) and requires its luminance to be above 0.3 against
		// the dark window.
		assertTrue(Color.luminance(((BitmapDrawable) myspace).getBitmap().getPixel(16, 16)) > 0.3f);
		// Typing an account name fills the matching URL field.
		type(set, R.id.edtFacebookAccount, "anna.smith");
		assertEquals("http://www.facebook.com/anna.smith", ((EditText) set.findViewById(R.id.edtFacebookUrl)).getText().toString());
		type(set, R.id.edtTwitterAccount, "annas");
		set.findViewById(R.id.btnSaveWebInfo).performClick();
		assertEquals("http://twitter.com/annas", WebInfoUtils.findWebInfo(app.getContentResolver(), 1, "twitter").url);

		set = webInfoOf(1);
		assertEquals("anna.smith", ((EditText) set.findViewById(R.id.edtFacebookAccount)).getText().toString());
		// A numeric account switches the URL to the profile-id form; the contact still has two
		// entries, so saving updates the entry instead of adding one.
		type(set, R.id.edtFacebookAccount, "12345");
		set.findViewById(R.id.btnSaveWebInfo).performClick();
		assertEquals(2, WebInfoUtils.findWebInfo(app.getContentResolver(), 1).size());
		assertEquals("http://www.facebook.com/profile.php?id=12345",
				WebInfoUtils.findWebInfo(app.getContentResolver(), 1, "facebook").url);
		set = webInfoOf(1);
		// Clearing an account and saving removes that entry.
		type(set, R.id.edtTwitterAccount, "");
		set.findViewById(R.id.btnSaveWebInfo).performClick();
		assertNull(WebInfoUtils.findWebInfo(app.getContentResolver(), 1, "twitter"));

		Intent view = new Intent(app, ContactViewActivity.class).putExtra(ContactViewActivity.PARAMETER_NAME_CONTACT_ID, 1)
				.putExtra(ContactViewActivity.PARAMETER_NAME_CONTACT_NAME, "Anna Smith");
		ContactViewActivity contact = Robolectric.buildActivity(ContactViewActivity.class, view).setup().get();
		contact.findViewById(R.id.btnWebInfo).performClick();
		// The dialog's list is found by the id the contact screen gives it; it has three rows for
		// the one link left, where row 0 opens the link and row 2 opens the setter.
		ListView dialog = (ListView) ShadowDialog.getLatestDialog().findViewById(777999);
		assertEquals(3, dialog.getAdapter().getCount());
		dialog.performItemClick(null, 0, 0);
		assertEquals("http://www.facebook.com/profile.php?id=12345", nextStarted().getDataString());
		contact.findViewById(R.id.btnWebInfo).performClick();
		dialog.performItemClick(null, 2, 2);
		assertEquals(WebInfoSetActivity.class.getName(), nextStarted().getComponent().getClassName());
	}
}

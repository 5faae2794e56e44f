package kz.lanlerix.aContacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandIns;

/** The call log screens: the list, its menus and rows, and MyPhoneActivity. */
public class CallLogTest extends AppTest
{
	/** Opens the call log as the main screen's button does, with the given extras, and waits for its rows. */
	private CallLogActivity callLog(int rows, Intent extras) throws Exception
	{
		// autoClose false goes in first, so the caller's extras can override it; with it set, the
		// screen stays open even when the close-after-call preference is on.
		Intent intent = new Intent(app, CallLogActivity.class).putExtra("autoClose", false).putExtras(extras);
		CallLogActivity log = Robolectric.buildActivity(CallLogActivity.class, intent).setup().get();
		// Rows arrive after setup, so it polls until the adapter exists and holds exactly the
		// given number of rows.
		StandIns.waitFor(() -> list(log).getAdapter() != null && list(log).getAdapter().getCount() == rows);
		return log;
	}

	private static ListView list(CallLogActivity log)
	{
		return (ListView) log.findViewById(R.id.callList);
	}

	private static List<String> calls(CallLogActivity log)
	{
		ArrayList<String> calls = new ArrayList<String>();
		ListView list = list(log);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			CallLogActivity.IconifiedCall call = (CallLogActivity.IconifiedCall) list.getAdapter().getItem(i);
			// The duration is read as the screen formats it, such as "02:05", or "0" for a call
			// that has none.
			calls.add(call.mType + " " + call.mName + " " + call.mDuration);
		}
		return calls;
	}

	private int storedCalls()
	{
		// Counts the provider's rows rather than the list's, so a clear or delete is checked where
		// it is stored.
		Cursor cur = app.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null);
		int count = cur.getCount();
		cur.close();
		return count;
	}

	private static void confirm()
	{
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Without idling, the deletion has not run yet when the next assertion reads the stored
		// count.
		idle();
	}

	@Test
	public void listShowsTheCallsTheirSummaryAndFilters() throws Exception
	{
		CallLogActivity log = callLog(5, new Intent());
		assertEquals(Arrays.asList("Incoming Anna Smith 02:05", "Outgoing Boris Petrov 01:00", "Missed Carla Diaz 0",
				"Incoming <Unknown> 00:45", "Outgoing Anna Smith 60:00"), calls(log));
		// The total is 02:05 + 01:00 + 0 + 00:45 + 60:00 = 63:50, shown with hours as 01:03:50.
		assertEquals("Total time 01:03:50, calls: 5", ((TextView) log.findViewById(R.id.txtSummary)).getText().toString());

		CallLogActivity.IconifiedCall newest = (CallLogActivity.IconifiedCall) list(log).getAdapter().getItem(0);
		list(log).getAdapter().getView(0, null, list(log));
		// Binding row 0 fills mDate; under the default preference it is the absolute date from
		// TimeUtil.dtStr.
		assertEquals(TimeUtil.dtStr(newest.dateLong), newest.mDate);

		log.findViewById(R.id.btnIncoming).performClick();
		assertEquals(Arrays.asList("Incoming Anna Smith 02:05", "Incoming <Unknown> 00:45"), calls(log));
		log.findViewById(R.id.btnMissed).performClick();
		assertEquals(Arrays.asList("Missed Carla Diaz 0"), calls(log));
		// With the missed filter, the summary covers only what is shown: one call and no time.
		assertEquals("Total time 0, calls: 1", ((TextView) log.findViewById(R.id.txtSummary)).getText().toString());
		log.findViewById(R.id.btnAllCall).performClick();
		assertEquals(5, calls(log).size());
	}

	@Test
	public void oneContactsCallsVoicemailAndRelativeDates() throws Exception
	{
		// Turning off the absolute date makes rows show relative times, such as the "30 min"
		// expected below.
		ContactsCommonActivityTest.setPref(app, "default_dt_in_call_log_pref", false);
		// The fourth sample call's number becomes the voicemail number, so that call is named
		// Voicemail instead of <Unknown>.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setVoiceMailNumber("+7 777 000 1122");
		// The contactName extra narrows the log to Anna Smith's two calls.
		CallLogActivity anna = callLog(2, new Intent().putExtra("contactName", "Anna Smith"));
		assertEquals(Arrays.asList("Incoming Anna Smith 02:05", "Outgoing Anna Smith 60:00"), calls(anna));
		CallLogActivity.IconifiedCall newest = (CallLogActivity.IconifiedCall) list(anna).getAdapter().getItem(0);
		list(anna).getAdapter().getView(0, null, list(anna));
		assertTrue(newest.mDate, newest.mDate.contains("30 min"));

		assertTrue(calls(callLog(5, new Intent())).contains("Incoming Voicemail 00:45"));

		// A contact's number with no cached name shows the contact's name in a freshly made row.
		ContentValues elena = new ContentValues();
		elena.put(CallLog.Calls.NUMBER, "+7 701 555 0505");
		elena.put(CallLog.Calls.DATE, System.currentTimeMillis());
		elena.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
		app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, elena);
		CallLogActivity log = callLog(6, new Intent());
		list(log).getAdapter().getView(0, null, list(log));
		// Elena Kim's name is filled in while the row is bound, so getView runs before the rows
		// are read.
		assertEquals("Incoming Elena Kim 0", calls(log).get(0));

		// A call that came with no number at all is an unknown one.
		ContentValues withheld = new ContentValues();
		withheld.put(CallLog.Calls.DATE, System.currentTimeMillis());
		withheld.put(CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE);
		app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, withheld);
		// The inserted call has no number, so it is listed as unknown among the seven.
		assertTrue(calls(callLog(7, new Intent())).contains("Missed <Unknown> 0"));
	}

	@Test
	public void closesAfterACallOrHandsNewMissedCallsToTheSystemLog() throws Exception
	{
		ContactsCommonActivityTest.setPref(app, "close_calllog_after_end_call_pref", true);
		// With the preference on and no autoClose extra, the screen finishes during setup.
		assertTrue(Robolectric.buildActivity(CallLogActivity.class).setup().get().isFinishing());
		assertFalse(callLog(5, new Intent()).isFinishing());

		ContentValues missed = new ContentValues();
		missed.put(CallLog.Calls.NUMBER, "+7 701 555 0404");
		missed.put(CallLog.Calls.DATE, System.currentTimeMillis());
		missed.put(CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE);
		missed.put(CallLog.Calls.NEW, 1);
		app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, missed);
		CallLogActivity log = Robolectric.buildActivity(CallLogActivity.class, new Intent().putExtra("autoClose", false)).setup().get();
		// A new missed call makes the screen finish even with autoClose off and open the system's
		// recent calls instead.
		assertTrue(log.isFinishing());
		assertEquals("com.android.phone.action.RECENT_CALLS", nextStarted().getAction());
	}

	@Test
	public void menuReversesLimitsByDaysAndClears() throws Exception
	{
		CallLogActivity log = callLog(5, new Intent());
		// Item 1 reverses the order, so the oldest call, Anna's hour-long one, comes first.
		shadowOf(log).clickMenuItem(1);
		assertEquals("Outgoing Anna Smith 60:00", calls(log).get(0));

		// Items 6, 2 and 4 limit the list by days; the sample call dates give 3, 4 and then all 5
		// calls.
		shadowOf(log).clickMenuItem(6);
		StandIns.waitFor(() -> calls(log).size() == 3);
		shadowOf(log).clickMenuItem(2);
		StandIns.waitFor(() -> calls(log).size() == 4);
		shadowOf(log).clickMenuItem(4);
		StandIns.waitFor(() -> calls(log).size() == 5);

		log.findViewById(R.id.btnMissed).performClick();
		// With the missed filter on, item 5 clears only the shown call: one of five goes, leaving
		// 4 stored.
		shadowOf(log).clickMenuItem(5);
		confirm();
		assertEquals(4, storedCalls());
		assertEquals("1 calls cleared", ShadowToast.getTextOfLatestToast());

		// Item 7 removes one more call, leaving 3; item 9 then finds nothing to clear and says so
		// in a toast.
		shadowOf(log).clickMenuItem(7);
		confirm();
		assertEquals(3, storedCalls());
		StandIns.waitFor(() -> calls(log).size() == 3);
		shadowOf(log).clickMenuItem(9);
		confirm();
		assertEquals(app.getString(R.string.msg_nothing_clear), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Builds the row's context menu as a long press would, runs the entry whose title matches the
	 * label and returns it, or fails when no entry has that title.
	 */
	private static MenuItem rowMenu(CallLogActivity log, int position, int label)
	{
		ContextMenuBuilder menu = new ContextMenuBuilder(log);
		AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, position);
		menu.setCurrentMenuInfo(info);
		log.onCreateContextMenu(menu, list(log), info);
		for (int i = 0; i < menu.size(); i++)
			if (log.getString(label).equals(menu.getItem(i).getTitle().toString()))
			{
				log.onContextItemSelected(menu.getItem(i));
				return menu.getItem(i);
			}
		throw new AssertionError("no entry " + log.getString(label));
	}

	@Test
	public void rowMenuTapAndCallKeyActOnTheCall() throws Exception
	{
		CallLogActivity log = callLog(5, new Intent());
		// Row 3 is the unknown +7 777 000 1122 call, so creating a contact prefills that number.
		rowMenu(log, 3, R.string.menu_create_add);
		assertEquals("+7 777 000 1122", nextStarted().getStringExtra(android.provider.Contacts.Intents.Insert.PHONE));
		rowMenu(log, 1, R.string.open);
		Intent open = nextStarted();
		assertEquals(ContactViewActivity.class.getName(), open.getComponent().getClassName());
		// Row 1 is Boris Petrov, who has contact id 2 in the sample data.
		assertEquals(2, open.getIntExtra(ContactViewActivity.PARAMETER_NAME_CONTACT_ID, 0));
		rowMenu(log, 1, R.string.menu_edt_before_call);
		Intent dial = nextStarted();
		assertEquals(Intent.ACTION_DIAL + " tel:+7 701 555 0202", dial.getAction() + " " + address(dial));
		rowMenu(log, 1, R.string.menu_send_sms);
		assertEquals("sms:+7 701 555 0202", address(nextStarted()));
		rowMenu(log, 1, R.string.reminder_to_call);
		assertEquals("Boris Petrov", nextStarted().getStringExtra("contactName"));
		rowMenu(log, 1, R.string.add_event_in_cal);
		assertEquals("Event with Boris Petrov", nextStarted().getStringExtra("title"));

		// A tap calls row 2's number, Carla Diaz's.
		list(log).performItemClick(null, 2, 2);
		assertEquals("tel:+1 202 555 0303", address(nextStarted()));
		// The call key dials the newest call, Anna Smith's number in row 0.
		log.onKeyDown(KeyEvent.KEYCODE_CALL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CALL));
		assertEquals("tel:+7 701 555 0101", address(nextStarted()));

		// Removing one call drops it from both the list and the store: 5 becomes 4.
		rowMenu(log, 1, R.string.menu_remove_from_call_log);
		assertEquals(4, calls(log).size());
		assertEquals(4, storedCalls());
		// Row 0 is Anna Smith, whose two calls both go: 4 stored becomes 2.
		rowMenu(log, 0, R.string.menu_remove_persons_calls);
		confirm();
		assertEquals(2, storedCalls());
		StandIns.waitFor(() -> calls(log).size() == 2);

		// An unknown number's calls go by that number; another unknown number's call stays.
		ContentValues other = new ContentValues();
		other.put(CallLog.Calls.NUMBER, "+7 700 123 4567");
		app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, other);
		// Row 1 is now the unknown +7 777 000 1122 call. The inserted call makes 3 stored, and
		// only the call with the matching number is removed, leaving 2.
		rowMenu(log, 1, R.string.menu_remove_persons_calls);
		confirm();
		assertEquals(2, storedCalls());
	}

	@Test
	public void myPhoneLoadsTheCallsIntoGroupedEntries() throws Exception
	{
		MyPhoneActivity phone = Robolectric.buildActivity(MyPhoneActivity.class).setup().get();
		// callEntriesAll is private, so it is read by reflection; the list is fetched once and
		// polled, so the screen must fill that same list.
		Field entries = MyPhoneActivity.class.getDeclaredField("callEntriesAll");
		entries.setAccessible(true);
		List<?> grouped = (List<?>) entries.get(phone);
		StandIns.waitFor(() -> grouped.size() == 6);
		// Entries mix day headers and callers: index 0 is the Today header, followed by the
		// callers, six entries in all.
		assertEquals("Today", ((MyPhoneActivity.GroupedCall) grouped.get(0)).mName);
		assertEquals("Anna Smith", ((MyPhoneActivity.GroupedCall) grouped.get(1)).mName);
		assertEquals("<Unknown>", ((MyPhoneActivity.GroupedCall) grouped.get(4)).mName);
	}
}

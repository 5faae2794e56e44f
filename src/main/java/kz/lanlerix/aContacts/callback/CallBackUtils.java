/*
 * Reads reminder rows through the content resolver and arms the alarm that wakes
 * CallBackAlarmReceiver. Every query uses the same projection, whose column order fixes the IDX_
 * constants, and filters on the Status column, where 0 marks active rows and 1 inactive ones. Each
 * query method closes its cursor in a finally block and hands callers a count, a flag or a
 * CallBackItem, never the cursor. setNearestAlarm picks the earliest active row and schedules it,
 * reading the interval and repeat preferences when the caller does not pass them.
 */
package kz.lanlerix.aContacts.callback;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.format.DateUtils;

import kz.lanlerix.aContacts.Utils;
import kz.lanlerix.aContacts.callback.CallBacks.CallBack;

public class CallBackUtils {
	public static final String WHERE_INACTIVE = CallBacks.CallBack.STATUS + "=1";
	public static final String WHERE_ACTIVE = CallBacks.CallBack.STATUS + "=0";
	public static final String WHERE_ALL = null;
	

	/**
	 * Positions into projection; reordering either the constants or the array breaks every getter
	 * below.
	 */
	public static final int IDX_COLUMN_ID = 0;
	public static final int IDX_COLUMN_CONTACT_NAME = 1;
	public static final int IDX_COLUMN_PHONE_NUMBER = 2;
	public static final int IDX_COLUMN_REMINDER_TEXT = 3;
	public static final int IDX_COLUMN_DATE_TIME = 4;
	public static final int IDX_COLUMN_STATUS = 5;

	public static final String[] projection = { CallBacks.CallBack._ID, CallBacks.CallBack.CONTACT_NAME,
		CallBacks.CallBack.PHONE_NUMBER, CallBacks.CallBack.REMINDER_TEXT, CallBacks.CallBack.DATE_TIME,
		CallBacks.CallBack.STATUS };

	/**
	 * Snapshot of one row; the constructor takes dateTime before id, which is the reverse of the
	 * field order, so callers must pass them in that order.
	 */
	static class CallBackItem {
		String contactName;
		String phoneNumber;
		String reminderText;
		long id;
		long dateTime;

		public CallBackItem(String contactName, String phoneNumber, String reminderText, long dateTime, long id) {
			this.contactName = contactName;
			this.phoneNumber = phoneNumber;
			this.reminderText = reminderText;
			this.id = id;
			this.dateTime = dateTime;
		}

	}

	/**
	 * Counts rows with Status 0; an empty cursor fails moveToFirst and gives 0.
	 */
	public static int getActiveRemindersCount(ContentResolver contentResolver) {
		Cursor cur = null;
		try {
			cur = contentResolver.query(CallBacks.CallBack.CONTENT_URI, projection, WHERE_ACTIVE, null, null);
			if (cur.moveToFirst()) {
				return cur.getCount();
			} else {
				return 0;
			}
		} finally {
			Utils.close(cur);
		}
	}

	/**
	 * Returns the active reminder with the smallest DateTime strictly later than dt, or null when
	 * there is none. The sort is ascending, so the first row wins, and a row due exactly at dt is
	 * skipped. The receiver uses this to chain the next one-shot alarm.
	 */
	public static CallBackItem getActiveReminder(ContentResolver contentResolver, long dt) {
		String strWhere = WHERE_ACTIVE + " AND "+ CallBack.DATE_TIME+">?";
		Cursor cur = null;
		try {
			cur = contentResolver.query(CallBacks.CallBack.CONTENT_URI, projection, strWhere, new String[]{String.valueOf(dt)}, CallBack.DATE_TIME);
		
			if (cur.moveToFirst()) {
				String contactName = cur.getString(CallBackUtils.IDX_COLUMN_CONTACT_NAME);
				String phoneNumber = cur.getString(CallBackUtils.IDX_COLUMN_PHONE_NUMBER);
				String reminderText = cur.getString(CallBackUtils.IDX_COLUMN_REMINDER_TEXT);
				long id = cur.getLong(CallBackUtils.IDX_COLUMN_ID);
				long dateTime = cur.getLong(CallBackUtils.IDX_COLUMN_DATE_TIME);
	
				return new CallBackItem(contactName, phoneNumber, reminderText, dateTime, id);
			} else {
				return null;
			}
		} finally {
			Utils.close(cur);
		}
	}

	/**
	 * Возвращает ближайшее активное напоминание
	 */
	public static CallBackItem getNearestActiveReminder(ContentResolver contentResolver) {
		// There is no time bound here, so the earliest active row may already be past due, and
		// AlarmManager fires an alarm set in the past at once.
		Cursor cur = null;
		try {
			cur = contentResolver.query(CallBacks.CallBack.CONTENT_URI, projection, WHERE_ACTIVE, null, CallBack.DATE_TIME);
		
			if (cur.moveToFirst()) {
				String contactName = cur.getString(CallBackUtils.IDX_COLUMN_CONTACT_NAME);
				String phoneNumber = cur.getString(CallBackUtils.IDX_COLUMN_PHONE_NUMBER);
				String reminderText = cur.getString(CallBackUtils.IDX_COLUMN_REMINDER_TEXT);
				long id = cur.getLong(CallBackUtils.IDX_COLUMN_ID);
				long dateTime = cur.getLong(CallBackUtils.IDX_COLUMN_DATE_TIME);
	
				return new CallBackItem(contactName, phoneNumber, reminderText, dateTime, id);
			} else {
				return null;
			}
		} finally {
			Utils.close(cur);
		}
	}
	
	/**
	 * Возвращает true, если запись с таким _id существует и она активна
	 */
	public static boolean isReminderActive(ContentResolver contentResolver, long reminderID) {
		// True if at least one active row has this _id; the sort order does not change the result.
		String strWhere = WHERE_ACTIVE + " AND "+ CallBack._ID+"=?";
		Cursor cur = null;
		try {
			cur = contentResolver.query(CallBacks.CallBack.CONTENT_URI, projection, strWhere, new String[]{String.valueOf(reminderID)}, CallBack.DATE_TIME);
		
			if (cur.moveToFirst()) {
				return true;
			} else {
				return false;
			}
		} finally {
			Utils.close(cur);
		}
	}
	
	
	/**
	 * Метод по установке следующего будильника
	 * с учетом настроек Интервал обзвона и повтор
	 */
	public static void setNearestAlarm(Context context){
		SharedPreferences sp = context.getSharedPreferences("kz.lanlerix.aContacts_preferences", Context.MODE_PRIVATE);
		
		// Same defaults as in the set-alarm screen: a 15-minute interval with repeat on. A
		// non-numeric stored value makes parseInt throw.
		int repeatInterval = Integer.parseInt(sp.getString("call_reminder_interval_pref", "15"));
		boolean isRepeat = sp.getBoolean("call_reminder_repeat_pref", true);
		
		setNearestAlarm(context, repeatInterval, isRepeat);
		
	}
	
	/**
	 * Метод по установке следующего будильника
	 */
	public static void setNearestAlarm(Context context, int repeatInterval, boolean isRepeat){

		// назначаем ближайший будильник
		CallBackItem cib = getNearestActiveReminder(context.getContentResolver());
		// With no active row nothing is scheduled, and any alarm armed earlier stays as it was.
		if (cib != null) {
			// Request code 0 with FLAG_CANCEL_CURRENT replaces the single pending broadcast to the
			// receiver, as setReminder does.
			Intent intent = new Intent(context, CallBackAlarmReceiver.class);
			// putting dateTime to another intent
			intent.putExtra("contactName", cib.contactName);
			intent.putExtra("phoneNumber", cib.phoneNumber);
			intent.putExtra("reminderText", cib.reminderText);
			intent.putExtra("dateTime", cib.dateTime);
			intent.putExtra("callBackID", cib.id);

			// get a PendingIntent
			PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			// set alarm manager
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			if (!isRepeat) {
				am.cancel(sender);
				am.set(AlarmManager.RTC_WAKEUP, cib.dateTime, sender);
			} else {
				// The interval is given in minutes, so 15 gives 900,000 ms between repeats.
				am.setRepeating(AlarmManager.RTC_WAKEUP, cib.dateTime, repeatInterval * DateUtils.MINUTE_IN_MILLIS, sender);
			}
		}
	}


}

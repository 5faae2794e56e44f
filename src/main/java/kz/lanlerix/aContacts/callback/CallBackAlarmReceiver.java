package kz.lanlerix.aContacts.callback;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;

import kz.lanlerix.aContacts.ContactsPrefs;
import kz.lanlerix.aContacts.R;

/**
 * Shows a call-back reminder notification for the alarm it receives. When the repeat preference is
 * off, it also schedules the next active reminder that falls after this one.
 */
public class CallBackAlarmReceiver extends BroadcastReceiver {
	private static final String TAG = "CallBackAlarmReceiver";

	private static final String tickerText = "Reminder to call";

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences sp = context.getSharedPreferences("kz.lanlerix.aContacts_preferences", Context.MODE_PRIVATE);
		String DEFAULT_ACTION = sp.getString("call_reminder_action_pref", ContactsPrefs.actionsCBList[0]);
		String contactName = intent.getStringExtra("contactName");
		String reminderText = intent.getStringExtra("reminderText");
		String phoneNumber = intent.getStringExtra("phoneNumber");
		long id = intent.getLongExtra("callBackID", 0);
		// A missing "dateTime" extra falls back to now. That value is both the notification
		// timestamp and the lower bound in the query for the next reminder.
		long dt = intent.getLongExtra("dateTime", System.currentTimeMillis());
		String contentTitle = "Call " + contactName;

		Log.d(TAG, "Reminder received " + phoneNumber + "; id=" + id);

		// змінюємо цей Intent у відповідності до дії, обраної у налаштуваннях
		Intent intentActionNotif = new Intent(context, CallBacksListActivity.class);
		// The default (first) action opens the list with no extras. Any other action passes the
		// reminder id and number so the list can act on that one reminder.
		if (!DEFAULT_ACTION.equals(ContactsPrefs.actionsCBList[0])) {
			intentActionNotif.putExtra("callBackID", id);
			intentActionNotif.putExtra("phoneNumber", phoneNumber);
		}

		intentActionNotif.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// The PendingIntent to launch our activity if the user selects this
		// notification
		PendingIntent contentIntentCur = PendingIntent.getActivity(context, 0, intentActionNotif, PendingIntent.FLAG_UPDATE_CURRENT);

		// The notification id is the icon resource id, so each new reminder replaces the previous
		// notification rather than stacking.
		Notification notification = new Notification(R.drawable.ic_callback, tickerText, dt);

		// Set the info for the views that show in the notification panel.
		notification.setLatestEventInfo(context, contentTitle, reminderText, contentIntentCur);

		// Cancel the notification after its selected
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		// Make the notification LED blink red (if the device has an LED)
		notification.defaults = Notification.DEFAULT_ALL;
		notification.ledARGB = Color.RED;
		notification.ledOnMS = 300;
		notification.ledOffMS = 1000;

		// If this notification uses the LED, include the "FLAG_SHOW_LIGHTS"
		// flag. Otherwise, remember to set it before delivering the
		// notification.
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Pass the Notification to the NotificationManager:
		notificationManager.notify(R.drawable.ic_callback, notification);

		// Установка следующего одноразового напоминания с учетом
		// повторения.
		if (!sp.getBoolean("call_reminder_repeat_pref", true)) {
			// With repeat on, the repeating alarm keeps firing and nothing is chained here. With
			// repeat off, only reminders strictly later than dt are picked, so the one just shown
			// is never rescheduled.
			CallBackUtils.CallBackItem cib = CallBackUtils.getActiveReminder(context.getContentResolver(), dt);
			if (cib != null) {
				intent.putExtra("contactName", cib.contactName);
				intent.putExtra("phoneNumber", cib.phoneNumber);
				intent.putExtra("reminderText", cib.reminderText);
				intent.putExtra("dateTime", cib.dateTime);
				intent.putExtra("callBackID", cib.id);

				// The request code is 0, the same one the other scheduling paths use.
				// FLAG_CANCEL_CURRENT therefore replaces any pending alarm broadcast with this
				// one.
				PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
				AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				am.set(AlarmManager.RTC_WAKEUP, cib.dateTime, sender);
				Log.d(TAG, "New alarm set");
			}
		}
	}
}

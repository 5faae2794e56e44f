/*
 * Lets the user pick a date and time for a reminder to call a contact, stores it as a row through
 * the content resolver, and schedules an alarm for CallBackAlarmReceiver. onCreate reads the
 * contactName and phoneNumber extras and seeds the five date and time fields with the current
 * moment. It then wires buttons to the two picker dialogs and to save or cancel. The picker
 * callbacks write back into those shared fields and refresh the button labels, so whatever the
 * fields hold when OK is pressed becomes the reminder time. setReminder then inserts the row and
 * arms one alarm for the earliest active reminder, which is not necessarily the one just saved.
 */
package kz.lanlerix.aContacts.callback;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Calendar;

import kz.lanlerix.aContacts.ContactsPrefs;
import kz.lanlerix.aContacts.R;
import kz.lanlerix.aContacts.TimeUtil;
import kz.lanlerix.aContacts.Utils;
import kz.lanlerix.aContacts.cr.CrashReportHandler;

public class CallBackSetAlarmActivity extends Activity {
	/**
	 * Ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog, so the two
	 * values must stay distinct.
	 */
	public static final int TIME_DIALOG_ID = 0;
	public static final int DATE_DIALOG_ID = 1;
	private static final String TAG = "CallBackSetAlarmActivity";

	private Button pickDate;
	private Button pickTime;

	// дата текущая
	private int mYear;
	/**
	 * Zero-based month, as both Calendar.MONTH and DatePicker deliver it, so January is 0.
	 */
	private int mMonth;
	private int mDay;
	// время текущее
	private int mHour;
	private int mMinute;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.callback_view);
		CrashReportHandler.attach(this);

		final String contactName = this.getIntent().getStringExtra("contactName");
		final String phoneNumber = this.getIntent().getStringExtra("phoneNumber");
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_callback);
		this.setTitle(contactName);

		pickDate = (Button) this.findViewById(R.id.pickDate);

		pickDate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DATE_DIALOG_ID);
			}
		});

		pickTime = (Button) this.findViewById(R.id.pickTime);

		pickTime.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(TIME_DIALOG_ID);
			}
		});

		final EditText etReminderText = (EditText) this.findViewById(R.id.etReminderText);
		// If the contactName extra is missing, string concatenation turns it into the text "null"
		// here.
		etReminderText.setText("Reminder to call " + contactName);

		Button btnOk = (Button) this.findViewById(R.id.btnSetReminder);

		btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String reminderText = etReminderText.getText().toString();
				Calendar c = Calendar.getInstance();
				// Seconds are forced to 0, but Calendar.set leaves the millisecond field taken
				// from getInstance, so picking 14:30 stores 14:30:00 plus up to 999 ms.
				c.set(mYear, mMonth, mDay, mHour, mMinute, 0);
				long dt = c.getTimeInMillis();

				setReminder(phoneNumber, contactName, dt, reminderText);
				// The screen closes right after setReminder returns, whether or not the row was
				// saved.
				finish();
			}
		});

		Button btnCancel = (Button) this.findViewById(R.id.btnCancelReminder);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		/* get the current date */
		final Calendar c = Calendar.getInstance();
		// Runs before any click can arrive, so both dialogs first open on the current moment and
		// the labels show it.
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
		mHour = c.get(Calendar.HOUR_OF_DAY);
		mMinute = c.get(Calendar.MINUTE);

		// display the current date
		updateDisplayDate();
		// display the current time
		updateDisplayTime();
	}

	// ----------- Datapicker ------------

	// the callback received when the user "sets" the date in the dialog
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			updateDisplayDate();
		}
	};

	// ----------- Timepicker ------------

	// the callback received when the user "sets" the Time in the dialog

	private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			mHour = hourOfDay;
			mMinute = minute;
			updateDisplayTime();
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		// Returns null for an unknown id; the last TimePickerDialog argument selects 24-hour mode
		// and is passed as the negation of TimeUtil.is12HH.
		Dialog dialog = null;
		switch (id) {
		case TIME_DIALOG_ID:
			dialog = new TimePickerDialog(this, mTimeSetListener, mHour, mMinute, !TimeUtil.is12HH);
			break;
		case DATE_DIALOG_ID:
			dialog = new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// onCreateDialog builds each dialog only once per activity, so this pushes the current
		// fields into it on every later showing; reopening a picker shows the last value chosen.
		switch (id) {
		case TIME_DIALOG_ID:
			((TimePickerDialog) dialog).updateTime(mHour, mMinute);
			break;
		case DATE_DIALOG_ID:
			((DatePickerDialog) dialog).updateDate(mYear, mMonth, mDay);
			break;
		}
	}

	/**
	 * Get a string padded with a leading 0 if needed
	 */
	private static String pad(int value) {
		// For example, 7 gives "07" and 12 gives "12".
		return value >= 10 ? String.valueOf(value) : "0" + String.valueOf(value);
	}

	/**
	 * Updates the displayed date
	 */
	private void updateDisplayDate() {
		pickDate.setText(new StringBuilder()
		// Month is 0 based so add 1
				.append(pad(mMonth + 1)).append("-").append(pad(mDay)).append("-").append(mYear));
	}

	/**
	 * Updates the displayed time
	 */
	private void updateDisplayTime() {
		// For example, hour 9 and minute 5 give "09:05".
		pickTime.setText(new StringBuilder().append(pad(mHour)).append(":").append(pad(mMinute)));
	}

	/**
	 * Saves one reminder row, then schedules the earliest active reminder. When unset, the
	 * preferences default to a 15-minute interval with repeat on. A stored interval that is not
	 * numeric makes parseInt throw NumberFormatException before anything is inserted.
	 */
	public void setReminder(String phoneNumber, String contactName, long dt, String reminderText) {

		SharedPreferences sp = getSharedPreferences("kz.lanlerix.aContacts_preferences", MODE_PRIVATE);
		int repeatInterval = Integer.parseInt(sp.getString("call_reminder_interval_pref", "15"));
		boolean isRepeat = sp.getBoolean("call_reminder_repeat_pref", true);

		ContentValues values = new ContentValues();
		values.put(CallBacks.CallBack.CONTACT_NAME, contactName);
		values.put(CallBacks.CallBack.PHONE_NUMBER, Utils.nvl(phoneNumber, ""));
		values.put(CallBacks.CallBack.REMINDER_TEXT, reminderText);
		values.put(CallBacks.CallBack.DATE_TIME, dt);
		Uri rowURL = getContentResolver().insert(CallBacks.CallBack.CONTENT_URI, values);
		// The new row id is the last path segment of the returned URI, and "0" is taken as a
		// failed insert, which skips scheduling.
		String id = rowURL.getLastPathSegment();
		String strDT = TimeUtil.dtStr(dt);
		if (!id.equals("0")) {
			Toast.makeText(this, "Reminder saved.", Toast.LENGTH_SHORT).show();
			Log.d(TAG, "Reminder saved in table. " + strDT);

			// назначаем ближайший будильник
			CallBackUtils.CallBackItem cib = CallBackUtils.getNearestActiveReminder(getContentResolver());
			// The extras match what CallBackAlarmReceiver reads. Because PendingIntent matching
			// ignores extras, request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending
			// broadcast to the receiver, so only one reminder alarm is armed at a time.
			Intent intent = new Intent(this, CallBackAlarmReceiver.class);

			if (cib != null) {
				// putting dateTime to another intent
				intent.putExtra("contactName", cib.contactName);
				intent.putExtra("phoneNumber", cib.phoneNumber);
				intent.putExtra("reminderText", cib.reminderText);
				intent.putExtra("dateTime", cib.dateTime);
				intent.putExtra("callBackID", cib.id);

				// get a PendingIntent
				PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
				// set alarm manager
				AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
				
				// One-shot mode cancels the pending alarm and sets a single one. Repeat mode fires
				// every interval minutes times MINUTE_IN_MILLIS, so the default 15 gives 900,000
				// ms.
				if (!isRepeat) {
					// нет повторения - назначение одномоментного будильника
					am.cancel(sender);
					am.set(AlarmManager.RTC_WAKEUP, cib.dateTime, sender);
					Log.d(TAG, "Alarm no repeat set to " + TimeUtil.dtStr(cib.dateTime));
				} else {
					am.setRepeating(AlarmManager.RTC_WAKEUP, cib.dateTime, repeatInterval * DateUtils.MINUTE_IN_MILLIS, sender);
					Log.d(TAG, "Alarm with repeat set to " + TimeUtil.dtStr(cib.dateTime));
				}
				
				 // Shows the saved reminder's time, which differs from the armed alarm time when
				 // an earlier active reminder already exists.
				 Toast.makeText(this, "Alarm set to " + strDT, Toast.LENGTH_SHORT).show();
			}

		} else {
			Toast.makeText(this, "Reminder not saved. Please, try again.", Toast.LENGTH_LONG).show();

		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		ContactsPrefs.updateConfigLang(getApplicationContext());
	}

}

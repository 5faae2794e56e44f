/*
 * Lists the pending call-back reminders (rows with Status=0) from the CallBacks content provider,
 * earliest first, and lets the user call, delete, reschedule or clear them. After rows are deleted
 * or edited, the code cancels the alarm broadcast, calls CallBackUtils.setNearestAlarm, or both,
 * and reload then rebuilds the list from a fresh query. Started with a non-zero callBackID extra,
 * the activity deletes that row, dials its number, re-arms the alarm and finishes. Editing from
 * the context menu stores the chosen row in currentCbi and the picked values in the mHour..mDay
 * fields, which the picker listeners write back to the provider.
 */
package kz.lanlerix.aContacts.callback;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Calendar;

import kz.lanlerix.aContacts.ContactsCommonActivity;
import kz.lanlerix.aContacts.ContactsPrefs;
import kz.lanlerix.aContacts.R;
import kz.lanlerix.aContacts.TimeUtil;
import kz.lanlerix.aContacts.Utils;
import kz.lanlerix.aContacts.cr.CrashReportHandler;

public class CallBacksListActivity extends ListActivity implements
		AdapterView.OnItemClickListener {
	private static final String TAG = "CallBacksListActivity";

	private static final int MENU_CLEAR_ALL_ID = Menu.FIRST;
	/**
	 * These context-menu ids sit above MENU_CLEAR_ALL_ID, so onContextItemSelected and
	 * onOptionsItemSelected can tell the items apart by id alone.
	 */
	private static final int ContextMenuDelete = Menu.FIRST + 1;
	private static final int ContextMenuEditTime = Menu.FIRST + 2;
	private static final int ContextMenuEditDate = Menu.FIRST + 3;
	
	/**
	 * Set on every context-menu selection. updateTime and updateDate read it, so a picker must
	 * only be opened from onContextItemSelected.
	 */
	private MyAdapter.CallBackItem currentCbi;
	/**
	 * These fields seed the pickers when a dialog is first created. The listeners then overwrite
	 * them with the values the user picked.
	 */
	private int mHour;
	private int mMinute;
	private int mYear;
	private int mMonth;
	private int mDay;
	
	private static int COLOR_ROW1;
	private static int COLOR_ROW2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		CrashReportHandler.attach(this);
		
		Intent intent = getIntent();
		if (intent != null) {
			String phoneNumber = intent.getStringExtra("phoneNumber");
			// A missing extra yields 0, which means a normal start that only shows the list.
			long id = intent.getLongExtra("callBackID", 0);
			if (id != 0)
			{
				// The row is deleted before dialling, and before setNearestAlarm runs.
				int del = getContentResolver().delete(
						Uri.withAppendedPath(CallBacks.CallBack.CONTENT_URI, String.valueOf(id)), null,
						null);
				Log.d(TAG, "Reminder removed from table " + del + "; id=" + id);
			
				cancelAlarm();
		        
				Utils.doCall(getApplicationContext(), phoneNumber);
		
		        CallBackUtils.setNearestAlarm(getApplicationContext());
		        
				// finish() does not return early, so the rest of onCreate still runs and sets up
				// the theme and list.
				finish();
			}
		}

		SharedPreferences sp = getSharedPreferences("kz.lanlerix.aContacts_preferences",
				Context.MODE_PRIVATE);
		boolean isWallpaperAsBG = sp.getBoolean("wallpaper_as_background_pref", false);
		
		TimeUtil.initTimeSettings(getApplicationContext());
		
		setTheme(ContactsCommonActivity.initTheme(getResources(), 
				sp.getString("theme_pref", "empty")));
		
		// This writes a static field of ContactsCommonActivity, so the value is shared with that
		// class.
		ContactsCommonActivity.windowBackgroundRes = Utils.getAttrValueRes(getTheme().obtainStyledAttributes(ContactsCommonActivity.btnAttrs), 
				ContactsCommonActivity.btnAttrs, R.attr.windowBackground);
		
		// A transparent cache hint keeps the wallpaper or theme background visible while the list
		// scrolls.
		getListView().setCacheColorHint(Color.TRANSPARENT);
		if (isWallpaperAsBG)
			getListView().setBackgroundDrawable(getWallpaper());
		else
			getListView().setBackgroundResource(ContactsCommonActivity.windowBackgroundRes);

		getListView().setOnItemClickListener(this);
		getListView().setOnCreateContextMenuListener(this);
		// Row colours are static because the static adapter reads them in getView.
		COLOR_ROW1 = sp.getInt("foreground_color1_pref", Color.WHITE);
		COLOR_ROW2 = sp.getInt("foreground_color2_pref", Color.GRAY);
	}
	
	@Override
	protected void onResume() {
		// Requerying on every resume shows edits made elsewhere, and picks up rows deleted by
		// onItemClick once the call returns here.
		reload();
		super.onResume();
	}
	
	public void reload()
	{
		// The selection keeps only rows with Status=0. Sorting by DateTime ascending puts the
		// earliest reminder first.
		Cursor c = getContentResolver().query(CallBacks.CallBack.CONTENT_URI, CallBackUtils.projection, "Status=0", null, "DateTime");

		MyAdapter adapter = new MyAdapter(getApplicationContext());
		adapter.fillFromCursor(c);
		// The adapter keeps a copy of the rows, so the cursor is done with.
		c.close();
		setListAdapter(adapter);
		
		// The title carries the row count, e.g. three reminders give "<title> :: 3".
		setTitle(getString(R.string.menu_calllreminders) + " :: " + adapter.getCount());
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Add Menu Bar
		menu.add(Menu.NONE, MENU_CLEAR_ALL_ID, Menu.NONE, R.string.clear_all).setIcon(R.drawable.ic_menu_close_clear_cancel);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		
		boolean result = false;
		switch (item.getItemId()) {
		case MENU_CLEAR_ALL_ID:
			// Rows are cleared only when Yes is pressed; No just dismisses the dialog.
			new AlertDialog.Builder(CallBacksListActivity.this).setTitle(
					R.string.msg_confirmation).setMessage(R.string.msg_clear_reminder).setPositiveButton(R.string.Yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							clearAll();
						}
					}).setNegativeButton(R.string.No, null).show();
			result = true;
			break;
		}
		return result;
	}
	
	/**
	 * Deletes by id only the rows the current adapter holds, one delete per row, not the whole
	 * table. The list is then emptied without requerying, and the alarm is cancelled without being
	 * re-armed.
	 */
	public void clearAll()
	{
		ListAdapter la = this.getListAdapter();
		int size = la.getCount();
		for (int i = 0; i < size; i++) {
			MyAdapter.CallBackItem cbi = (MyAdapter.CallBackItem)la.getItem(i);
			getContentResolver().delete(
					Uri.withAppendedPath(CallBacks.CallBack.CONTENT_URI, String.valueOf(cbi.id)), null,
					null);
		}
		setListAdapter(new MyAdapter(getApplicationContext()));
		cancelAlarm();
		clearNotifBar();
		setTitle(getString(R.string.menu_calllreminders) + " :: 0");
	}
	
	public void cancelAlarm()
	{
        Intent intent = new Intent(CallBacksListActivity.this, CallBackAlarmReceiver.class);
        // AlarmManager.cancel matches alarms whose PendingIntent has the same intent target and
        // request code 0 as this one.
        PendingIntent sender = PendingIntent.getBroadcast(CallBacksListActivity.this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		am.cancel(sender);
	}
	
	public void clearNotifBar()
	{
		NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// The notification is cancelled under the id R.drawable.ic_callback, so it must have been
		// posted under that same id.
		nm.cancel(R.drawable.ic_callback);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		if (position >= 0)
		{
			// A tap deletes the reminder and dials at once, with no confirmation. The list is not
			// refreshed here; onResume's reload does that later.
			MyAdapter.CallBackItem cbi = (MyAdapter.CallBackItem)getListAdapter().getItem(position);
			getContentResolver().delete(
					Uri.withAppendedPath(CallBacks.CallBack.CONTENT_URI, String.valueOf(cbi.id)), null,
					null);
			
			cancelAlarm();
	        
	        CallBackUtils.setNearestAlarm(getApplicationContext());
	        
			String phoneNumber = cbi.phoneNumber;
			
			Utils.doCall(getApplicationContext(), phoneNumber);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(0, ContextMenuDelete, 0, R.string.msg_delete);
        menu.add(0, ContextMenuEditTime, 0, R.string.msg_edit_time);
        menu.add(0, ContextMenuEditDate, 0, R.string.msg_edit_date);
    }

	@Override
	public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// info.position indexes the adapter's list, which matches the cursor order from reload.
		MyAdapter.CallBackItem cbi = (MyAdapter.CallBackItem)getListAdapter().getItem(info.position);
		currentCbi = cbi;
		boolean result = false;
        switch (item.getItemId()) {
            case ContextMenuDelete:
    			getContentResolver().delete(
    					Uri.withAppendedPath(CallBacks.CallBack.CONTENT_URI, String.valueOf(cbi.id)), null,
    					null);
    			cancelAlarm();
    	        CallBackUtils.setNearestAlarm(getApplicationContext());
    	        
    			reload();
                result = true;
                break;
            case ContextMenuEditTime:
        		// The time picker is seeded with the current time, not the reminder's time.
        		Calendar cal = Calendar.getInstance();
        		mHour = cal.get(Calendar.HOUR_OF_DAY);
        		mMinute = cal.get(Calendar.MINUTE);
        		// showDialog builds the dialog through onCreateDialog only the first time. Later
        		// opens reuse it after onPrepareDialog runs.
        		showDialog(CallBackSetAlarmActivity.TIME_DIALOG_ID);
                result = true;
            	break;
            case ContextMenuEditDate:
        		Calendar call = Calendar.getInstance();
        		mYear = call.get(Calendar.YEAR);
        		mMonth = call.get(Calendar.MONTH);
        		mDay = call.get(Calendar.DAY_OF_MONTH);
        		showDialog(CallBackSetAlarmActivity.DATE_DIALOG_ID);
                result = true;
            	break;
    	}
		return result;
	}
	
    private TimePickerDialog.OnTimeSetListener mTimeSetListener =
        new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                mHour = hourOfDay;
                mMinute = minute;
                updateTime();
            }
        };

    /**
     * Keeps the reminder's date, replaces hour and minute, and zeroes the seconds. A reminder at
     * 09:15:40 with 18:05 picked becomes 18:05:00 on the same day. The stored millisecond part is
     * left as it was.
     */
    public void updateTime()
    {
    	Calendar cal = Calendar.getInstance();
    	cal.setTimeInMillis(currentCbi.dateTime);
    	cal.set(Calendar.HOUR_OF_DAY, mHour);
    	cal.set(Calendar.MINUTE, mMinute);
    	cal.set(Calendar.SECOND, 0);
    	ContentValues values = new ContentValues(1);
		values.put("DateTime", cal.getTimeInMillis());
    	getContentResolver().update(Uri.withAppendedPath(CallBacks.CallBack.CONTENT_URI, String.valueOf(currentCbi.id)), values, null, null);
        CallBackUtils.setNearestAlarm(getApplicationContext());
    	reload();
    }

    private DatePickerDialog.OnDateSetListener mDateSetListener =
        new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                    int dayOfMonth) {
                mYear = year;
                mMonth = monthOfYear;
                mDay = dayOfMonth;
                updateDate();
            }
        };

    /**
     * Keeps the reminder's time of day and replaces year, month and day. mMonth is zero-based, as
     * both DatePicker and Calendar.MONTH expect, so 0 is January.
     */
    public void updateDate()
    {
    	Calendar cal = Calendar.getInstance();
    	cal.setTimeInMillis(currentCbi.dateTime);
    	cal.set(Calendar.YEAR, mYear);
    	cal.set(Calendar.MONTH, mMonth);
    	cal.set(Calendar.DATE, mDay);
    	ContentValues values = new ContentValues(1);
		values.put("DateTime", cal.getTimeInMillis());
    	getContentResolver().update(Uri.withAppendedPath(CallBacks.CallBack.CONTENT_URI, String.valueOf(currentCbi.id)), values, null, null);
        CallBackUtils.setNearestAlarm(getApplicationContext());
    	reload();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
        switch (id) {
        	case CallBackSetAlarmActivity.TIME_DIALOG_ID:
        		// The picker uses 24-hour mode unless TimeUtil reports a 12-hour clock.
        		dialog = new TimePickerDialog(this, mTimeSetListener, mHour, mMinute, !TimeUtil.is12HH.booleanValue());
        		break;
        	case CallBackSetAlarmActivity.DATE_DIALOG_ID:
        		dialog = new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
        		break;
        }
        return dialog;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	// Each time the time dialog is reopened, it is reset to the current mHour and mMinute.
    	switch (id) {
    	case CallBackSetAlarmActivity.TIME_DIALOG_ID:
    		((TimePickerDialog) dialog).updateTime(mHour, mMinute);
    		break;
    	}
    }
    
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Re-applies the app's language setting after a configuration change.
		ContactsPrefs.updateConfigLang(getApplicationContext());
	}


	/**
	 * The adapter is a static nested class, so it reaches the row colours only through the static
	 * COLOR_ROW fields.
	 */
	protected static class MyAdapter extends BaseAdapter implements ListAdapter {
	    static class CallBackItem
	    {
	    	String contactName;
	    	String phoneNumber;
	    	String reminderText;
	    	long   dateTime;
	    	String dateTimeStr;
	    	long   id;
	    	/**
	    	 * dateTimeStr is formatted once here with TimeUtil's current settings. Later changes
	    	 * to those settings show only after the next reload.
	    	 */
	    	public CallBackItem(String contactName, String phoneNumber, String reminderText, long dateTime, long id) {
	    		this.contactName = contactName;
	    		this.phoneNumber = phoneNumber;
	    		this.reminderText = reminderText;
	    		this.id = id;
	    		this.dateTime = dateTime;
	    		dateTimeStr = TimeUtil.dtStr(dateTime);
			}
	    };

	    /**
	     * Rows are copied out of the cursor, so the adapter stays valid after reload closes it.
	     */
	    final ArrayList<CallBackItem> list = new ArrayList<CallBackItem>();

	    /**
	     * Caches the two TextViews in the row's tag, so recycled rows skip findViewById.
	     */
	    static class ViewHolder {
	        TextView textDateTime;
	        TextView textReminder;
	    }
	    
	    private LayoutInflater mInflater;
	    
	    public MyAdapter(Context context) {
	        mInflater = LayoutInflater.from(context);
	    }
	    
	    public void fillFromCursor(Cursor cur)
	    {
	    	// Clearing first means each fill replaces the rows instead of appending to them.
	    	list.clear();
			// An empty cursor leaves the list empty; the cursor's columns are CallBackUtils.projection.
			if (cur.moveToFirst()) {
			    do {
			    	String contactName = cur.getString(CallBackUtils.IDX_COLUMN_CONTACT_NAME);
			    	String phoneNumber = cur.getString(CallBackUtils.IDX_COLUMN_PHONE_NUMBER);
			    	String reminderText = cur.getString(CallBackUtils.IDX_COLUMN_REMINDER_TEXT);
			    	long   id = cur.getLong(CallBackUtils.IDX_COLUMN_ID);
			    	long   dateTime = cur.getLong(CallBackUtils.IDX_COLUMN_DATE_TIME);
			    	CallBackItem cbi = new CallBackItem(contactName, phoneNumber, reminderText, dateTime, id);
					
			    	list.add(cbi);						    	
			    } while (cur.moveToNext());
			}
	    }

		@Override
	    public int getCount() {
	        return list.size();
	    }

		@Override
	    public Object getItem(int position) {
	        return list.get(position);
	    }

		@Override
	    public long getItemId(int position) {
	        // The item id is the list position, not the database id; callers delete by
	        // CallBackItem.id instead.
	        return position;
	    }

		@Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        ViewHolder holder;
	        // A row is inflated, and its text colours are set, only when no recycled view is
	        // passed in.
	        if (convertView == null) {
	            convertView = mInflater.inflate(R.layout.list_item_callback, null);

	            holder = new ViewHolder();
	            holder.textReminder = (TextView) convertView.findViewById(R.id.tvReminderText);
	            holder.textReminder.setTextColor(COLOR_ROW1);
	            holder.textDateTime = (TextView) convertView.findViewById(R.id.tvDateTime);
	            holder.textDateTime.setTextColor(COLOR_ROW2);
	            
	            convertView.setTag(holder);
	        } else {
	            holder = (ViewHolder) convertView.getTag();
	        }
	        
	        CallBackItem cbi = list.get(position);
            holder.textReminder.setText(cbi.reminderText);
            
            // A reminder whose time is now or already past gets a red background. The check runs
            // on each getView, so a row turns red the next time it is redrawn.
            boolean pastTime = cbi.dateTime <= System.currentTimeMillis();
			holder.textDateTime.setText(cbi.dateTimeStr);
			if (pastTime)
				convertView.setBackgroundColor(Color.RED);
			else
				convertView.setBackgroundColor(Color.TRANSPARENT);
	        
	        return convertView;
	    }

	    
	}


}

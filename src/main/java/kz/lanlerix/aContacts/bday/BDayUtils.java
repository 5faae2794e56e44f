/*
 * Reads and writes dated entries, each a type string, a time in millis and a contact id, through
 * the content provider at BDays.BDay.CONTENT_URI. findBDay fills a BDayItem from the first
 * matching row; saveBDay picks insert or update by the item's id, where an id of 0 means a new
 * row. getDateForCalendar turns a stored date into its next future occurrence for calendar events,
 * and the ns2 overloads pad values to two characters.
 */
package kz.lanlerix.aContacts.bday;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.Calendar;

import kz.lanlerix.aContacts.Utils;

public class BDayUtils {
	
	public static final String TAG = "aContactsBDayUtils"; 
	
	public static final String[] projection = new String[] {
		BDays.BDay._ID,
		BDays.BDay.DATE_TYPE,
		BDays.BDay.DATE,
		BDays.BDay.CONTACT_ID,
    };

    /**
     * Positions in projection, so their order must match the array above.
     */
    public static final int IDX_COLUMN_ID = 0;
    public static final int IDX_COLUMN_DATE_TYPE = 1;	
    public static final int IDX_COLUMN_DATE = 2;	
    public static final int IDX_COLUMN_CONTACT_ID = 3;	
	
	/**
	 * A plain holder; id 0 marks an item that has no row yet.
	 */
	public static class BDayItem{
    	public String type;
    	public long date;
    	public long contactID;
    	public long id;
    	
    	public BDayItem(String type, long date, long contactID, long id){
    		this.type = type;
    		this.date = date;
    		this.contactID = contactID;
    		this.id = id;
    	}
    	
    }
    
    public static BDayItem findBDay(ContentResolver contentResolver, long contactID, String type){
    	Cursor cur = null;
    	try{
			cur = contentResolver.query(BDays.BDay.CONTENT_URI, projection,
					BDays.BDay.CONTACT_ID+"=? and "+BDays.BDay.DATE_TYPE+"=?",
					new String[] { String.valueOf(contactID), type},
					BDays.BDay.DEFAULT_SORT_ORDER);
			// With several matching rows, the one that sorts first by stored date is returned;
			// with none, the result is null.
			if (!cur.moveToFirst()) return null;
			return new BDayItem(
					cur.getString(IDX_COLUMN_DATE_TYPE), cur.getLong(IDX_COLUMN_DATE), cur.getLong(IDX_COLUMN_CONTACT_ID), cur.getLong(IDX_COLUMN_ID));
    	} finally {
    		Utils.close(cur);        		
    	}
    }
    
    public static void saveBDay(Context context, BDayItem bdi){
    	// Id 0 means the item came from no stored row, so a new one is inserted.
    	if (bdi.id == 0)
    		insertBDay(context, bdi);
    	else
    		updateBDay(context, bdi);
    }
    
    public static void insertBDay(Context context, BDayItem bdi) {
		ContentValues values = new ContentValues();
		
		values.put(BDays.BDay.DATE_TYPE, bdi.type);
		values.put(BDays.BDay.DATE, bdi.date);
		values.put(BDays.BDay.CONTACT_ID, bdi.contactID);
		
        Uri uri = context.getContentResolver().insert(BDays.BDay.CONTENT_URI, values);
        String id = uri.getLastPathSegment();
        // The provider's id for the new row is the last path segment of the returned uri.
        if (!"0".equals(id))
        	Log.d(TAG, "Saved.");
    }	


	public static void updateBDay(Context context, BDayItem bdi) {
		ContentValues values = new ContentValues();
		values.put(BDays.BDay.DATE_TYPE, bdi.type);
		values.put(BDays.BDay.DATE, bdi.date);
		values.put(BDays.BDay.CONTACT_ID, bdi.contactID);
		
		// The row is addressed both by the id appended to the uri and by the _ID selection.
		Uri uriUpdate = ContentUris.withAppendedId(BDays.BDay.CONTENT_URI, bdi.id);
		
		int rowCount = context.getContentResolver().update(uriUpdate, values, BDays.BDay._ID+"=?", new String[]{String.valueOf(bdi.id)});
		if (rowCount > 0)
			Log.d(TAG, rowCount + " row(s) updated.");
	}
	
	public static void deleteBDay(Context context, long id) {
		int rowCount = context.getContentResolver().delete(ContentUris.withAppendedId(BDays.BDay.CONTENT_URI, id), BDays.BDay._ID+"=?",
				new String[]{String.valueOf(id)});
		Log.d(TAG, rowCount + " row(s) deleted.");
	}

	
	
	/**
	 * Writes every stored row to the debug log and returns nothing.
	 */
	public static void select(Context context) {
    	Cursor cur = null;
    	try{
			cur = context.getContentResolver().query(BDays.BDay.CONTENT_URI, projection,
				    null,
					null,
					BDays.BDay.DEFAULT_SORT_ORDER);
			if (!cur.moveToFirst()) return;
        	do {
				long contID = cur.getLong(IDX_COLUMN_CONTACT_ID);
     	        String type = cur.getString(IDX_COLUMN_DATE_TYPE);
        	    long dd = cur.getLong(IDX_COLUMN_DATE);
           	    Log.d(TAG, "contID="+contID+"; type="+type+"; date="+dd);
			} while (cur.moveToNext());        		
		} finally {
			Utils.close(cur);        		
		}		
	}


	/**
	 * Puts the stored month, day and time into the current year and adds one year if that moment
	 * has passed. A birthday whose day and hour this year are already over lands next year. With
	 * Calendar's default lenient mode, the 29th of February in a non-leap year rolls over to the
	 * 1st of March.
	 */
	public static long getDateForCalendar(long dt) {
    	Calendar calCur = Calendar.getInstance();
    	Calendar calDt = Calendar.getInstance();
		calDt.setTimeInMillis(dt);
		
		calCur.set(Calendar.MONTH, calDt.get(Calendar.MONTH));
		calCur.set(Calendar.DAY_OF_MONTH, calDt.get(Calendar.DAY_OF_MONTH));
		
		calCur.set(Calendar.HOUR_OF_DAY, calDt.get(Calendar.HOUR_OF_DAY));
		calCur.set(Calendar.MINUTE, calDt.get(Calendar.MINUTE));
		calCur.set(Calendar.SECOND, calDt.get(Calendar.SECOND));
		
		if (calCur.getTimeInMillis() < Calendar.getInstance().getTimeInMillis()){
			calCur.add(Calendar.YEAR, 1);
		}
		
    	return calCur.getTimeInMillis();
	}

	/**
	 * A one-character value such as 7 becomes "07"; longer text, including "-1", is left
	 * unchanged.
	 */
	public static String ns2(long v){
		String res = ""+v;
		if (res.length() == 1)
			res = "0" + res;
		return res;
	}

	public static String ns2(int v){
		String res = ""+v;
		if (res.length() == 1)
			res = "0" + res;
		return res;
	}

	public static String ns2(String v){
		String res = ""+v;
		if (res.length() == 1)
			res = "0" + res;
		return res;
	}


}

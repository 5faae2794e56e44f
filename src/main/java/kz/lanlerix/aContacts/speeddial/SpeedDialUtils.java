/*
 * Reads and writes speed-dial rows through the SpeedDials content provider and converts them to
 * and from SpeedDialItem. Every query uses the shared projection, so the IDX constants give each
 * column's cursor position, and each reader closes its cursor in finally, including on early
 * returns. saveSpeedDial is the write path the set screen uses: it looks up the slot with
 * findSpeedDialItem and updates that row when one exists, otherwise inserts, so saving into a
 * taken slot overwrites its entry rather than adding a second one.
 */
package kz.lanlerix.aContacts.speeddial;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import kz.lanlerix.aContacts.Utils;
import kz.lanlerix.aContacts.speeddial.SpeedDials.SpeedDial;

public class SpeedDialUtils {
    public static final String TAG = "SpeedDialUtils";
    /**
     * Column order for every query here and in the list activity; the IDX constants below are
     * positions in this array, so they must change together with it.
     */
    public static final String[] projection = new String [] {
    	SpeedDial._ID, 
    	SpeedDial.CONTACT_NAME, 
    	SpeedDial.PHONE_NUMBER, 
    	SpeedDial.CONTACT_ID, 
    	SpeedDial.SPEED_DIAL_NUMBER
    };
    
    public static final int IDX_COLUMN_ID                  = 0;
    public static final int IDX_COLUMN_CONTACT_NAME 	   = 1;
    public static final int IDX_COLUMN_PHONE_NUMBER        = 2;
    public static final int IDX_COLUMN_CONTACT_ID          = 3;
    public static final int IDX_COLUMN_SPEED_DIAL_NUMBER  = 4;

	/**
	 * Returns the entry stored in the given slot, or null if there is none; when several rows
	 * share the number, the first one the provider returns is used.
	 */
	public static SpeedDialItem getSpeedDialItem(ContentResolver contentResolver,
			int speedNumber) {
		String strWhere = SpeedDial.SPEED_DIAL_NUMBER + "=?";
    	Cursor cur       = null;
    	try {
	    	// The slot number is bound as a selection argument for the "=?" placeholder rather
	    	// than written into the SQL text.
	    	cur = contentResolver.query(SpeedDial.CONTENT_URI, projection, strWhere, new String[] {String.valueOf(speedNumber)}, SpeedDial.SPEED_DIAL_NUMBER);
	    	if (!cur.moveToFirst()) {
	    		return null;
	    	}
			String contactName = cur.getString(IDX_COLUMN_CONTACT_NAME);
			long contactID = cur.getLong(IDX_COLUMN_CONTACT_ID);
			String phoneNumber = cur.getString(IDX_COLUMN_PHONE_NUMBER);
			int speedDialNumber = cur.getInt(IDX_COLUMN_SPEED_DIAL_NUMBER);
			long id = cur.getLong(IDX_COLUMN_ID);
			return new SpeedDialItem(contactName, phoneNumber, speedDialNumber, contactID, id);
    	} finally {
    		Utils.close(cur);
    	}
	}

	/**
	 * Leaves _ID out of the values so the provider assigns it. A toast appears unless the returned
	 * URI ends in "0"; for example, an insert into slot 3 that returns .../speeddial/7 shows
	 * "Speed dial saved. 3.".
	 */
	public static void insertSpeedDialItem(Context context, SpeedDialItem sdi) {
    	ContentValues values = new ContentValues();
    	values.put(SpeedDial.CONTACT_NAME, sdi.contactName);
    	values.put(SpeedDial.CONTACT_ID, sdi.contactID);
    	values.put(SpeedDial.PHONE_NUMBER, sdi.phoneNumber);
    	values.put(SpeedDial.SPEED_DIAL_NUMBER, sdi.speedDialNumber);
    	Uri uri = context.getContentResolver().insert(SpeedDial.CONTENT_URI, values);
    	String id = uri.getLastPathSegment();
    	if (!"0".equals(id)) {
    		Toast.makeText(context, "Speed dial saved. "+ sdi.speedDialNumber +"." , Toast.LENGTH_SHORT).show();
    	}
	}

	/**
	 * Overwrites all four data columns of the row identified by sdi.id, both through the id
	 * appended to the URI and through the _ID=? selection; the slot number itself may change too.
	 */
	public static void updateSpeedDialItem(ContentResolver contentResolver, SpeedDialItem sdi) {
    	ContentValues values = new ContentValues();
    	values.put(SpeedDial.CONTACT_NAME, sdi.contactName);
    	values.put(SpeedDial.CONTACT_ID, sdi.contactID);
    	values.put(SpeedDial.PHONE_NUMBER, sdi.phoneNumber);
    	values.put(SpeedDial.SPEED_DIAL_NUMBER, sdi.speedDialNumber);
    	
    	Uri uriUpdate = ContentUris.withAppendedId(SpeedDial.CONTENT_URI, sdi.id);
    	String strWhere = SpeedDial._ID + "=?";
    	contentResolver.update(uriUpdate, values, strWhere, new String[] {String.valueOf(sdi.id)});
	}

	/**
	 * Removes the single row with the given provider id, using the same URI-plus-selection form as
	 * the update.
	 */
	public static void deleteSpeedDialItem(ContentResolver contentResolver, long id) {
    	Uri uriDel = ContentUris.withAppendedId(SpeedDial.CONTENT_URI, id);
    	String strWhere = SpeedDial._ID + "=?";
    	contentResolver.delete(uriDel, strWhere, new String[] {String.valueOf(id)});
	}

	/**
	 * Example: when slot 4 is the highest stored, this returns 5; with no rows it returns 0 + 1 =
	 * 1.
	 */
	public static int getNextSpeedDialNum(ContentResolver contentResolver) {
		return getLastSpeedDialNum(contentResolver) + 1;
	}
	
	/**
	 * Sorting by slot number in descending order puts the highest slot first; an empty table gives
	 * 0.
	 */
	public static int getLastSpeedDialNum(ContentResolver contentResolver) {
    	Cursor cur = null;
    	try {
	    	cur = contentResolver.query(SpeedDial.CONTENT_URI, projection, null, null, SpeedDial.SPEED_DIAL_NUMBER + " desc");
	    	if (!cur.moveToFirst()) {
	    		return 0;
	    	}
			return cur.getInt(IDX_COLUMN_SPEED_DIAL_NUMBER);
    	} finally {
    		Utils.close(cur);
    	}
    }

	/**
	 * Runs the same descending query as getLastSpeedDialNum but returns the whole top row, or null
	 * when the table is empty.
	 */
	public static SpeedDialItem getLastSpeedDialItem(ContentResolver contentResolver) {
    	Cursor cur = null;
    	try {
	    	cur = contentResolver.query(SpeedDial.CONTENT_URI, projection, null, null, SpeedDial.SPEED_DIAL_NUMBER + " desc");
	    	if (!cur.moveToFirst()) {
	    		return null;
	    	}
			int last_num      = cur.getInt(IDX_COLUMN_SPEED_DIAL_NUMBER);
			String contactName = cur.getString(IDX_COLUMN_CONTACT_NAME);
			String phoneNumber = cur.getString(IDX_COLUMN_PHONE_NUMBER);
			long contactID = cur.getLong(IDX_COLUMN_CONTACT_ID);
			long id = cur.getLong(IDX_COLUMN_ID);
			return new SpeedDialItem(contactName, phoneNumber, last_num, contactID, id);
    	} finally {
    		Utils.close(cur);
    	}
    }

	/**
	 * Looks up an entry by slot number and returns null when the slot is free; saveSpeedDial uses
	 * it to choose between update and insert.
	 */
	public static SpeedDialItem findSpeedDialItem(ContentResolver contentResolver, int speedDialNumber) {
    	Cursor cur = null;
    	try {
    		String strSelection = SpeedDial.SPEED_DIAL_NUMBER + "=?";
    		cur = contentResolver.query(SpeedDial.CONTENT_URI, projection, strSelection, new String[] {String.valueOf(speedDialNumber)}, SpeedDial.SPEED_DIAL_NUMBER);
	    	if (!cur.moveToFirst()) {
	    		return null;
	    	}
			int speedDialNum = cur.getInt(IDX_COLUMN_SPEED_DIAL_NUMBER);
			String contactName = cur.getString(IDX_COLUMN_CONTACT_NAME);
			String phoneNumber = cur.getString(IDX_COLUMN_PHONE_NUMBER);
			long contactID = cur.getLong(IDX_COLUMN_CONTACT_ID);
			long id = cur.getLong(IDX_COLUMN_ID);
			return new SpeedDialItem(contactName, phoneNumber, speedDialNum, contactID, id);
    	} finally {
    		Utils.close(cur);
    	}
    }

	/**
	 * Changes the caller's sdi by copying in the found row's id so the update hits that row.
	 * Example: if slot 3 is held by row 12, saving a new number for slot 3 sets sdi.id to 12 and
	 * overwrites row 12's name, contact id and phone.
	 */
	public static void saveSpeedDial(Context context, SpeedDialItem sdi) {
		SpeedDialItem sdiLast = SpeedDialUtils.findSpeedDialItem(context.getContentResolver(), sdi.speedDialNumber);
		if (sdiLast != null) {
			Log.d(TAG, "updateSpeedDialItem");
			sdi.id = sdiLast.id;
			updateSpeedDialItem(context.getContentResolver(), sdi);
		} else {
			Log.d(TAG, "insertSpeedDialItem");
			insertSpeedDialItem(context, sdi);
		}
	}
	
    /**
     * Mutable holder for one provider row, where id is the provider _ID. The constructor takes
     * name, phone, slot number, contact id and id in that order, which differs from the order the
     * fields are declared.
     */
    public static class SpeedDialItem {
        public String contactName;
    	public long contactID;
    	public String phoneNumber;
    	public int speedDialNumber;
    	public long id;
    	
    	public SpeedDialItem(String contactName, String phoneNumber, int speedDialNumber, long contactID, long id) {
    		this.contactName = contactName;
    		this.phoneNumber = phoneNumber;
    		this.speedDialNumber = speedDialNumber;
    		this.contactID = contactID;
    		this.id = id;
    	}
    }
    
}

/*
 * Reads and writes web info rows, each holding a service type, account, URL and owning contact id,
 * through the WebInfo content URI. The two findWebInfo overloads turn rows into WebInfoItem
 * objects. save chooses insert or update from the item's row id. getWebInfoList builds display
 * entries for a contact and pads them with "add <type>" placeholders.
 */
package kz.lanlerix.aContacts.meta;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;

import kz.lanlerix.aContacts.ContactViewActivity.NumbersEmailsHelper;
import kz.lanlerix.aContacts.Utils;

public class WebInfoUtils {
	public static final String TAG = "aContactsWebInfoUtils";
	
	/**
	 * These are positions in projection below, and every query here uses that projection.
	 * Reordering either one breaks every cursor read.
	 */
	public static final int IDX_COLUMN_ID = 0;
	public static final int IDX_COLUMN_ENTRY_TYPE = 1;
	public static final int IDX_COLUMN_ACCOUNT = 2;
	public static final int IDX_COLUMN_URL = 3;
	public static final int IDX_COLUMN_CONTACT_ID = 4;
	
	public static final String[] projection = new String[] {
		WebInfo.WebInfoEntry._ID,
		WebInfo.WebInfoEntry.ENTRY_TYPE, 
		WebInfo.WebInfoEntry.WEB_ACCOUNT,
		WebInfo.WebInfoEntry.WEB_URL,
		WebInfo.WebInfoEntry.CONTACT_ID
	};
	
	/**
	 * These are the types that getWebInfoList offers as placeholders, in this order.
	 */
	public static final String[] listTypes = {"facebook", "myspace", "twitter"};
	
	public static WebInfoItem findWebInfo(ContentResolver contentResolver, long contactID, String type) {
		Cursor cur = null;
		try {
			cur = contentResolver.query(WebInfo.WebInfoEntry.CONTENT_URI, 
					projection, 
					WebInfo.WebInfoEntry.CONTACT_ID + "=? and " + 
					WebInfo.WebInfoEntry.ENTRY_TYPE + "=?", 
					new String[] { String.valueOf(contactID), type }, 
					WebInfo.WebInfoEntry.ENTRY_TYPE);
			
			// If no row matches both the contact id and the type, this returns null. With several
			// matches, only the first in type order is returned. The finally block still hands the
			// cursor to Utils.close.
			if (!cur.moveToFirst()) return null;
			
			return new WebInfoItem(cur.getString(IDX_COLUMN_ENTRY_TYPE), 
					cur.getString(IDX_COLUMN_ACCOUNT), 
					cur.getString(IDX_COLUMN_URL),
					cur.getLong(IDX_COLUMN_CONTACT_ID),
					cur.getLong(IDX_COLUMN_ID));
			
		} finally {
			Utils.close(cur);
		}
	}
	
	public static ArrayList<WebInfoItem> findWebInfo(ContentResolver contentResolver, long contactID) {
		Cursor cur = null;
		ArrayList<WebInfoItem> list = new ArrayList<WebInfoItem>();
		try {
			cur = contentResolver.query(WebInfo.WebInfoEntry.CONTENT_URI, 
					projection, 
					WebInfo.WebInfoEntry.CONTACT_ID + "=?", 
					new String[] { String.valueOf(contactID) }, 
					WebInfo.WebInfoEntry.ENTRY_TYPE);
			
			// An empty result returns the empty list, never null.
			if (!cur.moveToFirst()) return list;
			
			do {
				list.add(new WebInfoItem(cur.getString(IDX_COLUMN_ENTRY_TYPE), 
					cur.getString(IDX_COLUMN_ACCOUNT), 
					cur.getString(IDX_COLUMN_URL),
					cur.getLong(IDX_COLUMN_CONTACT_ID),
					cur.getLong(IDX_COLUMN_ID)));
			} while (cur.moveToNext());
			
		} finally {
			Utils.close(cur);
		}
		
		return list;
	}
	
	public static void save(Context context, WebInfoItem wii) {
		// An id of 0 marks an item not yet stored; WebInfoSetActivity passes 0 when it loaded no
		// row for that service.
		if (wii.id == 0) {
			insertWebInfo(context, wii);
		} else {
			updateWebInfo(context, wii);
		}
	}
	
	public static void insertWebInfo(Context context, WebInfoItem wii) {
        ContentValues values = new ContentValues();
        values.put(WebInfo.WebInfoEntry.ENTRY_TYPE, wii.type);
        values.put(WebInfo.WebInfoEntry.WEB_ACCOUNT, wii.account);
        values.put(WebInfo.WebInfoEntry.WEB_URL, wii.url);
        values.put(WebInfo.WebInfoEntry.CONTACT_ID, wii.contactID);
        
		Uri uri = context.getContentResolver().insert(WebInfo.WebInfoEntry.CONTENT_URI, values);
		// The new row's id is read from the last segment of the returned URI, and only a value
		// other than "0" is logged.
		String id = uri.getLastPathSegment();
        if (!"0".equals(id)) {
        	Log.d(TAG, "Saved.");
        }
    }

    public static void updateWebInfo(Context context, WebInfoItem wii) {
        ContentValues values = new ContentValues();
        values.put(WebInfo.WebInfoEntry.ENTRY_TYPE, wii.type);
        values.put(WebInfo.WebInfoEntry.WEB_ACCOUNT, wii.account);
        values.put(WebInfo.WebInfoEntry.WEB_URL, wii.url);
        values.put(WebInfo.WebInfoEntry.CONTACT_ID, wii.contactID);
        
        // The id goes both into the URI and into the _ID selection argument.
        Uri uriUpdate = ContentUris.withAppendedId(WebInfo.WebInfoEntry.CONTENT_URI, wii.id);
        
        int i = context.getContentResolver().update(uriUpdate, values, 
        		WebInfo.WebInfoEntry._ID + "=?", new String[] { String.valueOf(wii.id) });
        
		if (i > 0) {
			Log.d(TAG, i + " row(s) updated.");
		}
    }
    
    public static void deleteWebInfo(Context context, long id) {
		int i = context.getContentResolver().delete(
    			ContentUris.withAppendedId(WebInfo.WebInfoEntry.CONTENT_URI, id), 
    			WebInfo.WebInfoEntry._ID + "=?", new String[] { String.valueOf(id) });
		
		// This is logged even when the count is 0.
		Log.d(TAG, i + " row(s) deleted.");
    }
    
    public static ArrayList<NumbersEmailsHelper> getWebInfoList(ContentResolver cr, long contactID) {
		Cursor cur = null;
		ArrayList<NumbersEmailsHelper> list = new ArrayList<NumbersEmailsHelper>();
		try {
			cur = cr.query(WebInfo.WebInfoEntry.CONTENT_URI, 
					projection, 
					WebInfo.WebInfoEntry.CONTACT_ID + "=?", 
					new String[] { String.valueOf(contactID) }, 
					WebInfo.WebInfoEntry.ENTRY_TYPE);
			
			if (cur.moveToFirst()) {
				do {
					// Each row becomes a display entry built from its account and type with
					// "webinfo" as the third argument. The URL is stored in label.
					NumbersEmailsHelper neh = new NumbersEmailsHelper(cur.getString(IDX_COLUMN_ACCOUNT), 
							cur.getString(IDX_COLUMN_ENTRY_TYPE), "webinfo");
					neh.label = cur.getString(IDX_COLUMN_URL);
					list.add(neh);
				} while(cur.moveToNext());
			}
			
			int size = listTypes.length;
			// Once there are as many entries as listTypes has names, no placeholders are added.
			// With fewer, each missing type is appended: for example, a stored twitter row alone
			// gives that row, then "add facebook", then "add myspace".
			if (list.size() >= size) return list;
			
			// add placeholder entries for web info types not yet set
			for (int i = 0; i < size; i++) {
				String type = listTypes[i];
				if (isPresent(type, list)) continue;
				
				list.add(new NumbersEmailsHelper("add " + type, type, "webinfo"));
			}
			
		} finally {
			Utils.close(cur);
		}
		
		return list;
	}
    
	public static boolean isPresent(String type, ArrayList<NumbersEmailsHelper> list) {
		for (NumbersEmailsHelper neh : list) {
			// This matches by exact, case-sensitive type name.
			if (neh.mType.equals(type)) return true;
		}
		
		return false;
	}
	
	/**
	 * A mutable holder for one row; the constructor takes id last, after contactID.
	 */
	public static class WebInfoItem {
		public long id;
		public long contactID;
		public String type;
		public String account;
		public String url;
		
		public WebInfoItem(String type, String account, String url, long contactID, long id) {
			this.type = type;
			this.account = account;
			this.url = url;
			this.contactID = contactID;
			this.id = id;
		}
	}
}

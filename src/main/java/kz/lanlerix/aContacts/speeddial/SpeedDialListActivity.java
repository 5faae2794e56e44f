/*
 * Shows the stored speed-dial entries in a list ordered by speed-dial number, calls an entry's
 * phone number when its row is tapped, and offers a context-menu delete. onCreate applies the
 * theme and row colours from shared preferences, then reload() queries the speed-dial provider,
 * copies every row into the nested adapter's list and installs that adapter. A delete goes through
 * SpeedDialUtils and then calls reload() again, so the list is rebuilt from the provider rather
 * than patched in place. The row colours sit in static fields that the static adapter reads
 * whenever it inflates a row.
 */
package kz.lanlerix.aContacts.speeddial;

import android.app.ListActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import kz.lanlerix.aContacts.ContactsCommonActivity;
import kz.lanlerix.aContacts.ContactsPrefs;
import kz.lanlerix.aContacts.R;
import kz.lanlerix.aContacts.TimeUtil;
import kz.lanlerix.aContacts.Utils;
import kz.lanlerix.aContacts.cr.CrashReportHandler;
import kz.lanlerix.aContacts.speeddial.SpeedDialUtils.SpeedDialItem;
import kz.lanlerix.aContacts.speeddial.SpeedDials.SpeedDial;

public class SpeedDialListActivity extends ListActivity implements AdapterView.OnItemClickListener {

	/**
	 * Text colour for the slot number and contact name of each row, loaded in onCreate from
	 * preferences with white as the default; it is static so the static nested adapter can read
	 * it.
	 */
	private static int COLOR_ROW1;
	/**
	 * Text colour for the phone-number line of each row, gray when the preference is unset.
	 */
	private static int COLOR_ROW2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CrashReportHandler.attach(this);
		SharedPreferences sp = getSharedPreferences("kz.lanlerix.aContacts_preferences", Context.MODE_PRIVATE);
		TimeUtil.initTimeSettings(getApplicationContext());
		// The theme name comes from the theme_pref preference, with "empty" passed when none is
		// stored; the style is applied before reload() causes any list views to be built.
		setTheme(ContactsCommonActivity.initTheme(getResources(), sp.getString("theme_pref", "empty")));
		// Reads windowBackground from the theme just applied and stores it in a static shared with
		// ContactsCommonActivity; the list uses it below when the wallpaper is not the background.
		ContactsCommonActivity.windowBackgroundRes = Utils.getAttrValueRes(this.getTheme().obtainStyledAttributes(ContactsCommonActivity.btnAttrs), ContactsCommonActivity.btnAttrs, R.attr.windowBackground);		
		COLOR_ROW1 = sp.getInt("foreground_color1_pref", Color.WHITE);
		COLOR_ROW2 = sp.getInt("foreground_color2_pref", Color.GRAY);
		// The row colours are assigned above first, because the adapter reads them each time it
		// inflates a row.
		reload();
		ListView listView = getListView();
		// A cache colour hint of 0 (transparent) keeps the list from painting a solid colour over
		// the wallpaper or themed background while it scrolls.
		listView.setCacheColorHint(0);
		if (ContactsCommonActivity.isWallpaperAsBG) {
			listView.setBackgroundDrawable(getWallpaper());
		} else {
			listView.setBackgroundResource(ContactsCommonActivity.windowBackgroundRes);
		}		
		listView.setOnItemClickListener(this);
		// Lets long-pressed rows open a context menu, which onCreateContextMenu fills.
		listView.setOnCreateContextMenuListener(this);
	}
	
	/**
	 * Queries all speed dials sorted by slot number, hands the cursor to the activity to manage
	 * over its lifecycle, and installs a new adapter filled from it. Each call makes a new cursor
	 * and adapter instead of reusing the previous ones.
	 */
	public void reload() {
		Cursor c = getContentResolver().query(SpeedDial.CONTENT_URI, SpeedDialUtils.projection, null, null, SpeedDial.SPEED_DIAL_NUMBER);
		startManagingCursor(c);
		MyAdapter mAdapter = new MyAdapter(getApplicationContext());
		mAdapter.fillFromCursor(c);
		setListAdapter(mAdapter);
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Item id 1 is the delete action that onContextItemSelected matches.
		menu.add(0, 1, 0, R.string.msg_delete);
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean ret = false;
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		// The adapter item at the long-pressed position supplies the provider row id used for the
		// delete.
		SpeedDialItem sdi = (SpeedDialItem) getListAdapter().getItem(info.position);
		switch (item.getItemId()) {
			case 1:
				SpeedDialUtils.deleteSpeedDialItem(getContentResolver(), sdi.id);
				// Rebuilds the list so the deleted row disappears; the adapter holds a copy and
				// never sees provider changes by itself.
				reload();
				ret = true;
				break;
		}
		return ret;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		if (position >=0) {
			SpeedDialItem sdi = (SpeedDialItem) getListAdapter().getItem(position);
			// Entries with a null or empty phone number do nothing on tap.
			if (!TextUtils.isEmpty(sdi.phoneNumber)) {
				Utils.doCall(getApplicationContext(), sdi.phoneNumber);
			}
		}
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-applies the app's language setting after a configuration change.
		ContactsPrefs.updateConfigLang(getApplicationContext());
	}

	/**
	 * Holds a copy of the cursor rows in list and keeps no reference to the cursor, so later
	 * provider changes show only after reload() builds a new adapter.
	 */
	protected static class MyAdapter extends BaseAdapter implements ListAdapter {

		private LayoutInflater mInflater;
	    ArrayList<SpeedDialItem> list = new ArrayList<SpeedDialItem>();

	    public MyAdapter(Context context) {
	        mInflater = LayoutInflater.from(context);
	    }
	    /**
	     * Clears list and then copies every row; a null or empty cursor leaves it empty. The IDX
	     * constants match the order of SpeedDialUtils.projection, which reload() uses for its
	     * query.
	     */
	    public void fillFromCursor(Cursor cur) {
	    	list.clear();
	    	if (cur != null && cur.moveToFirst()) {
	    		do {
	    			String contactName = cur.getString(SpeedDialUtils.IDX_COLUMN_CONTACT_NAME);
	    			String phoneNumber = cur.getString(SpeedDialUtils.IDX_COLUMN_PHONE_NUMBER);
	    			int speedDialNum = cur.getInt(SpeedDialUtils.IDX_COLUMN_SPEED_DIAL_NUMBER);
	    			long id = cur.getLong(SpeedDialUtils.IDX_COLUMN_ID);
	    			long contactID = cur.getLong(SpeedDialUtils.IDX_COLUMN_CONTACT_ID);
	    			SpeedDialItem cbi = new SpeedDialItem(contactName, phoneNumber, speedDialNum, contactID, id);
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
	        // The row id is the position, not the provider id; deletes take the id field of the
	        // item instead.
	        return position;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        ViewHolder holder;
	        // A row is inflated only when none is recycled; its colours are set once and its views
	        // are cached in a holder kept as the tag, so a recycled row only gets new text below.
	        if (convertView == null) {
	            convertView = mInflater.inflate(R.layout.list_item_speeddial, null);
	            holder = new ViewHolder();
	            holder.textSpeedDialNum = (TextView) convertView.findViewById(R.id.tvSpeedDialNum);
	            holder.textSpeedDialNum.setTextColor(COLOR_ROW1);
	            
	            holder.textContactName = (TextView) convertView.findViewById(R.id.tvSpeedDialContactName);
	            holder.textContactName.setTextColor(COLOR_ROW1);
	            
	            holder.textPhoneNumber = (TextView) convertView.findViewById(R.id.tvSpeedDialPhone);
	            holder.textPhoneNumber.setTextColor(COLOR_ROW2);
	            
	            convertView.setTag(holder);
	        } else {
	            holder = (ViewHolder) convertView.getTag();
	        }
	        SpeedDialItem cbi = list.get(position);
	        // The int is joined with "" to pass a String, since setText with an int would treat it
	        // as a string resource id.
	        holder.textSpeedDialNum.setText(cbi.speedDialNumber + "");
	        holder.textContactName.setText(cbi.contactName);
	        holder.textPhoneNumber.setText(cbi.phoneNumber);
	        return convertView;
	    }

		/**
		 * Keeps the three TextViews of one row so that findViewById runs only when the row is
		 * inflated.
		 */
		static class ViewHolder {
			TextView textSpeedDialNum;
			TextView textContactName;
			TextView textPhoneNumber;
		}

	}
}

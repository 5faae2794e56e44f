/*
 * An activity that lists the distinct first letters of contact names in a grid, read from the
 * legacy Contacts.People provider. Tapping a letter either returns it to a calling activity as the
 * result intent's action, or opens ContactsCommonActivity with the letter in the paramWhereABC
 * extra. Long-pressing a cell offers a home-screen shortcut that carries the same extra. Theme,
 * background and two text colors come from shared preferences; the colors are kept in static
 * fields, which the static adapter reads when it draws each cell.
 */
package kz.lanlerix.aContacts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Contacts;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import kz.lanlerix.aContacts.cr.CrashReportHandler;

public class AlphabetActivity extends Activity 
    implements AdapterView.OnItemClickListener {
	private static final int mNumColumns = 5;
    private GridView grid = null;

	/**
	 * Built by loadAlphabetFromContacts and passed to the adapter by reference, so it must be
	 * filled before setAdapter.
	 */
	private ArrayList<String> mDistinctThumbABCs;
	
	/**
	 * Static so that the static MyAdapter can read them: the first color is used for Latin letters
	 * and the second for everything else.
	 */
	private static int COLOR_ROW1;
	private static int COLOR_ROW2;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences sp = getSharedPreferences("kz.lanlerix.aContacts_preferences", Context.MODE_PRIVATE);
		// The theme is set before setContentView so the inflated views use it.
		setTheme(ContactsCommonActivity.initTheme(getResources(), sp.getString("theme_pref", "empty")));
		boolean isWallpaperAsBG = sp.getBoolean("wallpaper_as_background_pref", false);
		// Writes a static field of ContactsCommonActivity, which is shared with that class and is
		// also read here for the grid background.
		ContactsCommonActivity.windowBackgroundRes = Utils.getAttrValueRes(getTheme()
				.obtainStyledAttributes(ContactsCommonActivity.btnAttrs), ContactsCommonActivity.btnAttrs, R.attr.windowBackground);
		loadAlphabetFromContacts();
		setContentView(R.layout.alphabet_grid);
		CrashReportHandler.attach(this);
		grid = (GridView) findViewById(R.id.alphabet_grid);
		grid.setNumColumns(mNumColumns);
		grid.setAdapter(new MyAdapter(AlphabetActivity.this, mDistinctThumbABCs));
		grid.setOnItemClickListener(this);
		grid.setOnCreateContextMenuListener(this);
		if(isWallpaperAsBG)
			grid.setBackgroundDrawable(getWallpaper());
		else
			grid.setBackgroundResource(ContactsCommonActivity.windowBackgroundRes);
		// Assigned after setAdapter, which still works because cells are drawn only after onCreate
		// returns.
		COLOR_ROW1 = sp.getInt("foreground_color1_pref", Color.WHITE);
		COLOR_ROW2 = sp.getInt("foreground_color2_pref", Color.GRAY);
	}
	
	public void loadAlphabetFromContacts() {
		Cursor cursor = null;
		// Each call starts with a new list, and the adapter keeps only the list it was given.
		mDistinctThumbABCs = new ArrayList<String>();
		boolean isRusLocale = false;
		// Matched against the language code, which is the same whatever language names are shown in.
		if( "ru".equals(Locale.getDefault().getLanguage())) {
			isRusLocale = true;
		}
		ArrayList<String> ruList = new ArrayList<String>();
		try {
			cursor = getContentResolver().query(Contacts.People.CONTENT_URI, new String[] { Contacts.People.NAME }, null,
					null, Contacts.People.NAME + " ASC");
			// With no cursor or no rows the list stays empty and the grid shows nothing.
			if (cursor != null && cursor.moveToFirst()) {
				do {
					try {
						String strContName = cursor.getString(0);
						// A name made only of spaces passes this check, but trim leaves it empty,
						// so substring throws; the inner catch logs the error and skips that
						// contact.
						if (!TextUtils.isEmpty(strContName)) {
							strContName = strContName.trim().substring(0, 1).toUpperCase(); // capitalize first letter!
							// In a Russian locale, Cyrillic initials between 'А' and 'я' are
							// collected separately, and all other initials go to the main list.
							if (isRusLocale && strContName.charAt(0) >= 'А' && strContName.charAt(0) <= 'я') {
								if (!ruList.contains(strContName))
									ruList.add(strContName);
							} else {
								if (!mDistinctThumbABCs.contains(strContName))
									mDistinctThumbABCs.add(strContName);
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} while (cursor.moveToNext());
				// Cyrillic letters are placed before the rest while keeping the query's sort
				// order. For example, names Анна, bob and Иван give [А, И, B].
				mDistinctThumbABCs.addAll(0, ruList);
			}
		} finally {
			// Runs in finally, so the cursor is handed to Utils.close even when the query or the
			// loop throws.
			Utils.close(cursor);
		}
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The result carries the letter as the intent action; it only matters when an activity
		// started this one for a result.
		setResult(RESULT_OK, new Intent().setAction((String) ((TextView) view).getText()));
		// getCallingActivity is non-null only when this activity was started for a result, so the
		// letter is returned. Otherwise this screen opens the contact list itself, filtered by the
		// letter.
		if(getCallingActivity() != null)
			finish();
		else {
			Intent intentLaunch = new Intent().setClass(getApplicationContext(), ContactsCommonActivity.class);
			intentLaunch.putExtra("paramWhereABC", ((TextView) view).getText());
			intentLaunch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intentLaunch);
			finish();
		}
	}
	
	@Override
    public void onConfigurationChanged (Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	ContactsPrefs.updateConfigLang(getApplicationContext());
    }
    
    private static class MyAdapter extends BaseAdapter {
        public MyAdapter(Context context, ArrayList<String> thumbABCs) {
            mContext = context;
			mThumbABCs = thumbABCs;
        }

        public int getCount() {
			return mThumbABCs.size();
        }

        public Object getItem(int position) {
			return mThumbABCs.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            TextView letterView;
            if (convertView == null) {
                letterView = new TextView(mContext);
                letterView.setGravity(Gravity.CENTER);
                letterView.setTextSize(40);
            } else {
                letterView = (TextView) convertView;
            }

            String alphabet = mThumbABCs.get(position);
            letterView.setText(alphabet);
            // Digits, symbols and Cyrillic initials fail the Latin pattern, so "B" gets the first
            // color while "И" and "5" get the second.
            if(!alphabet.matches("[a-zA-Z]+")) // to give visual difference
            	letterView.setTextColor(COLOR_ROW2);
            else
            	letterView.setTextColor(COLOR_ROW1);
            return letterView;
        }

        private Context mContext;
        private ArrayList<String> mThumbABCs;
    }
	
	private static final int MENU_ADD_SHORTCUT =  1;
    @Override
	public void onCreateContextMenu(ContextMenu cMenu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		cMenu.add(0, MENU_ADD_SHORTCUT, 0, R.string.menu_add_shortcut);
	}
    @Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean retVal = true;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The position from the long-press menu info selects the letter from the adapter.
		String selectedABC = (String) grid.getAdapter().getItem(info.position);
		switch (item.getItemId()) {
			case MENU_ADD_SHORTCUT:
				createShortcut(selectedABC);
				break;
			default:
				retVal = false;
		}
		return retVal;
	}
	
	/**
	 * The shortcut launches ContactsCommonActivity with the same paramWhereABC extra as a tap, and
	 * uses the letter as its label.
	 */
	public void createShortcut(String selectedABC) {
		Intent intentShortcut = new Intent();
        Intent intentLaunch = new Intent().setClass(this, ContactsCommonActivity.class);
        intentLaunch.putExtra("paramWhereABC", selectedABC);
        intentShortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intentLaunch);
        intentShortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, selectedABC);
        intentShortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(this, R.drawable.icon));
        // Broadcast to the launcher's install-shortcut action; the shortcut is created by the
        // launcher that receives it.
        intentShortcut.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        sendBroadcast(intentShortcut);
	}
}

/*
 * Lists the distinct company names found in the contacts organizations table and lets the user
 * pick one. onCreate applies the theme and background, loads the names on the main thread, then
 * starts a worker thread that fills each entry's count with a query per company and posts
 * mUpdateResults to mHandler to refresh the visible rows. Picking a company interrupts that worker
 * and either returns the name to a calling activity or, when there is no caller, opens
 * ContactsCommonActivity filtered by that company. mCompanyList is shared by both threads: the
 * worker writes counts while the adapter reads the same objects to draw rows.
 */
package kz.lanlerix.aContacts;

import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Contacts;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import kz.lanlerix.aContacts.cr.CrashReportHandler;

public class CompanyActivity extends ListActivity
        implements AdapterView.OnItemClickListener {

    /**
     * Built as a field while the activity is constructed, so it posts to the main thread, where
     * view updates must run.
     */
    final Handler mHandler = new Handler();
    final Runnable mUpdateResults = new Runnable() {
        public void run() {
            updateCountInUi();
        }
    };
    /**
     * Starts a fresh counting pass through reloadCounts when posted.
     */
    final Runnable mReloadCounts = new Runnable() {
        public void run() {
            reloadCounts();
        }
    };
    /**
     * The same list object backs mAdapter, so count changes show once rows are redrawn.
     */
    ArrayList<GroupHelper> mCompanyList;
    ArrayAdapter<GroupHelper> mAdapter;
    /**
     * Holds only the latest worker; an earlier one started by another call can no longer be
     * interrupted through it.
     */
    private Thread mThread;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences sp = getSharedPreferences("kz.lanlerix.aContacts_preferences", MODE_PRIVATE);
        // The theme is set before setContentView so the inflated layout uses it.
        setTheme(ContactsCommonActivity.initTheme(getResources(), sp.getString("theme_pref", "empty")));
        boolean isWallpaperAsBG = sp.getBoolean("wallpaper_as_background_pref", false);

        // Resolves the window background from the theme just applied, so it has to follow
        // setTheme.
        ContactsCommonActivity.windowBackgroundRes = Utils.getAttrValueRes(getTheme().obtainStyledAttributes(ContactsCommonActivity.btnAttrs), ContactsCommonActivity.btnAttrs, R.attr.windowBackground);

        setContentView(R.layout.groups_layout);

        CrashReportHandler.attach(this);

        ListView listView = getListView();
        listView.setOnItemClickListener(this);
        listView.setOnCreateContextMenuListener(this);
        // A zero cache color hint is transparent, letting the wallpaper or theme background show
        // while the list scrolls.
        listView.setCacheColorHint(0);

        if (isWallpaperAsBG) {
            listView.setBackgroundDrawable(getWallpaper());
        } else {
            listView.setBackgroundResource(ContactsCommonActivity.windowBackgroundRes);
        }

        mCompanyList = loadCompanyList();

        // Set an adapter for the list
        mAdapter = new ArrayAdapter<GroupHelper>(this,
                R.layout.list_item, mCompanyList);
        setListAdapter(mAdapter);

        startLoadCounts();
    }

    /**
     * Rows come back sorted by company; empty names are skipped and repeated names are kept once,
     * with the id of the first row seen and a count of 0. Rows "Acme", "Acme" and "" give one
     * entry, "Acme (0)". The duplicate check scans the list linearly for each row.
     */
    public ArrayList<GroupHelper> loadCompanyList() {

        Cursor cursor = null;
        ArrayList<GroupHelper> companyList = new ArrayList<GroupHelper>();
        try {
            cursor = getContentResolver().query(Contacts.Organizations.CONTENT_URI,
                    new String[]{
                            Contacts.Organizations.COMPANY,
                            Contacts.Organizations._ID}, null, null,
                    Contacts.Organizations.COMPANY);
            if (cursor.moveToFirst()) {
                String companyName;
                int companyID;
                do {
                    companyName = cursor.getString(0);
                    companyID = cursor.getInt(1);
                    if (!TextUtils.isEmpty(companyName) && !isCompanyInList(companyList, companyName)) {
                        companyList.add(new GroupHelper(0, companyName, companyID));
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            Utils.close(cursor);
        }
        return companyList;
    }


    /**
     * Each call creates and starts a new thread and stores it in mThread.
     */
    protected void startLoadCounts() {

        mThread = new Thread() {
            @Override
            public void run() {
                // The interrupt in onItemClick cuts the loop short.
                for (GroupHelper gh : mCompanyList) {
                    // Interruption is checked only between companies; a query already running
                    // completes first.
                    if (isInterrupted()) return;
                    gh.count = getContactsCountByCompany(gh.groupName);
                }
                // The UI is refreshed once, after every count is set; an interrupted run returns
                // early and posts nothing.
                mHandler.post(mUpdateResults);
            }
        };

        mThread.start();
    }


    public void updateCountInUi() {
        ListView list = getListView();
        // Only rows now on screen are refreshed. Child i shows list item first + i; other rows
        // pick up counts when they are next drawn.
        int first = list.getFirstVisiblePosition();
        int size = list.getChildCount();
        for (int i = 0; i < size; i++) {
            // The cast relies on each row of list_item being a TextView. With first visible
            // position 10, child 2 shows item 12.
            TextView tv = (TextView) list.getChildAt(i);
            tv.setText(mCompanyList.get(first + i).toString());
        }
    }

    public void reloadCounts() {
        startLoadCounts();
    }

    /**
     * Counts organization rows whose company equals the name exactly. An empty or null name, or
     * any exception from the query, yields 0.
     */
    public int getContactsCountByCompany(String company) {
        Cursor cursor = null;
        try {
            if (!TextUtils.isEmpty(company)) {
                cursor = getContentResolver().query(Contacts.Organizations.CONTENT_URI,
                        new String[]{Contacts.Organizations._ID}, Contacts.Organizations.COMPANY + "=?", new String[]{
                        company}, Contacts.Organizations.COMPANY);
                return cursor.getCount();
            }
        } catch (Exception ex) {
            Log.e("aContacts", "error in getContactsCountByCompany# " + ex.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }
        return 0;
    }

    /**
     * Uses exact, case-sensitive equals, so "Acme" and "acme" count as different companies.
     */
    public boolean isCompanyInList(ArrayList<GroupHelper> list, String company) {
        int size = list.size();
        for (int i = 0; i < size; i++) {
            if (company.equals(list.get(i).groupName)) return true;
        }
        return false;
    }

    /**
     * Builds a where clause from the person ids of every organization row with that company; ids 3
     * and 7 give "people._id in (3,7)". With no matching rows it returns an empty string.
     */
    public static String getContactsIdByCompany(ContentResolver cr, String company) {

        Cursor cur = null;
        try {
            cur = cr.query(Contacts.Organizations.CONTENT_URI,
                    new String[]{Contacts.Organizations.PERSON_ID},
                    Contacts.Organizations.COMPANY + "=?", new String[]{
                    company}, null);
            if (!cur.moveToFirst()) return "";

            StringBuilder strIDs = new StringBuilder();
            do {
                strIDs.append(cur.getLong(0)).append(",");
            } while (cur.moveToNext());

            // The loop appends a comma after each id, so the last character is always a comma and
            // is cut off here.
            return "people._id in (" + (strIDs.toString().endsWith(",") ? strIDs.toString().substring(0, strIDs.toString().length() - 1) : strIDs.toString()) + ")";
        } finally {
            Utils.close(cur);
        }
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Stops the counting thread so it does not keep querying after this activity finishes.
        if (mThread != null) {
            mThread.interrupt();
        }
        // The chosen name is sent both as the intent action and as the "selectedCompany" extra.
        setResult(RESULT_OK,
                new Intent().setAction(mAdapter.getItem(position).groupName).
                        putExtra("selectedCompany", mAdapter.getItem(position).groupName));
        // A calling activity exists only when this screen was started for a result; otherwise the
        // filtered contacts list is launched directly.
        if (getCallingActivity() != null) {
            finish();
        } else {
            Intent intentLaunch = new Intent().setClass(getApplicationContext(), ContactsCommonActivity.class);
            intentLaunch.putExtra("paramWhereORG", mAdapter.getItem(position).groupName);
            // The new-task flag is set because the launch goes through the application context
            // rather than the activity.
            intentLaunch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intentLaunch);
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the app's language setting after a configuration change.
        ContactsPrefs.updateConfigLang(getApplicationContext());
    }

    /**
     * Holds one list row; count is written by the counting thread and read by the adapter.
     */
    static class GroupHelper {
        public int count;
        public long groupID;
        public String groupName;

        public GroupHelper(int count, String groupName, long groupID) {
            this.count = count;
            this.groupID = groupID;
            this.groupName = groupName;
        }

        @Override
        public String toString() {
            return groupName + " (" + count + ")";
        }
    }
}

/*
 * Shows the contact groups of the old Contacts provider as a list, each row reading "name
 * (count)", and offers actions that act on every member of a group. onCreate loads the groups into
 * mGroupsList, which is the same list the ArrayAdapter draws from. A worker thread then fills in
 * the member counts and posts back through mHandler to redraw the visible rows. Tapping a row
 * either returns the group to the calling activity or opens ContactsCommonActivity filtered by
 * that group. A long press opens a context menu whose choice is stored in mCurrentGroup, and the
 * later dialogs, onActivityResult and setRingtoneGroup read it from there. The slower bulk updates
 * run on their own threads and report back through mHandler or runOnUiThread.
 */
package kz.lanlerix.aContacts;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Contacts;
import android.provider.Contacts.GroupMembership;
import android.provider.Contacts.People;
import android.telephony.gsm.SmsManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import kz.lanlerix.aContacts.cr.CrashReportHandler;
import kz.lanlerix.aContacts.vc.ContactList;
import kz.lanlerix.aContacts.vc.ContactVCModel;

/**
 * Implements OnItemClickListener so that taps on list rows reach onItemClick. onCreate also
 * registers the activity as the list's context-menu creator, so long presses reach
 * onCreateContextMenu.
 */
public class GroupContactActivity extends ListActivity implements AdapterView.OnItemClickListener {

    private static final String TAG = "GroupContactActivity";

    /**
     * This is the adapter's backing list, not a copy, so mAdapter.add and mAdapter.remove change
     * it as well. The count thread writes count into its elements from off the main thread.
     */
    ArrayList<GroupHelper> mGroupsList;
    ArrayAdapter<GroupHelper> mAdapter;
    /**
     * Set in onContextItemSelected from the row that was long-pressed. Dialog callbacks,
     * onActivityResult and setRingtoneGroup read it later, after the menu has closed.
     */
    private GroupHelper mCurrentGroup;
    /**
     * Holds the most recently started worker: the count thread or a voicemail thread. Each new
     * start overwrites it, and onItemClick interrupts only the thread held here.
     */
    private Thread mThread;
    /**
     * Request code for the photo crop result. It differs from ContextMenuSetRingtone, which
     * onActivityResult also uses as a request code.
     */
    private static final int PHOTO_PICKED_WITH_DATA = 3021;

    // Main Options
    public static final int MENU_NEW_GROUP = Menu.FIRST;
    // Context Menu
    private static final int ContextMenuDel = Menu.FIRST + 1;
    /**
     * Context item ids count up from Menu.FIRST + 1, so none of them collides with MENU_NEW_GROUP.
     */
    private static final int ContextMenuSendMail = Menu.FIRST + 2;
    private static final int ContextMenuSendSMS = Menu.FIRST + 3;
    /**
     * This id is also passed as the request code to the ringtone picker. onActivityResult matches
     * its result by this value.
     */
    private static final int ContextMenuSetRingtone = Menu.FIRST + 4;
    private static final int ContextMenuSetDefRingtone = Menu.FIRST + 5;
    private static final int ContextMenuSendGroup = Menu.FIRST + 6;
    private static final int ContextMenuRemoveAllFromGroup = Menu.FIRST + 7;
    private static final int ContextMenuCreateShortCut = Menu.FIRST + 8;
    private static final int ContextMenuEdit = Menu.FIRST + 9;
    private static final int ContextMenuRemoveGroupFromPhonebook = Menu.FIRST + 10;
    private static final int ContextMenuSendCallsToVoicemail = Menu.FIRST + 11;
    private static final int ContextMenuCancelCallsToVoicemail = Menu.FIRST + 12;
    private static final int ContextMenuSetPhoto = Menu.FIRST + 13;

    /**
     * renameGroup and deleteGroup refuse any group whose name contains the first or second of
     * these strings. The check uses contains, so a longer name that includes either one is refused
     * too.
     */
    public static final String GROUP_ANDROID_STARRED = "Starred in Android";
    public static final String GROUP_MY_CONTACTS = "My Contacts";
    public static final String GROUP_ARCHIVE = "Archive";

    /**
     * The field is static, so the value read by the most recently created instance applies to
     * every instance.
     */
    private static int COLOR_ROW1;

    /**
     * Created when the activity is constructed on the main thread, so Runnables posted to it from
     * worker threads run on the main thread.
     */
    final Handler mHandler = new Handler();
    /**
     * Posted by the count thread once its pass ends. It redraws the visible rows with the new
     * counts.
     */
    final Runnable mUpdateResults = new Runnable() {
        public void run() {
            updateCountInUi();
        }
    };
    /**
     * Posted after clearGroup finishes, so the counts are loaded again once the memberships are
     * gone.
     */
    final Runnable mReloadCounts = new Runnable() {
        public void run() {
            reloadCounts();
        }
    };

    public interface addToGroupListener {
        void addContactToGroup(long contactID);

        void deleteContactFromGroup(long contactID);
    }

    /**
     * The theme is applied before setContentView because a theme only takes effect for views
     * inflated after it is set.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // preferences
        SharedPreferences sp = getSharedPreferences("kz.lanlerix.aContacts_preferences", MODE_PRIVATE);
        // The theme preference value is passed to ContactsCommonActivity.initTheme, and the theme
        // it returns becomes this activity's theme. The default is "empty" when the preference is
        // unset.
        this.setTheme(ContactsCommonActivity.initTheme(this.getResources(), sp.getString("theme_pref", "empty")));
        boolean isWallpaperAsBG = sp.getBoolean("wallpaper_as_background_pref", false);
        // END
        ContactsCommonActivity.windowBackgroundRes = Utils.getAttrValueRes(this.getTheme().obtainStyledAttributes(ContactsCommonActivity.btnAttrs), ContactsCommonActivity.btnAttrs, R.attr.windowBackground);
        // The layout must be set before getListView below, because ListActivity finds its list
        // inside the content view.
        setContentView(R.layout.groups_layout);
        CrashReportHandler.attach(this);

        ListView listView = getListView();
        listView.setOnItemClickListener(this); // on click
        listView.setOnCreateContextMenuListener(this); // on long click
        listView.setCacheColorHint(0); // for removing the black background during scrolling
        // With the wallpaper preference set, the list is drawn over the device wallpaper.
        // Otherwise it uses the theme's window background resource, which was stored in
        // ContactsCommonActivity.windowBackgroundRes just above.
        if (isWallpaperAsBG) listView.setBackgroundDrawable(this.getWallpaper());
        else listView.setBackgroundResource(ContactsCommonActivity.windowBackgroundRes);

        // загрузим группы
        mGroupsList = loadGroupContacts();

        // ArrayAdapter connect the listview (just TextView in each list item) with a specified array
        mAdapter = new ArrayAdapter<GroupHelper>(this, R.layout.list_item, mGroupsList);
        // The adapter is attached before the counts start loading, so the count thread's final
        // post finds rows to redraw.
        setListAdapter(mAdapter); // ListView

        // White is the default when the preference is unset.
        COLOR_ROW1 = sp.getInt("foreground_color1_pref", Color.WHITE);
        // Runs last, after mGroupsList is filled, because the thread walks that list once and
        // stops.
        startLoadCounts(); // запущ. процесс асинхронной загрузки счетчиков контактов при старте Activity
    }

    /**
     * Queries every group sorted by name and keeps only rows whose name is not empty; each kept
     * row gets a count of 0. For example, the rows ("Family", 3) and ("", 5) give one GroupHelper:
     * Family with id 3 and count 0. When the query returns null, the result is an empty list.
     */
    public ArrayList<GroupHelper> loadGroupContacts() {
        Cursor cursor = null;
        ArrayList<GroupHelper> groupsList = new ArrayList<GroupHelper>();
        try { // for group contacts
            cursor = getContentResolver().query(Contacts.Groups.CONTENT_URI,
                    new String[]{
                            Contacts.Groups.NAME,
                            Contacts.People._ID,
                    },
                    null, // No WHERE condition
                    null, // No WHERE condition
                    "name"); // Order-by clause (ascending by name)
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String groupName = cursor.getString(0);
                    // The group's _ID is read as an int and widened to long in GroupHelper, so ids
                    // above the int range would not survive this step.
                    int groupID = cursor.getInt(1);

                    if (!TextUtils.isEmpty(groupName)) {
                        groupsList.add(new GroupHelper(0, groupName, groupID));
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            // The cursor is closed even if reading it throws.
            Utils.close(cursor);
        }
        return groupsList;
    }

    protected void startLoadCounts() {
        // Counts are filled in place on the shared GroupHelper objects, so the adapter's rows show
        // them once updateCountInUi or a later notify redraws them. Until then each group shows a
        // count of 0 from loadGroupContacts. The loop walks a copy of the list, which the adapter
        // changes on the main thread when a group is created or deleted.
        mThread = new Thread() {
            public void run() {
                // Interruption is checked once per group, so an interrupt from onItemClick takes
                // effect between two count queries. When it does, the final post is skipped.
                for (GroupHelper gh : new ArrayList<GroupHelper>(mGroupsList)) {
                    if (isInterrupted()) return;
                    gh.count = getContactsCountByGroup(gh.groupName);
                }

                // Only the final redraw is posted. Counts that change in the middle of the pass
                // stay hidden until this runs.
                mHandler.post(mUpdateResults);
            }
        };
        mThread.start();
    }

    /**
     * Rewrites only the rows that are on screen. For example, with the first visible position at 4
     * and three child views, items 4, 5 and 6 are redrawn. Rows that are off screen show the new
     * counts when the adapter binds them again.
     */
    public void updateCountInUi() {
        // child views start at the first visible position of the list
        ListView list = getListView();
        int first = list.getFirstVisiblePosition();
        for (int i = 0, size = list.getChildCount(); i < size; i++)
            ((TextView) list.getChildAt(i)).setText(mGroupsList.get(first + i).toString());
    }

    /**
     * Each call starts a new count thread. Earlier threads are not stopped here, and mThread ends
     * up pointing to the newest one.
     */
    public void reloadCounts() {
        startLoadCounts();
    }

    /**
     * The count is the number of rows returned from the URI that ContactList.buildUserGroupUris
     * builds for the name, or 0 when the query returns null. It is called both on the count thread
     * and on the main thread from deleteGroup.
     */
    public int getContactsCountByGroup(String groupName) {
        Cursor cursor = null;
        try {
            cursor = getContentResolver()
                    .query(ContactList.buildUserGroupUris(groupName),
                            new String[]{People._ID},
                            null, null, null);

            if (cursor == null) return 0;
            else return cursor.getCount();
        } finally {
            Utils.close(cursor);
        }
    }

    /**
     * Stores a result whose action is the group name, with the saved selectedContactID preference
     * (0 when unset) and the group id as extras. It then either returns to the caller or opens the
     * contact list for this group.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The counting thread is interrupted before leaving, which ends its loop.
        if(mThread != null)
            mThread.interrupt();
        
        SharedPreferences sp = getSharedPreferences("kz.lanlerix.aContacts_preferences", MODE_PRIVATE);
        long selectedContactID = sp.getLong("selectedContactID", 0);
        // run ContactsCommonActivity
        setResult(RESULT_OK, new Intent().setAction(mAdapter.getItem(position).groupName)
                .putExtra("selectedContactID", selectedContactID)
                .putExtra("selectedGroupID", mAdapter.getItem(position).groupID));
        // getCallingActivity is non-null only when this activity was started with
        // startActivityForResult. In that case finish hands the result back.
        if (getCallingActivity() != null) finish();
        else {
            Intent intentLaunch = new Intent()
                    .setClass(getApplicationContext(), ContactsCommonActivity.class);
            intentLaunch.putExtra("paramWhere", mAdapter.getItem(position).groupName);
            // The launch uses the application context, and starting an activity from a context
            // that is not an activity requires FLAG_ACTIVITY_NEW_TASK.
            intentLaunch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intentLaunch);
            finish();
        }
    }

    // Footer options menu      
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Add a new Group
        menu.add(0, MENU_NEW_GROUP, 0, R.string.menu_new_group)
                .setIcon(R.drawable.ic_menu_add);
        // Returning true makes the options menu show.
        return (true);
    }

    /**
     * Returns true for every item id, including ids other than MENU_NEW_GROUP.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case MENU_NEW_GROUP: {
                final EditText tv = new EditText(GroupContactActivity.this);
                tv.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
                new AlertDialog.Builder(this)
                        .setTitle(R.string.msg_create_new_group)
                        .setView(tv).setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The text is passed on as typed. createGroup skips it only when it is
                        // exactly "".
                        if (tv.getText() != null)
                            createGroup(tv.getText().toString());
                        else {
                            dialog.dismiss();
                        }
                    }
                })
                        .setNegativeButton(R.string.Cancel, null)
                        .create()
                        .show();
                break;
            }
        }
        return (true);
    }

    /**
     * Inserts the group, reads its new id from the last segment of the returned URI, and appends
     * it to the adapter with a count of 0. The new row goes at the end, not in name order, and a
     * name of only spaces is accepted. If the insert returns null, parseId throws, the exception
     * is printed, and no row is added.
     */
    public void createGroup(String groupName) {
        if (!"".equals(groupName))
            try {
                ContentValues values = new ContentValues(1);
                values.put(Contacts.Groups.NAME, groupName);
                Uri uri = getContentResolver().insert(Contacts.Groups.CONTENT_URI, values);
                long grId = ContentUris.parseId(uri);
                GroupHelper newGroup = new GroupHelper(0, groupName, grId);
                mAdapter.add(newGroup);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
    }

    /**
     * The update names the group id both in the URI and in the where clause. Only when the
     * provider reports at least one updated row is the name changed in the shared GroupHelper and
     * the list redrawn. An empty or null new name only shows an error toast.
     */
    public void renameGroup(String newGroupName, GroupHelper selectedGroup) {
        if (selectedGroup.groupName.contains(GROUP_MY_CONTACTS) || selectedGroup.groupName.contains(GROUP_ANDROID_STARRED))
            Toast.makeText(this, R.string.msg_edt_sys_group, Toast.LENGTH_SHORT).show();
        else {
            if (!TextUtils.isEmpty(newGroupName)) {
                ContentValues values = new ContentValues(1);
                values.put(Contacts.Groups.NAME, newGroupName);
                Uri uriEdit = ContentUris.withAppendedId(Contacts.Groups.CONTENT_URI, selectedGroup.groupID);
                int i = getContentResolver().update(uriEdit, values,
                        Contacts.Groups._ID + "=?", new String[]{String.valueOf(selectedGroup.groupID)});
                if (i > 0) {
                    selectedGroup.groupName = newGroupName;
                    mAdapter.notifyDataSetChanged();
                    Toast.makeText(this, R.string.msg_group_renamed, Toast.LENGTH_SHORT).show();
                }
            } else Toast.makeText(this, R.string.msg_err_group_name_null, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only a group with no members can be deleted. The members are counted anew here, because the
     * counts shown load asynchronously and start at 0.
     */
    public void deleteGroup(GroupHelper selectedGroup) {
        if (selectedGroup.groupName.contains(GROUP_MY_CONTACTS) || selectedGroup.groupName.contains(GROUP_ANDROID_STARRED))
            Toast.makeText(this, R.string.msg_del_sys_group, Toast.LENGTH_SHORT).show();
        else {
            // The group row is removed from the adapter only when the provider reports a deleted
            // row. A thrown exception is printed and leaves the list unchanged.
            if (getContactsCountByGroup(selectedGroup.groupName) == 0) try {
                int i = getContentResolver().delete(Contacts.Groups.CONTENT_URI,
                        Contacts.Groups._ID + "=?", new String[]{String.valueOf(selectedGroup.groupID)});
                if (i > 0) {
                    Toast.makeText(this, R.string.msg_group_deleted, Toast.LENGTH_SHORT).show();
                    mAdapter.remove(selectedGroup);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            else {
                Toast.makeText(this, R.string.msg_err_group_delete, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Depends on the loaded count, so before the count thread reaches this group it shows the "no
     * members" toast. Members are selected with the where clause from
     * ContactList.getContactsIdByGroup. Column 3 of ContactVCModel.colsCont is read as an email
     * id, where 0 means none, and each id is resolved through Utils.getEmailById. When the query
     * returns no rows, nothing is shown.
     */
    public void sendMailGroup(GroupHelper selectedGroup) {
        if (selectedGroup.count > 0) {
            Cursor cursor = null;
            ArrayList<String> list = new ArrayList<String>();
            String strWhere = ContactList.getContactsIdByGroup(getApplicationContext(), selectedGroup.groupName);

            try {
                cursor = getContentResolver().query(Contacts.People.CONTENT_URI, ContactVCModel.colsCont,
                        strWhere, null, Contacts.People.NAME);

                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        int emailID = cursor.getInt(3);
                        // has email ?
                        if (emailID != 0)
                            list.add(Utils.getEmailById(getApplicationContext(), emailID)); // getting an email by id
                    } while (cursor.moveToNext());

                    // All addresses found are passed to Utils.doEmail in a single call. If no
                    // member has an email, a toast says so instead.
                    if (list.size() > 0) {
                        String[] ssEmails = Utils.arrayListToArray(list);
                        Utils.doEmail(getApplicationContext(), ssEmails);
                    } else Toast.makeText(getApplicationContext(), "Emails not found.", Toast.LENGTH_SHORT).show();
                }
            } finally {
                Utils.close(cursor);
            }
        } else
            Toast.makeText(GroupContactActivity.this, R.string.msg_send_mail_group, Toast.LENGTH_SHORT).show();
    }

    /**
     * Clears the memberships off the main thread, then posts mReloadCounts so the counts reload.
     */
    protected void startClearGroup(final GroupHelper selectedGroup) {
        Thread t = new Thread() {
            public void run() {
                // The provider queries and deletes in clearGroup block, so they run on this thread
                // rather than the main thread.
                clearGroup(selectedGroup);
                mHandler.post(mReloadCounts);
            }
        };
        t.start();
    }

    /**
     * Очистка (сброс)ссылок контакта из группы
     * @param selectedGroup
     */
    public void clearGroup(GroupHelper selectedGroup) {
        // Works in two passes. First it finds the group's contact ids, then for each contact it
        // finds the membership row that matches both the group name and the person. Only the first
        // matching row per contact is kept. For example, contacts 7 and 9 lead to two membership
        // queries and at most two deletes. The contacts themselves stay in the phonebook.
        String selectedGroupName = selectedGroup.groupName;

        // get contacts (IDs) by group name
        ArrayList<Integer> contactsIDs = Utils.getContactsIDsByGroup(getContentResolver(), selectedGroupName);

        ArrayList<Long> groupMembershipIDs = new ArrayList<Long>();
        Cursor cur = null;
        try {
            // now collect group membership IDs (where contact IDs in contactsIDs)
            final int s = contactsIDs.size();
            for (int i = 0; i < s; i++) {
                Utils.close(cur);
                cur = getContentResolver().query(Contacts.GroupMembership.CONTENT_URI, // СontactsProvider.GroupMembership
                        new String[]{GroupMembership._ID}, // projection
                        GroupMembership.NAME + "=?" + // name
                                " AND " + GroupMembership.PERSON_ID + "=?", // person
                        new String[]{selectedGroupName, String.valueOf(contactsIDs.get(i))}, // res, values
                        null); // sortOrder
                if (cur != null && cur.moveToFirst()) groupMembershipIDs.add(cur.getLong(0)); // _id
            }
        } finally {
            // Each pass closes the cursor of the pass before; the last one is closed here.
            Utils.close(cur);
        }

        // now deleting the membership
        final int size = groupMembershipIDs.size();
        // Each membership row is deleted by appending its own id to the GroupMembership URI.
        if (size > 0) for (int i = 0; i < size; i++)
            getContentResolver().delete(ContentUris.withAppendedId(GroupMembership.CONTENT_URI, groupMembershipIDs.get(i)), null, null);
    }

    /**
     * Deletes the member contacts themselves from People, not just their memberships. It runs on
     * the main thread from the confirmation dialog. An empty group does nothing and shows no
     * toast.
     */
    public void removeGroupContacts(GroupHelper selectedGroup) {
        // получаем id контактов содержащихся в группе
        ArrayList<Integer> contactsIDs = Utils.getContactsIDsByGroup(getContentResolver(), selectedGroup.groupName);
        // определяем предикат выборки для удаления контактов
        StringBuilder sb = new StringBuilder(People._ID + " in (");
        int size = contactsIDs.size();
        if (size > 0) {
            for (int i = 0; i < size; i++)
                sb.append(contactsIDs.get(i))
                        .append(",");

            // Replaces the trailing comma with the closing bracket. For example, ids 7 and 9 give
            // "_id in (7,9,", which becomes "_id in (7,9)".
            sb.replace(sb.length() - 1, sb.length(), ")");
            int cnt = getContentResolver().delete(People.CONTENT_URI, sb.toString(), null);

            // Counts are reloaded only when at least one contact was deleted.
            if (cnt > 0) startLoadCounts();

            Toast.makeText(this, getString(R.string.msg_contacts_deleted, cnt), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Joins each member's Utils.getContactInfo text, adding a dashed separator after every entry,
     * and opens a mail draft with that text as the body. When the loaded count is 0, nothing
     * happens.
     */
    public void attachGroupToEmail(GroupHelper selectedGroup) {
        if (selectedGroup.count > 0) {
            String selectedGroupName = selectedGroup.groupName;
            ArrayList<Integer> contactsIDs = Utils.getContactsIDsByGroup(getContentResolver(), selectedGroupName);
            // create string builder
            StringBuilder sbContactsInfo = new StringBuilder();
            for (int i = 0; i < contactsIDs.size(); i++) {
                sbContactsInfo.append(Utils.getContactInfo(getContentResolver(), contactsIDs.get(i)));
                sbContactsInfo.append("\n\n ---------- \n");
            }

            // ACTION_SENDTO with a mailto URI and an empty address lets the user choose the
            // recipient in the mail app.
            Intent intentSend = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
            intentSend.putExtra(Intent.EXTRA_SUBJECT, "contacts info");
            intentSend.putExtra(Intent.EXTRA_TEXT, sbContactsInfo.toString());
            intentSend.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intentSend);
        }
    }

    /**
     * Broadcasts the launcher's install-shortcut action. The shortcut's launch intent carries the
     * group name as paramWhere, just as onItemClick does, so it opens ContactsCommonActivity
     * filtered to this group.
     */
    public void createShortcut(GroupHelper selectedGroup) {
        Intent intentShortcut = new Intent();
        Intent intentLaunch = new Intent()
                .setClass(this, ContactsCommonActivity.class);
        intentLaunch.putExtra("paramWhere", selectedGroup.groupName);
        intentShortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intentLaunch);
        intentShortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, selectedGroup.groupName);
        intentShortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(this, R.drawable.icon));
        intentShortcut.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        sendBroadcast(intentShortcut);
    }

    public void sendSmsGroup(final GroupHelper selectedGroup) {
        final EditText edtSmsText = new EditText(GroupContactActivity.this);
        edtSmsText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        final CheckBox checkSave = new CheckBox(GroupContactActivity.this);
        checkSave.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        checkSave.setText(R.string.save_msg_outbox);
        // Saving to the sent box is on by default. The flag travels to sendingSmsGroup as
        // isSaveInOutbox.
        checkSave.setChecked(true);

        LinearLayout layout = new LinearLayout(this);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(checkSave);
        layout.addView(edtSmsText);
        new AlertDialog.Builder(this)
                .setTitle(R.string.send_sms_group)
                .setView(layout)
                .setPositiveButton(R.string.btn_send, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (edtSmsText.getText() != null)
                            sendingSmsGroup(selectedGroup, edtSmsText.getText().toString(), checkSave.isChecked());
                        else dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.btn_dismiss, null)
                .create()
                .show();
    }

    /**
     * Reads column 2 of ContactVCModel.colsCont as each member's mobile number and skips rows
     * where it is null. The same list of parts is then sent to every number. Like sendMailGroup,
     * it relies on the loaded count, so it does nothing useful before the counts arrive.
     */
    public void sendingSmsGroup(GroupHelper selectedGroup, String smsBody, boolean isSaveInOutbox) {
        if (selectedGroup.count > 0) {
            Cursor cursor = null;
            StringBuilder sbNumbers = new StringBuilder();
            ArrayList<String> numbersOfDests = new ArrayList<String>();
            String strWhere = ContactList.getContactsIdByGroup(getApplicationContext(), selectedGroup.groupName);
            try {
                cursor = getContentResolver().query(Contacts.People.CONTENT_URI, ContactVCModel.colsCont,
                        strWhere, null, Contacts.People.NAME);

                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        String mobileNumber = cursor.getString(2);
                        if (mobileNumber != null) {
                            sbNumbers.append(mobileNumber).append(", ");
                            numbersOfDests.add(mobileNumber);
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                Utils.close(cursor);
            }
            SmsManager smsManager = SmsManager.getDefault();
            Uri outboxUri = Uri.parse("content://sms/sent/");
            // One timestamp is taken before the loop, so every saved row gets the same date.
            long date = System.currentTimeMillis();

            // divideMessage splits the body into parts that each fit one SMS, and
            // sendMultipartTextMessage sends them as one message per number.
            ArrayList<String> messages = smsManager.divideMessage(smsBody);
            int messageCount = messages.size();

            final int size = numbersOfDests.size();
            for (int i = 0; i < size; i++) {
                String address = numbersOfDests.get(i);
                smsManager.sendMultipartTextMessage(address, null, messages, null, null);
                // A sent-box row is written for each number when saving is on. It stores the full
                // body, not the individual parts.
                if (isSaveInOutbox) {
                    ContentValues values = new ContentValues();
                    values.put("address", address);
                    values.put("date", date);
                    values.put("read", "1");
                    values.put("status", "-1");
                    values.put("type", "2");
                    values.put("body", smsBody);
                    getContentResolver().insert(outboxUri, values);
                }
            }
            // The toast reports parts times recipients. For example, 3 numbers and a body that
            // divideMessage splits into 2 parts give 6 sent and 3 recipients.
            Toast.makeText(GroupContactActivity.this,
                    getString(R.string.msg_sent_sms, size * messageCount, size),
                    Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(GroupContactActivity.this, R.string.msg_send_sms_group, Toast.LENGTH_SHORT).show();
    }

    //------------- Context Menu ----------------
    public void onCreateContextMenu(ContextMenu cMenu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // If menuInfo is not adapter info, the cast fails and the method returns without adding
        // any items.
        AdapterView.AdapterContextMenuInfo info;
        try {
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            Log.e(TAG, "bad menuInfo", e);
            return;
        }

        final GroupHelper selectedGroup = mAdapter.getItem(info.position);
        cMenu.setHeaderTitle(selectedGroup.groupName);
        cMenu.add(0, ContextMenuSendMail, 0, R.string.menu_send_email_whole_group);
        cMenu.add(0, ContextMenuSendSMS, 0, R.string.send_sms_group);
        cMenu.add(0, ContextMenuSendGroup, 0, R.string.menu_send_group_by_email);
        cMenu.add(0, ContextMenuCreateShortCut, 0, R.string.menu_add_shortcut);
        // new SubMenu for Ringtone
        SubMenu sbRingtone = cMenu.addSubMenu(R.string.menu_ringtone);
        // The two ringtone items sit in a submenu but are still handled by onContextItemSelected,
        // using their ids.
        sbRingtone.add(0, ContextMenuSetRingtone, 0, R.string.menu_custom_ringtone);
        sbRingtone.add(0, ContextMenuSetDefRingtone, 0, R.string.menu_default_ringtone);
        //
        cMenu.add(0, ContextMenuDel, 0, R.string.menu_del_group);
        cMenu.add(0, ContextMenuEdit, 0, R.string.menu_rename_group);
        cMenu.add(0, ContextMenuRemoveAllFromGroup, 0, R.string.menu_clear_group);
        cMenu.add(0, ContextMenuRemoveGroupFromPhonebook, 0, R.string.menu_remove_group_from_phone);
        cMenu.add(0, ContextMenuSendCallsToVoicemail, 0, R.string.menu_send_group_to_vmail);
        cMenu.add(0, ContextMenuCancelCallsToVoicemail, 0, R.string.menu_cancel_send_group_to_vmail);
        cMenu.add(0, ContextMenuSetPhoto, 0, R.string.msg_picture_all_group);
    }

    public boolean onContextItemSelected(MenuItem item) {
        // When getMenuInfo gives null, mCurrentGroup keeps the group from the previous selection.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (info != null) {
            mCurrentGroup = mAdapter.getItem(info.position);
        }

        switch (item.getItemId()) {
            case ContextMenuDel:
                deleteGroup(mCurrentGroup);
                return true;
            case ContextMenuSendMail:
                sendMailGroup(mCurrentGroup);
                return true;
            case ContextMenuSendSMS:
                sendSmsGroup(mCurrentGroup);
                return true;
            case ContextMenuSetRingtone: {
                Intent intentPicker = new Intent().setClass(this, RingtonePicker.class);
                // The picker's result comes back to onActivityResult, which reads the ringtone
                // path from the result's action.
                startActivityForResult(intentPicker, ContextMenuSetRingtone);
                return true;
            }
            case ContextMenuSetDefRingtone:
                // A null path stands for the default ringtone, both in the confirmation message
                // and when setting it.
                startSetRingtoneGroup(mCurrentGroup, null);
                return true;
            case ContextMenuSendGroup:
                attachGroupToEmail(mCurrentGroup);
                return true;
            case ContextMenuRemoveAllFromGroup:
                // очистка (сброс)ссылок контакта из группы
                startClearGroup(mCurrentGroup);
                return true;
            case ContextMenuCreateShortCut:
                createShortcut(mCurrentGroup);
                return true;
            case ContextMenuEdit: {
                final EditText tv = new EditText(GroupContactActivity.this);
                // The field is prefilled with the current name, so an unchanged OK writes the same
                // name back.
                tv.setText(mCurrentGroup.groupName);
                tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
                new AlertDialog.Builder(this)
                        .setTitle(R.string.menu_rename_group)
                        .setView(tv).setPositiveButton(R.string.Ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (tv.getText() != null) {
                                    String newName = tv.getText().toString();
                                    renameGroup(newName, mCurrentGroup);

                                } else dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.Cancel, null)
                        .create()
                        .show();
                return true;
            }
            case ContextMenuRemoveGroupFromPhonebook:
                // Asks for confirmation first, because removeGroupContacts deletes the contacts
                // themselves.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.msg_confirmation)
                        .setMessage(R.string.msg_delete_contacts)
                        .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        removeGroupContacts(mCurrentGroup);
                    }
                }).setNegativeButton(R.string.No, null)
                        .show();
                return true;
            case ContextMenuSendCallsToVoicemail:
                send_group_to_voicemail(mCurrentGroup);
                return true;
            case ContextMenuCancelCallsToVoicemail:
                cancel_send_group_to_voicemail(mCurrentGroup);
                return true;

            case ContextMenuSetPhoto:
                // Only starts the picker. The photo is applied in onActivityResult once the crop
                // returns.
                doPickPhotoAction();
                return true;
        }
        // Unknown ids return false, so other handlers may still process the item.
        return false;
    }

    public void startSetRingtoneGroup(final GroupHelper selectedGroup, final String ringtonePath) {
        // Utils.nvl puts "Default" in the message when ringtonePath is null. The change happens
        // only if the user confirms.
        new AlertDialog.Builder(this)
                .setTitle(R.string.msg_confirmation)
                .setMessage(getString(R.string.msg_set_ringtone, Utils.nvl(ringtonePath, "Default"), selectedGroup.groupName))
                .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        setRingtoneGroup(selectedGroup, ringtonePath);
                    }
                }).setNegativeButton(R.string.No, null)
                .show();
    }

    /**
     * Установка мелодии для группы контактов
     * @param selectedGroup
     * @param ringtonePath
     */
    public void setRingtoneGroup(GroupHelper selectedGroup, String ringtonePath) {
        // The membership query filters on mCurrentGroup's name. For every person it returns,
        // Utils.setRingtone is applied, and the values it returns are added up into the count
        // shown in the toast.
        Cursor cursor = null;
        int cnt = 0;
        try {
            cursor = getContentResolver().query(Contacts.GroupMembership.CONTENT_URI, new String[]{
                    GroupMembership.PERSON_ID},
                    GroupMembership.NAME + "=?",
                    new String[]{mCurrentGroup.groupName},
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    long contactID = cursor.getLong(0);
                    cnt += Utils.setRingtone(getApplicationContext(), contactID, ringtonePath);
                } while (cursor.moveToNext());
            }
        } finally {
            Utils.close(cursor);
        }
        Toast.makeText(this, getString(R.string.msg_contacts_updated, cnt), Toast.LENGTH_SHORT).show();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ContextMenuSetRingtone) {
            // The picker returns the chosen ringtone path as the result intent's action. The group
            // is again taken from mCurrentGroup.
            if (resultCode == RESULT_OK) startSetRingtoneGroup(mCurrentGroup, data.getAction());
        } else if (requestCode == PHOTO_PICKED_WITH_DATA) {
            if (resultCode == RESULT_OK) {
                Bundle extras = data.getExtras();
                if (extras != null) {
                    // The cropped picture arrives as a Bitmap in the "data" extra, because
                    // doPickPhotoAction asked for return-data.
                    final Bitmap photo = extras.getParcelable("data");

                    SharedPreferences sp = getSharedPreferences("kz.lanlerix.aContacts_preferences", MODE_PRIVATE);
                    // The group name is read back from the preference that doPickPhotoAction wrote
                    // before starting the picker. An empty name skips the update.
                    final String groupName = sp.getString("selectedGroup", "");

                    if (photo != null && !TextUtils.isEmpty(groupName)) {
                        final Thread tt = new Thread() {
                            public void run() {
                                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                // PNG is lossless, so the quality value of 100 has no effect on
                                // the bytes written.
                                photo.compress(Bitmap.CompressFormat.PNG, 100, baos);
                                final byte[] foto = baos.toByteArray();
                                final Uri groupUri;
                                final Cursor cur;
                                Log.d("-->", "groupName=" + groupName);
                                groupUri = ContactList.buildUserGroupUris(groupName);
                                cur = getContentResolver().query(groupUri, ContactVCModel.colsCont, null, null, null);
                                if (cur != null) {
                                    ContentResolver cr = getContentResolver();
                                    if (cur.moveToFirst()) {
                                        do {
                                            // Column 0 of each member row is used as the contact
                                            // id, and the same photo bytes are written to every
                                            // member.
                                            Uri uri = Utils.getContactUri(cur.getLong(0)); // id
                                            People.setPhotoData(cr, uri, foto);
                                        } while (cur.moveToNext());
                                    }
                                    // The toast is posted only when the member query returned a
                                    // cursor, even if it had no rows.
                                    Utils.close(cur);

                                    // The toast is shown on the main thread, so this one ends.
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            Toast.makeText(GroupContactActivity.this, "Picture saved", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }

                        };
                        tt.start();
                    }
                }
            }
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Hands the application context to ContactsPrefs.updateConfigLang after each configuration
        // change.
        ContactsPrefs.updateConfigLang(getApplicationContext());
    }

    /**
     * Row holder that GroupItemListAdapter.newView attaches as each view's tag.
     */
    static final class GroupListItemCache {
        public TextView nameView;
    }

    /**
     * A mutable row model. count is written by the worker threads and read on the main thread, and
     * groupName changes in place when a group is renamed.
     */
    static final class GroupHelper {
        public int count;
        public long groupID;
        public String groupName;

        public GroupHelper(int count, String groupName, long groupID) {
            this.count = count;
            this.groupID = groupID;
            this.groupName = groupName;
        }

        /**
         * ArrayAdapter uses this as the row text, and so does updateCountInUi. For example, the
         * name Family with count 12 gives "Family (12)".
         */
        public String toString() {
            return new StringBuilder(groupName).append(" (").append(count).append(")").toString();
        }
    }

    /**
     * A cursor adapter over R.layout.list_item that starts with no cursor and with auto-requery
     * off. newView attaches a GroupListItemCache, and bindView leaves the row as inflated.
     */
    private final class GroupItemListAdapter extends ResourceCursorAdapter {
        public GroupItemListAdapter(Context context) {
            super(context, R.layout.list_item, null, false);
        }

        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = super.newView(context, cursor, parent);
            GroupListItemCache cache = new GroupListItemCache();
            view.setTag(cache);
            return view;
        }

        public void bindView(View view, Context context, Cursor cursor) {
        }
    }

    /**
     * After the user confirms, a worker sets SEND_TO_VOICEMAIL to 1 on each member found through
     * the group URI. Column 0 is used as the People id. The thread is stored in mThread, replacing
     * the reference to the count thread.
     */
    public void send_group_to_voicemail(final GroupHelper selectedGroup) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.msg_confirmation)
                .setMessage(getString(R.string.msg_send_calls_to_vmail, selectedGroup.groupName))
                .setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() { // OK
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mThread = new Thread() {
                            public void run() {
                                final ContentResolver cr = getContentResolver();
                                ContentValues values = new ContentValues(1);
                                values.put(People.SEND_TO_VOICEMAIL, 1);
                                Uri groupUri = ContactList.buildUserGroupUris(selectedGroup.groupName);
                                Cursor cur = getContentResolver().query(groupUri, ContactVCModel.colsCont, null, null, null);
                                if (cur != null && cur.moveToFirst()) {
                                    do {
                                        Uri uri = ContentUris.withAppendedId(People.CONTENT_URI, cur.getLong(0));// id
                                        cr.update(uri, values, null, null);
                                    } while (cur.moveToNext());
                                }
                                Utils.close(cur);
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(
                                                GroupContactActivity.this,
                                                getString(R.string.msg_send_calls_to_vmail, selectedGroup.groupName),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        };
                        mThread.start();
                    }
                })
                .setNegativeButton(R.string.Cancel, null) // Canceled
                .show();
    }

    /**
     * The counterpart of send_group_to_voicemail. It writes SEND_TO_VOICEMAIL as 0 for each
     * member, on a worker stored in mThread.
     */
    public void cancel_send_group_to_voicemail(final GroupHelper selectedGroup) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.msg_confirmation)
                .setMessage(R.string.menu_cancel_send_group_to_vmail)
                .setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() { // OK
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mThread = new Thread() {
                            public void run() {
                                final ContentResolver cr = getContentResolver();
                                ContentValues values = new ContentValues(1);
                                values.put(People.SEND_TO_VOICEMAIL, 0);
                                Uri groupUri = ContactList.buildUserGroupUris(selectedGroup.groupName);
                                Cursor cur = getContentResolver().query(groupUri, ContactVCModel.colsCont, null, null, null);
                                if (cur.moveToFirst()) {
                                    do {
                                        Uri uri = ContentUris.withAppendedId(People.CONTENT_URI, cur.getLong(0)); // id
                                        cr.update(uri, values, null, null);
                                    } while (cur.moveToNext());
                                }
                                cur.close();
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(
                                                GroupContactActivity.this,
                                                R.string.menu_cancel_send_group_to_vmail,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        };
                        mThread.start();
                    }
                })
                .setNegativeButton(R.string.Cancel, null) // Canceled
                .show();
    }

    /**
     * Asks for a picture cropped to a square of 96 by 96. The crop extras and "return-data" are
     * extras that the picking app reads.
     */
    private void doPickPhotoAction() {
        final Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
        intent.setType("image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 96);
        intent.putExtra("outputY", 96);

        try {
            // will return data
            SharedPreferences sp = getSharedPreferences("kz.lanlerix.aContacts_preferences", MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            // The group name is committed before the picker starts, so onActivityResult can read
            // it back from preferences.
            editor.putString("selectedGroup", mCurrentGroup.groupName);
            editor.commit();
            intent.putExtra("return-data", true);
            // If no app handles the intent, the exception is caught and nothing happens, though
            // the group name has already been saved.
            startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);

        } catch (ActivityNotFoundException e) {
        }
    }
}

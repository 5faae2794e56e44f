/*
 * Queries the call log asynchronously on every resume and builds a list of GroupedCall entries
 * from the result. A static AsyncQueryHandler, holding the activity only through a weak reference,
 * runs the queries and routes each result by token: SMS inbox results are walked and closed, and
 * call-log results go to fillCalls. fillCalls clears callEntriesAll, adds a "Today" header and
 * then one entry per call, using the unknown-contact label for missing names and the voicemail
 * label for the voicemail number. GroupedCall trims names to fit the screen width, and MyAdapter
 * draws each entry's name and call count.
 */
package kz.lanlerix.aContacts;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import kz.lanlerix.aContacts.cr.CrashReportHandler;
import kz.lanlerix.aContacts.vc.ContactVC;

public class MyPhoneActivity extends Activity {
    /**
     * The two tokens tell onQueryComplete which query a result belongs to.
     */
    private final static int QUERY_TOKEN = 53;
    private final static int QUERY_TOKEN_CALLS = 63;
    /**
     * Stays 320 until onCreate measures the display; being static, it is shared by every
     * GroupedCall for trimming names.
     */
    public static int ScreenWidth = 320;
    /**
     * Static, so each onCreate replaces the handler created by any earlier instance.
     */
    private static QueryHandler mQueryHandler;
    private final static Uri inboxUri = Uri.parse("content://sms/inbox/");


    public String UNKNOWN_CONTACT;
    public String VOICEMAIL;
    /**
     * When the device reports no voicemail number this is null, and number.equals(null) is false,
     * so no call gets the voicemail label.
     */
    private String mVoiceMailNumber;

    /**
     * Each index is the position of its column in SMS_PROJECTION; reordering the projection
     * requires changing these too.
     */
    static final int COLUMN_ID = 0;
    static final int COLUMN_THREAD_ID = 1;
    static final int COLUMN_SMS_ADDRESS = 2;
    static final int COLUMN_PERSON = 3;
    static final int COLUMN_SMS_BODY = 4;
    static final int COLUMN_SMS_DATE = 5;
    static final int COLUMN_SMS_READ = 6;
    static final int COLUMN_SMS_TYPE = 7;
    static final int COLUMN_SMS_STATUS = 8;

    // Columns of the SMS inbox that are queried.
    public static String[] SMS_PROJECTION = {
            "_id",
            "thread_id",
            "address",
            "person",
            "body",
            "date",
            "read",
            "type",
            "status"
    };

    /**
     * Written only in fillCalls, which runs from the handler callback on the main thread.
     */
    private final ArrayList<GroupedCall> callEntriesAll = new ArrayList<GroupedCall>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CrashReportHandler.attach(this);
        mQueryHandler = new QueryHandler(this);
        ScreenWidth = this.getWindowManager().getDefaultDisplay().getWidth();
        mVoiceMailNumber = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getVoiceMailNumber();
        UNKNOWN_CONTACT = "<" + getString(R.string.unknown_contact) + ">";
        VOICEMAIL = getString(R.string.voicemail_contact);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Null selection and arguments fetch every call-log row, newest first.
        startQueryCalls(null, null);

    }

    /**
     * Queries the SMS inbox with no sort order; the result is handled by the QUERY_TOKEN branch.
     */
    public void startQuery(String strWhere, String[] strArgs) {
        log("startQuery");
        mQueryHandler.startQuery(QUERY_TOKEN, null, inboxUri,
                SMS_PROJECTION, strWhere, strArgs, null);
    }

    public void startQueryCalls(String strWhere, String[] strArgs) {
        log("startQueryCalls");
        mQueryHandler.startQuery(QUERY_TOKEN_CALLS, null, CallLog.Calls.CONTENT_URI,
                CallLogActivity.CALL_LOG_PROJECTION, strWhere, strArgs, "date DESC");
    }

    /**
     * The cursor is closed in finally on every path. An empty cursor leaves the list cleared,
     * without the header entry.
     */
    public void fillCalls(Cursor cur) {
        try {
            callEntriesAll.clear();
            if (cur.moveToFirst()) {
                String number = null;
                // A header entry named "Today" with date 0 is added before the rows. Each resume
                // calls this again and builds the list anew.
                String name = "Today";
                long startDate = 0;
                GroupedCall gc = new GroupedCall(
                        name,
                        number,//number
                        startDate,//date
                        0,
                        null,
                        "call");
                callEntriesAll.add(gc);
                do {
                    number = cur.getString(CallLogActivity.NUMBER_COLUMN_INDEX);

                    // A number of "-1", or none, becomes empty.
                    if (number == null || "-1".equals(number)) {
                        number = "";
                    }
                    // A missing cached name shows the unknown-contact label.
                    name = Utils.nvl(cur.getString(CallLogActivity.CALLER_NAME_COLUMN_INDEX), UNKNOWN_CONTACT);
                    // Compared after "-1" or null has become empty, so those calls can never match
                    // a non-empty voicemail number.
                    if (number.equals(mVoiceMailNumber)) {
                        name = VOICEMAIL;
                    }
                    startDate = cur.getLong(CallLogActivity.DATE_COLUMN_INDEX);
                    // Every entry gets a count of 0, no icon and the type "call".
                    gc = new GroupedCall(
                            name,
                            number,//number
                            startDate,//date
                            0,
                            null,
                            "call");
                    callEntriesAll.add(gc);

                    int size = callEntriesAll.size();
                    int i = 0;
                    for (i = 0; i < size; i++) {
                        GroupedCall gc1 = callEntriesAll.get(i);
                    }

                } while (cur.moveToNext());
            }
        } finally {
            Utils.close(cur);
        }
    }

    public static void log(String msg) {
        Log.d("MyPhoneActivity", msg);
    }

    /**
     * An inner class, so each entry needs an enclosing activity instance. mOriginalName keeps the
     * full name, while mName holds the possibly trimmed form.
     */
    public class GroupedCall implements Comparable<GroupedCall> {
        public int mCount = 0;
        public String mDate = "";
        public long dateLong = 0L;
        public String mName = "";
        public String mOriginalName = "";
        public String mNumber = "";
        public String mType = "";
        public int contactID = -1;

        private Drawable mIcon;

        public GroupedCall(String name, String number, long date, int count,
                           Drawable icon, String type) {

            this.mIcon = icon;
            this.mOriginalName = name;
            this.mName = getValidNameLen(name);
            this.mNumber = number;
            this.dateLong = date;

            this.mCount = count;
            this.mType = type;
        }

        /**
         * If the measured width reaches ScreenWidth minus 200, characters are dropped from the end
         * until it falls below ScreenWidth minus 210, and then "..." is appended. With ScreenWidth
         * 320, a name measuring 130 exceeds 120 and is cut until it measures under 110.
         */
        public String getValidNameLen(String name) {
            float txtLen = ContactVC.calculateTextLen(name);
            if (txtLen >= ScreenWidth - 200) {
                int i = name.length();
                do {
                    i--;
                    name = name.substring(0, i);
                    txtLen = ContactVC.calculateTextLen(name);
                } while (txtLen >= ScreenWidth - 210);
                name = new StringBuilder(name).append("...").toString();
            }
            return name;
        }

        @Override
        public int compareTo(GroupedCall another) {
            // Entries sort by the trimmed name, so two names sharing the same shortened prefix
            // compare as equal.
            if (this.mName == null) {
                throw new IllegalArgumentException();
            }
            return this.mName.compareTo(another.mName);
        }
    }

    /**
     * Static, so it works without an activity; list starts empty and callers fill it.
     */
    static protected class MyAdapter extends BaseAdapter implements ListAdapter {
        private LayoutInflater mInflater;
        ArrayList<GroupedCall> list = new ArrayList<GroupedCall>();

        public MyAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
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
            // The position serves as the id, so ids do not stay with an item when the list
            // changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MyAdapter.ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(
                        R.layout.list_item_grouped_call, null);

                holder = new MyAdapter.ViewHolder();
                holder.textContactName = (TextView) convertView
                        .findViewById(R.id.tvGroupedContactName);
                holder.textLabel = (TextView) convertView
                        .findViewById(R.id.tvGroupedLabel);
                holder.imgPicture = (ImageView) convertView
                        .findViewById(R.id.imgContactPict);

                // The holder is cached in the view's tag, so the child lookups run only once for
                // each inflated row.
                convertView.setTag(holder);
            } else {
                holder = (MyAdapter.ViewHolder) convertView.getTag();

            }
            // Text is set for new and recycled rows alike.
            GroupedCall gc = list.get(position);

            holder.textContactName.setText(gc.mName);
            // A count of 3 shows as "3 calls".
            holder.textLabel.setText(new StringBuilder().append(gc.mCount)
                    .append(" calls").toString());
            return convertView;
        }

        static class ViewHolder {
            TextView textContactName;
            TextView textLabel;
            ImageView imgPicture;
        }
    }


    /**
     * Static with a weak reference, so a query still pending does not keep a finished activity in
     * memory.
     */
    private static final class QueryHandler extends AsyncQueryHandler {
        private final WeakReference<MyPhoneActivity> mActivity;

        public QueryHandler(Context context) {
            super(context.getContentResolver());
            // The cast requires that the context be a MyPhoneActivity.
            mActivity = new WeakReference<MyPhoneActivity>((MyPhoneActivity) context);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            MyPhoneActivity activity = mActivity.get();

            if (token == QUERY_TOKEN) {
                // Closes the cursor when the activity is gone or finishing, so the result does not
                // leak.
                if (activity == null || activity.isFinishing()) {
                    cursor.close();
                    return;
                }
                log("onQueryComplete start");
                if (cursor.moveToFirst()) {
                    // The SMS result is only walked, then closed.
                    while (cursor.moveToNext()) {
                    }
                }
                cursor.close();
                log("onQueryComplete end");
            } else if (token == QUERY_TOKEN_CALLS) {
                if (activity == null || activity.isFinishing()) {
                    cursor.close();
                    return;
                }
                log("onQueryCompleteCalls start");
                // fillCalls closes the cursor itself, so this branch does not close it.
                activity.fillCalls(cursor);
                log("onQueryCompleteCalls end");

            }

        }
    }

}

package kz.lanlerix.aContacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.Date;

public class CalendarUtil {
    /**
     * Column names and URIs of the calendar provider.
     */
    public static class MyCalendarProvider {
        public static final String TITLE = "title";
        public static final String DESCRIPTION = "description";
        public static final String EVENT_ALL_DAY = "allDay";
        public static final String DT_START = "dtstart";
        public static final String DT_END = "dtend";
        public static final String RRULE = "rrule";

        /**
         * Both URIs use the "calendar" authority; every method here depends on a provider
         * registered under it.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://calendar");
        public static final Uri CONTENT_EVENT_URI = Uri.parse("content://calendar/events");
    }

    public static void createCalendarEvent(ContentResolver contentResolver, String title, long dtstart, long dtend) {
        ContentValues values = new ContentValues();
        values.put(MyCalendarProvider.TITLE, title);
        values.put(MyCalendarProvider.DT_START, dtstart);
        values.put(MyCalendarProvider.DT_END, dtend);
        // Every new event goes into the calendar with id 1, passed as a string value.
        values.put("calendar_id", "1");

        // The insert returns the new row's URI, which is only logged and not returned to the
        // caller.
        Uri uriEvent = contentResolver.insert(MyCalendarProvider.CONTENT_EVENT_URI, values);
        Log.d("-->", "uriEvent=" + uriEvent);
    }

    public static void deleteCalendarEvent(ContentResolver contentResolver, long eventId) {
        Uri deleteUri = ContentUris.withAppendedId(MyCalendarProvider.CONTENT_EVENT_URI, eventId);
        // The returned count is 0 when no event has that id.
        int deleted = contentResolver.delete(deleteUri, null, null);
        Log.d("-->", "deleted=" + deleted);
    }

    public static void readCalendarEvents(ContentResolver contentResolver) {
        Cursor cur = null;
        try {

            // Queries every column of every event; no cursor when there is no calendar provider.
            cur = contentResolver.query(MyCalendarProvider.CONTENT_EVENT_URI,
                    null, null, null, null);


            if (cur != null && cur.moveToFirst()) {
                do {
                    // The literal "title" is the same column name as MyCalendarProvider.TITLE.
                    String eventTitle = cur.getString(cur.getColumnIndex("title"));
                    // The start column is read as milliseconds since the epoch, which is what the
                    // Date constructor expects.
                    Date eventStart = new Date(cur.getLong(cur.getColumnIndex(MyCalendarProvider.DT_START)));
                    Log.d("-->", "eventTitle=" + eventTitle + "; eventStart=" + eventStart);

                } while (cur.moveToNext());
            }
        } finally {
            Utils.close(cur);
        }
    }

    public static void readCalendars(ContentResolver contentResolver) {
        Cursor cur = null;
        try {

            cur = contentResolver.query(Uri.parse("content://calendar/calendars"),
                    null, null, null, null);


            if (cur != null && cur.moveToFirst()) {
                do {
                    // Every column is read as a string, so the log shows all fields of each
                    // calendar row whatever their type.
                    for (int i = 0; i < cur.getColumnCount(); i++) {
                        Log.d("-->", "col=" + cur.getColumnName(i) + "; val=" + cur.getString(i));
                    }


                } while (cur.moveToNext());
            }
        } finally {
            Utils.close(cur);
        }
    }
}

package kz.lanlerix.aContacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Content provider of one SQLite table, in a database of its own: the table's path is a directory
 * of rows and path/# one row, for query, insert, update and delete. The app's providers (birthdays,
 * speed dials, call reminders, web info) each name their database, table, columns and order.
 */
public abstract class TableProvider extends ContentProvider
{
	private final String mDatabase;
	private final String mTable;
	private final String mColumns;
	private final String mSortOrder;
	private final String mType;
	private final String mItemType;
	private SQLiteOpenHelper mHelper;

	/**
	 * columns is the SQL column list that follows the _id column, such as "name TEXT, date
	 * INTEGER".
	 */
	protected TableProvider(String database, String table, String columns, String sortOrder, String type, String itemType)
	{
		mDatabase = database;
		mTable = table;
		mColumns = columns;
		mSortOrder = sortOrder;
		mType = type;
		mItemType = itemType;
	}

	@Override
	public boolean onCreate()
	{
		// The schema is at version 1 and onUpgrade does nothing, so a changed column list reaches
		// only databases created afresh.
		mHelper = new SQLiteOpenHelper(getContext(), mDatabase, null, 1)
		{
			@Override
			public void onCreate(SQLiteDatabase db)
			{
				// This runs only when the database file does not exist yet.
				db.execSQL("CREATE TABLE " + mTable + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + mColumns + ")");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
			{
			}
		};
		return true;
	}

	private static boolean isItem(Uri uri)
	{
		// Any URI with two or more path segments is an item, and its last segment is taken as the
		// row id.
		return uri.getPathSegments().size() > 1;
	}

	/** The selection, narrowed to the row of an item URI. */
	private static String where(Uri uri, String selection)
	{
		if (!isItem(uri))
			return selection;
		// The id placeholder comes first. Example: bdays/5 with "date > ?" gives "_id = ? AND
		// (date > ?)".
		return TextUtils.isEmpty(selection) ? "_id = ?" : "_id = ? AND (" + selection + ")";
	}

	/** The selection's arguments, after the row id of an item URI. */
	private static String[] whereArgs(Uri uri, String[] selectionArgs)
	{
		ArrayList<String> args = new ArrayList<String>();
		if (isItem(uri))
			args.add(uri.getLastPathSegment());
		if (selectionArgs != null)
			args.addAll(Arrays.asList(selectionArgs));
		return args.toArray(new String[0]);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		Cursor cursor = mHelper.getReadableDatabase().query(mTable, projection, where(uri, selection), whereArgs(uri, selectionArgs),
				null, null, TextUtils.isEmpty(sortOrder) ? mSortOrder : sortOrder);
		// The cursor is told about changes through the notifyChange calls of insert, update and
		// delete.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		long id = mHelper.getWritableDatabase().insert(mTable, null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		// SQLite returns -1 for a failed insert; Math.max turns it into 0, so the URI ends in /0.
		return ContentUris.withAppendedId(uri, Math.max(id, 0));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		int count = mHelper.getWritableDatabase().update(mTable, values, where(uri, selection), whereArgs(uri, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		int count = mHelper.getWritableDatabase().delete(mTable, where(uri, selection), whereArgs(uri, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri)
	{
		return isItem(uri) ? mItemType : mType;
	}
}

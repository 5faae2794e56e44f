/*
 * Stand-in for the phone's contacts provider (authority "contacts", the legacy
 * android.provider.Contacts API), which Robolectric does not have. It is not part of the app: the
 * start and the tests register it. It keeps people, phones, contact methods, organizations,
 * groups, memberships and photos in an in-memory SQLite database and answers each URI from a
 * subquery named like the old provider's table, so the raw selections the app sends
 * ("people._id in (...)", "trim(name) like ...", "number like ...") and the framework's People
 * helpers work as on a phone.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.Contacts;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContactsStandIn extends ContentProvider
{
	public static final String GROUP_MY_CONTACTS = "System Group: My Contacts";

	private static final int PEOPLE = 1, PEOPLE_ID = 2, PEOPLE_PHOTO = 3, PHONES = 4, PHONES_ID = 5, METHODS = 6,
			METHODS_EMAIL = 7, METHODS_ID = 8, ORGANIZATIONS = 9, ORGANIZATIONS_ID = 10, GROUPS = 11, GROUPS_ID = 12,
			GROUP_MEMBERS = 13, MEMBERSHIP = 14, MEMBERSHIP_ID = 15, PHOTOS = 16;

	/**
	 * Only these paths are matched. The phone's contacts provider also served filter paths such as
	 * people/filter, which here reach source and throw IllegalArgumentException.
	 */
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static
	{
		String a = Contacts.AUTHORITY;
		MATCHER.addURI(a, "people", PEOPLE);
		MATCHER.addURI(a, "people/#", PEOPLE_ID);
		MATCHER.addURI(a, "people/#/photo", PEOPLE_PHOTO);
		MATCHER.addURI(a, "phones", PHONES);
		MATCHER.addURI(a, "phones/#", PHONES_ID);
		MATCHER.addURI(a, "contact_methods", METHODS);
		MATCHER.addURI(a, "contact_methods/email", METHODS_EMAIL);
		MATCHER.addURI(a, "contact_methods/#", METHODS_ID);
		MATCHER.addURI(a, "organizations", ORGANIZATIONS);
		MATCHER.addURI(a, "organizations/#", ORGANIZATIONS_ID);
		MATCHER.addURI(a, "groups", GROUPS);
		MATCHER.addURI(a, "groups/#", GROUPS_ID);
		MATCHER.addURI(a, "groups/name/*/members", GROUP_MEMBERS);
		MATCHER.addURI(a, "groupmembership", MEMBERSHIP);
		MATCHER.addURI(a, "groupmembership/#", MEMBERSHIP_ID);
		MATCHER.addURI(a, "photos", PHOTOS);
	}

	private static final String STARRED = "EXISTS (SELECT 1 FROM groupmembership gm JOIN groups g ON g._id = gm.group_id"
			+ " WHERE gm.person = p._id AND g.name = '" + Contacts.Groups.GROUP_ANDROID_STARRED + "')";

	// Each view is what the old provider served under the table's name.
	private static final String PEOPLE_VIEW = "SELECT p.*, p.name AS display_name, " + STARRED + " AS starred,"
			+ " ph.number AS number, ph.number_key AS number_key, ph.type AS type, ph.label AS label"
			+ " FROM people p LEFT JOIN phones ph ON ph._id = p.primary_phone";
	private static final String PHONES_VIEW = "SELECT ph.*, ph._id = p.primary_phone AS isprimary, p.name AS name, p.name AS display_name"
			+ " FROM phones ph JOIN people p ON p._id = ph.person";
	private static final String METHODS_VIEW = "SELECT cm.*, p.name AS name, p.name AS display_name FROM contact_methods cm JOIN people p ON p._id = cm.person";
	private static final String ORGANIZATIONS_VIEW = "SELECT o.*, p.name AS name FROM organizations o JOIN people p ON p._id = o.person";
	private static final String MEMBERSHIP_VIEW = "SELECT gm.*, g.name AS name, g.system_id AS system_id FROM groupmembership gm JOIN groups g ON g._id = gm.group_id";

	private SQLiteDatabase db;

	@Override
	public boolean onCreate()
	{
		// The database is created empty in memory for each provider object and disappears with it.
		// The phone's provider keeps contacts on disk.
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE people (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, phonetic_name TEXT, notes TEXT,"
				+ " times_contacted INTEGER DEFAULT 0, last_time_contacted INTEGER, custom_ringtone TEXT,"
				+ " send_to_voicemail INTEGER DEFAULT 0, primary_phone INTEGER, primary_email INTEGER,"
				+ " primary_organization INTEGER, photo_version INTEGER, mode INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT, person INTEGER, type INTEGER, number TEXT,"
				+ " number_key TEXT, label TEXT)");
		db.execSQL("CREATE TABLE contact_methods (_id INTEGER PRIMARY KEY AUTOINCREMENT, person INTEGER, kind INTEGER,"
				+ " type INTEGER, data TEXT, aux_data TEXT, label TEXT, isprimary INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE organizations (_id INTEGER PRIMARY KEY AUTOINCREMENT, person INTEGER, company TEXT,"
				+ " title TEXT, type INTEGER, label TEXT, isprimary INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, notes TEXT, system_id TEXT,"
				+ " should_sync INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE groupmembership (_id INTEGER PRIMARY KEY AUTOINCREMENT, person INTEGER, group_id INTEGER)");
		db.execSQL("CREATE TABLE photos (_id INTEGER PRIMARY KEY AUTOINCREMENT, person INTEGER UNIQUE, data BLOB,"
				+ " local_version TEXT, download_required INTEGER DEFAULT 0, exists_on_server INTEGER DEFAULT 0)");

		// The system groups every phone had.
		for (String group : new String[] { GROUP_MY_CONTACTS, Contacts.Groups.GROUP_ANDROID_STARRED })
		{
			ContentValues values = new ContentValues();
			values.put("name", group);
			values.put("system_id", group);
			db.insert("groups", null, values);
		}
		return true;
	}

	/** The view, its name and a condition with its argument that a URI stands for. */
	private static final class Source
	{
		final String view, name, table, condition;
		final String[] args;

		Source(String view, String name, String table, String condition, String... args)
		{
			this.view = view;
			this.name = name;
			this.table = table;
			this.condition = condition;
			this.args = args;
		}
	}

	private Source source(Uri uri)
	{
		String id = uri.getPathSegments().size() > 1 ? uri.getPathSegments().get(1) : null;
		switch (MATCHER.match(uri))
		{
			case PEOPLE:
				return new Source(PEOPLE_VIEW, "people", "people", null);
			case PEOPLE_ID:
				return new Source(PEOPLE_VIEW, "people", "people", "_id = ?", id);
			case PEOPLE_PHOTO:
				return new Source("SELECT * FROM photos", "photos", "photos", "person = ?", id);
			case PHONES:
				return new Source(PHONES_VIEW, "phones", "phones", null);
			case PHONES_ID:
				return new Source(PHONES_VIEW, "phones", "phones", "_id = ?", id);
			case METHODS:
				return new Source(METHODS_VIEW, "contact_methods", "contact_methods", null);
			case METHODS_EMAIL:
				return new Source(METHODS_VIEW, "contact_methods", "contact_methods", "kind = ?", String.valueOf(Contacts.KIND_EMAIL));
			case METHODS_ID:
				return new Source(METHODS_VIEW, "contact_methods", "contact_methods", "_id = ?", id);
			case ORGANIZATIONS:
				return new Source(ORGANIZATIONS_VIEW, "organizations", "organizations", null);
			case ORGANIZATIONS_ID:
				return new Source(ORGANIZATIONS_VIEW, "organizations", "organizations", "_id = ?", id);
			case GROUPS:
				return new Source("SELECT * FROM groups", "groups", "groups", null);
			case GROUPS_ID:
				return new Source("SELECT * FROM groups", "groups", "groups", "_id = ?", id);
			case GROUP_MEMBERS:
				return new Source(PEOPLE_VIEW, "people", "people",
						"_id IN (SELECT gm.person FROM groupmembership gm JOIN groups g ON g._id = gm.group_id WHERE g.name = ?)",
						uri.getPathSegments().get(2));
			case MEMBERSHIP:
				return new Source(MEMBERSHIP_VIEW, "groupmembership", "groupmembership", null);
			case MEMBERSHIP_ID:
				return new Source(MEMBERSHIP_VIEW, "groupmembership", "groupmembership", "_id = ?", id);
			case PHOTOS:
				return new Source("SELECT * FROM photos", "photos", "photos", null);
		}
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	/** The source's condition and the caller's selection joined, with their arguments in order. */
	private static String where(Source s, String selection, String[] selectionArgs, List<String> args)
	{
		ArrayList<String> conditions = new ArrayList<String>();
		if (s.condition != null)
		{
			conditions.add(s.condition);
			args.addAll(Arrays.asList(s.args));
		}
		if (!TextUtils.isEmpty(selection))
		{
			conditions.add("(" + selection + ")");
			if (selectionArgs != null)
				args.addAll(Arrays.asList(selectionArgs));
		}
		return conditions.isEmpty() ? "" : " WHERE " + TextUtils.join(" AND ", conditions);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		Source s = source(uri);
		ArrayList<String> args = new ArrayList<String>();
		String sql = "SELECT " + (projection == null ? "*" : TextUtils.join(", ", projection)) + " FROM (" + s.view + ") AS "
				+ s.name + where(s, selection, selectionArgs, args);
		if (!TextUtils.isEmpty(sortOrder))
			sql += " ORDER BY " + sortOrder;
		// The cursor gets no notification URI, and no method here calls notifyChange. Observers of
		// these URIs therefore hear nothing, while the phone's provider notifies them when data
		// changes.
		return db.rawQuery(sql, args.toArray(new String[0]));
	}

	/** The ids of the source's own table rows that the URI and the selection name. */
	private String ids(Source s, String selection, String[] selectionArgs, List<String> args)
	{
		return "_id IN (SELECT _id FROM (" + s.view + ") AS " + s.name + where(s, selection, selectionArgs, args) + ")";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		int match = MATCHER.match(uri);
		if (match == PEOPLE_PHOTO)
		{
			update(uri, values, null, null);
			return uri;
		}
		Source s = source(uri);
		values = new ContentValues(values);
		Integer starred = values.getAsInteger("starred");
		values.remove("starred");
		if (match == METHODS_EMAIL)
			values.put("kind", Contacts.KIND_EMAIL);

		long id = db.insert(s.table, null, values);
		if (id < 0)
			return null;

		Long person = values.getAsLong("person");
		if ("phones".equals(s.table))
			setPrimary(person, "primary_phone", id);
		else if ("contact_methods".equals(s.table) && Integer.valueOf(Contacts.KIND_EMAIL).equals(values.getAsInteger("kind")))
			setPrimary(person, "primary_email", id);
		else if ("organizations".equals(s.table))
			setPrimary(person, "primary_organization", id);
		else if ("people".equals(s.table) && starred != null)
			setStarred(id, starred != 0);

		return ContentUris.withAppendedId(Uri.parse("content://" + Contacts.AUTHORITY + "/" + s.table), id);
	}

	/** The first phone, e-mail or organization of a person becomes the primary one. */
	private void setPrimary(Long person, String column, long id)
	{
		db.execSQL("UPDATE people SET " + column + " = ? WHERE _id = ? AND " + column + " IS NULL", new Object[] { id, person });
	}

	/** Starring a person is a membership of the starred group, as on the phone. */
	private void setStarred(long person, boolean starred)
	{
		String starredGroup = "(SELECT _id FROM groups WHERE name = ?)";
		db.execSQL("DELETE FROM groupmembership WHERE person = ? AND group_id = " + starredGroup, new Object[] { person,
				Contacts.Groups.GROUP_ANDROID_STARRED });
		if (starred)
			db.execSQL("INSERT INTO groupmembership (person, group_id) VALUES (?, " + starredGroup + ")", new Object[] { person,
					Contacts.Groups.GROUP_ANDROID_STARRED });
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		Source s = source(uri);
		values = new ContentValues(values);
		ArrayList<String> args = new ArrayList<String>();
		String ids = ids(s, selection, selectionArgs, args);

		if (MATCHER.match(uri) == PEOPLE_PHOTO)
		{
			values.put("person", Long.parseLong(uri.getPathSegments().get(1)));
			return db.insertWithOnConflict("photos", null, values, SQLiteDatabase.CONFLICT_REPLACE) < 0 ? 0 : 1;
		}

		Integer starred = values.getAsInteger("starred");
		values.remove("starred");
		if ("people".equals(s.table) && starred != null)
		{
			Cursor cur = db.rawQuery("SELECT _id FROM people WHERE " + ids, args.toArray(new String[0]));
			try
			{
				while (cur.moveToNext())
					setStarred(cur.getLong(0), starred != 0);
			} finally
			{
				cur.close();
			}
			if (values.size() == 0)
				return cur.getCount();
		}
		return db.update(s.table, values, ids, args.toArray(new String[0]));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		Source s = source(uri);
		ArrayList<String> args = new ArrayList<String>();
		int count = db.delete(s.table, ids(s, selection, selectionArgs, args), args.toArray(new String[0]));

		// What belonged to a deleted person or group goes with it.
		for (String table : new String[] { "phones", "contact_methods", "organizations", "groupmembership", "photos" })
			db.execSQL("DELETE FROM " + table + " WHERE person NOT IN (SELECT _id FROM people)");
		db.execSQL("DELETE FROM groupmembership WHERE group_id NOT IN (SELECT _id FROM groups)");
		return count;
	}

	@Override
	public String getType(Uri uri)
	{
		// Every URI gets a null MIME type here. The phone's provider reports a directory or item
		// type for its URIs.
		return null;
	}
}

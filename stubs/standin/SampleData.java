/*
 * Loads the stand-ins' sample data (sample-data.txt beside this file) through the stand-ins' own
 * inserts, the way the phone's apps would have filled them. Part of the stand-ins, not of the app.
 */
package standin;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.provider.CallLog;
import android.provider.Contacts;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class SampleData
{
	public static void load(ContentResolver cr) throws IOException
	{
		BufferedReader in = new BufferedReader(new InputStreamReader(SampleData.class.getResourceAsStream("sample-data.txt"),
				StandardCharsets.UTF_8));
		long person = 0;
		for (String line; (line = in.readLine()) != null;)
		{
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			String[] word = line.split(" ", 2);
			String rest = word.length > 1 ? word[1] : "";
			String[] typed = rest.split(" ", 2);
			ContentValues values = new ContentValues();
			switch (word[0])
			{
				case "group":
					values.put(Contacts.Groups.NAME, rest);
					cr.insert(Contacts.Groups.CONTENT_URI, values);
					break;
				case "person":
					values.put(Contacts.People.NAME, rest);
					person = ContentUris.parseId(cr.insert(Contacts.People.CONTENT_URI, values));
					break;
				case "phone":
					values.put(Contacts.Phones.PERSON_ID, person);
					values.put(Contacts.Phones.TYPE, Integer.parseInt(typed[0]));
					values.put(Contacts.Phones.NUMBER, typed[1]);
					cr.insert(Contacts.Phones.CONTENT_URI, values);
					break;
				case "email":
					method(cr, person, Contacts.KIND_EMAIL, typed[0], typed[1], null);
					break;
				case "im":
					method(cr, person, Contacts.KIND_IM, "0", typed[1], "pre:" + typed[0]);
					break;
				case "address":
					method(cr, person, Contacts.KIND_POSTAL, typed[0], typed[1], null);
					break;
				case "company":
					String[] org = rest.split(" \\| ");
					values.put(Contacts.Organizations.PERSON_ID, person);
					values.put(Contacts.Organizations.COMPANY, org[0]);
					values.put(Contacts.Organizations.TITLE, org.length > 1 ? org[1] : null);
					values.put(Contacts.Organizations.TYPE, Contacts.Organizations.TYPE_WORK);
					cr.insert(Contacts.Organizations.CONTENT_URI, values);
					break;
				case "note":
					values.put(Contacts.People.NOTES, rest);
					cr.update(ContentUris.withAppendedId(Contacts.People.CONTENT_URI, person), values, null, null);
					break;
				case "member":
					Contacts.People.addToGroup(cr, person, rest);
					break;
				case "starred":
					values.put(Contacts.People.STARRED, 1);
					cr.update(ContentUris.withAppendedId(Contacts.People.CONTENT_URI, person), values, null, null);
					break;
				case "photo":
					Bitmap photo = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
					photo.eraseColor(0xff000000 | Integer.parseInt(rest, 16));
					ByteArrayOutputStream png = new ByteArrayOutputStream();
					photo.compress(Bitmap.CompressFormat.PNG, 100, png);
					Contacts.People.setPhotoData(cr, ContentUris.withAppendedId(Contacts.People.CONTENT_URI, person), png.toByteArray());
					break;
				case "call":
					String[] call = rest.split(" ", 4);
					String[] numberAndName = call[3].split(" \\| ");
					values.put(CallLog.Calls.TYPE, Integer.parseInt(call[0]));
					values.put(CallLog.Calls.DATE, System.currentTimeMillis() - Long.parseLong(call[1]) * 60000);
					values.put(CallLog.Calls.DURATION, Long.parseLong(call[2]));
					values.put(CallLog.Calls.NUMBER, numberAndName[0]);
					values.put(CallLog.Calls.CACHED_NAME, numberAndName.length > 1 ? numberAndName[1] : null);
					values.put(CallLog.Calls.NEW, 0);
					cr.insert(CallLog.Calls.CONTENT_URI, values);
					break;
				default:
					throw new IOException("Unknown sample line: " + line);
			}
		}
		in.close();
	}

	private static void method(ContentResolver cr, long person, int kind, String type, String data, String auxData)
	{
		ContentValues values = new ContentValues();
		values.put(Contacts.ContactMethods.PERSON_ID, person);
		values.put(Contacts.ContactMethods.KIND, kind);
		values.put(Contacts.ContactMethods.TYPE, Integer.parseInt(type));
		values.put(Contacts.ContactMethods.DATA, data);
		values.put(Contacts.ContactMethods.AUX_DATA, auxData);
		cr.insert(Contacts.ContactMethods.CONTENT_URI, values);
	}
}

/*
 * Static helpers for an Android contacts app built on the legacy android.provider.Contacts
 * provider: they look up people, phones, contact methods, organizations and group memberships
 * through ContentResolver queries, and turn the results into lists, maps or strings joined by
 * newlines or commas. Each query helper closes its Cursor in a finally block through close, so
 * callers receive plain values and never hold a cursor. Higher-level helpers build on lower ones:
 * getContactInfo joins three lookups into a text summary, addContactToGroup checks
 * getGroupsByContactID first, and removeContactFromGroup finds a membership row through
 * getGroupmembershipId, which in turn calls getGroupById. Other helpers start call, SMS, email and
 * browser activities, copy app databases and preferences to and from a folder on external storage,
 * and format or parse dates with SimpleDateFormat patterns.
 */
package kz.lanlerix.aContacts;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.CallLog;
import android.provider.Contacts;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.SubMenu;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

public class Utils {						 
	/**
	 * Presence status codes; getPresenceIconResourceId maps each one to a system presence
	 * drawable, with AWAY and IDLE sharing the same icon.
	 */
	public static final int AVAILABLE = 5;
	public static final int AWAY = 2;
	public static final int DO_NOT_DISTURB = 4;
	public static final int IDLE = 3;
	public static final int INVISIBLE = 1;
	public static final int OFFLINE = 0;
	/**
	 * Prebuilt formatters for fixed patterns. The A, B, S and L variants differ only in whether
	 * seconds are shown and whether the year has two or four digits.
	 */
	public static SimpleDateFormat fmtHumanA  = new SimpleDateFormat ("HH:mm dd.MM.yy");
	public static SimpleDateFormat fmtHumanA12  = new SimpleDateFormat ("h:mm a dd.MM.yy");
	public static SimpleDateFormat fmtHumanB  = new SimpleDateFormat ("HH:mm dd.MM.yyyy");
	public static SimpleDateFormat fmtHumanS  = new SimpleDateFormat ("HH:mm:ss dd.MM.yy");
	public static SimpleDateFormat fmtHumanL  = new SimpleDateFormat ("HH:mm:ss dd.MM.yyyy");
	public static SimpleDateFormat fmt24  = new SimpleDateFormat ("HH:mm");
	/**
	 * The 12-hour variants use an unpadded h hour plus the AM/PM marker produced by the a pattern
	 * letter.
	 */
	public static SimpleDateFormat fmt12  = new SimpleDateFormat ("h:mm a");
	public static SimpleDateFormat fmtHHMM  = new SimpleDateFormat ("HH:mm");
	public static final int defaultWindowWidth = 320;
	public static final int defaultWindowHeight = 480;
	/**
	 * Tag that log attaches to every debug message it writes.
	 */
	private static final String TAG = "<-->aContactsTagLog<-->";
																	
	/**
	 * Builds a new formatter on each call, so any pattern string can be used; an invalid pattern
	 * makes the SimpleDateFormat constructor throw IllegalArgumentException.
	 */
	public static String dtStr (Date dt, String fmt) {
		SimpleDateFormat sdf = new SimpleDateFormat (fmt);	
		return sdf.format(dt);
	}
																																																			
	/**
	 * Same as the Date overload, but takes epoch milliseconds and wraps them in a Date first.
	 */
	public static String dtStr (long dt, String fmt) {
		SimpleDateFormat sdf = new SimpleDateFormat (fmt);	
		return sdf.format(new Date (dt));
	}
	
	/**
	 * Parses s with pattern f and returns null instead of propagating ParseException when the text
	 * does not match the pattern.
	 */
	public static Date strDt (String s, String f) {
		SimpleDateFormat sdf = new SimpleDateFormat (f);
		Date d = null;
		try {
			d = new Date (sdf.parse(s).getTime());	
		} catch (ParseException e) {
			d = null;
		} 	
		return d;
	}	

	/**
	 * Same null-on-mismatch behaviour, but reuses a formatter the caller supplies, such as one of
	 * the static fmt fields above.
	 */
	public static Date strDt (String s, SimpleDateFormat sdf) {
		Date d = null;
		try {
			d = new Date (sdf.parse(s).getTime());	
		} catch (ParseException e) {
			d = null;
		} 	
		return d;
	}	
	
	/**
	 * Reinterprets the text. Each char is encoded as one ISO-8859-1 byte, and those bytes are then
	 * decoded as Cp1251, so chars that hold raw single-byte codes become the matching Cp1251
	 * characters. Chars above U+00FF are replaced with '?' during encoding. Returns null for null
	 * input, and also when either charset is unavailable.
	 */
	public static String toRus (String ss) {
		String s = null;
		try {
			if (ss!=null)
				s = new String (ss.getBytes("iso-8859-1"),"Cp1251");
		} catch(UnsupportedEncodingException e) {}	
		return s;
	}
	
	/**
	 * Reverse direction of toRus: encodes with Cp1251 and decodes as ISO-8859-1, which gives one
	 * char per byte. Unlike toRus, a null input or an unavailable charset yields an empty string.
	 */
	public static String toUTF8 (String ss) {
		String s = "";
		try {
			if (ss!=null)
				s = new String (ss.getBytes("Cp1251"),"iso-8859-1");
		} catch(UnsupportedEncodingException e) {}	
		return s;
	}
	
	/**
	 * True only for the ASCII digits 0 to 9. Every other char falls to default, including
	 * non-ASCII digits that Character.isDigit would accept.
	 */
	public static boolean isIntChar (char c) {
		boolean b = true;
		switch (c) {
		case '0': 
			break;
		case '1': 
			break;
		case '2': 
			break;
		case '3': 
			break;
		case '4': 
			break;
		case '5': 
			break;
		case '6': 
			break;
		case '7': 
			break;
		case '8': 
			break;
		case '9': 
			break;
		default:
			b = false;
		}	
		return b;
	}
	
	/**
	 * Appends every element of source to dest in order and keeps the entries dest already had.
	 */
	public static void copyListToList (ArrayList<String> source, ArrayList<String> dest) {
		int size = source.size();
		for (int i=0;i<size;i++) {
			dest.add(source.get(i));
		}
	}
	
	/**
	 * True only when the external storage state equals MEDIA_MOUNTED exactly; a read-only mount
	 * reports a different state and gives false.
	 */
	public static boolean isSdPresent () {    
	    return android.os.Environment.getExternalStorageState().equals(
	            android.os.Environment.MEDIA_MOUNTED);
	}

	/**
	 * Instance method, unlike the rest of the class. Replaces the private file settings.dat with
	 * data and shows a toast saying whether it was saved. Failures are caught, printed, and
	 * reported to the user only through the toast.
	 */
	public void WriteSettings(Context context, String data) {
	    FileOutputStream fOut = null;
	    OutputStreamWriter osw = null;
	    try {
	        // MODE_PRIVATE truncates any earlier contents instead of appending to them.
	        fOut = context.openFileOutput("settings.dat", Context.MODE_PRIVATE);
	        osw = new OutputStreamWriter(fOut); 
	        osw.write(data);
	        // Flushing here pushes the buffered text into the file stream before the success toast
	        // is shown.
	        osw.flush();
	        Toast.makeText(context, "Settings saved", Toast.LENGTH_SHORT).show();
	    } catch (Exception e) {
	        e.printStackTrace();
	        Toast.makeText(context, "Settings not saved", Toast.LENGTH_SHORT).show();
	    } finally {
	        // The writer is closed before the underlying stream. Closing the writer already closes
	        // fOut, so the second close repeats it.
	        try {
	            if (osw != null)
	                osw.close();
	            if (fOut != null)
	                fOut.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	    }   
	}
	
	/**
	 * Reads all of settings.dat into a string, up to 255 chars per read. Returns null and shows
	 * the failure toast when the file is missing or cannot be read.
	 */
	public String ReadSettings(Context context){
	    FileInputStream fIn = null;
	    InputStreamReader isr = null;

	    char[] inputBuffer = new char[255];
	    String data = null;

	    try {
	         fIn = context.openFileInput("settings.dat"); 
	         isr = new InputStreamReader(fIn); 
	         StringBuilder sb = new StringBuilder();
	         int len;
	         // read returns -1 at end of file. Only the first len chars of the buffer are
	         // appended, because a short final read leaves old chars from the previous read after
	         // them.
	         while ((len = isr.read(inputBuffer)) != -1)
	             sb.append(inputBuffer, 0, len);
	         data = sb.toString();
	         Toast.makeText(context, "Settings read", Toast.LENGTH_SHORT).show();
	    } catch (Exception e) {
	        e.printStackTrace();
	        Toast.makeText(context, "Settings not read", Toast.LENGTH_SHORT).show();
	    } finally {
	        try {
	            if (isr != null)
	                isr.close();
	            if (fIn != null)
	                fIn.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	    }

	    return data;
	}   
	
	/**
	 * Returns alter only when arg is null; an empty string is returned unchanged.
	 */
	public static String nvl (String arg, String alter) {
		return (arg!=null) ? arg : alter;
	}
	
	/**
	 * Throws NumberFormatException for null, empty or non-numeric text, for example toInt("12a").
	 */
	public static int toInt (String arg) {
		return Integer.parseInt(arg);
	}
	
	
	/**
	 * Loads the person's photo as a Bitmap through the legacy People API, with defaultDrawableId
	 * as the fallback image when the person has no photo.
	 */
	public static Bitmap getContactPhotoBT(Context context, long contactID, int defaultDrawableId) {
		return Contacts.People.loadContactPhoto(context, getContactUri(contactID), defaultDrawableId, null);
	}
	
	/**
	 * Returns null when the provider gives no photo stream. Otherwise it decodes the stream into a
	 * Drawable and closes the stream in finally, even when decoding throws.
	 */
	public static Drawable getContactPhotoDR(Context context, long contactID) {
		InputStream openContactPhotoInputStream = Contacts.People.openContactPhotoInputStream(context.getContentResolver(), getContactUri(contactID));
		if (openContactPhotoInputStream != null) {
			try {
				return Drawable.createFromStream(openContactPhotoInputStream, null);
			} finally {
				try {
					openContactPhotoInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else {
			return null;
		}
	}
	
	/**
	 * Hands back the raw photo stream, so the caller owns it and has to close it.
	 */
	public static InputStream getContactPhotoIS(Context context, int contactID) {
		return Contacts.People.openContactPhotoInputStream(context.getContentResolver(), getContactUri(contactID));
	}
	
	/**
	 * Content URI of one person row; for example, id 42 gives People.CONTENT_URI with /42
	 * appended.
	 */
	public static Uri getContactUri(long contactID) {
		return ContentUris.withAppendedId(Contacts.People.CONTENT_URI, contactID);
	}
	
	/**
	 * Queries the Photos table for this person and returns true only when the first row has a
	 * non-null DATA blob. A missing row or an empty photo column gives false.
	 */
	public static boolean isHavePhoto(Context context, long contactID) {
		boolean ret = false;
		final ContentResolver contentResolver = context.getContentResolver();
		Cursor cursor = null;
		try {
			cursor = contentResolver.query(Contacts.Photos.CONTENT_URI, new String[] { Contacts.Photos.DATA }, Contacts.Photos.PERSON_ID + "=?", 
					                  new String[] {String.valueOf(contactID)}, null);

			if (cursor != null && cursor.moveToFirst()) {
				byte[] foto = cursor.getBlob(0);
				if (foto != null) 
					ret = true;
			}
		} finally {
			Utils.close(cursor);
		}
		return ret;
	}
	
	/**
	 * Only a null check, so an empty string still counts as having a number.
	 */
	public static boolean isHavePhone(String number) {
	  return (number!=null);
	}
	
	/**
	 * Treats 0 as meaning no email id; any other value, negatives included, counts as present.
	 */
	public static boolean isHaveEmail(int id_email) {
		return (id_email == 0)?false:true;
	}
	
	/**
	 * Null-tolerant close that every query helper calls from its finally block.
	 */
	public static void close(Cursor cur) {
		if (cur != null) {
			cur.close();
		}
	}
	/**
	 * Finds the GroupMembership row id that links contactID to groupID. The membership query
	 * filters by NAME and PERSON_ID, so the group id is first turned into its name through
	 * getGroupById. Returns 0 when no row matches.
	 */
	public static long getGroupmembershipId(Context context, long contactID, long groupID) {		
		long returnID = 0;
	    Cursor cur = null;	               
	    try {	    	
			// Sorting by GROUP_ID makes the row with the lowest group id win when several rows
			// match.
			cur=context.getContentResolver().query(Contacts.GroupMembership.CONTENT_URI, 
					   new String[] { Contacts.GroupMembership._ID },  
					   Contacts.GroupMembership.NAME+"=?"+" AND " + Contacts.GroupMembership.PERSON_ID + "=?",
					   new String[] {getGroupById(context, groupID), String.valueOf(contactID)}, 
					   Contacts.GroupMembership.GROUP_ID + " ASC");   
	     		
	     if (cur!=null) {
			if(cur.moveToFirst()) { 
				returnID = cur.getLong(0);
			}		
	     }	
	    } finally {
	    	close(cur);
	    }	
		return returnID;
	}
	
	/**
	 * Collects the PERSON_ID of each membership row whose group name equals groupName, in provider
	 * order. Duplicates are kept, and an unknown group yields an empty list. Column 1 of the
	 * projection holds the id.
	 */
	public static ArrayList<Integer> getContactsIDsByGroup(ContentResolver contentResolver, String groupName) {
		Cursor cursor = null;
	    ArrayList<Integer> contactsIDs = new ArrayList<Integer>();
	    String strWhere = Contacts.GroupMembership.NAME+"=?";
	    String[] cols = {Contacts.GroupMembership.NAME, Contacts.GroupMembership.PERSON_ID };
	    try {
		    cursor = contentResolver.query( Contacts.GroupMembership.CONTENT_URI, cols, strWhere, new String[] { groupName}, null);
		    
		    if (cursor!=null) {
		    	if(cursor.moveToFirst()) {
	        		do {	        			
	        			contactsIDs.add(cursor.getInt(1));	        			      			
	        		} while (cursor.moveToNext());
	        	}  
		   }
	    }	   
	    finally {
	    	close(cursor);
	    }
	    return contactsIDs;
	}
	
	/**
	 * Returns the name of the group with this _id, or null when no such group exists.
	 */
	public static String getGroupById(Context context, long groupID) {
		Cursor cursor = null;
		String strGroup = null;
	    try {
			cursor = context.getContentResolver().query(Contacts.Groups.CONTENT_URI, 
												     			new String[] {Contacts.GroupsColumns.NAME},
					                                			Contacts.Groups._ID + "=?" , 
					                                			new String[] { String.valueOf(groupID)}, 
					                                			Contacts.Groups.NAME);
		
			if (cursor != null && cursor.moveToFirst()) {
				strGroup = cursor.getString(0);
			}
	    } finally {
	    	close(cursor);
	    }
		return strGroup;
	}
	
	/**
	 * Builds a newline-separated list of the contact's group names, sorted by name, with each name
	 * appearing once.
	 */
	public static String getGroupsByContactID(ContentResolver contentResolver, long contactID) {
		Cursor cur = null;
		StringBuilder sb = new StringBuilder();

	    try {
			cur = contentResolver.query(Contacts.GroupMembership.CONTENT_URI,
	                               new String[] { Contacts.GroupMembership.NAME},
	                               Contacts.GroupMembership.PERSON_ID + "=?" , 
	                               new String[] { String.valueOf(contactID)},
	                               Contacts.GroupMembership.NAME);
	
			if (cur!=null) {
				if(cur.moveToFirst()) {
					// cnt is the number of cursor rows, and it also counts duplicate names that
					// are skipped below.
					int cnt = cur.getCount();
					do {
						String strGroup = cur.getString(0);				
						// Wrapping both sides in newlines makes the check match whole names only.
						// For example, with Friends already in sb, a group called Friend is not
						// treated as present.
						if (("\n" + sb + "\n").indexOf("\n" + strGroup + "\n") == -1) {
							sb.append(strGroup);
							// A separator follows each appended name whenever the cursor has more
							// than one row, and the last one is trimmed after the loop. Rows A, B
							// build A, newline, B, newline, which becomes A, newline, B. Rows A, A
							// build A, newline, which trims to A.
							if (cnt>1) sb.append("\n");
						}	
					} while (cur.moveToNext());
					if (cnt>1) {
						sb.deleteCharAt(sb.length()- 1);
					}
				} else {
					// No rows returns an empty string. A null cursor also ends with an empty
					// string, because sb is still empty.
					return "";
				} 	
			}  
	    } finally {
	    	close(cur);
	    }
	    return sb.toString();
	}
	
	/**
	 * Returns the contact's company, taking the alphabetically first one when there are several.
	 * With withPosition it also adds the job title on a second line, but only when the title is
	 * non-empty.
	 */
	public static String getCompanyByContactID(ContentResolver contentResolver, long contactID, boolean withPosition) {
		Cursor cur = null;
		StringBuilder sb = new StringBuilder();
		try {
			cur = contentResolver.query(Contacts.Organizations.CONTENT_URI,
	                               new String[] { Contacts.OrganizationColumns.COMPANY, Contacts.OrganizationColumns.TITLE},
	                               Contacts.Organizations.PERSON_ID + "=?" , 
	                               new String[] { String.valueOf(contactID)},
	                               Contacts.Organizations.COMPANY);
	
			if (cur!=null) 
				if(cur.moveToFirst()) {
					sb.append(cur.getString(0));
					if (withPosition && !TextUtils.isEmpty(cur.getString(1)))
						sb.append("\n").append(cur.getString(1));
				}  
				else {
					return "";
				} 
		} finally {
			close(cur);
		}
		return sb.toString();
	}
	
	/**
	 * Does nothing for id 0. Otherwise it reads the current groups from getGroupsByContactID and
	 * adds the membership only when groupName is not among them. Splitting on newline matches the
	 * separator getGroupsByContactID uses.
	 */
	public static void addContactToGroup(Context context, long contactID, String groupName) {
		if (contactID != 0) {
    		Uri uri;
    		String groups = getGroupsByContactID(context.getContentResolver(), contactID);
    		if (!Arrays.asList(groups.split("\n")).contains(groupName)) {
    			uri = Contacts.People.addToGroup (context.getContentResolver(), contactID, groupName);			
    			// The success toast appears only when a row URI comes back; a null result shows
    			// nothing.
    			if (uri != null) {
    				Toast.makeText(context, "Added.", Toast.LENGTH_SHORT).show();	
    			}
    		} else 
    			Toast.makeText(context, "Contact already in group.", Toast.LENGTH_SHORT).show();	
    	}
	}
	
	/**
	 * Deletes the single membership row found by getGroupmembershipId. An id of 0 means there is
	 * no membership and shows the failure toast, while a delete that removes no row shows no toast
	 * at all.
	 */
	public static void removeContactFromGroup(Context context, long selectedContactID, long selectedGroupID){
		long groupmembershipID = getGroupmembershipId(context, selectedContactID, selectedGroupID);
		Log.d("-->", "groupmembershipID="+groupmembershipID);
		if (groupmembershipID != 0) {
			Uri uri = ContentUris.withAppendedId(Contacts.GroupMembership.CONTENT_URI, groupmembershipID);
			Log.d("-->", "uri="+uri);
			int cnt = context.getContentResolver().delete(uri, null, null);
			if (cnt != 0) {
				Toast.makeText(context, "Removed.", Toast.LENGTH_SHORT).show();	
			}
		} else 
			Toast.makeText(context, "Can't remove from group.", Toast.LENGTH_SHORT).show();	
	}

	/**
	 * Returns the _id of the first person whose name equals name exactly, or 0 when there is none.
	 * Returning inside try still runs the finally close.
	 */
	public static int findContactIdByName(ContentResolver cResolver, String name) {
		Cursor cur = null;
	    try {
	    	cur = cResolver.query(Contacts.People.CONTENT_URI, new String[] { "_id"}, "people.name=?",  new String[] { name}, null);
	
	    	if (cur!=null) {
	    		if(cur.moveToFirst()) {
	    			return cur.getInt(0);
	    		}
	    	}
	    	return 0;
	    } finally {
	    	close(cur);
	    }

	}

	/**
	 * Returns the name stored for this person id, or an empty string when the row is missing.
	 */
	public static String findContactNameByID(ContentResolver cResolver, long id) {
		Cursor cur = null;
		String ret = "";
	    try {
	    	cur = cResolver.query(	Contacts.People.CONTENT_URI, 
	    							new String[] { "name"}, 
	    							"people._id=?",  
	    							new String[] { String.valueOf(id)}, null);
	
	    	if (cur!=null) {
	    		if(cur.moveToFirst()) {
	    			ret = cur.getString(0);
	    		}
	    	}
	    	return ret;
	    } finally {
	    	close(cur);
	    }

	}

	/**
	 * Returns the person name from the first Phones row whose number equals phoneNumber exactly,
	 * or null. Because the match is exact, a stored number with different spacing or dashes does
	 * not match.
	 */
	public static String findContactNameByNumber(ContentResolver cResolver, String phoneNumber) {
		Cursor currentNumbers = null;
		String oneContactName=null;
	    try {
	    	currentNumbers = cResolver.query(Contacts.Phones.CONTENT_URI, 
							    			 new String[] { "name"},
							    			 "number=?",  
							    			 new String[] {phoneNumber},
							    			 null);
			if (currentNumbers!=null) 
			    if(currentNumbers.moveToFirst()) {
					oneContactName = currentNumbers.getString(0);
				}
			return oneContactName;
	    } finally {
	    	close(currentNumbers);
	    }
	}
	
	/**
	 * Reads the number column from the People row for this id and returns it, or null when no row
	 * matches.
	 */
	public static String findContactNumberByID (ContentResolver cResolver, long contactID) {
		Cursor currentNumbers = null;
		String phoneNumber = null;
	    try {
	    	currentNumbers = cResolver.query(Contacts.People.CONTENT_URI, new String[] { Contacts.PhonesColumns.NUMBER}, "people._ID=?",  new String[] { String.valueOf(contactID)}, null);
			if (currentNumbers!=null) 
	    		if (currentNumbers.moveToFirst()) {
					phoneNumber = currentNumbers.getString(0);
				}
			return phoneNumber;
	    } finally {
	    	close(currentNumbers);
	    }
	}


	/**
	 * All person names in ascending name order, one entry per person row.
	 */
	public static ArrayList<String> getContactsList(ContentResolver cResolver) {
	    ArrayList<String> contactList = new ArrayList<String>();
	    Cursor cur = null;
	    try {
	    	cur = cResolver.query(Contacts.People.CONTENT_URI, 
	    						  new String[] { Contacts.PeopleColumns.NAME }, 
	    						  null,
	    						  null,
	    						  Contacts.People.NAME+" ASC");

	    	if (cur!=null) {
	    		if(cur.moveToFirst()) {
	    			do {
						String name = cur.getString(0);
						contactList.add(name);
	    			} while (cur.moveToNext());
				}	
	    	}
	    	return contactList;
	    } finally {
	    	close(cur);
	    }
	}
	
	/**
	 * Maps each phone number to its owner's name by calling getNumbersByContactID for every
	 * person, which costs one extra query per person. When several people share a number, the name
	 * that comes last in name order is kept.
	 */
	public static HashMap<String,String> getContactsNameNumberMap(ContentResolver cResolver) {
		ArrayList<String> contactList = new ArrayList<String>();
		HashMap<String, String> nameNumberMap = new HashMap<String, String>();
		Cursor cur = null;	          		 
	    try {
	    	cur = cResolver.query(Contacts.People.CONTENT_URI, 
	    		 new String[] { Contacts.PeopleColumns.NAME,
	    		 				Contacts.People._ID }, 
	    		 	null, 
	    		 	null, 
	    		 	Contacts.People.NAME+" ASC");		
	    	
			if (cur!=null)  
			    if(cur.moveToFirst()) {
			      do {		
			    	  long contactID = cur.getLong(1);			    	  
			    	  for (String number : getNumbersByContactID(cResolver, contactID)) {
			    		  nameNumberMap.put(number, cur.getString(0));
			    	  } 
			      } while (cur.moveToNext());
			    }   
	    } finally {
	    	close(cur);
	    }
		return nameNumberMap;
	}	

	/**
	 * All phone numbers of one person, in provider order.
	 */
	public static ArrayList<String> getNumbersByContactID(ContentResolver cResolver, long contactID) {
		ArrayList<String> contactNumbers = new ArrayList<String>();
		Cursor cur = null;
	    try {
			cur = cResolver.query(Contacts.Phones.CONTENT_URI,
					  new String[] {Contacts.Phones.NUMBER, Contacts.Phones.TYPE},
					  Contacts.Phones.PERSON_ID +"=?" , new String[] { String.valueOf(contactID)},
					  null);
			if (cur!=null) 
				if(cur.moveToFirst()) {
					do {
						String phoneNumber = cur.getString(0);
						contactNumbers.add(phoneNumber);
					} while (cur.moveToNext());  
				}  
	    } finally {
	    	close(cur);
	    }
	    return contactNumbers;
	}

	/**
	 * All email addresses of one person, taken from the DATA column of its email contact methods.
	 */
	public static ArrayList<String> getEmailsByContactID(ContentResolver cResolver, long contactID) {
		ArrayList<String> contactEmails = new ArrayList<String>();
		Cursor cur = null;
	    try {
	    	cur = cResolver.query(Contacts.ContactMethods.CONTENT_EMAIL_URI,
	    				   	  new String[] { Contacts.ContactMethods.DATA},
	    				   	  Contacts.ContactMethods.PERSON_ID + "=?" , 
	    				   	  new String[] { String.valueOf(contactID)},
	    				   	  null);
	    	if (cur!=null) 
	    		if(cur.moveToFirst()) {
	    			do {		
	    				String eMail = cur.getString(0);
	    				contactEmails.add(eMail);
	    			} while (cur.moveToNext());
	    		}  
	    } finally {
	    	close(cur);
	    }
	    return contactEmails;
	}
	
	/**
	 * Copies the list into a new array of the same size and order.
	 */
	public static String[] arrayListToArray(ArrayList<String> ar) {
		String[] arrayString = new String [ar.size()];	
		int i=0;
		for (String item: ar)
		  arrayString[i++] = item;
		return arrayString;
	}
	
	/**
	 * Stores uriRingtone as the person's custom ringtone and returns the number of rows updated,
	 * which is 0 when no person row matched.
	 */
	public static int setRingtone(Context context, long contactID, String uriRingtone) {		
	     ContentValues values = new ContentValues();
	     values.put(Contacts.People.CUSTOM_RINGTONE, uriRingtone);
	     return context.getContentResolver().update(
	       ContentUris.withAppendedId(Contacts.People.CONTENT_URI, contactID), values, null, null);
	}
	
	/**
	 * Finds people with a stored number that contains strNumber and returns their ids joined by
	 * commas, for example 12,40. Returns an empty string when nothing matches.
	 */
	public static String personIDsByPhoneNumber(Context context, String strNumber) {
		Cursor cur = null;
		StringBuilder strIDs = new StringBuilder();
	    try {
			// LIKE with % on both sides matches anywhere in the number, and any % or _ inside
			// strNumber also acts as a wildcard.
			cur = context.getContentResolver().query(Contacts.Phones.CONTENT_URI,
					  			       new String[] {Contacts.Phones.PERSON_ID},
					  			       "number" + " like ?",
					  			       new String[] {"%" + strNumber + "%"},
					  			       null);
			if (cur!=null) 
				if(cur.moveToFirst()) {
					do {		
						strIDs.append(cur.getLong(0)).append(",");
					} while (cur.moveToNext());  
					// Removes the trailing comma the loop leaves behind. The loop has run at least
					// once here, so the builder is never empty.
					strIDs.delete(strIDs.length()-1, strIDs.length());
					return strIDs.toString(); 
				} else {
					return "";
				}
			else
				return "";
	    } finally {
	    	close(cur);
	    }    
	}
	
	/**
	 * Returns the names of people whose email contains strEmail, each wrapped in single quotes
	 * with any embedded quotes doubled, joined by commas. For example, O'Neil becomes 'O''Neil'.
	 */
	public static String personNamesByEmail(Context context, String strEmail) {
		Cursor cur = null;
		StringBuilder strNames = new StringBuilder();
		String tmp;
	    try {
			cur = context.getContentResolver().query(Contacts.ContactMethods.CONTENT_EMAIL_URI,
												     new String[] {"name"},
												     "data" + " like ?",
												     new String[] {"%" + strEmail + "%"},
												     null);
			if (cur!=null) 
				if(cur.moveToFirst()) {
					do {
						tmp = cur.getString(0);
						if (!TextUtils.isEmpty(tmp)) {
							tmp = tmp.replace("'", "''");
						} 
						// Two rows, Ann and Bob, build 'Ann','Bob', and the delete below removes
						// the final comma.
						strNames.append("'").append(tmp).append("',");
					} while (cur.moveToNext());  
					strNames.delete(strNames.length()-1, strNames.length());
					
					return strNames.toString();
				} else {
					return "";
				}
			else
				return "";
	    } finally {
	    	close(cur);
	    }
	}
	
	/**
	 * Uses the same comma-joined id format as personIDsByPhoneNumber, but matches company names by
	 * substring.
	 */
	public static String personIDsByCompany(ContentResolver contentResolver, String orgName) {
		Cursor cur = null;
		StringBuilder strIDs = new StringBuilder();
	    try {
			cur = contentResolver.query(Contacts.Organizations.CONTENT_URI,
					  			       new String[] {Contacts.Organizations.PERSON_ID},
					  			       "company" + " like ?",
					  			       new String[] {"%" + orgName + "%"},
					  			       null);
			if (cur!=null) 
				if(cur.moveToFirst()) {
					do {		
						strIDs.append(cur.getLong(0)).append(",");
					} while (cur.moveToNext());  
					strIDs.delete(strIDs.length()-1, strIDs.length());
					return strIDs.toString(); 
				} else {
					return "";
				}
			else
				return "";		
	    } finally {
	    	close(cur);
	    }
	}
	
	/**
	 * Matches the notes column of People by substring and returns the matching _id values joined
	 * by commas.
	 */
	public static String personIDsByNote(ContentResolver contentResolver, String note) {
		Cursor cur = null;
		StringBuilder strIDs = new StringBuilder();
	    try {
			cur = contentResolver.query(Contacts.People.CONTENT_URI,
										new String[] {Contacts.People._ID},
										"notes" + " like ?",
									    new String[] {"%" + note + "%"},
									    null);
			if (cur!=null) 
				if(cur.moveToFirst()) {
					do {		
						strIDs.append(cur.getLong(0)).append(",");
					} while (cur.moveToNext());  
					strIDs.delete(strIDs.length()-1, strIDs.length());
					return strIDs.toString(); 
				} else {
					return "";
				}
			else
				return "";
	    } finally {
	    	close(cur);
	    }
	}

	/**
	 * Searches DATA across all contact methods, so an address, email or IM handle containing strIM
	 * can match. A person with several matching rows appears once per row.
	 */
	public static String personIDsByIM_or_Address(ContentResolver contentResolver, String strIM) {
		Cursor cur = null;
		StringBuilder strIDs = new StringBuilder();
	    try {
			cur = contentResolver.query(Contacts.ContactMethods.CONTENT_URI,
			    						new String[] {Contacts.ContactMethods.PERSON_ID},
			    						"data" + " like ?",
			    						new String[] {"%" + strIM + "%"},
			    						null);
			if (cur!=null) 
				if(cur.moveToFirst()) {
					do {		
						strIDs.append(cur.getLong(0)).append(",");
					} while (cur.moveToNext());  
					strIDs.delete(strIDs.length()-1, strIDs.length());
					return strIDs.toString(); 
				} else {
					return "";
				}
			else
				return "";
	    } finally {
	    	close(cur);
	    }
	}

	/**
	 * Starts a call for a non-empty number and otherwise shows a toast. The numbers 911 and 112
	 * open the dialer with DIAL, which shows the number without placing the call; every other
	 * number goes straight to CALL.
	 */
	public static void doCall(Context context, String phoneNumber) {		 
		if (!TextUtils.isEmpty(phoneNumber)) {
			Intent intentCall;				 
			Uri data = Uri.fromParts("tel", phoneNumber, null);
			if (phoneNumber.equals("911") || phoneNumber.equals("112")) {
				try {
					// setAction replaces the action given to the constructor, so the intent
					// carries DIAL along with the tel URI.
					intentCall = new Intent("com.android.phone.action.TOUCH_DIALER");
					intentCall.setAction("android.intent.action.DIAL");
					intentCall.setData(data);
					intentCall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intentCall);
					return;
				} 
				catch (ActivityNotFoundException ex) { 
					// When no activity handles DIAL, this falls back to an explicit dialer
					// component. That intent has no action and is started below, and if the
					// component is also missing, ActivityNotFoundException reaches the caller.
					intentCall = new Intent();
					intentCall.setComponent(new ComponentName("com.android.htccontacts", "com.android.htccontacts.HtcDialer"));					
					intentCall.setData(data);
				}
			} else {
				intentCall = new Intent("android.intent.action.CALL", data);
			}
			// NEW_TASK lets these helpers start activities from any Context, including ones that
			// are not an Activity.
			intentCall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intentCall); 
		} else {
			Toast.makeText(context, "Primary number not found", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Opens a SENDTO compose screen for an sms URI to the number; a null or empty number only
	 * shows a toast.
	 */
	public static void doSMS(Context context, String phoneNumber) {			
		if (!TextUtils.isEmpty(phoneNumber)) {				        
			Intent intentSMS = new Intent("android.intent.action.SENDTO", Uri.fromParts("sms", phoneNumber, null));
			intentSMS.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);		
			context.startActivity(intentSMS);	 
		} else {
			Toast.makeText(context, "Primary number not found", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Addresses the mail to the first entry and also puts the whole array in EXTRA_CC, so the
	 * first address shows up both as the recipient and in CC.
	 */
	public static void doEmail(Context context, String[] eMail) {		
		if (eMail.length != 0) {
			Intent intentEmail = new Intent("android.intent.action.SENDTO", Uri.fromParts("mailto", eMail[0], null));		 
			intentEmail.putExtra(Intent.EXTRA_CC, eMail);
			intentEmail.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);		
			context.startActivity(intentEmail);
		} else {
			Toast.makeText(context, "Emails not found.", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Single-address version; a null or empty address only shows a toast.
	 */
	public static void doEmail(Context context, String eMail) {		
		if (!TextUtils.isEmpty(eMail)) {			
			Intent intentEmail = new Intent("android.intent.action.SENDTO", Uri.fromParts("mailto", eMail, null));
			intentEmail.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);		
			context.startActivity(intentEmail);	 
		} else {
			Toast.makeText(context, "Primary email not found", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Uses ACTION_SEND with EXTRA_EMAIL and a plain/text type, so any send handler can take it.
	 * Only null is rejected, so an empty string still starts the intent.
	 */
	public static void doEmailByGmail(Context context, String eMail) {		
		if (eMail!=null) {			
			Intent intentEmail = new Intent(Intent.ACTION_SEND);
			intentEmail.setType("plain/text");
			intentEmail.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {eMail});
			intentEmail.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);		
			context.startActivity(intentEmail);	 
		} else {
			Toast.makeText(context, "Primary email not found", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Opens a mail composer addressed to eMail, with a fixed subject and the crash text as the
	 * body.
	 */
	public static void doCrashReport(Context context, String eMail, String crash) {		
		if (eMail!=null) {			
			Intent intentEmail = new Intent("android.intent.action.SENDTO", Uri.fromParts("mailto", eMail, null));
			intentEmail.putExtra(Intent.EXTRA_SUBJECT, "aContacts crash report");
			intentEmail.putExtra(Intent.EXTRA_TEXT, crash);
			intentEmail.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);		
			context.startActivity(intentEmail);	 
		} else {
			Toast.makeText(context, "Email not found", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Builds an imto URI by appending the handle to a fixed prefix without encoding it, then sends
	 * it with SENDTO.
	 */
	public static void doGTalk(Context context, String gtalk) {			
		if (!TextUtils.isEmpty(gtalk)) {				        
			Intent intentEmail = new Intent("android.intent.action.SENDTO", Uri.parse("imto://gtalk/"+gtalk));
			intentEmail.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);		
			context.startActivity(intentEmail);	 
		} else {
			Toast.makeText(context, "GTalk not found.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Views whatever URI webURL parses to. If no activity can handle it, startActivity throws
	 * ActivityNotFoundException.
	 */
	public static void doBrowser(Context context, String webURL) {			
		if (!TextUtils.isEmpty(webURL)) {
			Intent intentWeb = new Intent(Intent.ACTION_VIEW);
			intentWeb.setData(Uri.parse(webURL));
			intentWeb.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);		
			context.startActivity(intentWeb);	 
		} else {
			Toast.makeText(context, "URL not found.", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Returns the DATA of the email row with this contact_methods id, or null when no row matches.
	 */
	public static String getEmailById(Context context, int email_id) {
		Cursor cur = null;
	    String strWhere="contact_methods._id=" + email_id;
	    String email = null;
		try {
			cur = context.getContentResolver().query(Contacts.ContactMethods.CONTENT_EMAIL_URI, new String[] { Contacts.ContactMethods.DATA }, strWhere, null, null);
			if (cur!=null) 
		   		if  (cur.moveToFirst())  
		   			email =  cur.getString(0); 				
		} finally {
			close(cur);
		}
   	
	    return email;
	}
  
	/**
	 * Finds the position of attr within attrs, the array the TypedArray was obtained with, and
	 * reads the resource id at that position, or 0 when it is unset. With attrs {a, b, c} and attr
	 * b the index is 1. When attr is absent, index 0 is used, so the first attribute's value is
	 * returned.
	 */
	public static int getAttrValueRes (TypedArray ta, int [] attrs, int attr) {
		int ind = 0;
		for (int i=0;i<attrs.length;i++) {
			if (attr==attrs[i]) {
				ind = i;
				break;
			}
		}
		return ta.getResourceId(ind, 0);		
	}
	
	/**
	 * Same index lookup, returning a color, or 0 when the entry has no value.
	 */
	public static int getAttrValueColor (TypedArray ta, int [] attrs, int attr) {
		int ind = 0;
		for (int i=0;i<attrs.length;i++) {
			if (attr==attrs[i]) {
				ind = i;
				break;
			}
		}
		return ta.getColor(ind, 0);		
	}
	
	/**
	 * Same index lookup, returning a string, or null when the entry has no value.
	 */
	public static String getAttrValueString (TypedArray ta, int [] attrs, int attr) {
		int ind = 0;
		for (int i=0;i<attrs.length;i++) {
			if (attr==attrs[i]) {
				ind = i;
				break;
			}
		}
		return ta.getString(ind);		
	}
	
	/**
	 * Adds one submenu item per phone of the contact, labelled type: number. Each item carries a
	 * CALL intent when typeIntent is tel, or an SMS VIEW intent when it is sms; any other
	 * typeIntent adds nothing. All items share group 0 and item id ContextMenuCall, so only the
	 * attached intent tells them apart.
	 */
	public static void generateContactPhonesSubMenu (ContentResolver cResolver, SubMenu sbPhones, String typeIntent, int contactID, int ContextMenuCall) {
		
		Cursor cur = null;
		HashMap<Integer, String> mapType = new HashMap<Integer, String>();
		mapType.put(Contacts.PhonesColumns.TYPE_MOBILE, "Mobile");
		mapType.put(Contacts.PhonesColumns.TYPE_HOME  , "Home");
		mapType.put(Contacts.PhonesColumns.TYPE_WORK  , "Work");
		mapType.put(Contacts.PhonesColumns.TYPE_FAX_HOME, "FaxHome");
		mapType.put(Contacts.PhonesColumns.TYPE_FAX_WORK, "FaxWork");
		mapType.put(Contacts.PhonesColumns.TYPE_OTHER , "Other");
		mapType.put(Contacts.PhonesColumns.TYPE_CUSTOM, "Custom");
		try {
			cur = cResolver.query(Contacts.Phones.CONTENT_URI,
					  new String[] {Contacts.Phones.NUMBER, Contacts.Phones.TYPE},
					  Contacts.Phones.PERSON_ID + "=?" , new String[] { String.valueOf(contactID)},
					  null);
			if (cur!=null) {
				if(cur.moveToFirst()) {
					do {
						String phoneNumber = cur.getString(0);
						// Turns the provider's numeric phone type into the label shown before the
						// number.
						String phoneType = mapType.get(cur.getInt(1));					
				   		if ("tel".equals(typeIntent)) {
				   			Intent intentCall = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", phoneNumber, null));
				   			intentCall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				   			sbPhones.add(0, ContextMenuCall, 0, phoneType + ": "+phoneNumber)
				   			.setIntent(intentCall);
				   		} else if ("sms".equals(typeIntent)) {
				   			Intent intentSMS = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", phoneNumber, null));			        
				   			intentSMS.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);		
				   			sbPhones.add(0, ContextMenuCall, 0, phoneType + ": "+phoneNumber)
				   			.setIntent(intentSMS);	 
				   		}
					} while (cur.moveToNext());  
				}  
			}		
		} finally {
			close(cur);
		}
	}
	
	/**
	 * Adds one SENDTO mailto item per email row whose person name equals contactName, so every
	 * person with that exact name contributes items.
	 */
	public static void generateContactEmailsSubMenu (ContentResolver cResolver, SubMenu sbEmails, String contactName, int ContextMenuEmail) {
	    
		Cursor cur = null;
		try {
			cur = cResolver.query(Contacts.ContactMethods.CONTENT_EMAIL_URI, new String[] { Contacts.ContactMethods.DATA}, "name=?",  new String[] { contactName}, null);
			if (cur!=null) {
				if(cur.moveToFirst()) {
					do {		
						Intent intentEmail = new Intent("android.intent.action.SENDTO", Uri.fromParts("mailto", cur.getString(0), null));
						intentEmail.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						sbEmails.add(0, ContextMenuEmail, 0, cur.getString(0))
						.setIntent(intentEmail);
					} while (cur.moveToNext());  
				}  
			}		
		} finally {
			close(cur);
		}
	}
	
	/**
	 * Wraps each phone of the contact in a NumbersEmailsHelper tagged number, with its label taken
	 * from ContactViewActivity.mapTypePhone.
	 */
	public static ArrayList<ContactViewActivity.NumbersEmailsHelper> getNehNumbersByContactID(ContentResolver cResolver, long contactID) {
		ArrayList<ContactViewActivity.NumbersEmailsHelper> contactNumbers 
			= new ArrayList<ContactViewActivity.NumbersEmailsHelper>();
		Cursor cur = null;
	    try {
			cur = cResolver.query(Contacts.Phones.CONTENT_URI,
					  new String[] {Contacts.Phones.NUMBER, Contacts.Phones.TYPE},
					  Contacts.Phones.PERSON_ID +"=?" , new String[] { String.valueOf(contactID)},
					  null);
			if (cur!=null) {
				if(cur.moveToFirst()) {
					do {
						String phoneNumber = cur.getString(0);
						String phoneType = ContactViewActivity.mapTypePhone.get(cur.getInt(1));
						contactNumbers.add(new ContactViewActivity.NumbersEmailsHelper(phoneNumber, phoneType,"number"));								
					}while (cur.moveToNext());  
				}  
			}	
	    } finally {
	    	close(cur);
	    }
	    return contactNumbers;
	}
	
	/**
	 * Reads all contact methods of one person in a single query and sorts the rows by KIND into
	 * the three lists the caller supplies, which are appended to and not cleared. Postal rows also
	 * keep their row _id. IM rows are kept only when AUX_DATA starts with pre:, and rows of any
	 * other kind are ignored.
	 */
	public static void getAddressEmailImByContactID(ContentResolver cResolver, long contactID, ArrayList<ContactViewActivity.NumbersEmailsHelper> contactEmails, 
			ArrayList<ContactViewActivity.NumbersEmailsHelper> contactAddress, ArrayList<ContactViewActivity.NumbersEmailsHelper> contactIM ) {
		Cursor cur = null;
	    try {
	    	cur = cResolver.query(Contacts.ContactMethods.CONTENT_URI,
	    				   	  new String[] { Contacts.ContactMethods.DATA, Contacts.ContactMethods.KIND, Contacts.ContactMethods.TYPE, 
	    						  			 Contacts.ContactMethods.AUX_DATA, 
	    						  			 Contacts.ContactMethods._ID},
	    				   	  Contacts.ContactMethods.PERSON_ID + "=?" , new String[] { String.valueOf(contactID)},
	    				   	  null);
	    	if (cur!=null) {
	    		if(cur.moveToFirst()) {
	    			do {		
	    				if (Contacts.KIND_EMAIL == cur.getInt(1)) {
	    					String email = cur.getString(0);
	    					String emailType = ContactViewActivity.mapTypeEmail.get(cur.getInt(2)); 
	    					contactEmails.add(new ContactViewActivity.NumbersEmailsHelper(email, emailType, "email"));	    					
	    				} else if (Contacts.KIND_POSTAL == cur.getInt(1)) {
	    					String addressStr = cur.getString(0);
	    					String addressType = ContactViewActivity.mapTypeAddress.get(cur.getInt(2)); 
	    					ContactViewActivity.NumbersEmailsHelper neh = new ContactViewActivity.NumbersEmailsHelper(addressStr, addressType,"address"); 
	    					neh.id = cur.getLong(4);
	    					contactAddress.add(neh);	    					
	    				} else if (Contacts.KIND_IM == cur.getInt(1) && !cur.isNull(3) && cur.getString(3).startsWith("pre:"))	{
	    					String ImStr = cur.getString(0);	    					
	    					String imValue = cur.getString(3);
	    					// pre:5 becomes 5, which is parsed and looked up in mapTypeIM;
	    					// non-numeric text after the prefix throws NumberFormatException.
	    					imValue = imValue.replace("pre:", "");
	    					int imInt = Integer.parseInt(imValue);
	    					String ImType = ContactViewActivity.mapTypeIM.get(imInt);
	    					contactIM.add(new ContactViewActivity.NumbersEmailsHelper(ImStr, ImType, "im"));	    					
	    				}
	    			} while (cur.moveToNext());  
	    		}  
	    	}	
	    } finally {
	    	close(cur);
	    }
	}
	
	/**
	 * Builds a plain-text card: the name, followed by Numbers, Emails, Address and IM sections,
	 * each added only when it has entries and listing one type: entry line per item. A contact
	 * with one phone gives the name, a blank line, Numbers, and then one label: number line.
	 */
	public static String getContactInfo(ContentResolver cResolver, long contactID) {
		ArrayList<ContactViewActivity.NumbersEmailsHelper> contactNumbers = new ArrayList<ContactViewActivity.NumbersEmailsHelper>();
		ArrayList<ContactViewActivity.NumbersEmailsHelper> contactEmails = new ArrayList<ContactViewActivity.NumbersEmailsHelper>();
		ArrayList<ContactViewActivity.NumbersEmailsHelper> contactAddress = new ArrayList<ContactViewActivity.NumbersEmailsHelper>();
		ArrayList<ContactViewActivity.NumbersEmailsHelper> contactIM = new ArrayList<ContactViewActivity.NumbersEmailsHelper>();
		contactNumbers = getNehNumbersByContactID(cResolver, contactID);
		getAddressEmailImByContactID(cResolver, contactID, contactEmails, contactAddress, contactIM);
		String contactName = findContactNameByID(cResolver, contactID);				
		
		StringBuilder sbInfo = new StringBuilder(contactName);

		if (contactNumbers.size() > 0) {
			sbInfo.append("\n\nNumbers");
		}
		for (ContactViewActivity.NumbersEmailsHelper neh : contactNumbers) {				
			sbInfo.append("\n");
			sbInfo.append(neh.mType).append(": ").append(neh.mEntry);			
		}
		if (contactEmails.size() > 0) {
			sbInfo.append("\n\nEmails");
		}
		for (ContactViewActivity.NumbersEmailsHelper neh : contactEmails) {	
			sbInfo.append("\n");
			sbInfo.append(neh.mType).append(": ").append(neh.mEntry);			
		}				
		if (contactAddress.size() > 0) {
			sbInfo.append("\n\nAddress");
		}
		for (ContactViewActivity.NumbersEmailsHelper neh : contactAddress) {	
			sbInfo.append("\n");
			sbInfo.append(neh.mType).append(": ").append(neh.mEntry);
		}
		if (contactIM.size() > 0) {
			sbInfo.append("\n\nIM");
		}
		for (ContactViewActivity.NumbersEmailsHelper neh : contactIM) {	
			sbInfo.append("\n");
			sbInfo.append(neh.mType).append(": ").append(neh.mEntry);
		}
		
		return sbInfo.toString();
	}

	/**
	 * Returns the _id of the row in the given media table whose DATA path equals path, or 0 when
	 * none matches. The TITLE_KEY sort only decides which row wins when several match.
	 */
	public static long getMusicID(ContentResolver cResolver, Uri uriMusic, String path) {	
		Cursor cur = null;
	    try {
			cur = cResolver.query(uriMusic, new String[] { MediaStore.MediaColumns._ID}, MediaStore.MediaColumns.DATA+"=?",  new String[] { path}, MediaStore.Audio.AudioColumns.TITLE_KEY);
			if (cur!=null) {
				if(cur.moveToFirst()) {
					return cur.getLong(0);
				}	
			}
			return 0;
		} finally {
			close(cur);
		}
	}
	
	/**
	 * Character sets that isTextRTL checks. Each String[] holds strings of characters, and the
	 * list is filled once at class load from ContactsCommonActivity.hebT9.
	 */
	static ArrayList<String[]> mapRTL = new ArrayList<String[]>();
	static {
		mapRTL.add(ContactsCommonActivity.hebT9);
	}

	/**
	 * Returns true as soon as any single character from any string in mapRTL occurs in text. The
	 * cost grows with the number of set characters multiplied by the text length.
	 */
	public static boolean isTextRTL(String text) {
		for(String[] arr : mapRTL) {
			int size = arr.length;
			for (int i=0; i < size; i++) {	
				String symbols = arr[i];
				int sizeSym = symbols.length();
				for (int j=0; j < sizeSym; j++) {
					String symb = symbols.substring(j, j+1);
					if ( text.contains(symb) )
						return true;	
				}
			}	
		}

		return false;
	}
	
	/**
	 * Counts call log rows whose TYPE equals MISSED_TYPE and whose NEW flag is 1; a null cursor
	 * counts as 0.
	 */
	public static int getMissedCallCount (ContentResolver cr) {
		Cursor cur = null;
		StringBuilder where = new StringBuilder();
		where.append(CallLog.Calls.TYPE).append("=").append(CallLog.Calls.MISSED_TYPE);
		where.append(" AND ").append(CallLog.Calls.NEW).append("=").append(1);
		 try {
			cur = cr.query(CallLog.Calls.CONTENT_URI, null, where.toString(), null, null);
			if (cur==null)
				return 0;
			else	
				return cur.getCount();
		} finally {
			close(cur);
		}
	}
	
	public static void log(String s) {
		Log.d(TAG, s);
	}
	
	/**
	 * Path of the aContacts folder at the root of external storage, created with mkdir when it
	 * does not exist. The path is returned even if creating the folder fails.
	 */
	public static String getBackupDir() {
		File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/aContacts");
		if (!dir.exists()) {
			dir.mkdir();
		}
		return dir.getAbsolutePath(); 
	}
	
	/**
	 * Copies each .db file from the backup folder into the app's databases directory and each .xml
	 * file into shared_prefs, overwriting existing files; other files are skipped. An exception
	 * stops the remaining files and is only logged.
	 */
	public static void DB_restore () {
		try {
			File dir = new File(getBackupDir());
			if (dir.exists()) {
				for (File f1 : dir.listFiles()) {
					String fName = f1.getName();
					File f2 = null;
					if (fName.endsWith(".db")) 
						f2 = new File ("/data/data/kz.lanlerix.aContacts/databases/" + fName);
					else if (fName.endsWith(".xml"))
						f2 = new File ("/data/data/kz.lanlerix.aContacts/shared_prefs/" + fName);
					else
						continue;
					// FileOutputStream needs the parent directory to exist, so it is created first
					// when it is missing.
					if (!f2.exists()) {
						File dirDest = new File (f2.getParent());
						if (!dirDest.exists())
							dirDest.mkdir();
						f2.createNewFile();
					}			
					// try-with-resources closes both streams even when a read or write fails
					// partway.
					try (InputStream in = new FileInputStream(f1);
							OutputStream out = new FileOutputStream(f2)) {
						//transfer bytes from in to out
						byte[] buf = new byte[1024];
						int len;
						// Copies 1024 bytes at a time until read returns -1 at end of file.
						while ((len = in.read(buf)) > 0) {
							out.write(buf, 0, len);
						}
					}
					log("Restored " + fName);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			log("Error while restoring.");
		}
	}
	
	/**
	 * Copies the four fixed databases and the preferences file into the backup folder, skipping
	 * any source that does not exist. A file is copied only when its last-modified time differs
	 * from the backup's, and the backup then takes the source's time, so unchanged files are
	 * skipped on the next run.
	 */
	public static void DB_backup () {
		try {
			File[] src = new File[] {
									 new File("/data/data/kz.lanlerix.aContacts/databases/aContactsBDays.db"),
						 		     new File("/data/data/kz.lanlerix.aContacts/databases/aContactsSpeedDial.db"),
						 		     new File("/data/data/kz.lanlerix.aContacts/databases/aContactsCallBack.db"),
						 		     new File("/data/data/kz.lanlerix.aContacts/databases/aContactsWebInfo.db"),
						 		     new File("/data/data/kz.lanlerix.aContacts/shared_prefs/kz.lanlerix.aContacts_preferences.xml")
						 		     };
			String dir = getBackupDir();
			for (File f1 : src) {
				if (f1.exists()) {
					File f2 = new File (dir + "/" + f1.getName());
					// A newly created empty file normally has a different timestamp from its
					// source, so the copy below runs for it.
					if (!f2.exists())
						f2.createNewFile();						
					if (f1.lastModified() != f2.lastModified()) {
						try (InputStream in = new FileInputStream(f1);
								OutputStream out = new FileOutputStream(f2)) {
							//transfer bytes from in to out
							byte[] buf = new byte[1024];
							int len;
							while ((len = in.read(buf)) > 0) {
								out.write(buf, 0, len);
							}
							f2.setLastModified(f1.lastModified());
						}
						log("Backup completed " + f1.getName());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			log("Error while backuping.");			
		}
		
	} 	
	  
	/**
	 * Maps a presence code to a system drawable; any unknown code falls back to the offline icon.
	 */
	public static final int getPresenceIconResourceId(int status) {
        switch (status) {
            case OFFLINE:
                return android.R.drawable.presence_offline;

            case INVISIBLE:
                return android.R.drawable.presence_invisible;

            case AWAY:
            case IDLE:
                return android.R.drawable.presence_away;

            case DO_NOT_DISTURB:
                return android.R.drawable.presence_busy;

            case AVAILABLE:
                return android.R.drawable.presence_online;
        }
        return android.R.drawable.presence_offline;
    }
	
	/**
	 * Returns the SDK level as the string field Build.VERSION.SDK, not the release name.
	 */
	public static String getVersionOS() {
		return Build.VERSION.SDK;
	}
	
}

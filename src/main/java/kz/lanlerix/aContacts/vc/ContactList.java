package kz.lanlerix.aContacts.vc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Contacts;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import kz.lanlerix.aContacts.ContactViewActivity;
import kz.lanlerix.aContacts.ContactsCommonActivity;
import kz.lanlerix.aContacts.ContactsPrefs;
import kz.lanlerix.aContacts.R;
import kz.lanlerix.aContacts.Utils;

/**
 * Adapter behind the main grid: ContactVC tiles in grid view, contacts_list_item rows in list
 * view. It loads the contacts, shows their photos as the preferences say and runs the tap and long
 * tap actions that the preferences name.
 */
public class ContactList extends BaseAdapter implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener
{
	/**
	 * Application context of the last list made; the static helpers start activities with it.
	 */
	private static Context mContext;

	/**
	 * loadData builds a new list and swaps it in whole, so the volatile field is the only point of
	 * change.
	 */
	private volatile ArrayList<ContactVCModel> mContacts = new ArrayList<ContactVCModel>();

	public boolean isListView;
	public volatile boolean isLoading = false;

	public ContactList(Context context)
	{
		mContext = context;
		// The list view is used when the default view is the second entry of viewsList.
		isListView = ContactsPrefs.viewsList[1].equals(ContactsCommonActivity.DEFAULT_VIEW);
	}

	public ContactList(Context context, ArrayList<ContactVCModel> contacts)
	{
		this(context);
		// The given list is used as it is and is not copied.
		mContacts = contacts;
	}

	private SharedPreferences prefs()
	{
		return mContext.getSharedPreferences(ContactsCommonActivity.PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Reads the contacts of uri that match where, sorted by name, and keeps those that pass the
	 * load filters (with photo, with phone, with e-mail).
	 */
	public void loadData(String where, Uri uri)
	{
		isLoading = true;

		SharedPreferences sp = prefs();
		boolean withPhoto = sp.getBoolean(ContactsPrefs.KEY_CONTACTS_WITH_PHOTO, false);
		boolean withPhone = sp.getBoolean(ContactsPrefs.KEY_CONTACTS_WITH_PHONE, false);
		boolean withEmail = sp.getBoolean(ContactsPrefs.KEY_CONTACTS_WITH_EMAIL, false);

		ArrayList<ContactVCModel> contacts = new ArrayList<ContactVCModel>();
		Cursor cur = null;
		try
		{
			// The column indexes used below (0 id, 1 name, 2 number, 3 e-mail id, 5 status) must
			// follow the order of colsCont.
			cur = mContext.getContentResolver().query(uri, ContactVCModel.colsCont, where, null, Contacts.People.NAME + " ASC");
			if (cur != null && cur.moveToFirst())
			{
				do
				{
					int contactID = cur.getInt(0);
					String number = cur.getString(2);
					int emailID = cur.getInt(3);

					// Each filter is off unless its preference is set. continue in a do-while
					// still runs moveToNext, so the loop goes on to the next row.
					if ((withPhoto && !Utils.isHavePhoto(mContext, contactID)) || (withPhone && !Utils.isHavePhone(number))
							|| (withEmail && !Utils.isHaveEmail(emailID)))
						continue;

					contacts.add(new ContactVCModel(contactID, cur.getString(1), number, emailID, cur.getInt(5)));
				} while (cur.moveToNext());
			}
		} finally
		{
			// The cursor is closed even when the read throws.
			Utils.close(cur);
		}

		// The list is published only after the whole read, so getCount never sees a partly filled
		// list.
		mContacts = contacts;
		isLoading = false;
	}

	public int getCount()
	{
		return mContacts.size();
	}

	public Object getItem(int position)
	{
		return mContacts.get(position);
	}

	public long getItemId(int position)
	{
		// The row id is the contact id, which is what the click listeners get as id.
		return mContacts.get(position).contactID;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		ContactVCModel cvcModel = mContacts.get(position);

		SharedPreferences sp = prefs();
		// Photos of favourites only are shown just while the favourites are loaded.
		boolean isShowPhoto = sp.getBoolean(ContactsPrefs.KEY_DISPLAY_PHOTO, true)
				&& (!sp.getBoolean(ContactsPrefs.KEY_PREF_DISPLAY_ONLY_FAVS_PHOTO, false) || ContactsCommonActivity.isFavLoading);
		// Loading efficiently waits until the grid stops scrolling.
		boolean isBusy = sp.getBoolean(ContactsPrefs.KEY_LOAD_PHOTO, true) && parent instanceof GridContact
				&& ((GridContact) parent).mBusy;

		// A photo is loaded only when it is shown and the grid is not scrolling; a busy cell shows
		// whatever the model already holds.
		if (isShowPhoto && !isBusy)
			cvcModel.loadPhoto(mContext);
		Bitmap photo = isShowPhoto ? cvcModel.mBitmapPhoto : null;

		if (!isListView)
		{
			ContactVC cvc;
			// A recycled tile is given the new model. Any other view, such as a list row left from
			// before a view switch, is replaced by a new tile.
			if (convertView instanceof ContactVC)
			{
				cvc = (ContactVC) convertView;
				cvc.setCVCModel(cvcModel);
			} else
			{
				cvc = new ContactVC(mContext, cvcModel);
			}
			return cvc;
		}

		// A recycled grid tile cannot serve as a list row, so a fresh row is inflated in its
		// place.
		View row = (convertView != null && !(convertView instanceof ContactVC)) ? convertView : LayoutInflater.from(mContext)
				.inflate(R.layout.contacts_list_item, parent, false);

		TextView name = (TextView) row.findViewById(R.id.name);
		name.setText(cvcModel.contactName);
		name.setTextColor(ContactsCommonActivity.COLOR_ROW1);

		TextView number = (TextView) row.findViewById(R.id.number);
		number.setText(Utils.nvl(cvcModel.contactMobile, ""));
		number.setTextColor(ContactsCommonActivity.COLOR_ROW2);

		ImageView photoView = (ImageView) row.findViewById(R.id.photo);
		if (photo != null)
			photoView.setImageBitmap(photo);
		else
			photoView.setImageResource(R.drawable.no_image);
		// GONE rather than INVISIBLE gives the photo's space to the text.
		photoView.setVisibility(isShowPhoto ? View.VISIBLE : View.GONE);

		((ImageView) row.findViewById(R.id.presence)).setImageResource(Utils.getPresenceIconResourceId(cvcModel.serverStatus));

		return row;
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
	}

	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		if (view instanceof GridContact)
		{
			((GridContact) view).mBusy = (scrollState != SCROLL_STATE_IDLE);
		}
		// Once the grid is idle its visible cells are bound again, and then load their photos.
		if (scrollState == SCROLL_STATE_IDLE)
		{
			notifyDataSetChanged();
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The default tap action is to view the contact; an unknown action also ends up there.
		doAction(prefs().getString(ContactsPrefs.KEY_ACTION_SHORT_TOUCH, ContactsPrefs.ACTION_VIEW), parent, view, position);
	}

	/**
	 * Returns false for the context menu action, so the grid opens the activity's context menu.
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		String action = prefs().getString(ContactsPrefs.KEY_ACTION_LONG_TOUCH, ContactsPrefs.ACTION_CONTEXT_MENU);
		// Returning false lets the grid go on to open the activity's context menu.
		if (ContactsPrefs.ACTION_CONTEXT_MENU.equals(action))
			return false;

		doAction(action, parent, view, position);
		return true;
	}

	private void doAction(String action, AdapterView<?> parent, View view, int position)
	{
		ContactVCModel cvcModel = (ContactVCModel) getItem(position);

		if (ContactsPrefs.ACTION_CALL.equals(action))
		{
			Utils.doCall(mContext, cvcModel.contactMobile);
		} else if (ContactsPrefs.ACTION_SMS.equals(action))
		{
			Utils.doSMS(mContext, cvcModel.contactMobile);
		} else if (ContactsPrefs.ACTION_EMAIL.equals(action))
		{
			Utils.doEmail(mContext, Utils.getEmailById(mContext, cvcModel.contactEmailID));
		} else if (ContactsPrefs.ACTION_CONTEXT_MENU.equals(action))
		{
			// The grid asks the long-tap listener before it opens the menu, so it is left out here.
			parent.setOnItemLongClickListener(null);
			parent.showContextMenuForChild(view);
			// The listener is put back after the menu is shown, so later long taps reach this
			// adapter again.
			parent.setOnItemLongClickListener(this);
		} else
		{
			// ACTION_VIEW and any action not matched above open the contact.
			viewContact(cvcModel);
		}
	}

	public static void viewContact(ContactVCModel cvcModel)
	{
		Bitmap photo = cvcModel.mBitmapPhoto;
		if (photo == null)
			photo = Utils.getContactPhotoBT(mContext, cvcModel.contactID, 0);
		startContactView(cvcModel.contactID, cvcModel.contactName, photo);
	}

	public static void viewContactByID(int contactID, String contactName)
	{
		startContactView(contactID, contactName, Utils.getContactPhotoBT(mContext, contactID, 0));
	}

	private static void startContactView(int contactID, String contactName, Bitmap photo)
	{
		Intent intent = new Intent().setClass(mContext, ContactViewActivity.class);
		intent.putExtra(ContactViewActivity.PARAMETER_NAME_CONTACT_ID, contactID);
		intent.putExtra(ContactViewActivity.PARAMETER_NAME_CONTACT_NAME, contactName);
		// The photo extra is left out when no photo exists.
		if (photo != null)
			intent.putExtra(ContactViewActivity.PARAMETER_NAME_CONTACT_PHOTO, photo);
		// NEW_TASK is needed because mContext may be an application context rather than an
		// activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}

	/**
	 * The members of a group, as the contacts provider serves them by the group's name.
	 */
	public static Uri buildUserGroupUris(String group)
	{
		// Uri.encode keeps the group name in one path segment: "Work Friends" becomes
		// "Work%20Friends".
		return Uri.parse("content://contacts/groups/name/" + Uri.encode(group) + "/members");
	}

	/**
	 * A selection such as "people._id in (3,7)" for the members of the group; "" when it has none.
	 */
	public static String getContactsIdByGroup(Context context, String group)
	{
		ArrayList<Integer> contactsIDs = Utils.getContactsIDsByGroup(context.getContentResolver(), group);
		// An empty string tells the caller the group has no members.
		if (contactsIDs.isEmpty())
			return "";

		// The ids are integers, so they are joined with no quoting: 3 and 7 give "people._id in
		// (3,7)".
		return "people._id in (" + TextUtils.join(",", contactsIDs) + ")";
	}
}

/*
 * Shows one contact from the legacy Contacts provider and lets the user call, text, e-mail, edit,
 * delete, star and group it, and set its ringtone. onCreate reads the photo, id and name from the
 * launching Intent and wires the buttons. Each onResume rebuilds the detail panel by querying
 * phones, contact methods and the people row into per-kind lists of NumbersEmailsHelper rows,
 * which MyListAdapter draws and acts on. The same lists feed the call, SMS and e-mail chooser
 * dialogs built through showDialog, and the action dialog dispatches by comparing the chosen label
 * with string resources. Static fields (contact id, row colour, current dialog, isFinish) are
 * shared with the static nested adapter, and isFinish decides whether onPause ends the activity.
 */
package kz.lanlerix.aContacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.provider.Contacts;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import kz.lanlerix.aContacts.bday.BDaySetActivity;
import kz.lanlerix.aContacts.bday.BDayUtils;
import kz.lanlerix.aContacts.callback.CallBackSetAlarmActivity;
import kz.lanlerix.aContacts.cr.CrashReportHandler;
import kz.lanlerix.aContacts.meta.WebInfoSetActivity;
import kz.lanlerix.aContacts.meta.WebInfoUtils;
import kz.lanlerix.aContacts.speeddial.SpeedDialSetActivity;

/**
 * Activity show contact info.
 */
public class ContactViewActivity extends Activity implements View.OnClickListener {

    /**
     * Request code for the RingtonePicker started from the ringtone chooser; onActivityResult
     * matches on it and reads the picked path from the result's action.
     */
    private static final int ContextMenuSetRingtone = 25;
    /**
     * Item ids shared by the options menu and the context menu, each of which reads them its own
     * way: MENU_ITEM_MAKE_DEFAULT means edit in the options menu and make-primary in the context
     * menu, and MENU_ITEM_CALL means delete in the options menu and call in the context menu.
     */
    private static final int MENU_ITEM_MAKE_DEFAULT = 1;
    private static final int MENU_ITEM_CALL = 2;
    private static final int MENU_ITEM_SMS = 3;
    private static final int MENU_ITEM_GTALK = 4;
    /**
     * Ids passed to showDialog; the three chooser ids and DIALOG_WEB_INFO are also handed to
     * MyListAdapter as its mode and pick its dialog-mode click action.
     */
    private static final int DIALOG_CALL_CONTACT = 1;
    private static final int DIALOG_SMS_CONTACT = 2;
    private static final int DIALOG_EMAIL_CONTACT = 3;
    private static final int DIALOG_ACTION_CONTACT = 4;
    private static final int DIALOG_WEB_INFO = 5;
    /**
     * Given to every list built in onCreateDialog so onPrepareDialog can find the web info list
     * again and swap its adapter.
     */
    private static final int LIST_DIALOG_ID = 777999;
    /**
     * Intent extra keys read in onCreate; the id is read with getIntExtra, so callers must put an
     * int, and a missing id becomes 0.
     */
    public static final String PARAMETER_NAME_CONTACT_PHOTO = "ParamContactPhoto";
    public static final String PARAMETER_NAME_CONTACT_ID = "ParamContactID";
    public static final String PARAMETER_NAME_CONTACT_NAME = "ParamContactName";
    // Constants for mType DB Phones.TYPE
    private static final String Phone_TYPE_CUSTOM = "Custom";// 0
    private static final String Phone_TYPE_HOME = "Home";// 1
    private static final String Phone_TYPE_MOBILE = "Mobile";// 2
    private static final String Phone_TYPE_WORK = "Work";// 3
    private static final String Phone_TYPE_FAX_WORK = "FaxWork";// 4
    private static final String Phone_TYPE_FAX_HOME = "FaxHome";// 5
    private static final String Phone_TYPE_PAGER = "Pager";// 6
    private static final String Phone_TYPE_OTHER = "Other";// 7
    // Constants for mType DB Email.TYPE
    private static final String Email_TYPE_CUSTOM = "Custom";// 0
    private static final String Email_TYPE_HOME = "Home";// 1
    private static final String Email_TYPE_WORK = "Work";// 2
    private static final String Email_TYPE_OTHER = "Other";// 3
    /**
     * Tables from provider type codes to display labels, filled once in the static block; a code
     * missing from a table yields null, leaving the row's mType null. The phone labels are the
     * same constants getView compares against to pick icons.
     */
    static HashMap<Integer, String> mapTypePhone = null;
    static HashMap<Integer, String> mapTypeEmail = null;
    static HashMap<Integer, String> mapTypeAddress = null;
    static HashMap<Integer, String> mapTypeIM = null;
    /**
     * Static so the static nested adapter can build the address URI and the web info intent; it
     * holds whichever contact was opened last.
     */
    private static long contactID;
    private static Bitmap mBitmapPhoto;
    /**
     * Shared with the nested adapter so a click inside a list dialog can dismiss it. It is set
     * by onCreateDialog and again by every onPrepareDialog call, so it refers to the dialog shown
     * last.
     */
    private static Dialog mDialog;
    /**
     * Raised by deleteContact after a delete that removed a row; nothing here clears it.
     */
    public static boolean isChangedContent = false;

    /**
     * Row text colour from preferences, static so the adapter's getView can read it; white when
     * the preference is absent.
     */
    private static int COLOR_ROW = Color.WHITE;
    /**
     * Static so that the nested adapter can clear it. While it is true, onPause finishes the
     * activity, so every path that opens another screen and expects to come back here sets it to
     * false first; onResume sets it back to true.
     */
    private static boolean isFinish = true;
    private boolean isWallpaperAsBG;
    /**
     * contactNumbers and contactEmails stay the same list objects for the activity's life and are
     * refilled in place, while the address, IM and note lists are replaced by new lists on each
     * reload.
     */
    private ArrayList<NumbersEmailsHelper> contactNumbers = new ArrayList<NumbersEmailsHelper>();
    private ArrayList<NumbersEmailsHelper> contactEmails = new ArrayList<NumbersEmailsHelper>();
    private ArrayList<NumbersEmailsHelper> contactAddress = new ArrayList<NumbersEmailsHelper>();
    private ArrayList<NumbersEmailsHelper> contactIM = new ArrayList<NumbersEmailsHelper>();
    private ArrayList<NumbersEmailsHelper> contactNote = new ArrayList<NumbersEmailsHelper>();
    /**
     * Loaded only when the web info dialog is built or prepared, never by fillDetailsPanel.
     */
    private ArrayList<NumbersEmailsHelper> contactWebInfo = new ArrayList<NumbersEmailsHelper>();
    /**
     * Labels for the action dialog in display order; the click handler matches the chosen text
     * against the same string resources, so reordering needs no handler change.
     */
    private String[] CONTACT_ACTIONS;
    /**
     * Adapter of the detail panel; the context-menu callbacks look up the pressed row through it,
     * so it must belong to the list now shown.
     */
    private MyListAdapter mAdapter;
    private CheckBox mStarView;
    private String contactName;

    static {
	// The block runs once when the class is loaded, so each map is built a single time and shared
	// by every instance.
	if (mapTypePhone == null) {
	    mapTypePhone = new HashMap<Integer, String>();
	    mapTypePhone.put(Contacts.PhonesColumns.TYPE_MOBILE,
		    Phone_TYPE_MOBILE);
	    mapTypePhone.put(Contacts.PhonesColumns.TYPE_HOME,
		    Phone_TYPE_HOME);
	    mapTypePhone.put(Contacts.PhonesColumns.TYPE_WORK,
		    Phone_TYPE_WORK);
	    mapTypePhone.put(Contacts.PhonesColumns.TYPE_FAX_HOME,
		    Phone_TYPE_FAX_HOME);
	    mapTypePhone.put(Contacts.PhonesColumns.TYPE_FAX_WORK,
		    Phone_TYPE_FAX_WORK);
	    mapTypePhone.put(Contacts.PhonesColumns.TYPE_OTHER,
		    Phone_TYPE_OTHER);
	    mapTypePhone.put(Contacts.PhonesColumns.TYPE_CUSTOM,
		    Phone_TYPE_CUSTOM);
	    mapTypePhone.put(Contacts.PhonesColumns.TYPE_PAGER,
		    Phone_TYPE_PAGER);
	}
	if (mapTypeEmail == null) {
	    mapTypeEmail = new HashMap<Integer, String>();
	    mapTypeEmail.put(Contacts.ContactMethodsColumns.TYPE_HOME,
		    Email_TYPE_HOME);
	    mapTypeEmail.put(Contacts.ContactMethodsColumns.TYPE_WORK,
		    Email_TYPE_WORK);
	    mapTypeEmail.put(Contacts.ContactMethodsColumns.TYPE_OTHER,
		    Email_TYPE_OTHER);
	    mapTypeEmail.put(Contacts.ContactMethodsColumns.TYPE_CUSTOM,
		    Email_TYPE_CUSTOM);
	}
	if (mapTypeAddress == null) {
	    mapTypeAddress = new HashMap<Integer, String>();
	    mapTypeAddress.put(Contacts.ContactMethodsColumns.TYPE_HOME,
		    "Home");
	    mapTypeAddress.put(Contacts.ContactMethodsColumns.TYPE_WORK,
		    "Work");
	    mapTypeAddress.put(Contacts.ContactMethodsColumns.TYPE_OTHER,
		    "Other");
	    mapTypeAddress.put(Contacts.ContactMethodsColumns.TYPE_CUSTOM,
		    "Custom");
	}
	if (mapTypeIM == null) {
	    mapTypeIM = new HashMap<Integer, String>();
	    // Keyed by protocol code; getAddressEmailImByContactID parses the code from the IM row's
	    // auxiliary data and looks it up here.
	    mapTypeIM.put(Contacts.ContactMethods.PROTOCOL_AIM, "AIM");
	    mapTypeIM.put(Contacts.ContactMethods.PROTOCOL_GOOGLE_TALK,
		    "GTalk");
	    mapTypeIM.put(Contacts.ContactMethods.PROTOCOL_ICQ, "ICQ");
	    mapTypeIM.put(Contacts.ContactMethods.PROTOCOL_JABBER,
		    "Jabber");
	    mapTypeIM.put(Contacts.ContactMethods.PROTOCOL_MSN, "MSN");
	    mapTypeIM.put(Contacts.ContactMethods.PROTOCOL_QQ, "QQ");
	    mapTypeIM.put(Contacts.ContactMethods.PROTOCOL_SKYPE,
		    "Skype");
	    mapTypeIM.put(Contacts.ContactMethods.PROTOCOL_YAHOO,
		    "Yahoo");
	}
    }

    /**
     * onCreate
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// Set before setContentView so the inflated layout uses the app's chosen theme.
	setTheme(ContactsCommonActivity.THEME_ID);
	setContentView(R.layout.contact_view);

	// hook up crash report handler
	CrashReportHandler.attach(this);

	// The trailing numbers mark each label's position in the list shown by DIALOG_ACTION_CONTACT.
	CONTACT_ACTIONS = new String[] { getString(R.string.msg_edit),// 0
		getString(R.string.grouping_add),// 1
		getString(R.string.grouping_del),// 2
		getString(R.string.msg_send_contact),// 3
		getString(R.string.menu_ringtone),// 4
		getString(R.string.reminder_to_call),// 5
		getString(R.string.menu_speeddial),// 6
		getString(R.string.add_event_in_cal),// 7
		getString(R.string.msg_birthday),// 8
		getString(R.string.msg_web_profile) // 9
	};

	// Read once here, so preference changes made while this screen is open take effect only on the
	// next onCreate.
	SharedPreferences sp = getSharedPreferences(
		"kz.lanlerix.aContacts_preferences", Context.MODE_PRIVATE);
	isWallpaperAsBG = sp.getBoolean("wallpaper_as_background_pref", false);
	COLOR_ROW = sp.getInt("foreground_color_pref", Color.WHITE);
	if (isWallpaperAsBG)
	    getWindow().setBackgroundDrawable(getWallpaper());
	else {
	    // The background resource is resolved from the theme on first use and cached in a static
	    // field of ContactsCommonActivity, where 0 means not yet resolved.
	    if (ContactsCommonActivity.windowBackgroundRes == 0)
		ContactsCommonActivity.windowBackgroundRes = Utils
			.getAttrValueRes(getTheme().obtainStyledAttributes(
				ContactsCommonActivity.btnAttrs),
				ContactsCommonActivity.btnAttrs,
				R.attr.windowBackground);
	    getWindow().setBackgroundDrawableResource(
		    ContactsCommonActivity.windowBackgroundRes);
	}

	Intent intent = getIntent();
	// The photo arrives as a Parcelable extra; without it the placeholder image is shown and
	// tapping it does nothing.
	mBitmapPhoto = (Bitmap) intent
		.getParcelableExtra(PARAMETER_NAME_CONTACT_PHOTO);
	contactID = intent.getIntExtra(PARAMETER_NAME_CONTACT_ID, 0);
	contactName = intent.getStringExtra(PARAMETER_NAME_CONTACT_NAME);
	mStarView = (CheckBox) this.findViewById(R.id.star);
	// The star checkbox uses this activity's onClick, which writes the new checked state to the
	// provider.
	mStarView.setOnClickListener(this);

	ImageView img = (ImageView) findViewById(R.id.imgContactPhoto);
	if (mBitmapPhoto != null) {
	    img.setImageBitmap(mBitmapPhoto);
	    // Tapping the photo opens a dialog titled with the name that shows the same bitmap cropped
	    // to fill; tapping the enlarged photo closes it.
	    img.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
		    Dialog d = new Dialog(ContactViewActivity.this);
		    d.setTitle(contactName);
		    d.setContentView(R.layout.contact_photo);
		    ImageView contPhoto = (ImageView) d
			    .findViewById(R.id.imgContactPhotoView);
		    contPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
		    contPhoto.setAdjustViewBounds(true);
		    contPhoto.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			    d.dismiss();
			}
		    });
		    contPhoto.setImageBitmap(mBitmapPhoto);
		    d.show();

		}
	    });
	} else
	    img.setImageResource(R.drawable.no_image);

	Button btnBack = (Button) findViewById(R.id.btnBack);
	btnBack.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
		finish();
	    }
	});

	Button btnAction = (Button) findViewById(R.id.btnActionContact);
	btnAction.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
		showDialog(DIALOG_ACTION_CONTACT);
	    }
	});

	Button btnWebInfo = (Button) findViewById(R.id.btnWebInfo);
	btnWebInfo.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
		showDialog(DIALOG_WEB_INFO);
	    }
	});

	Button btnCallContact = (Button) findViewById(R.id.btnCallContact);
	btnCallContact.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
		// The number count picks the path: none shows a toast, exactly one is called directly, two
		// or more open the chooser dialog. For example a contact with a mobile and a work number
		// gets DIALOG_CALL_CONTACT.
		if (contactNumbers.size() > 1)
		    showDialog(DIALOG_CALL_CONTACT);
		else if (contactNumbers.size() == 1)
		    Utils.doCall(getApplicationContext(),
			    contactNumbers.get(0).mEntry);
		else
		    Toast.makeText(getApplicationContext(),
			    R.string.msg_numbers_not_found, Toast.LENGTH_SHORT).show();
	    }
	});

	Button btnSmsContact = (Button) findViewById(R.id.btnSmsContact);
	btnSmsContact.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
		// Same rule as the call button, sending an SMS instead of dialing.
		if (contactNumbers.size() > 1)
		    showDialog(DIALOG_SMS_CONTACT);
		else if (contactNumbers.size() == 1)
		    Utils.doSMS(getApplicationContext(),
			    contactNumbers.get(0).mEntry);
		else
		    Toast.makeText(getApplicationContext(),
			    R.string.msg_numbers_not_found, Toast.LENGTH_SHORT).show();
	    }
	});

	Button btnEmailContact = (Button) findViewById(R.id.btnEmailContact);
	btnEmailContact.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
		// Same rule applied to contactEmails, opening the mail composer for a single address.
		if (contactEmails.size() > 1)
		    showDialog(DIALOG_EMAIL_CONTACT);
		else if (contactEmails.size() == 1)
		    Utils.doEmail(getApplicationContext(),
			    contactEmails.get(0).mEntry);
		else
		    Toast.makeText(getApplicationContext(),
			    R.string.msg_email_not_found, Toast.LENGTH_SHORT).show();
	    }
	});

	Button btnCallHistoryContact = (Button) findViewById(R.id.btnCallHistoryContact);
	btnCallHistoryContact.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
		// Cleared before the call log opens on top, so returning lands back on this contact.
		isFinish = false;
		Intent intentCallLog = new Intent().setClass(
			getApplicationContext(), CallLogActivity.class);
		intentCallLog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intentCallLog.putExtra("contactName", contactName);
		intentCallLog.putExtra("autoClose", false);
		startActivity(intentCallLog);
	    }
	});

    }

    /**
     * onPause
     */
    @Override
    public void onPause() {
	super.onPause();
	// Unless an action cleared isFinish, any pause, such as the home key or another app coming
	// forward, ends the activity.
	if (isFinish)
	    finish();
    }

    /**
     * onResume
     */
    @Override
    public void onResume() {
	super.onResume();
	// Back on this screen: leaving it again ends it, until an action that comes back clears this.
	isFinish = true;
	// view Details
	fillDetailsPanel();
	// Set after fillDetailsPanel because that call may replace contactName with the name stored in
	// the people row.
	TextView tvContactName = (TextView) findViewById(R.id.tvContactName);
	tvContactName.setText(contactName);
	tvContactName.setTextColor(COLOR_ROW);
	TextView tvContactGroup = (TextView) findViewById(R.id.tvContactGroup);
	tvContactGroup.setText(Utils.getGroupsByContactID(
		getContentResolver(), contactID));
	tvContactGroup.setTextColor(COLOR_ROW);
	// The star state is derived from the group text: it is checked when the groups string contains
	// that group name, so "Family, Starred in Android" gives a checked star.
	mStarView.setChecked(tvContactGroup.getText().toString().contains(
		"Starred in Android"));

	String company = Utils.getCompanyByContactID(getContentResolver(),
		contactID, true);
	// The company row keeps its layout visibility unless a non-empty company is found.
	if (!TextUtils.isEmpty(company)) {
	    TextView tvContactCompany = (TextView) findViewById(R.id.tvContactCompany);
	    tvContactCompany.setVisibility(View.VISIBLE);
	    tvContactCompany.setText(company);
	    tvContactCompany.setTextColor(COLOR_ROW);
	}

	// Any failure while finding or formatting the birthday is swallowed, leaving the birthday row
	// as it was.
	try {
	    BDayUtils.BDayItem bdi = BDayUtils.findBDay(getContentResolver(), contactID,
		    "birthday");
	    if (bdi != null) {
		TextView tvBday = (TextView) findViewById(R.id.tvContactBDay);
		tvBday.setVisibility(View.VISIBLE);
		// Shown as the formatted date, a comma, then the age that TimeUtil computes from the same
		// date.
		tvBday.setText(TimeUtil.dtStrDate(bdi.date) + ", "// date
			+ TimeUtil.age(bdi.date));
		tvBday.setTextColor(COLOR_ROW);
	    }
	} catch (Exception ex) {
	}

    }

    /**
     * onCreateDialog
     * 
     * @param id
     * @return
     */
    protected Dialog onCreateDialog(int id) {
	// Each dialog gets a fresh ListView tagged with LIST_DIALOG_ID; showDialog calls this only
	// once per id, so these dialogs and the adapters they hold are reused on later showings.
	ListView list = new ListView(getApplicationContext());
	list.setId(LIST_DIALOG_ID);
	list.setCacheColorHint(Color.TRANSPARENT);
	switch (id) {
	case DIALOG_CALL_CONTACT:
	    // The chooser adapters hold contactNumbers or contactEmails themselves, which
	    // fillDetailsPanel refills in place, so a dialog built earlier still lists current
	    // entries.
	    MyListAdapter adapter = new MyListAdapter(getApplicationContext(),
		    contactNumbers,
		    DIALOG_CALL_CONTACT, "DIALOG");
	    list.setAdapter(adapter);
	    list.setOnItemClickListener(adapter);
	    mDialog = new AlertDialog.Builder(this).setTitle(contactName)
		    .setView(list).create();
	    break;
	case DIALOG_SMS_CONTACT:
	    adapter = new MyListAdapter(getApplicationContext(),
		    contactNumbers,
		    DIALOG_SMS_CONTACT, "DIALOG");
	    list.setAdapter(adapter);
	    list.setOnItemClickListener(adapter);
	    mDialog = new AlertDialog.Builder(this).setTitle(contactName)
		    .setView(list).create();
	    break;
	case DIALOG_EMAIL_CONTACT:
	    adapter = new MyListAdapter(getApplicationContext(),
		    contactEmails,
		    DIALOG_EMAIL_CONTACT, "DIALOG");
	    list.setAdapter(adapter);
	    list.setOnItemClickListener(adapter);
	    mDialog = new AlertDialog.Builder(this).setTitle(contactName)
		    .setView(list).create();
	    break;
	case DIALOG_ACTION_CONTACT:
	    list.setAdapter(new ArrayAdapter<String>(this,
		    android.R.layout.simple_list_item_1, CONTACT_ACTIONS));
	    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		    // Dispatch is by label text, not position; each branch clears isFinish before opening
		    // another screen so onPause keeps this activity for the return.
		    String itemAction = (String) list
			    .getItemAtPosition(position);
		    if (getString(R.string.msg_edit).equals(itemAction)) {
			isFinish = false;
			editContact();
		    } else if (getString(R.string.grouping_add)
			    .equals(itemAction)) {
			isFinish = false;
			Intent launchGroupSelectIntent = new Intent()
				.setClass(getApplicationContext(),
					GroupContactActivity.class);
			// The group picker answers through onActivityResult under this request code; the
			// remove branch below uses the other code with the same picker.
			startActivityForResult(launchGroupSelectIntent,
				ContactsCommonActivity.MENU_ADD_CONTACT_TO_GROUP_ID);
		    } else if (getString(R.string.grouping_del).equals(
			    itemAction)) {
			isFinish = false;
			Intent launchGroupSelectIntent = new Intent()
				.setClass(getApplicationContext(),
					GroupContactActivity.class);
			startActivityForResult(launchGroupSelectIntent,
				ContactsCommonActivity.MENU_DEL_CONTACT_FROM_GROUP_ID);
		    } else if (getString(R.string.msg_send_contact).equals(
			    itemAction)) {// Send info
			isFinish = false;
			Intent intentSend = new Intent(Intent.ACTION_SEND);
			intentSend.setType("text/plain");
			// The shared text comes from getContactInfo over the lists loaded at the last resume.
			intentSend.putExtra(android.content.Intent.EXTRA_TEXT,
				getContactInfo());
			intentSend.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intentSend);
		    } else if (getString(R.string.reminder_to_call).equals(
			    itemAction)) {
			isFinish = false;
			// The reminder uses element 0, which is the primary number because numbers are queried
			// primary first.
			if (contactNumbers.size() > 0) {
			    Intent intentCallBack = new Intent().setClass(
				    getApplicationContext(),
				    CallBackSetAlarmActivity.class);
			    intentCallBack.putExtra("phoneNumber",
				    contactNumbers.get(0).mEntry);
			    intentCallBack.putExtra("contactName", contactName);
			    startActivity(intentCallBack);
			} else
			    Toast.makeText(ContactViewActivity.this,
				    R.string.msg_call_reminder_no_number, Toast.LENGTH_SHORT)
				    .show();
		    } else if (getString(R.string.menu_speeddial).equals(
			    itemAction)) {
			isFinish = false;
			Intent intentSpeedDial = new Intent().setClass(
				getApplicationContext(),
				SpeedDialSetActivity.class);
			intentSpeedDial.putExtra("contactName", contactName);
			intentSpeedDial.putExtra("contactID", contactID);
			startActivity(intentSpeedDial);
		    } else if (getString(R.string.add_event_in_cal).equals(
			    itemAction)) {
			isFinish = false;
			Intent launchCalendar = new Intent(Intent.ACTION_EDIT);
			launchCalendar.setType("vnd.android.cursor.item/event");
			launchCalendar.putExtra("title", getString(
				R.string.event_with_contact, contactName));
			// The description is the first number's toString, for example "Mobile: 555", or empty
			// when the contact has no number.
			launchCalendar.putExtra("description",
				contactNumbers.size() > 0 ? ""
					+ contactNumbers.get(0) : "");
			launchCalendar.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(launchCalendar);
		    } else if (getString(R.string.msg_birthday).equals(
			    itemAction)) {
			isFinish = false;
			Intent bdayIntent = new Intent().setClass(
				getApplicationContext(), BDaySetActivity.class);
			bdayIntent.putExtra("contactID", contactID);
			bdayIntent.putExtra("contactName", contactName);
			startActivity(bdayIntent);
		    } else if (getString(R.string.msg_web_profile).equals(
			    itemAction)) {
			isFinish = false;
			Intent webInfoIntent = new Intent().setClass(
				getApplicationContext(), WebInfoSetActivity.class);
			webInfoIntent.putExtra("contactID", contactID);
			webInfoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(webInfoIntent);
		    } else if (getString(R.string.menu_ringtone).equals(
			    itemAction)) { // Ringtone
			isFinish = false;
			// A second dialog with two choices: a custom ringtone chosen in RingtonePicker and
			// returned through onActivityResult, or the default, sent straight to confirmation
			// with a null path.
			Dialog ddRing = new Dialog(ContactViewActivity.this);
			ddRing.setContentView(R.layout.action_dialog);
			ddRing.setTitle(R.string.menu_ringtone);
			final ListView listDD = (ListView) ddRing
				.findViewById(R.id.listDialogActions);
			listDD.setAdapter(new ArrayAdapter<String>(
				getApplicationContext(),
				android.R.layout.simple_list_item_1, new String[] {
					getString(R.string.menu_custom_ringtone), // 0
					getString(R.string.menu_default_ringtone) // 1
				}));
			listDD.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			    public void onItemClick(AdapterView<?> parent,
				    View view, int position, long id) {
				String itemAction = (String) listDD
					.getItemAtPosition(position);
				if (getString(R.string.menu_custom_ringtone)
					.equals(itemAction)) {// custom
				    Intent intentPicker = new Intent()
					    .setClass(
						    getApplicationContext(),
						    RingtonePicker.class);
				    startActivityForResult(intentPicker,
					    ContextMenuSetRingtone);
				} else if (getString(R.string.menu_default_ringtone)
					.equals(itemAction)) // default
				    startSetRingtoneContact(null);
				ddRing.dismiss();
			    }
			});
			// The action dialog is dismissed before the ringtone chooser is shown; the dismiss
			// after this branch runs again, which has no further effect.
			mDialog.dismiss();
			ddRing.show();
		    }
		    // Every choice closes the action dialog after it runs; mDialog refers to it because
		    // onPrepareDialog stored it when it was shown.
		    mDialog.dismiss();
		}
	    });
	    mDialog = new AlertDialog.Builder(this).setView(list).setTitle(
		    R.string.msg_actions).create();
	    break;
	case DIALOG_WEB_INFO: // web info
	    // Loaded here for the first showing; onPrepareDialog reloads it before each showing.
	    contactWebInfo = WebInfoUtils.getWebInfoList(getContentResolver(),
		    contactID);
	    adapter = new MyListAdapter(getApplicationContext(),
		    contactWebInfo, DIALOG_WEB_INFO, "DIALOG");
	    list.setAdapter(adapter);
	    list.setOnItemClickListener(adapter);
	    mDialog = new AlertDialog.Builder(this).setTitle(contactName)
		    .setView(list).create();
	    break;
	}
	// Applies to whichever dialog the switch built, which also stays in mDialog for the adapter's
	// clicks.
	mDialog.setCanceledOnTouchOutside(true);
	return mDialog;
    }

    /**
     * onPrepareDialog
     * 
     * @param id
     * @param d
     */
    protected void onPrepareDialog(int id, Dialog d) {
	super.onPrepareDialog(id, d);
	// The dialog shown now is the one that its list's choices dismiss.
	mDialog = d;
	if (id == DIALOG_WEB_INFO) {
	    // lv is null only when the dialog holds no view with LIST_DIALOG_ID.
	    ListView lv = (ListView) d.findViewById(LIST_DIALOG_ID);
	    if (lv != null) {
		// A fresh adapter over a reloaded list replaces the old one, so entries added in
		// WebInfoSetActivity appear the next time the dialog opens.
		contactWebInfo = WebInfoUtils.getWebInfoList(
			getContentResolver(), contactID);
		MyListAdapter adapter = new MyListAdapter(
			getApplicationContext(), contactWebInfo,
			DIALOG_WEB_INFO, "DIALOG");
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(adapter);
	    }
	}
    }

    /**
     * onActivityResult
     * 
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
	// Both requests start GroupContactActivity and differ only in how the result is used.
	if (requestCode == ContactsCommonActivity.MENU_ADD_CONTACT_TO_GROUP_ID) {
	    if (resultCode == RESULT_OK) {
		// When adding, the picker returns the group name as the intent action; when removing, it
		// returns the group id as an extra, and a missing extra becomes 0.
		String groupName = data.getAction();
		Utils.addContactToGroup(getApplicationContext(), contactID,
			groupName);
	    }
	} else if (requestCode == ContactsCommonActivity.MENU_DEL_CONTACT_FROM_GROUP_ID) {
	    if (resultCode == RESULT_OK) {
		long selectedGroupID = data.getLongExtra("selectedGroupID", 0);
		Utils.removeContactFromGroup(getApplicationContext(), contactID,
			selectedGroupID);
	    }
	} else if (requestCode == ContextMenuSetRingtone) {
	    if (resultCode == RESULT_OK) {
		// The picked path arrives as the result's action and still goes through confirmation
		// before anything is written.
		startSetRingtoneContact(data.getAction());
	    }
	}
    }

    /**
     * startSetRingtoneContact
     * 
     * @param ringtonePath
     */
    public void startSetRingtoneContact(final String ringtonePath) {
	// Asks before writing; the message names "Default" when ringtonePath is null, which is what
	// the default choice passes.
	new AlertDialog.Builder(this).setTitle(R.string.msg_confirmation)
		.setMessage(
			getString(R.string.msg_set_ringtone, Utils.nvl(
				ringtonePath, "Default"), contactName))
		.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
			// A positive return is taken as success: a toast shows and onResume reloads the panel
			// so the ringtone row updates. A return of 0 or less shows nothing.
			int i = Utils.setRingtone(getApplicationContext(),
				contactID, ringtonePath);
			if (i > 0) {
			    Toast.makeText(getApplicationContext(),
				    R.string.msg_saved, Toast.LENGTH_SHORT).show();
			    onResume();
			}
		    }
		}).setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
			dialog.dismiss();
		    }
		}).show();
    }

    /**
     * getContactInfo
     * 
     * @return
     */
    public String getContactInfo() {
	// Builds plain text for sharing: the name, then one section per non-empty kind with a "type:
	// entry" line per row. For example a contact Ann with one mobile number gives "Ann", a blank
	// line, "Numbers", "Mobile: 555". Notes and ringtone are left out.
	StringBuilder sbInfo = new StringBuilder(Utils.nvl(contactName, ""));
	if (contactNumbers.size() > 0)
	    sbInfo.append("\n\nNumbers");
	for (NumbersEmailsHelper neh : contactNumbers)
	    sbInfo.append("\n").append(neh.mType).append(": ").append(
		    neh.mEntry);
	if (contactEmails.size() > 0)
	    sbInfo.append("\n\nEmails");
	for (NumbersEmailsHelper neh : contactEmails)
	    sbInfo.append("\n").append(neh.mType).append(": ").append(
		    neh.mEntry);
	if (contactAddress.size() > 0)
	    sbInfo.append("\n\nAddress");
	for (NumbersEmailsHelper neh : contactAddress)
	    sbInfo.append("\n").append(neh.mType).append(": ").append(
		    neh.mEntry);
	if (contactIM.size() > 0)
	    sbInfo.append("\n\nIM");
	for (NumbersEmailsHelper neh : contactIM)
	    sbInfo.append("\n").append(neh.mType).append(": ").append(
		    neh.mEntry);
	return sbInfo.toString();
    }

    /**
     * fillDetailsPanel
     */
    public void fillDetailsPanel() {
	// This is the only place the lists are reloaded; it runs on every onResume so edits made in
	// other screens show up on return. The numbers and e-mails are refilled in the same lists,
	// which the call, SMS and e-mail dialogs keep once built.
	contactNumbers.clear();
	// Order matters: getNoteAndRingtoneByContactID also overwrites contactName, and onResume reads
	// that name only after this method returns.
	contactNumbers.addAll(getNumbersWithTypeByContactID(getContentResolver(),
		contactID));
	getAddressEmailImByContactID(getContentResolver(), contactID);
	contactNote = getNoteAndRingtoneByContactID(getContentResolver(),
		contactID);

	// The panel shows one combined list in the order numbers, e-mails, addresses, IMs, then note
	// and ringtone, so panel positions do not line up with contactNumbers; context menus read rows
	// through mAdapter for that reason.
	ArrayList<NumbersEmailsHelper> all = new ArrayList<NumbersEmailsHelper>();
	for (NumbersEmailsHelper neh : contactNumbers)
	    all.add(neh);
	for (NumbersEmailsHelper neh : contactEmails)
	    all.add(neh);
	for (NumbersEmailsHelper neh : contactAddress)
	    all.add(neh);
	for (NumbersEmailsHelper neh : contactIM)
	    all.add(neh);
	for (NumbersEmailsHelper neh : contactNote)
	    all.add(neh);

	// Numbers
	ListView panelNumbers = (ListView) findViewById(R.id.panelInfoContact);
	panelNumbers.setCacheColorHint(Color.TRANSPARENT);
	panelNumbers.setDividerHeight(0);
	// Panel mode ignores the mode argument; clicks act on each row's kind instead.
	mAdapter = new MyListAdapter(getApplicationContext(), all,
		DIALOG_CALL_CONTACT, "PANEL");
	panelNumbers.setOnItemClickListener(mAdapter);
	panelNumbers.setAdapter(mAdapter);
	// Registering the activity routes long presses on panel rows to onCreateContextMenu.
	panelNumbers.setOnCreateContextMenuListener(this);
    }

    /**
     * onConfigurationChanged
     * 
     * @param newConfig
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
	super.onConfigurationChanged(newConfig);
	// Reapplies the app's chosen language after a configuration change.
	ContactsPrefs.updateConfigLang(getApplicationContext());
    }

    /**
     * filterArray
     * 
     * @param sourceArray
     * @param filter
     * @return
     */
    public ArrayList<NumbersEmailsHelper> filterArray(
	    ArrayList<NumbersEmailsHelper> sourceArray, String filter) {
	// Returns sourceArray itself when filter is null; otherwise a new list of rows whose mType is
	// the same String object as filter. Labels from the type maps are the class constants, so
	// passing Phone_TYPE_MOBILE matches every row labelled Mobile.
	ArrayList<NumbersEmailsHelper> newArray = new ArrayList<NumbersEmailsHelper>();
	if (filter != null) {
	    for (int i = 0; i < sourceArray.size(); i++) {
		NumbersEmailsHelper neh = sourceArray.get(i);
		if (filter == neh.mType)
		    newArray.add(neh);
	    }
	    return newArray;
	}
	return sourceArray;
    }

    /**
     * getNumbersWithTypeByContactID
     * 
     * @param contentResolver
     * @param contactID
     * @return ArrayList<NumbersEmailsHelper>
     */
    public ArrayList<NumbersEmailsHelper> getNumbersWithTypeByContactID(
	    ContentResolver contentResolver, long contactID) {
	ArrayList<NumbersEmailsHelper> contactNumbers = new ArrayList<NumbersEmailsHelper>();
	Cursor cur = null;
	try {
	    // Rows are ordered by ISPRIMARY descending, so a primary number comes first; callers treat
	    // element 0 as the number to use by default.
	    cur = contentResolver.query(
		    Contacts.Phones.CONTENT_URI,
		    new String[] { Contacts.Phones.NUMBER, Contacts.Phones.TYPE,
			    Contacts.Phones.LABEL, Contacts.Phones._ID },
		    Contacts.Phones.PERSON_ID + "=?", new String[] { String
			    .valueOf(contactID) }, Contacts.Phones.ISPRIMARY
			    + " DESC, " + Contacts.Phones.DEFAULT_SORT_ORDER);
	    if (cur != null && cur.moveToFirst()) {
		do {
		    String phoneNumber = cur.getString(0);
		    // A type code absent from mapTypePhone gives a null mType; getView then shows the
		    // mobile icon and toString shows the bare number.
		    String phoneType = mapTypePhone.get(cur.getInt(1));
		    NumbersEmailsHelper neh = new NumbersEmailsHelper(
			    phoneNumber, phoneType,
			    NumbersEmailsHelper.KIND_NUMBER);
		    // label is the provider's custom label, shown under the number in getView; id is the
		    // phone row id that the make-primary item writes to the person.
		    neh.label = cur.getString(2);
		    neh.id = cur.getLong(3);
		    contactNumbers.add(neh);
		} while (cur.moveToNext());
	    }
	} finally {
	    Utils.close(cur);
	}
	return contactNumbers;
    }

    /**
     * getAddressEmailImByContactID
     * 
     * @param contentResolver
     * @param _contactID
     */
    public void getAddressEmailImByContactID(ContentResolver contentResolver,
	    long _contactID) {
	// E-mails are cleared in place so the e-mail chooser keeps seeing this list; addresses and IMs
	// get new lists.
	contactEmails.clear();
	contactAddress = new ArrayList<NumbersEmailsHelper>();
	contactIM = new ArrayList<NumbersEmailsHelper>();
	// Get and add all email addresses of contact
	Cursor cur = null;
	try {
	    // One query returns every contact method of the person; each row is sorted into e-mail,
	    // postal or IM by its kind column, and rows of other kinds are skipped. Projection
	    // indexes: 0 data, 1 kind, 2 type, 3 auxiliary data, 4 row id.
	    cur = contentResolver.query(Contacts.ContactMethods.CONTENT_URI,
		    new String[] { Contacts.ContactMethods.DATA,
			    Contacts.ContactMethods.KIND,
			    Contacts.ContactMethods.TYPE,
			    Contacts.ContactMethods.AUX_DATA,// ContactMethodsColumns.PROTOCOL
			    Contacts.ContactMethods._ID },
		    Contacts.ContactMethods.PERSON_ID + "=?", new String[] { String
			    .valueOf(_contactID) }, null);
	    if (cur != null && cur.moveToFirst()) {
		do {
		    if (Contacts.KIND_EMAIL == cur.getInt(1)) {
			String email = cur.getString(0);
			String emailType = mapTypeEmail.get(cur.getInt(2));
			contactEmails.add(new NumbersEmailsHelper(email,
				emailType, NumbersEmailsHelper.KIND_EMAIL));
		    } else if (Contacts.KIND_POSTAL == cur.getInt(1)) {
			String addressStr = cur.getString(0);
			String addressType = mapTypeAddress
				.get(cur.getInt(2));
			NumbersEmailsHelper neh = new NumbersEmailsHelper(
				addressStr, addressType,
				NumbersEmailsHelper.KIND_ADDRESS);
			// The row id lets a panel click open this address by its URI under the person's
			// contact methods.
			neh.id = cur.getLong(4);
			contactAddress.add(neh);
		    } else if (Contacts.KIND_IM == cur.getInt(1)) {
			String ImStr = cur.getString(0);
			try {
			    // IM rows are kept only when the auxiliary data holds a numeric protocol: a "pre:"
			    // prefix is removed and the rest parsed, so "pre:N" becomes N. Rows with no
			    // auxiliary data or with "custom" in it are dropped, and a value that fails to
			    // parse is logged and dropped without ending the loop.
			    if (!cur.isNull(3)) {
				String str = cur.getString(3).replace("pre:",
					"");
				if (!str.contains("custom")) {
				    int imInt = Integer.parseInt(str);
				    String ImType = mapTypeIM.get(imInt);
				    contactIM.add(new NumbersEmailsHelper(ImStr,
					    ImType, NumbersEmailsHelper.KIND_IM));
				}
			    }
			} catch (Exception ex) {
			    Log.e("aContacts",
				    "error in getAddressEmailImByContactID# "
					    + ex);
			}
		    }
		} while (cur.moveToNext());
	    }
	} finally {
	    Utils.close(cur);
	}
    }

    /**
     * getNoteAndRingtoneByContactID
     * 
     * @param contentResolver
     * @param contactID
     * @return ArrayList<NumbersEmailsHelper>
     */
    public ArrayList<NumbersEmailsHelper> getNoteAndRingtoneByContactID(
	    ContentResolver contentResolver, long contactID) {
	// Reads the people row for notes, custom ringtone and name; the note and the ringtone each
	// become a row only when non-null, with the kind name used as both type and kind.
	ArrayList<NumbersEmailsHelper> contactNote = new ArrayList<NumbersEmailsHelper>();
	Cursor cur = null;
	try {
	    cur = contentResolver
		    .query(Contacts.People.CONTENT_URI, new String[] {
			    Contacts.People.NOTES,
			    Contacts.People.CUSTOM_RINGTONE,
			    Contacts.People.NAME },
			    "people._ID" + "=?", new String[] { String
				    .valueOf(contactID) }, null);
	    if (cur != null && cur.moveToFirst()) {
		// The stored name replaces the one from the intent, so a rename made in the editor shows
		// on return.
		contactName = cur.getString(2);
		String note = cur.getString(0);
		if (note != null)
		    contactNote.add(new NumbersEmailsHelper(note,
			    NumbersEmailsHelper.KIND_NOTE,
			    NumbersEmailsHelper.KIND_NOTE));
		String ringtone = cur.getString(1);
		if (ringtone != null)
		    contactNote.add(new NumbersEmailsHelper(ringtone,
			    NumbersEmailsHelper.KIND_RINGTONE,
			    NumbersEmailsHelper.KIND_RINGTONE));
	    }
	} finally {
	    Utils.close(cur);
	}
	return contactNote;
    }

    /**
     * onCreateOptionsMenu
     * 
     * @param menu
     * @return
     */
    public boolean onCreateOptionsMenu(Menu menu) {
	super.onCreateOptionsMenu(menu);
	// The edit item opens the contact editor and the MENU_ITEM_CALL item asks to delete the
	// contact.
	menu.add(0, MENU_ITEM_MAKE_DEFAULT, 0, R.string.msg_edit).setIcon(
		android.R.drawable.ic_menu_edit);
	menu.add(0, MENU_ITEM_CALL, 0, R.string.msg_delete).setIcon(
		android.R.drawable.ic_menu_delete);
	return true;
    }

    /**
     * onOptionsItemSelected
     * 
     * @param item
     * @return
     */
    public boolean onOptionsItemSelected(MenuItem item) {
	// Every selection is reported as handled by returning true.
	super.onOptionsItemSelected(item);
	switch (item.getItemId()) {
	case MENU_ITEM_MAKE_DEFAULT:
	    editContact();
	    break;
	case MENU_ITEM_CALL:
	    // Deleting needs Yes in this confirmation; No only closes the dialog.
	    new AlertDialog.Builder(this).setTitle(R.string.msg_confirmation)
		    .setMessage(R.string.msg_sure).setPositiveButton(R.string.Yes,
			    new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
					int whichButton) {
				    deleteContact();
				}
			    }).setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
				int whichButton) {
			    dialog.dismiss();
			}
		    }).show();
	    break;
	}
	return true;
    }

    /**
     * editContact
     */
    public void editContact() {
	// Cleared so the screen survives while the editor is on top; on return onResume reloads the
	// details.
	isFinish = false;
	Intent intentView = new Intent(Intent.ACTION_EDIT,
		Utils.getContactUri(contactID));
	intentView.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	startActivity(intentView);
    }

    /**
     * deleteContact - remove from contacts
     */
    public void deleteContact() {
	int countDel = 0;
	try {
	    // Deletes the people row for the static contactID. On IllegalArgumentException a toast
	    // explains the failure and countDel stays 0, so the activity stays open.
	    countDel = getContentResolver().delete(Contacts.People.CONTENT_URI,
		    Contacts.People._ID + "=?",
		    new String[] { String.valueOf(contactID) });
	} catch (IllegalArgumentException e) {
	    Toast
		    .makeText(this,
			    "Sorry, you have new version of the AndroidOS. App can't correctly complete operation.",
			    Toast.LENGTH_SHORT).show();
	}
	// Only a delete that removed at least one row raises the flag and closes the screen.
	if (countDel > 0) {
	    Toast.makeText(this, "Deleted.", Toast.LENGTH_SHORT).show();
	    isChangedContent = true;
	    finish();
	}

    }

    /**
     * onKeyDown
     * 
     * @param keyCode
     * @param event
     * @return
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	// The call key is always consumed: it dials the first number, primary first, when that number
	// is non-empty, and otherwise shows a toast. Other keys go to the default handling.
	boolean result = true;
	switch (keyCode) {
	case KeyEvent.KEYCODE_CALL:
	    if (contactNumbers.size() > 0) {
		String number = contactNumbers.get(0).mEntry;
		if (!TextUtils.isEmpty(number)) {
		    Utils.doCall(getApplicationContext(), number);
		    break;
		}
	    }
	    Toast.makeText(this, R.string.msg_numbers_not_found, Toast.LENGTH_SHORT).show();
	    break;
	default:
	    result = super.onKeyDown(keyCode, event);
	    break;
	}

	return result;
    }

    /**
     * onCreateContextMenu
     * 
     * @param menu
     * @param v
     * @param menuInfo
     */
    public void onCreateContextMenu(ContextMenu menu, View v,
	    ContextMenu.ContextMenuInfo menuInfo) {
	super.onCreateContextMenu(menu, v, menuInfo);
	// The menu info comes from the panel list, and its position indexes mAdapter's combined list.
	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	NumbersEmailsHelper neh = (NumbersEmailsHelper) mAdapter
		.getItem(info.position);
	// for Number
	if (NumbersEmailsHelper.KIND_NUMBER.equals(neh.mKind)) {
	    menu.add(0, MENU_ITEM_CALL, 0, R.string.call);
	    menu.add(0, MENU_ITEM_SMS, 0, R.string.menu_send_sms);
	    menu.add(0, MENU_ITEM_MAKE_DEFAULT, 0, R.string.msg_make_def_number);
	}
	// for Email
	else if (NumbersEmailsHelper.KIND_EMAIL.equals(neh.mKind))
	    menu.add(0, MENU_ITEM_GTALK, 0, R.string.gtalk);

    }

    /**
     * onContextItemSelected
     * 
     * @param item
     * @return
     */
    public boolean onContextItemSelected(MenuItem item) {
	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
		.getMenuInfo();
	NumbersEmailsHelper neh = (NumbersEmailsHelper) mAdapter
		.getItem(info.position);
	boolean result = true;
	switch (item.getItemId()) {
	case MENU_ITEM_MAKE_DEFAULT:
	    // Makes this phone row the person's primary phone by its id, then calls onResume so the
	    // lists reload and the number moves to the top.
	    ContentValues values = new ContentValues(1);
	    values.put(Contacts.People.PRIMARY_PHONE_ID, Long.valueOf(neh.id));
	    getContentResolver().update(
		    ContentUris.withAppendedId(Contacts.People.CONTENT_URI,
			    contactID), values, null, null);
	    onResume();
	    break;
	case MENU_ITEM_CALL:
	    Utils.doCall(getApplicationContext(), neh.mEntry);
	    break;
	case MENU_ITEM_SMS:
	    Utils.doSMS(getApplicationContext(), neh.mEntry);
	    break;
	case MENU_ITEM_GTALK:
	    Utils.doGTalk(getApplicationContext(), neh.mEntry);
	    break;
	default:
	    result = super.onContextItemSelected(item);
	}
	return result;
    }

    /**
     * onClick
     * 
     * @param view
     */
    public void onClick(View view) {
	// Only the star checkbox registers this listener. Its state has already toggled when onClick
	// runs, so the new checked value is written as STARRED 1 or 0.
	switch (view.getId()) {
	case R.id.star:
	    ContentValues values = new ContentValues(1);
	    values.put(Contacts.PeopleColumns.STARRED, mStarView.isChecked() ? 1
		    : 0);
	    getContentResolver().update(Utils.getContactUri(contactID),
		    values, null, null);
	    break;
	}
    }

    /**
     * NumbersEmailsHelper class
     */
    public static class NumbersEmailsHelper {
	/**
	 * Kind markers stored in mKind; the adapter's click handler compares them by reference, so
	 * rows must be built with these constants.
	 */
	public static final String KIND_NUMBER = "number";
	public static final String KIND_EMAIL = "email";
	public static final String KIND_ADDRESS = "address";
	public static final String KIND_IM = "im";
	public static final String KIND_NOTE = "note";
	public static final String KIND_RINGTONE = "ringtone";
	public static final String KIND_WEBINFO = "webinfo";
	/** use to call or send sms */
	String mEntry;
	/** use to display */
	public String mType;
	/** use for view type (number, email, etc) */
	String mKind;
	/**
	 * Provider row id, set here for numbers and addresses.
	 */
	long id;
	Uri uri;
	/**
	 * Custom label for numbers; for web info rows it holds the link the browser opens.
	 */
	public String label;

	public NumbersEmailsHelper(String entry, String type, String kind) {
	    mEntry = entry;
	    mType = type;
	    mKind = kind;
	}

	/**
	 * toString
	 * 
	 * @return String
	 */
	public String toString() {
	    // Used for IM rows and the calendar description, for example "Mobile: 555"; the entry alone
	    // when its type is not known (an IM protocol the map lacks).
	    if (mType == null)
		return mEntry;
	    return new StringBuilder(mType).append(": ").append(mEntry)
		    .toString();
	}
    }

    /**
     * MyListAdapter
     */
    protected static class MyListAdapter extends BaseAdapter implements
	    AdapterView.OnItemClickListener {

	/**
	 * mItems is the caller's list itself, so later changes to it show on the next getView; mType
	 * selects panel or dialog behaviour and mMode the dialog action.
	 */
	private LayoutInflater factory;
	private ArrayList<NumbersEmailsHelper> mItems = new ArrayList<NumbersEmailsHelper>();
	private Context mContext;
	private int mMode;
	private String mType;
	public static final String PARAM_TYPE_PANEL = "PANEL";
	public static final String PARAM_TYPE_DIALOG = "DIALOG";

	public MyListAdapter(Context context,
		ArrayList<NumbersEmailsHelper> items, int mode, String type) {
	    this.mContext = context;
	    this.mItems = items;
	    this.mMode = mode;
	    this.mType = type;
	    factory = LayoutInflater.from(context);
	}

	/**
	 * getCount
	 * 
	 * @return
	 */
	public int getCount() {
	    return mItems.size();
	}

	/**
	 * getItem
	 * 
	 * @param i
	 * @return
	 */
	public Object getItem(int i) {
	    return mItems.get(i);
	}

	/**
	 * getItemId
	 * 
	 * @param i
	 * @return
	 */
	public long getItemId(int i) {
	    // Positions double as ids, since rows carry no stable id of their own.
	    return i;
	}

	/**
	 * getView
	 * 
	 * @param position
	 * @param convertView
	 * @param parent
	 * @return
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
	    ViewHolder holder;
	    // Rows are inflated once and their child views cached in a ViewHolder tag, so recycled
	    // rows skip findViewById.
	    if (convertView == null) {
		convertView = factory.inflate(R.layout.list_item_dialog, null);

		holder = new ViewHolder();
		holder.textItem = (TextView) convertView
			.findViewById(R.id.tvItemText);
		holder.imgItem = (ImageView) convertView
			.findViewById(R.id.imgItemIcon);
		convertView.setTag(holder);
	    } else
		holder = (ViewHolder) convertView.getTag();

	    NumbersEmailsHelper neh = mItems.get(position);

	    // A label, when present, goes on a second line under the entry; String.valueOf lets a null
	    // entry print instead of failing.
	    String strPosName = neh.mEntry;
	    if (!TextUtils.isEmpty(neh.label))
		strPosName = new StringBuilder(String.valueOf(strPosName))
			.append("\n").append(neh.label).toString();
	    holder.textItem.setText(strPosName);
	    // Size and colour are reset on every bind because a recycled row may carry the smaller
	    // ringtone text size.
	    holder.textItem.setTextSize(20);
	    holder.textItem.setTextColor(COLOR_ROW);
	    // for Number
	    if (NumbersEmailsHelper.KIND_NUMBER.equals(neh.mKind)) {
		// Icon chosen by type label: both fax types share one icon, and custom, other or unknown
		// types fall back to the mobile icon.
		if (Phone_TYPE_MOBILE.equals(neh.mType))
		    holder.imgItem.setImageResource(R.drawable.phone_mobile);
		else if (Phone_TYPE_WORK.equals(neh.mType))
		    holder.imgItem
			    .setImageResource(R.drawable.phone_organization);
		else if (Phone_TYPE_HOME.equals(neh.mType))
		    holder.imgItem.setImageResource(R.drawable.phone_home);
		else if (Phone_TYPE_FAX_HOME.equals(neh.mType)
			|| Phone_TYPE_FAX_WORK.equals(neh.mType))
		    holder.imgItem.setImageResource(R.drawable.phone_other);
		else if (Phone_TYPE_PAGER.equals(neh.mType))
		    holder.imgItem.setImageResource(R.drawable.pager);
		else
		    holder.imgItem.setImageResource(R.drawable.phone_mobile);
	    }
	    // for Email
	    else if (NumbersEmailsHelper.KIND_EMAIL.equals(neh.mKind)) {
		holder.imgItem.setImageResource(R.drawable.ic_mail);
	    }
	    // for IM
	    else if (NumbersEmailsHelper.KIND_IM.equals(neh.mKind)) {
		// IM rows show "protocol: entry" from toString instead of the bare entry.
		holder.imgItem.setImageResource(R.drawable.chat);
		holder.textItem.setText(neh.toString());
	    }
	    // for Note
	    else if (NumbersEmailsHelper.KIND_NOTE.equals(neh.mKind)) {
		holder.imgItem.setImageResource(R.drawable.note);
	    }
	    // for Address
	    else if (NumbersEmailsHelper.KIND_ADDRESS.equals(neh.mKind)) {
		// Any address type other than Home gets the work icon.
		if ("Home".equals(neh.mType))
		    holder.imgItem.setImageResource(R.drawable.addr_house);
		else
		    holder.imgItem.setImageResource(R.drawable.addr_work);
	    }
	    // Ringtone
	    else if (NumbersEmailsHelper.KIND_RINGTONE.equals(neh.mKind)) {
		holder.imgItem.setImageResource(R.drawable.audio);
		// Ringtone rows show their path in small text.
		holder.textItem.setTextSize(10);
	    }
	    // WebInfo
	    else if (NumbersEmailsHelper.KIND_WEBINFO.equals(neh.mKind)) {
		// Web info icons are chosen by the service name held in mType.
		if ("facebook".equals(neh.mType))
		    holder.imgItem.setImageResource(R.drawable.facebook);
		else if ("myspace".equals(neh.mType))
		    holder.imgItem.setImageResource(R.drawable.myspace);
		else if ("twitter".equals(neh.mType))
		    holder.imgItem.setImageResource(R.drawable.twitter);
		holder.textItem.setText(neh.mEntry);
	    }
	    return convertView;
	}

	/**
	 * onItemClick
	 * 
	 * @param parent
	 * @param view
	 * @param position
	 * @param id
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
		long id) {
	    // In panel mode the row's kind decides the action; note and web info rows do nothing. In
	    // dialog mode mMode decides.
	    NumbersEmailsHelper neh = mItems.get(position);
	    final String strPosName = neh.mEntry;
	    // for panel
	    if (mType == PARAM_TYPE_PANEL) {
		// for Email
		if (neh.mKind == NumbersEmailsHelper.KIND_EMAIL)
		    Utils.doEmail(mContext, strPosName);
		// for Number
		else if (neh.mKind == NumbersEmailsHelper.KIND_NUMBER)
		    Utils.doCall(mContext, strPosName);
		// for Address
		else if (neh.mKind == NumbersEmailsHelper.KIND_ADDRESS) {
		    // The address URI is the person's URI, then its contact methods directory, then this
		    // row's id.
		    Uri myAddress = Uri.withAppendedPath(ContentUris
			    .withAppendedId(Contacts.People.CONTENT_URI, contactID),
			    Contacts.People.ContactMethods.CONTENT_DIRECTORY);
		    Uri url = ContentUris.withAppendedId(myAddress, neh.id);
		    Intent intent = new Intent(Intent.ACTION_VIEW, url);
		    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    mContext.startActivity(intent);
		}
		// for IM
		else if (neh.mKind == NumbersEmailsHelper.KIND_IM)
		    Utils.doGTalk(mContext, strPosName);
		// RINGTONE
		else if (neh.mKind == NumbersEmailsHelper.KIND_RINGTONE) {
		    isFinish = false;
		    try {
			Intent intentPlay = new Intent(Intent.ACTION_VIEW,
				Uri
					.withAppendedPath(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						Utils.getMusicID(
							mContext
								.getContentResolver(),
							MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
							strPosName) + ""));
			intentPlay.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intentPlay);
		    } catch (ActivityNotFoundException e) {
			try {
			    Intent intentPlay = new Intent(Intent.ACTION_VIEW,
				    Uri.parse(strPosName));
			    intentPlay.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    mContext.startActivity(intentPlay);
			} catch (ActivityNotFoundException ex) {
			    Intent intentPlay = new Intent(Intent.ACTION_VIEW);
			    intentPlay.setDataAndType(Uri.parse(strPosName),
				    "audio/*");
			    intentPlay.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    mContext.startActivity(intentPlay);
			}
		    }
		}
	    } else { // for Dialog
		switch (mMode) {
		case DIALOG_CALL_CONTACT:
		    Utils.doCall(mContext, strPosName);
		    // The static mDialog is the dialog now showing, because onPrepareDialog stored it
		    // before display.
		    mDialog.dismiss();
		    break;
		case DIALOG_SMS_CONTACT:
		    Utils.doSMS(mContext, strPosName);
		    mDialog.dismiss();
		    break;
		case DIALOG_EMAIL_CONTACT:
		    Utils.doEmail(mContext, strPosName);
		    mDialog.dismiss();
		    break;
		case DIALOG_WEB_INFO:
		    // A row whose entry reads "add " plus its type is a placeholder, for example "add
		    // twitter"; it opens WebInfoSetActivity for the contact. Other rows open the link held
		    // in label.
		    if (strPosName.equals("add " + neh.mType)) {
			isFinish = false;
			Intent webInfoIntent = new Intent().setClass(
				mContext, WebInfoSetActivity.class);
			webInfoIntent.putExtra("contactID", contactID);
			webInfoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(webInfoIntent);
		    } else {
			Utils.doBrowser(mContext, neh.label);
		    }

		    mDialog.dismiss();
		    break;
		default:
		    break;
		}
	    }
	}

	/**
	 * Cached child views of one inflated row, stored as that row's tag.
	 */
	static class ViewHolder {
	    TextView textItem;
	    ImageView imgItem;
	}

    }

}

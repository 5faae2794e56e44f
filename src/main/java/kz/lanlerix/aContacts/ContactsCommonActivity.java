/*
 * Runs the main contacts screen: a grid or one-column list of contacts that can be filtered by
 * favorites, group, company, first letter, a search query or a T9 keypad, with buttons that open
 * the other screens. init reads preferences, builds the views and picks the first filter from the
 * launching intent. startLoadContacts loads on a background thread and posts updateResultsInUi
 * back to the UI thread, which installs the ContactList as the grid adapter. T9 key presses are
 * buffered and matched after a short delay on worker threads by T9KeyPressedS, which narrows
 * curContacts key by key and caches each step so backspace can restore it, then posts
 * updateResultsInUiAfterT9 to redraw. Filter state lives in static fields (CURRENT_CONDITION,
 * CURRENT_URI, DEFAULT_VIEW) shared by every instance, and onResume picks up preference changes
 * through static flags raised by other screens.
 */
package kz.lanlerix.aContacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Contacts;
import android.provider.SearchRecentSuggestions;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.method.DialerKeyListener;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import kz.lanlerix.aContacts.callback.CallBackSetAlarmActivity;
import kz.lanlerix.aContacts.callback.CallBacksListActivity;
import kz.lanlerix.aContacts.cr.CrashReportHandler;
import kz.lanlerix.aContacts.speeddial.SpeedDialListActivity;
import kz.lanlerix.aContacts.speeddial.SpeedDialSetActivity;
import kz.lanlerix.aContacts.speeddial.SpeedDialUtils;
import kz.lanlerix.aContacts.vc.ContactList;
import kz.lanlerix.aContacts.vc.ContactVCModel;

/**
 * Acts as click and long-click listener for the T9 keys and as listener for the T9 language
 * dialog, which is why onClick has two overloads.
 */
public class ContactsCommonActivity extends Activity implements View.OnClickListener, View.OnLongClickListener, DialogInterface.OnClickListener
{
	/**
	 * Name of the current layout, one of ContactsPrefs.viewsList; entry 1 is the one-column list
	 * and anything else is laid out as a grid. Static, so a change is seen by later instances.
	 */
	public static String DEFAULT_VIEW;

	/**
	 * Every settings read and write in this class goes through this preferences file.
	 */
	public static final String PREFS_NAME = "kz.lanlerix.aContacts_preferences";

	/**
	 * Row text colours, refreshed from preferences in init and onResume.
	 */
	public static int COLOR_ROW1 = android.graphics.Color.WHITE;
	public static int COLOR_ROW2 = android.graphics.Color.GRAY;

	/**
	 * SQL selection of the list on screen; an empty string means no filter and SELECTION_STARRED
	 * means favorites. Written by the loader thread after loadData returns and by
	 * setCurrentCondition.
	 */
	private static String CURRENT_CONDITION;
	/**
	 * URI paired with CURRENT_CONDITION: a group URI when a group is shown, otherwise the People
	 * URI.
	 */
	private static Uri CURRENT_URI = Contacts.People.CONTENT_URI;

	public static final String TAG = "<-->aContacts.Log<-->";

	public static boolean isRTL = false;

	/**
	 * Several of these IDs also serve as request codes for startActivityForResult, and
	 * onActivityResult dispatches on them.
	 */
	private static final int MENU_SETTINGS_ID = 0;
	private static final int MENU_ABC_ID = 1;
	private static final int MENU_NEW_ID = 3;
	private static final int MENU_GROUP_ID = 2;
	private static final int MENU_SEARCH_ID = 7;
	private static final int MENU_CALL_LOG_ID = 8;
	private static final int MENU_CALLBACKS_ID = 9;
	private static final int MENU_VOICEMAIL_ID = 10;
	private static final int MENU_CALL_SETTINGS_ID = 111;
	private static final int MENU_SPEED_DIAL = 113;
	private static final int MENU_COMPANY_ID = 114;

	public static final int MENU_ADD_CONTACT_TO_GROUP_ID = 5;
	/**
	 * Equals 6; used as the request code for removing a contact from a group.
	 */
	public static final int MENU_DEL_CONTACT_FROM_GROUP_ID = MENU_ADD_CONTACT_TO_GROUP_ID + 1;


	/**
	 * Context menu IDs; the call, SMS and email ones are handed to Utils to tag the generated
	 * phone and address items.
	 */
	private static final int ContextMenuCall = 11;
	private static final int ContextMenuSMS = 12;
	private static final int ContextMenuEmail = 13;
	private static final int ContextMenuOpen = 14;
	private static final int ContextMenuAddToGroup = 16;
	private static final int ContextMenuDelFromGroup = 17;
	private static final int ContextMenuHistoryCall = 18;
	private static final int ContextMenuReminderCall = 19;
	private static final int ContextMenuSpeedDial = 20;
	private static final int ContextMenuCalendarEvent = 21;

	/**
	 * Set by the loader thread before loadData runs, true only when the selection is the favorites
	 * one.
	 */
	public static boolean isFavLoading = false;

	/**
	 * Group name that stands for favorites rather than a real group; compared with the saved
	 * default group and with the group chooser's result.
	 */
	private static final String STARRED_GROUP = "Starred in Android";
	/**
	 * Favorites selection: starred column equal to 1.
	 */
	private static final String SELECTION_STARRED = Contacts.People.STARRED + "=1";

	/**
	 * Intent extra keys read in init; the letter filter is checked before the company, and the
	 * group extra applies only when neither is set.
	 */
	public static final String PARAM_WHERE = "paramWhere";
	public static final String PARAM_WHERE_ABC = "paramWhereABC";
	public static final String PARAM_WHERE_ORG = "paramWhereORG";

	/**
	 * Resolved by initTheme from the theme preference and applied before the layout is inflated.
	 */
	public static int THEME_ID = R.style.Theme_GrayBlack;
	
	/**
	 * Theme attributes read once into themeStyles; the window background resource is taken from
	 * this set.
	 */
	public static final int[] btnAttrs={R.attr.windowBackground,R.attr.btnABC,R.attr.btnCallLog,R.attr.btnDialer,R.attr.btnFav,R.attr.btnGroup,R.attr.activeColor,R.attr.inactiveColor,R.attr.panelMainForm,R.attr.btnFavFocused};

	// letters shown on the T9 keys 2..9 for each supported language
	public static final String[] engT9 = { "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ" };
	public static final String[] rusT9 = { "\u0410\u0411\u0412\u0413", "\u0414\u0415\u0416\u0417", "\u0418\u0419\u041a\u041b",
			"\u041c\u041d\u041e\u041f", "\u0420\u0421\u0422\u0423", "\u0424\u0425\u0426\u0427", "\u0428\u0429\u042a\u042b",
			"\u042c\u042d\u042e\u042f" };
	public static final String[] gerT9 = { "A\u00c4BC", "DE\u00cbF", "GHI", "JKL", "MNO\u00d6", "PQRS", "TU\u00dcV", "WXYZ" };
	public static final String[] hebT9 = { "\u05d3\u05d4\u05d5", "\u05d0\u05d1\u05d2", "\u05de\u05dd\u05e0\u05df", "\u05d9\u05db\u05da\u05dc",
			"\u05d6\u05d7\u05d8", "\u05e8\u05e9\u05ea", "\u05e6\u05e5\u05e7", "\u05e1\u05e2\u05e4\u05e3" };
	public static final String[] sweT9 = { "A\u00c4\u00c5BC", "DE\u00c9F", "GHI", "JKL", "MNO\u00d6", "PQRS", "TUV", "WXYZ" };
	public static final String[] czhT9 = { "A\u00c1BC\u010c", "D\u010eE\u00c9\u011aF", "GHI\u00cd", "JKL", "MN\u0147O\u00d3",
			"PQR\u0158S\u0160", "T\u0164U\u00da\u016eV", "WXY\u00ddZ\u017d" };
	public static final String[] romT9 = { "A\u0102\u00c2BC", "DEF", "GHI\u00ce", "JKL", "MNO", "PQRS\u0218", "\u021aTUV", "WXYZ" };
	public static final String[] polT9 = { "A\u0104BC\u0106", "DE\u0118F", "GHI", "JKL\u0141", "MN\u0143O\u00d3", "PQRS\u015a", "TUV",
			"WXYZ\u017b\u0179" };

	/**
	 * Letter set chosen by setCurrentT9; static, so every instance shares it. Entry 0 labels key 2
	 * and entry 7 labels key 9.
	 */
	private static String[] currentT9 = engT9;
	
	/**
	 * Obtained once per process in init from whichever theme is active then; a later theme change
	 * does not refresh it here.
	 */
	public static TypedArray themeStyles;
	public static int windowBackgroundRes = 0;
	
	/**
	 * Last seen value of the always-display-name preference; onResume reloads contacts when it
	 * differs.
	 */
	public static boolean isDisplayContactName = false;

	private GridView mGrid;
	/**
	 * Current column count; 1 means list layout. onActivityResult compares it to tell whether the
	 * grid was switched away from a saved list view.
	 */
	private int countCol = 0;

	/**
	 * Bound to the UI thread, where the activity is created; worker threads post their result
	 * runnables through it.
	 */
	private final Handler mHandler = new Handler();

	/**
	 * Posted when a contact load finishes.
	 */
	private final Runnable mUpdateResults = new Runnable()
	{
		public void run()
		{
			updateResultsInUi();
		}
	};

	/**
	 * Posted when T9 matching finishes on a worker thread.
	 */
	private final Runnable mUpdateResultsT9 = new Runnable()
	{
		public void run()
		{
			updateResultsInUiAfterT9();
		}
	};

	/**
	 * Keys pressed but not yet matched. Filled by scheduleTaskT9Search and drained by the delayed
	 * task, or by updateResultsInUi when keys arrive during a load. Used as its own lock.
	 */
	private ArrayList<String> strBufferedKeysT9 = new ArrayList<String>();

	/**
	 * When set, choosing favorites switches to the grid and leaving them restores the saved view.
	 */
	private boolean isAutoChangeView = false;

	/**
	 * Theme name to ID string, filled once from resources by initTheme.
	 */
	private static final HashMap<String, String> mapThemes = new HashMap<String, String>();

	/**
	 * Adapter and data source for the grid; replaced whenever the view type changes, so no other
	 * code should keep an old instance.
	 */
	private ContactList mContList;


	/**
	 * Language code applied at startup; onResume compares the preference with it to detect a
	 * change.
	 */
	public static String oldLanguage;
	/**
	 * Group shown at start: empty means all contacts, STARRED_GROUP means favorites, anything else
	 * is a group name.
	 */
	private String DEFAULT_GROUP;

	/**
	 * Bottom button panel; hidden while the T9 keypad shows and shown again when it closes.
	 */
	private View panelBtns;
	private View t9View;
	/**
	 * Shows the typed digits; its text is the number dialNumber calls.
	 */
	private EditText dialText;
	/**
	 * True only when the touch-tones preference is on and the ringer is not silent.
	 */
	private boolean mDTMFToneEnabled;
	private ToneGenerator mToneGenerator;
	/**
	 * Menu info of the last context item that carried one; reused for submenu items that arrive
	 * without it.
	 */
	private AdapterView.AdapterContextMenuInfo currentMenuInfo;


	private Vibrator vibrator;

	/**
	 * Counts MENU key-down events, including auto-repeats while held; onKeyUp uses it to tell a
	 * long press from a tap.
	 */
	private long keyDownTime = 0;

	/**
	 * When set, switching to the list view also restores the default group's URI.
	 */
	private boolean isSwitchBetweenFavsAndDefaultGroup = false;
	public static boolean isWallpaperAsBG = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		init();
	}

	private void init()
	{
		// Preferences are read before any view is built because they choose the theme, the layout
		// and the locale.
		SharedPreferences sp = getSharedPreferences(kz.lanlerix.aContacts.ContactsCommonActivity.PREFS_NAME, MODE_PRIVATE);

		// The two values below both mean no group filter and become an empty string, which the
		// branches at the end load as the full People list.
		DEFAULT_GROUP = sp.getString("DEFAULT_GROUP_NAME", "System Group: My Contacts");

		if (DEFAULT_GROUP.equals("All contacts") || DEFAULT_GROUP.equals("Default"))
		{
			DEFAULT_GROUP = "";
		}


		String START_SCREEN = sp.getString("default_screen_pref", "Contacts");
		boolean isDISPLAY_T9 = sp.getBoolean("display_t9_onload_pref", false);
		boolean isT9_BIG_KEYS = sp.getBoolean("t9_big_keys_pref", false);

		// Falls back to the first entry of the views list, which is laid out as a grid.
		DEFAULT_VIEW = sp.getString("DEFAULT_VIEW_PREF", ContactsPrefs.viewsList[0]);

		isWallpaperAsBG = sp.getBoolean("wallpaper_as_background_pref", false);

		isAutoChangeView = sp.getBoolean("automatically_change_view_pref", false);

		TimeUtil.initTimeSettings(getApplicationContext());

		String THEME_NAME = sp.getString("theme_pref", "empty");

		// The theme is set before setContentView below, because views inflated earlier would keep
		// the manifest theme.
		THEME_ID = kz.lanlerix.aContacts.ContactsCommonActivity.initTheme(getResources(), THEME_NAME);
		setTheme(THEME_ID);
		
		COLOR_ROW1 = sp.getInt("foreground_color1_pref", Color.WHITE);
		COLOR_ROW2 = sp.getInt("foreground_color2_pref", Color.GRAY);

		// Any value other than system forces that locale on this activity's resources before the
		// layout is inflated, so strings load in the chosen language.
		oldLanguage = sp.getString("app_language_pref", "system");
		if (!"system".equals(oldLanguage))
		{
			Locale locale = new Locale(oldLanguage);
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			getResources().updateConfiguration(config, getResources().getDisplayMetrics());
		}

		
		try{
			// Because the styles are kept in a static, only the first instance reads them; an
			// exception is only logged and leaves windowBackgroundRes at 0, which skips the theme
			// background below.
			if (themeStyles == null){
			   themeStyles = getTheme().obtainStyledAttributes(btnAttrs);
			   windowBackgroundRes = Utils.getAttrValueRes(themeStyles,btnAttrs, R.attr.windowBackground);
			}
		}catch (Exception e) {
			log("Error while obtainStyledAttributes. "+e.getMessage());
		}

		
		// The big-keys preference picks the alternative layout.
		if (!isT9_BIG_KEYS)
		{
			setContentView(R.layout.contact_grid);
		} else
		{
			setContentView(R.layout.contact_grid_big);
		}

		CrashReportHandler.attach(this);

		// Created before setNumColumns; refreshGrid later installs it as the adapter once data is
		// loaded.
		mContList = new ContactList(getApplicationContext());

		mGrid = (GridView) findViewById(R.id.grid);

		setNumColumns();

		// Lets a long press on a grid item open the menu built in onCreateContextMenu.
		registerForContextMenu(mGrid);

		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

		// Wallpaper takes priority over the theme background; with neither, the grid keeps its
		// layout background.
		if (isWallpaperAsBG)
		{
			mGrid.setBackgroundDrawable(getWallpaper());
		}else if(windowBackgroundRes !=0){
			mGrid.setBackgroundResource(windowBackgroundRes);
		}

		Button btnFAVS = (Button) findViewById(R.id.btnFAVS);
		btnFAVS.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Any T9 filter is dropped first so favorites are not narrowed by old keys.
				resetT9Search();

				// Three cases: favorites already shown go back to all contacts in the saved view;
				// with auto-change on and a saved list view, favorites open as a grid; otherwise
				// favorites load in the current layout. Example: list view saved and auto-change
				// on, one tap gives a grid of starred contacts and a second tap gives the full
				// list again.
				if (SELECTION_STARRED.equals(CURRENT_CONDITION))
				{
					CURRENT_CONDITION = "";
					CURRENT_URI = Contacts.People.CONTENT_URI;
					changeViewTo(DEFAULT_VIEW);
				} else if (isAutoChangeView && DEFAULT_VIEW.equals(ContactsPrefs.viewsList[1]))
				{
					CURRENT_CONDITION = SELECTION_STARRED;
					CURRENT_URI = Contacts.People.CONTENT_URI;
					changeViewTo(ContactsPrefs.viewsList[0]);
				} else
				{
					startLoadContacts(SELECTION_STARRED, Contacts.People.CONTENT_URI);
				}
			}
		});

		Button btnABC = (Button) findViewById(R.id.btnABC);
		btnABC.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent launchABCIntent = new Intent().setClass(getApplicationContext(), kz.lanlerix.aContacts.AlphabetActivity.class);
				// The chosen letter comes back through onActivityResult under MENU_ABC_ID.
				startActivityForResult(launchABCIntent, MENU_ABC_ID);
			}
		});

		Button btnGroup = (Button) findViewById(R.id.btnGROUP);
		btnGroup.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent launchGroupSelectIntent = new Intent().setClass(getApplicationContext(), GroupContactActivity.class);
				startActivityForResult(launchGroupSelectIntent, MENU_GROUP_ID);
			}
		});

		// A long press opens the company chooser instead; its result arrives under
		// MENU_COMPANY_ID.
		btnGroup.setOnLongClickListener(new View.OnLongClickListener()
		{
			public boolean onLongClick(View v)
			{
				Intent intent = new Intent().setClass(getApplicationContext(), kz.lanlerix.aContacts.CompanyActivity.class);
				startActivityForResult(intent, MENU_COMPANY_ID);

				return true;
			}
		});

		Button btnCALLLOG = (Button) findViewById(R.id.btnCALLLOG);
		btnCALLLOG.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intentCallLog = new Intent().setClass(getApplicationContext(), kz.lanlerix.aContacts.CallLogActivity.class);
				// autoClose false is passed wherever this class opens the call log.
				intentCallLog.putExtra("autoClose", false);

				startActivity(intentCallLog);
			}
		});

		// A long press opens the speed-dial list.
		btnCALLLOG.setOnLongClickListener(new View.OnLongClickListener()
		{
			public boolean onLongClick(View v)
			{
				Intent intentSD = new Intent().setClass(getApplicationContext(), kz.lanlerix.aContacts.speeddial.SpeedDialListActivity.class);
				startActivity(intentSD);

				return true;
			}

		});

		Button btnGoToDialer = (Button) findViewById(R.id.btnDIALER);
		btnGoToDialer.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The keypad is offered only in portrait; in landscape a toast is shown instead.
				int orientation = getResources().getConfiguration().orientation;

				if (Configuration.ORIENTATION_LANDSCAPE != orientation)
				{
					setupKeypad();
				} else
				{
					Toast.makeText(ContactsCommonActivity.this, R.string.msg_use_keyboard, Toast.LENGTH_SHORT).show();
				}
			}

		});

		// A long press hands off to the platform dialer.
		btnGoToDialer.setOnLongClickListener(new View.OnLongClickListener()
		{
			public boolean onLongClick(View v)
			{
				startDefaultDialer();

				return true;
			}

		});

		t9View = findViewById(R.id.searchT9);
		// The shared touch listener lets a downward fling on the keypad, the dial field or the
		// delete key close the keypad.
		t9View.setOnTouchListener(onTouchListener);

		panelBtns = findViewById(R.id.panelMainForm);

		dialText = (EditText) findViewById(R.id.dialTxt);
		dialText.setOnTouchListener(onTouchListener);
		dialText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_dial_number), null, null, null);
		// Tapping the dial field calls the typed number or, when it is empty or shows the hint,
		// closes the keypad.
		dialText.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				dialNumberOrHideDialpad();
			}

		});

		ImageButton t9Delete = (ImageButton) findViewById(R.id.T9Delete);
		t9Delete.setOnTouchListener(onTouchListener);

		// A tap removes one key; a long press clears the whole T9 search.
		t9Delete.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				t9BackSpace();
			}
		});

		t9Delete.setOnLongClickListener(new View.OnLongClickListener()
		{
			public boolean onLongClick(View v)
			{
				t9BackSpaceLong();
				return true;
			}
		});

		// Finds the index of the saved T9 language for the language dialog's checked item; if the
		// name is not in the list the index keeps its value, 0 on first start.
		mDisplayLangCurrentSelection = sp.getString("t9_search_def_lang_pref", AcT9Preference.mDisplayLangs[0]);
		int size = AcT9Preference.mDisplayLangs.length;
		for (int i = 0; i < size; i++)
		{
			if (mDisplayLangCurrentSelection.equals(AcT9Preference.mDisplayLangs[i]))
			{
				mDisplayLangCurrentSelectionPos = i;
				break;
			}
		}

		// Runs before setupKeypad so the keys are labelled in the chosen language.
		setCurrentT9();

		// Opens the keypad at start when the preference asks for it, except in landscape.
		if (isDISPLAY_T9 && Configuration.ORIENTATION_LANDSCAPE != getResources().getConfiguration().orientation)
		{
			setupKeypad();
		}

		// for dialingNumber
		synchronized (mToneGeneratorLock)
		{
			// Creating the generator can throw a RuntimeException; it is then left null and
			// playTone and the tone stopper skip the tone. The same lock guards it in those places
			// and in onDestroy.
			if (mToneGenerator == null)
			{
				try
				{
					mToneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, TONE_RELATIVE_VOLUME);
				} catch (RuntimeException e)
				{
					Log.w(TAG, "Exception caught while creating local tone generator: " + e);
					mToneGenerator = null;
				}
			}
		}

		// Focus on the dial field or the keypad hides the soft keyboard, so digits come from the
		// on-screen keys or a hardware keypad.
		final View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener()
		{
			public void onFocusChange(View view, boolean hasFocus)
			{
				if (hasFocus)
				{
					final InputMethodManager inputMethodManager = (InputMethodManager) ContactsCommonActivity.this.getSystemService(INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
			}
		};

		// The dialer key listener limits typed characters to those allowed in phone numbers.
		dialText.setKeyListener(DialerKeyListener.getInstance());
		dialText.setOnFocusChangeListener(focusChangeListener);

		t9View.setOnFocusChangeListener(focusChangeListener);

		// Typing on a hardware keyboard when no view takes the keys starts a local search.
		setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);

		Intent queryIntent = getIntent();
		String action = queryIntent.getAction();
		String paramGrp = queryIntent.getStringExtra(PARAM_WHERE);
		String paramWhereABC = queryIntent.getStringExtra(PARAM_WHERE_ABC);
		String paramWhereORG = queryIntent.getStringExtra(PARAM_WHERE_ORG);

		// The launching intent decides the first load: search query, clicked suggestion, letter
		// filter, company, else a group; the checks run in that order and only the first that
		// applies is used.
		if (Intent.ACTION_SEARCH.equals(action))
		{
			doSearchQuery(queryIntent);
		} else if ("android.provider.Contacts.SEARCH_SUGGESTION_CLICKED".equals(action))
		{
			// The suggestion URI ends with the contact ID, and a non-numeric segment throws
			// NumberFormatException. The contact is shown and this activity closes without loading
			// a list.
			Uri uri = queryIntent.getData();
			int contID = Integer.parseInt(uri.getLastPathSegment());
			String contactName = Utils.findContactNameByID(getContentResolver(), contID);
			ContactList.viewContactByID(contID, contactName);
			finish();
		} else if (!TextUtils.isEmpty(paramWhereABC))
		{
			// Quotes are doubled because the letter is pasted into an SQL literal; for example O'
			// becomes O'' in trim(name) like 'O''%'.
			String safeABC = paramWhereABC.replace("'", "''");
			String strWhere = "trim(name) like '" + safeABC + "%'" + " or trim(display_name) like '" + safeABC + "%'";
			startLoadContacts(strWhere, Contacts.People.CONTENT_URI);

		} else if (!TextUtils.isEmpty(paramWhereORG))
		{
			// The company helper's result is used directly as the selection.
			startLoadContacts(CompanyActivity.getContactsIdByCompany(getContentResolver(), paramWhereORG), Contacts.People.CONTENT_URI);
		} else
		{

			// A group extra overrides the saved default group for this launch only; nothing is
			// written back.
			if (!TextUtils.isEmpty(paramGrp))
				DEFAULT_GROUP = paramGrp;

			// Favorites use the starred selection, an empty group loads every contact, and any
			// other group is loaded through its group URI with no selection.
			if (STARRED_GROUP.equals(DEFAULT_GROUP))
			{
				if (isAutoChangeView)
				{
					CURRENT_CONDITION = SELECTION_STARRED;
					changeViewTo(ContactsPrefs.viewsList[0]);
				} else
				{
					startLoadContacts(SELECTION_STARRED, Contacts.People.CONTENT_URI);
				}
			} else if ("".equals(DEFAULT_GROUP))
			{
				startLoadContacts(DEFAULT_GROUP, Contacts.People.CONTENT_URI);
			} else
			{
				Uri personUri = ContactList.buildUserGroupUris(DEFAULT_GROUP);
				startLoadContacts(null, personUri);
			}
		}

		// The start-screen preference applies only to a plain launch, not when opened for a group
		// or a search.
		if (TextUtils.isEmpty(paramGrp) && (!Intent.ACTION_SEARCH.equals(queryIntent.getAction())))
			startDefaultActivity(START_SCREEN);

		// The what's-new dialog shows whenever the stored marker differs from the current version
		// string, including the first run when nothing is stored.
		if (!sp.getString(About.SHOW_WHATS_NEW_DIALOG, "").equals(About.MY_APP_VERSION))
		{
			About.whats_new(this);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		SharedPreferences sp = getSharedPreferences(kz.lanlerix.aContacts.ContactsCommonActivity.PREFS_NAME, MODE_PRIVATE);

		// A language change restarts the activity under the new locale and finishes this one;
		// system maps back to the platform locale. The rest of this method still runs on the old
		// instance.
		String languageToLoad = sp.getString("app_language_pref", "system");
		if (!oldLanguage.equals(languageToLoad))
		{
			Locale locale = "system".equals(languageToLoad) ? Resources.getSystem().getConfiguration().locale : new Locale(languageToLoad);
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			getResources().updateConfiguration(config, getResources().getDisplayMetrics());
			Intent new_activity = new Intent();
			new_activity.setClass(getApplicationContext(), ContactsCommonActivity.class);
			new_activity.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			startActivity(new_activity);
			finish();
		}

		// Reread on every resume so changes made in the settings screen apply without a restart.
		isAutoChangeView = sp.getBoolean("automatically_change_view_pref", false);
		isRTL = sp.getBoolean("rtl_view_pref", false);
		isT9_SEARCH_ALL = sp.getBoolean("t9_search_all_pref", false);
		isT9_HideOnFavs = sp.getBoolean("t9_hide_on_favs_pref", true);
		isHideT9BackBtn = sp.getBoolean("hide_t9_on_back_click_pref", false);
		isHideT9BackBtnOnlyWhenFieldIsEmpty = sp.getBoolean("hide_t9_on_back_click_when_input_is_empty_pref", false);
		isSwitchBetweenFavsAndDefaultGroup = sp.getBoolean("switch_between_favs_def_groups_pref", false);

		// Other screens raise static change flags; each is cleared here before acting on it, so a
		// change is handled once.
		if (ContactViewActivity.isChangedContent)
		{
			ContactViewActivity.isChangedContent = false;
			startLoadContacts(CURRENT_CONDITION, CURRENT_URI);
		}

		if (ContactsPrefs.isChangedWallpaperAsBG)
		{
			ContactsPrefs.isChangedWallpaperAsBG = false;
			isWallpaperAsBG = sp.getBoolean("wallpaper_as_background_pref", false);

			if (isWallpaperAsBG)
			{
				mGrid.setBackgroundDrawable(getWallpaper());
			} else if(windowBackgroundRes !=0){
				mGrid.setBackgroundResource(windowBackgroundRes);
			}
		}

		if (AcT9Preference.isChangedT9Lang)
		{
			AcT9Preference.isChangedT9Lang = false;

			mDisplayLangCurrentSelection = sp.getString("t9_search_def_lang_pref", AcT9Preference.mDisplayLangs[0]);

			int size = AcT9Preference.mDisplayLangs.length;
			for (int i = 0; i < size; i++)
			{
				if (mDisplayLangCurrentSelection.equals(AcT9Preference.mDisplayLangs[i]))
				{
					mDisplayLangCurrentSelectionPos = i;
					break;
				}
			}

			setCurrentT9();

			if (t9View.getVisibility() == View.VISIBLE)
				setupTextOnKeypad();
		}

		// A new view type needs a fresh ContactList and a new column count before the current
		// filter is reloaded.
		String changedPrefView = sp.getString("DEFAULT_VIEW_PREF", DEFAULT_VIEW);

		if (!DEFAULT_VIEW.equals(changedPrefView))
		{
			DEFAULT_VIEW = changedPrefView;
			mContList = null;
			mContList = new ContactList(getApplicationContext());

			setNumColumns();

			startLoadContacts(CURRENT_CONDITION, CURRENT_URI);
		}

		// Contacts are reloaded only when either colour really differs from the one in use.
		if (ContactsPrefs.isChangedFontColor)
		{
			int c1 = sp.getInt("foreground_color1_pref", Color.WHITE);
			int c2 = sp.getInt("foreground_color2_pref", Color.GRAY);

			if (c1 != COLOR_ROW1 || c2 != COLOR_ROW2)
			{
				COLOR_ROW1 = c1;
				COLOR_ROW2 = c2;

				startLoadContacts(CURRENT_CONDITION, CURRENT_URI);
			}
		}

		// Reloads when the display-name preference flipped; the new value is stored after the load
		// thread has been started.
		boolean isDisplayNameOnGrid = sp.getBoolean("always_display_name_on_grid_pref", false);
		if (isDisplayContactName != isDisplayNameOnGrid)
		{
			startLoadContacts(CURRENT_CONDITION, CURRENT_URI);
			isDisplayContactName = isDisplayNameOnGrid;
		}

		// Touch tones stay off while the ringer is silent even if the preference is on; the ringer
		// mode is checked on each resume.
		mDTMFToneEnabled = sp.getBoolean("t9_touch_tones_pref", false);
		if (mDTMFToneEnabled)
		{
			mDTMFToneEnabled = (Settings.System.getInt(getContentResolver(), Settings.System.MODE_RINGER, AudioManager.RINGER_MODE_NORMAL) != AudioManager.RINGER_MODE_SILENT);
		}

		isVibrateOnT9 = sp.getBoolean("t9_vibro_pref", false);
		// The duration preference is a string of milliseconds; a non-numeric value throws
		// NumberFormatException.
		vibrateDuration = Long.parseLong(sp.getString("t9_vibro_dur_pref", "20"));

		// Every resume starts with an empty T9 search.
		resetT9Search();
	}

	@Override
	protected void onDestroy()
	{
		// Drops the background and the adapter so the grid no longer holds the wallpaper or the
		// list, stops any pending T9 task, and releases the tone generator under its lock.
		mGrid.setBackgroundDrawable(null);
		
		mGrid.setAdapter(null);
		mGrid = null;
		mContList = null;
		timer.cancel();
		synchronized (mToneGeneratorLock)
		{
			if (mToneGenerator != null)
			{
				mToneGenerator.release();
				mToneGenerator = null;
			}
		}
		super.onDestroy();
	}

	/**
	 * Maps the start-screen preference text to an action; any other value, such as Contacts, stays
	 * on the list.
	 */
	public void startDefaultActivity(String START_SCREEN)
	{
		if ("Call log".equals(START_SCREEN))
		{
			startCallLog();
		} else if ("Dialer".equals(START_SCREEN))
		{
			// Opens the keypad only if it is hidden and the screen is portrait, since setupKeypad
			// would otherwise close it.
			if (t9View.getVisibility() != View.VISIBLE
					&& Configuration.ORIENTATION_LANDSCAPE != getResources().getConfiguration().orientation)
			{
				setupKeypad();
			}
		} else if ("Groups".equals(START_SCREEN))
		{
			Intent intentGroups = new Intent().setClass(getApplicationContext(), GroupContactActivity.class);
			startActivityForResult(intentGroups, MENU_GROUP_ID);
		} else if ("Alphabet screen".equals(START_SCREEN))
		{
			Intent intentAlphabet = new Intent().setClass(getApplicationContext(), AlphabetActivity.class);
			startActivityForResult(intentAlphabet, MENU_ABC_ID);
		}
	}

	/**
	 * Tries the platform touch-dialer action first, then a fixed alternate dialer component, and
	 * shows a toast when neither can be started.
	 */
	private void startDefaultDialer()
	{
		try
		{
			Intent launchDialer = new Intent("com.android.phone.action.TOUCH_DIALER");

			launchDialer.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			startActivity(launchDialer);
		} catch (ActivityNotFoundException onfException)
		{
			try
			{
				Intent launchDialer = new Intent();
				launchDialer.setComponent(new ComponentName("com.android.htccontacts", "com.android.htccontacts.HtcDialer"));
				launchDialer.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				startActivity(launchDialer);
			} catch (ActivityNotFoundException ex)
			{
				Toast
						.makeText(
								getApplicationContext(),
								"Application can't launch standard dialer. Please contact with developer.",
								Toast.LENGTH_LONG).show();
			}
		}
	}

	private void startCallLog()
	{
		Intent intentCallLog = new Intent().setClass(getApplicationContext(), CallLogActivity.class);
		intentCallLog.putExtra("autoClose", false);

		startActivity(intentCallLog);
	}

	public static int initTheme(Resources res, String THEME_NAME)
	{
		// Returns the gray-black theme when the name is empty, unknown, or its ID string cannot be
		// parsed; those failures are caught and logged.
		int THEME_ID = R.style.Theme_GrayBlack;
		try
		{
			// themes and themes_id are parallel arrays: name i maps to ID string i. The map is
			// static and filled once.
			if (mapThemes.size() == 0)
			{
				String[] arrThemes = res.getStringArray(R.array.themes);
				String[] arrThemesID = res.getStringArray(R.array.themes_id);

				for (int i = 0; i < arrThemes.length; i++)
				{
					mapThemes.put(arrThemes[i], arrThemesID[i]);
				}
			}

			// Integer.decode accepts decimal or 0x-prefixed ID strings; an unknown name yields
			// null, whose exception falls to the catch and keeps the default.
			if (!("empty".equals(THEME_NAME)))
				THEME_ID = Integer.decode(mapThemes.get(THEME_NAME));

		} catch (Exception e)
		{
			Log.d("-->", "Error loadig themes! " + e.getMessage());
		}

		return THEME_ID;
	}

	public void setNumColumns()
	{
		// The list view has one column; a grid gets one column per 100 pixels of screen width,
		// e.g. 480 gives 4 and 320 gives 3.
		if (DEFAULT_VIEW.equals(ContactsPrefs.viewsList[1]))
		{
			countCol = 1;
		} else
		{
			countCol = getWindowManager().getDefaultDisplay().getWidth() / 100;
		}

		// Keeps the middle of the visible range in view after relayout: first 10 and last 20
		// select item 15.
		int posF = mGrid.getFirstVisiblePosition();
		int posL = mGrid.getLastVisiblePosition();

		mGrid.setNumColumns(countCol);

		mGrid.setSelection((posL - posF) / 2 + posF);
	}

	/**
	 * requestCode - kind of action
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == MENU_SETTINGS_ID)
		{
			// settings are applied in onResume()
		} else if (requestCode == MENU_ABC_ID)
		{
			// The letter arrives as the action string; null means no letter and loads with a null
			// selection.
			if (resultCode == Activity.RESULT_OK)
			{
				String strLetter = data.getAction();

				String strWhere = null;

				if (strLetter != null)
					strWhere = "trim(name) like '" + strLetter + "%'" + " or trim(display_name) like '" + strLetter + "%'";

				// Loads in place unless the saved view is the list while the grid shows several
				// columns, as after auto-switching for favorites; then the filter is stored and
				// the saved view restored, which reloads it.
				if (countCol <= 1 || !DEFAULT_VIEW.equals(ContactsPrefs.viewsList[1]))
				{
					startLoadContacts(strWhere, Contacts.People.CONTENT_URI);
				} else
				{
					CURRENT_CONDITION = strWhere;
					changeViewTo(DEFAULT_VIEW);
				}
			}
		} else if (requestCode == MENU_GROUP_ID)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				String group = data.getAction();

				if (STARRED_GROUP.equals(group))
				{
					if (isAutoChangeView)
					{
						CURRENT_CONDITION = SELECTION_STARRED;
						changeViewTo(ContactsPrefs.viewsList[0]);
					} else
					{
						startLoadContacts(SELECTION_STARRED, Contacts.People.CONTENT_URI);
					}
				} else
				{
					// Same test as the letter branch; in the restore case the group becomes a
					// selection of its contact IDs, because changeViewTo reloads with the stored
					// condition.
					if (countCol <= 1 || !DEFAULT_VIEW.equals(ContactsPrefs.viewsList[1]))
					{
						Uri personUri = ContactList.buildUserGroupUris(group);
						
						startLoadContacts(null, personUri);
					} else
					{
						CURRENT_CONDITION = ContactList.getContactsIdByGroup(getApplicationContext(), group);
						
						changeViewTo(DEFAULT_VIEW);
					}
				}
			}
		} else if (requestCode == MENU_COMPANY_ID)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				String company = data.getAction();

				if (countCol <= 1 || !DEFAULT_VIEW.equals(ContactsPrefs.viewsList[1]))
				{
					startLoadContacts(CompanyActivity.getContactsIdByCompany(getContentResolver(), company), Contacts.People.CONTENT_URI);
				} else
				{
					CURRENT_CONDITION = CompanyActivity.getContactsIdByCompany(getContentResolver(), company);
					changeViewTo(DEFAULT_VIEW);
				}
			}
		} else if (requestCode == MENU_ADD_CONTACT_TO_GROUP_ID)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				try
				{
					// A zero contact ID means nothing to add and is skipped; failures are printed
					// and ignored.
					long selectedContactID = data.getLongExtra("selectedContactID", 0);

					if (selectedContactID != 0)
					{
						String groupName = data.getAction();
						Utils.addContactToGroup(getApplicationContext(), selectedContactID, groupName);
					}
				} catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		} else if (requestCode == MENU_DEL_CONTACT_FROM_GROUP_ID)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				try
				{
					// Missing extras default to 0 and are passed on unchanged.
					long selectedContactID = data.getLongExtra("selectedContactID", 0);
					long selectedGroupID = data.getLongExtra("selectedGroupID", 0);

					Utils.removeContactFromGroup(getApplicationContext(), selectedContactID, selectedGroupID);
				} catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu)
	{
		// The search item also answers to the s shortcut.
		super.onCreateOptionsMenu(menu);

		menu.add(0, MENU_SEARCH_ID, 0, R.string.menu_search).setIcon(R.drawable.ic_menu_search).setAlphabeticShortcut('s');
		menu.add(0, MENU_CALL_SETTINGS_ID, 0, R.string.menu_call_settings).setIcon(R.drawable.ic_menu_call_config);

		menu.add(0, MENU_SETTINGS_ID, 0, R.string.menu_settings).setIcon(R.drawable.ic_menu_preferences);

		menu.add(0, MENU_VOICEMAIL_ID, 0, R.string.menu_voicemail).setIcon(R.drawable.ic_menu_voicemail);

		menu.add(0, MENU_CALLBACKS_ID, 0, R.string.menu_calllreminders).setIcon(R.drawable.ic_menu_agenda);

		menu.add(0, MENU_NEW_ID, 0, R.string.menu_new_contact).setIcon(R.drawable.ic_menu_add);

		menu.add(0, MENU_SPEED_DIAL, 0, R.string.menu_speeddial);
		menu.add(0, MENU_COMPANY_ID, 0, R.string.menu_orgs);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Each ID is matched here and the event is always reported as consumed, even for IDs with
		// no case.
		super.onOptionsItemSelected(item);

		switch (item.getItemId())
		{
			case MENU_SETTINGS_ID:
				Intent launchPreferencesIntent = new Intent().setClass(this, ContactsPrefs.class);

				startActivityForResult(launchPreferencesIntent, MENU_SETTINGS_ID);
				break;
			case MENU_ABC_ID:
				Intent launchABCIntent = new Intent().setClass(this, AlphabetActivity.class);

				startActivityForResult(launchABCIntent, MENU_ABC_ID);
				break;
			case MENU_GROUP_ID:
				Intent launchGroupSelectIntent = new Intent().setClass(this, GroupContactActivity.class);

				startActivityForResult(launchGroupSelectIntent, MENU_GROUP_ID);
				break;
			case MENU_NEW_ID:
				// Opens the platform editor for a new contact in a new task.
				Intent launchNewContactIntent = new Intent(Intent.ACTION_INSERT, Contacts.People.CONTENT_URI);
				launchNewContactIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(launchNewContactIntent);
				break;
			case MENU_SEARCH_ID:
				onSearchRequested();
				break;
			case MENU_CALL_LOG_ID:
				Intent intentCallLog = new Intent().setClass(this, CallLogActivity.class);
				intentCallLog.putExtra("autoClose", false);
				startActivity(intentCallLog);
				break;
			case MENU_CALLBACKS_ID:
				Intent intentCB = new Intent().setClass(this, CallBacksListActivity.class);
				startActivity(intentCB);
				break;
			case MENU_CALL_SETTINGS_ID:
				// Opens the phone app's call settings screen by explicit class name.
				Intent intentCS = new Intent(Intent.ACTION_MAIN);
				intentCS.setClassName("com.android.phone", "com.android.phone.CallFeaturesSetting");
				intentCS.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intentCS);

				break;
			case MENU_VOICEMAIL_ID:
				callVoicemail();
			break;
			case MENU_SPEED_DIAL:
				Intent intentSD = new Intent().setClass(this, SpeedDialListActivity.class);
				startActivity(intentSD);

				break;
			case MENU_COMPANY_ID:

				Intent intentOrg = new Intent().setClass(this, CompanyActivity.class);
				startActivityForResult(intentOrg, MENU_COMPANY_ID);
				break;
			case 555:
				Intent intentP = new Intent().setClass(this, MyPhoneActivity.class);
				startActivity(intentP);
				break;
		}

		return true;
	}

	protected void startLoadContacts(final String strWhere, final Uri uri)
	{

		// Each call starts its own thread; CURRENT_CONDITION and CURRENT_URI change only after
		// loadData returns, so during a load they still describe the previous list.
		new Thread()
		{
			@Override
			public void run()
			{
				// isFavLoading is static and set before loading, so readers during the load can
				// see whether favorites are coming.
				if (SELECTION_STARRED.equals(strWhere))
				{
					isFavLoading = true;
				} else
				{
					isFavLoading = false;
				}

				mContList.loadData(strWhere, uri);

				CURRENT_CONDITION = strWhere;
				CURRENT_URI = uri;

				// Grid updates must run on the UI thread, so the result is posted through
				// mHandler.
				mHandler.post(mUpdateResults);
			}
		}.start();
	}

	private void updateResultsInUi()
	{
		// Installs the freshly loaded list before any keys typed during the load are replayed
		// against it.
		refreshGrid();

		// Keys typed during the load were left buffered by the delayed task; they are taken out
		// under the buffer lock and pressed again so the new list gets the same T9 filter.
		if (strBufferedKeysT9.size() > 0)
		{
			ArrayList<String> arrT9 = null;

			synchronized (strBufferedKeysT9)
			{
				arrT9 = (ArrayList<String>) strBufferedKeysT9.clone();
				strBufferedKeysT9.clear();
			}

			synchronized (strAllKeysT9)
			{
				strAllKeysT9.clear();
			}

			// The search restarts from the full new list.
			curContacts.fill(mContList);

			int size = arrT9.size();
			for (int i = 0; i < size; i++)
			{
				// addToAll is true here, so replayed keys are appended to strAllKeysT9, cleared
				// above, and backspace can remove them.
				startT9KeyPressedS(arrT9.get(i), true, true);
			}

		} else
		{
			// With no pending keys the T9 state is simply reset.
			prepareToSearchT9();
		}


		// Runs after the grid update so favorites can close the keypad when that preference is
		// set.
		setCurrentCondition(CURRENT_CONDITION);

	}

	public void updateResultsInUiAfterT9()
	{
		{
			// Shows only the contacts left after the last key, each once and sorted by name, in a
			// new ContactList that also takes over the grid's listeners.
			ContactList cList = new ContactList(getApplicationContext(), curContacts.getCVClist());
			if (cList != null)
			{
				mGrid.setAdapter(cList);
				mGrid.setOnScrollListener(cList);
				mGrid.setOnItemClickListener(cList);
				mGrid.setOnItemLongClickListener(cList);

				// With search-all on, the first key loaded every contact, so the filter is cleared
				// to match what is shown; with auto-change the layout drops to one column.
				if (isT9_SEARCH_ALL && !"".equals(CURRENT_CONDITION))
				{
					setCurrentCondition("");

					if (isAutoChangeView)
					{
						countCol = 1;
						mGrid.setNumColumns(countCol);
					}
				}
			}
		}
	}

	public void addContactToGroup(long contactID)
	{
		// Stores the contact ID under selectedContactID in preferences before the group chooser
		// opens; its result comes back under MENU_ADD_CONTACT_TO_GROUP_ID.
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		android.content.SharedPreferences.Editor editor = sp.edit();
		editor.putLong("selectedContactID", contactID);
		editor.commit();

		Intent launchGroupSelectIntent = new Intent().setClass(this, GroupContactActivity.class);

		startActivityForResult(launchGroupSelectIntent, MENU_ADD_CONTACT_TO_GROUP_ID);
	}

	public void deleteContactFromGroup(long contactID)
	{
		// Same as addContactToGroup but with the removal request code, so onActivityResult removes
		// instead of adding.
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		android.content.SharedPreferences.Editor editor = sp.edit();
		editor.putLong("selectedContactID", contactID);
		editor.commit();

		Intent launchGroupSelectIntent = new Intent().setClass(this, GroupContactActivity.class);

		startActivityForResult(launchGroupSelectIntent, MENU_DEL_CONTACT_FROM_GROUP_ID);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Reapplies the app language to the new configuration, recomputes columns for the new
		// width and closes the keypad.
		ContactsPrefs.updateConfigLang(getApplicationContext());
		
		setNumColumns();

		if (t9View.getVisibility() == View.VISIBLE)
			hideDialpad();
	}

	/** {@inheritDoc} */
	@Override
	public boolean onSearchRequested()
	{
		// Opens the search UI with empty text, searching within this application.
		startSearch(null, false, null, false);
		return true;
	}

	private void doSearchQuery(Intent queryIntent)
	{
		// Builds one selection matching the text in name or number, or any contact found by the
		// phone, email, company, note and IM-or-address lookups. Example: query Bob with phone IDs
		// 3,7 and nothing else gives name like '%Bob%' OR number like '%Bob%' OR people._id in
		// (3,7).
		String queryString = queryIntent.getStringExtra("query");

		// Record the query string in the recent queries suggestions provider.
		SearchRecentSuggestions suggestions =
                new SearchRecentSuggestions(this,
                        "kz.lanlerix.aContacts.ContactSearchSuggestionProvider",
                        1);
		// Saves the query so it appears in recent search suggestions.
		suggestions.saveRecentQuery(queryString, null);

		String personIDsPhone = Utils.personIDsByPhoneNumber(getApplicationContext(), queryString);
		// Each lookup result is appended only when non-empty, so an empty in () list never reaches
		// the query.
		if (personIDsPhone.length() > 0)
			personIDsPhone = " OR people._id in (" + personIDsPhone + ")";

		String personNamesEmail = Utils.personNamesByEmail(getApplicationContext(), queryString);
		if (personNamesEmail.length() > 0)
			personNamesEmail = " OR people.name in (" + personNamesEmail + ")";

		String personIDsCompany = Utils.personIDsByCompany(getContentResolver(), queryString);
		if (personIDsCompany.length() > 0)
			personIDsCompany = " OR people._id in (" + personIDsCompany + ")";

		String personIDsNote = Utils.personIDsByNote(getContentResolver(), queryString);
		if (personIDsNote.length() > 0)
			personIDsNote = " OR people._id in (" + personIDsNote + ")";

		String personIDsIM = Utils.personIDsByIM_or_Address(getContentResolver(), queryString);
		if (personIDsIM.length() > 0)
			personIDsIM = " OR people._id in (" + personIDsIM + ")";

		// The lookups above take the raw text as a parameter; only the literals built here need the
		// quotes doubled.
		queryString = queryString.replace("'", "''");

		String strQuery = "name like '%" + queryString + "%' OR number like '%" + queryString
				+ "%'" + personIDsPhone + personNamesEmail + personIDsCompany + personIDsNote + personIDsIM;

		startLoadContacts(strQuery, Contacts.People.CONTENT_URI);
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////
	// ////////////////// T9 Dialpad /////////////////////////////////////////

	private void setupKeypad()
	{
		// Acts as a toggle: shows the keypad when hidden, otherwise hides it.
		if (t9View.getVisibility() != View.VISIBLE)
		{
			t9View.setVisibility(View.VISIBLE);
			panelBtns.setVisibility(View.GONE);

			// Opening always starts a fresh search; if the grid still shows a filtered adapter
			// whose count differs from the full list, the full list is put back.
			prepareToSearchT9();

			ListAdapter adapter = mGrid.getAdapter();
			if (adapter != null && adapter.getCount() != mContList.getCount())
			{
				refreshGrid();
			}

			// Each label is the digit, a newline and the letters; onClick takes the first
			// character as the typed digit and T9KeyPressedS tries every character once the
			// newline is removed. Example: key 2 in English is searched as 2ABC.
			setupButton(R.id.btnT9_num1, "1\n'.,");
			setupButton(R.id.btnT9_num2, "2\n" + currentT9[0]);
			setupButton(R.id.btnT9_num3, "3\n" + currentT9[1]);
			setupButton(R.id.btnT9_num4, "4\n" + currentT9[2]);
			setupButton(R.id.btnT9_num5, "5\n" + currentT9[3]);
			setupButton(R.id.btnT9_num6, "6\n" + currentT9[4]);
			setupButton(R.id.btnT9_num7, "7\n" + currentT9[5]);
			setupButton(R.id.btnT9_num8, "8\n" + currentT9[6]);
			setupButton(R.id.btnT9_num9, "9\n" + currentT9[7]);

			// Option keys keep their layout text; only listeners are attached.
			setupButton(R.id.btnT9_opt1, null);
			setupButton(R.id.btnT9_opt2, null);
			setupButton(R.id.btnT9_opt3, null);
		} else
		{
			hideDialpad();
		}
	}

	private void setupButton(int id, String text)
	{
		// Each key gets this activity for clicks and long clicks and the fling listener for
		// touches.
		Button button = (Button) findViewById(id);
		button.setOnClickListener(this);
		button.setOnLongClickListener(this);
		button.setOnTouchListener(onTouchListener);
		if (text != null)
			button.setText(text);
	}

	/**
	 * Relabels the digit keys after a language change without touching their listeners.
	 */
	private void setupTextOnKeypad()
	{
		((Button) findViewById(R.id.btnT9_num1)).setText("1\n'.,");
		((Button) findViewById(R.id.btnT9_num2)).setText("2\n" + currentT9[0]);
		((Button) findViewById(R.id.btnT9_num3)).setText("3\n" + currentT9[1]);
		((Button) findViewById(R.id.btnT9_num4)).setText("4\n" + currentT9[2]);
		((Button) findViewById(R.id.btnT9_num5)).setText("5\n" + currentT9[3]);
		((Button) findViewById(R.id.btnT9_num6)).setText("6\n" + currentT9[4]);
		((Button) findViewById(R.id.btnT9_num7)).setText("7\n" + currentT9[5]);
		((Button) findViewById(R.id.btnT9_num8)).setText("8\n" + currentT9[6]);
		((Button) findViewById(R.id.btnT9_num9)).setText("9\n" + currentT9[7]);
	}

	private void refreshGrid()
	{
		// Puts the full loaded list back as adapter and listeners; nothing happens if the list was
		// released.
		if (mContList != null)
		{
			mGrid.setAdapter(mContList);
			mGrid.setOnScrollListener(mContList);
			mGrid.setOnItemClickListener(mContList);
			mGrid.setOnItemLongClickListener(mContList);
		}
	}

	public void onClick(View view)
	{
		// For digit keys the label is the digit plus its letters, and that whole text is what gets
		// searched.
		String strKey = ((Button) view).getText().toString();

		switch (view.getId())
		{
			case R.id.btnT9_num1:
				playTone(ToneGenerator.TONE_DTMF_1);
				startT9KeyPressedS(strKey, true, true);

				break;
			case R.id.btnT9_num2:
				playTone(ToneGenerator.TONE_DTMF_2);
				startT9KeyPressedS(strKey, true, true);
				break;
			case R.id.btnT9_num3:
				playTone(ToneGenerator.TONE_DTMF_3);
				startT9KeyPressedS(strKey, true, true);
				break;

			case R.id.btnT9_num4:
				playTone(ToneGenerator.TONE_DTMF_4);
				startT9KeyPressedS(strKey, true, true);
				break;
			case R.id.btnT9_num5:
				playTone(ToneGenerator.TONE_DTMF_5);
				startT9KeyPressedS(strKey, true, true);
				break;
			case R.id.btnT9_num6:
				playTone(ToneGenerator.TONE_DTMF_6);
				startT9KeyPressedS(strKey, true, true);
				break;
			case R.id.btnT9_num7:
				playTone(ToneGenerator.TONE_DTMF_7);
				startT9KeyPressedS(strKey, true, true);
				break;
			case R.id.btnT9_num8:
				playTone(ToneGenerator.TONE_DTMF_8);
				startT9KeyPressedS(strKey, true, true);
				break;
			case R.id.btnT9_num9:
				playTone(ToneGenerator.TONE_DTMF_9);
				startT9KeyPressedS(strKey, true, true);
				break;
			case R.id.btnT9_opt2:
				playTone(ToneGenerator.TONE_DTMF_S);
				startT9KeyPressedS(strKey, true, true);
				break;
			case R.id.btnT9_opt1:

				// Key 0 is searched as 0 alone, whatever its label says.
				strKey = "0";

				playTone(ToneGenerator.TONE_DTMF_0);
				startT9KeyPressedS(strKey, true, true);
				break;
			case R.id.btnT9_opt3:
				playTone(ToneGenerator.TONE_DTMF_P);
				startT9KeyPressedS(strKey, true, true);
				break;

		}

		// startT9KeyPressedS has already counted this key; the first key after a reset replaces
		// the hint and enlarges the text, later keys append their first character.
		if (t9search_iteration == 1)
		{
			dialText.setTextSize(28);
			dialText.setText(strKey.substring(0, 1));
		} else
		{
			dialText.setText(dialText.getText() + strKey.substring(0, 1));
		}
	}

	public boolean onLongClick(View view)
	{

		switch (view.getId())
		{
			case R.id.btnT9_num1:

				// A long press on 1 calls voicemail.
				callVoicemail();
				break;
			case R.id.btnT9_opt2:
				// Opens the T9 language picker; item taps and the OK button both arrive in
				// onClick(DialogInterface, int).
				new AlertDialog.Builder(this)
						.setTitle(R.string.msg_select_lang)
						.setPositiveButton(android.R.string.ok, this)
						.setNegativeButton(android.R.string.cancel, null)
						.setSingleChoiceItems(AcT9Preference.mDisplayLangs, mDisplayLangCurrentSelectionPos, this)
						.show();

				break;
			case R.id.btnT9_opt1:
				// A long press on 0 types a plus sign, searched as a single-character key.
				startT9KeyPressedS("+", true, true);

				if (t9search_iteration == 1)
				{
					dialText.setTextSize(28);
					dialText.setText("+");
				} else
				{
					dialText.setText(dialText.getText() + "+");
				}
				break;
			case R.id.btnT9_opt3:
				setupKeypad();
				break;
			// Remaining digit keys dial the speed-dial entry for their digit; the label is cut to
			// its first character, e.g. 5 then JKL gives 5. No entry shows a toast, and errors are
			// logged.
			default:
				try
				{
					Button btn = (Button) view;
					String num = btn.getText().toString();

					if (num.length() > 1)
						num = num.substring(0, 1);

					SpeedDialUtils.SpeedDialItem sdi = SpeedDialUtils.findSpeedDialItem(getContentResolver(), Integer.parseInt(num));

					if (sdi != null)
					{
						Utils.doCall(getApplicationContext(), sdi.phoneNumber);
					} else
					{
						Toast.makeText(getApplicationContext(), num + getString(R.string.msg_speed_dial_not_found),

								Toast.LENGTH_LONG).show();
					}
				} catch (Exception ex)
				{
					ex.printStackTrace();
					log("error: " + ex.getMessage());
				}

		}
		return true;
	}

	private void t9BackSpace()
	{
		// Removes the last key and restores the result cached for the keys before it, working
		// under the key list's lock.
		vibrate();

		synchronized (strAllKeysT9)
		{
			int size = strAllKeysT9.size();
			if (size > 0)
			{
				strAllKeysT9.remove(size - 1);

				// With keys left, the cache key is rebuilt from their first characters. Example:
				// after keys 2 and 7, backspace drops 7 and restores the entry for 2. A missing
				// entry leaves curContacts as it is.
				if ((size - 1) > 0)
				{
					// The keys left, under which the next key's result is cached.
					strKeysT9 = new ArrayList<String>(strAllKeysT9);

					StringBuilder strText = new StringBuilder();

					for (String s : strAllKeysT9)
					{
						strText.append(s.charAt(0));
					}

					T9SearchArray cc = contactsCache.get(strText.toString());

					if (cc != null)
						curContacts.fillFromList(cc.list);

					dialText.setText(strText.toString());

					updateResultsInUiAfterT9();

				} else
				{
					// Removing the only key is the same as clearing everything.
					t9BackSpaceLong();
				}

			}
		}
	}

	private void t9BackSpaceLong()
	{
		// Resets the T9 state and shows the full list again.
		prepareToSearchT9();
		refreshGrid();
	}

	// for vibrate

	private long vibrateDuration;
	/**
	 * Vibration settings, read from preferences in onResume.
	 */
	private boolean isVibrateOnT9;


	void callVoicemail()
	{
		// Calls the voicemail URI with an empty number part, in a new task.
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("voicemail", "", null));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	private final View.OnTouchListener onTouchListener = new View.OnTouchListener()
	{
		// Long-press detection is off, and every callback used returns false, so the touch is not
		// consumed and the views' own clicks and long clicks still fire.
		final GestureDetector detect = new GestureDetector(new HideT9Listener());

		{
			detect.setIsLongpressEnabled(false);
		}

		public boolean onTouch(View v, MotionEvent event)
		{
			return detect.onTouchEvent(event);
		}
	};


	public void prepareToSearchT9()
	{
		// Resets the T9 search: key lists emptied, dial text cleared at the small size, counters
		// zeroed, candidates refilled from the full list and the cache emptied.
		strKeysT9 = new ArrayList<String>();
		strAllKeysT9 = new ArrayList<String>();
		strBufferedKeysT9 = new ArrayList<String>();

		dialText.setTextSize(18);
		dialText.getText().clear();

		// Zero makes the next key replace the dial text and wait the longer first delay.
		t9search_iteration = 0;

		// Counts keys actually matched since the reset; the value 1 triggers the search-all reload
		// in T9KeyPressedS.
		t9search_first = 0;

		curContacts.fill(mContList);

		contactsCache.clear();
	}

	/**
	 * Keys matched so far with the newline removed; their first characters form the cache key.
	 */
	private ArrayList<String> strKeysT9;

	/**
	 * Full key labels in order, used by backspace to rebuild the dial text and the cache key.
	 */
	private ArrayList<String> strAllKeysT9;

	/**
	 * Keys pressed since the reset, counted on the UI thread as they arrive.
	 */
	private int t9search_iteration;

	private int t9search_first;

	/**
	 * When set, the first T9 key searches every contact instead of the current filter.
	 */
	private boolean isT9_SEARCH_ALL;

	/**
	 * When set, showing favorites closes the keypad.
	 */
	private boolean isT9_HideOnFavs;

	/**
	 * Back closes the keypad instead of leaving; with the next flag, only when the dial text is
	 * empty.
	 */
	private boolean isHideT9BackBtn;

	private boolean isHideT9BackBtnOnlyWhenFieldIsEmpty;

	/**
	 * Orders by contactName with String.compareTo, so case matters.
	 */
	class SortAlphabetically implements Comparator<ContactVCModel>
	{
		public final int compare(ContactVCModel a, ContactVCModel b)
		{
			return a.contactName.compareTo(b.contactName);
		}
	}

	/**
	 * One candidate branch of a T9 search: a contact plus the letters it has matched (strMatch)
	 * and the digits matched in its number (strMatchNumber). Null in either field ends that path,
	 * so a helper made by a name match never matches a number later and the reverse.
	 */
	class T9SearchHelper
	{
		ContactVCModel cvc;
		String contactName = "";
		String strMatch = "";
		String strMatchNumber = "";

		public T9SearchHelper(ContactVCModel cvc, String strMatch, String strMatchNumber)
		{
			this.cvc = cvc;
			this.strMatch = strMatch;
			this.strMatchNumber = strMatchNumber;

			// Names are uppercased because the keypad letters are uppercase; a null name keeps the
			// empty default.
			if (cvc.contactName != null)
				this.contactName = cvc.contactName.toUpperCase();

		}

		public String toString()
		{
			return cvc.toString();
		}

	}

	/**
	 * Candidate list for the T9 search; a contact can appear once per matching branch, and
	 * getCVClist removes the duplicates.
	 */
	class T9SearchArray
	{

		private final Comparator<ContactVCModel> order = new SortAlphabetically();
		/**
		 * Volatile because fillFromList swaps the reference from worker threads while the UI
		 * thread reads it.
		 */
		private volatile ArrayList<T9SearchHelper> list = new ArrayList<T9SearchHelper>();

		public T9SearchArray()
		{

		}

		public void add(T9SearchHelper cvc)
		{
			list.add(cvc);
		}

		public void remove(T9SearchHelper tsh)
		{
			list.remove(tsh);
		}

		public int size()
		{
			synchronized (list)
			{
				return list.size();
			}
		}

		public T9SearchHelper get(int idx)
		{
			synchronized (list)
			{
				return list.get(idx);
			}
		}

		/**
		 * Starts the search over with one helper per contact and empty matches, so the first key
		 * may match a name start or a number; errors are logged and keep what was added.
		 */
		public void fill(ContactList source)
		{
			try
			{
				synchronized (list)
				{
					list.clear();

					int size = source.getCount();
					for (int i = 0; i < size; i++)
					{
						list.add(new T9SearchHelper((ContactVCModel) source.getItem(i), "", ""));
					}
				}
			} catch (Exception ex)
			{
				log("Exception in method 'fill'. " + ex.getMessage());
			}
		}

		/**
		 * Replaces the list with a shallow copy of source, so later changes to that list, such as
		 * a cached entry, do not affect this one; the helpers themselves are shared.
		 */
		@SuppressWarnings("unchecked")
		public void fillFromList(ArrayList<T9SearchHelper> source)
		{
			try
			{
				synchronized (list)
				{
					list = (ArrayList<T9SearchHelper>) source.clone();
				}
			} catch (Exception ex)
			{
				log("Exception in method 'fillFromList'. " + ex.getMessage());
			}
		}

		/**
		 * Returns each distinct contact once, in name order; entries that fail to read are
		 * skipped.
		 */
		public synchronized ArrayList<ContactVCModel> getCVClist()
		{
			ArrayList<ContactVCModel> cvcList = new ArrayList<ContactVCModel>();

			T9SearchHelper tsh = null;
			ContactVCModel cvc = null;

			int size = list.size();
			for (int i = 0; i < size; i++)
			{
				try
				{

					tsh = list.get(i);
					cvc = tsh.cvc;

					if (cvc != null && !cvcList.contains(cvc))
						cvcList.add(cvc);
				} catch (Exception ex)
				{
				}
			}

			Collections.sort(cvcList, order);

			return cvcList;
		}
	}

	/**
	 * Candidates after the last matched key, the base for the next key.
	 */
	private T9SearchArray curContacts = new T9SearchArray();

	/**
	 * Replaced for every key by scheduleTaskT9Search.
	 */
	private Timer timer = new Timer(true);

	/**
	 * Debounces keys: the pending timer is cancelled, a new one scheduled and the key added to the
	 * buffer, so only the last task runs and it handles every buffered key. Example: keys 2, 7 and
	 * 4 each within 700 ms leave one task that matches all three.
	 */
	private synchronized void scheduleTaskT9Search(T9SearchDelayedTask task, long delay)
	{
		if (timer != null)
			timer.cancel();

		timer = null;

		timer = new Timer(false);
		timer.schedule(task, delay);

		synchronized (strBufferedKeysT9)
		{
			strBufferedKeysT9.add(task.strKey);
		}
	}

	public void startT9KeyPressedS(String strKey, boolean addToAll, boolean isUpdateUI)
	{
		// The first key after a reset waits 1000 ms and later ones 700 ms; onClick reads the
		// counter to decide whether to replace the dial text.
		t9search_iteration++;

		if (t9search_iteration == 1)
		{
			scheduleTaskT9Search(new T9SearchDelayedTask(strKey, addToAll), 1000);
		} else
		{
			scheduleTaskT9Search(new T9SearchDelayedTask(strKey, addToAll), 700);
		}
	}

	/**
	 * Runs one key through T9KeyPressedS off the UI thread; params are the key string, Boolean
	 * addToAll and Boolean isUpdateUI, and the grid update runs in onPostExecute on the UI thread.
	 */
	private class T9SearchTask extends AsyncTask<Object, Void, Void>
	{
		boolean isUpdateUI;

		protected Void doInBackground(Object... params)
		{
			String str = (String) params[0];
			boolean addToAll = (Boolean) params[1];

			isUpdateUI = (Boolean) params[2];

			T9KeyPressedS(str, addToAll);

			return null;
		}

		@Override
		protected void onPostExecute(Void v)
		{
			if (isUpdateUI)
				updateResultsInUiAfterT9();
		}
	}

	/**
	 * HashMap<String, T9SearchArray> is a hash map with contact string key press and array list which contain contacts match given keys from Edit field
	 */
	private static HashMap<String, T9SearchArray> contactsCache = new HashMap<String, T9SearchArray>();

	/**
	 * Timer task that drains the key buffer and matches each key.
	 */
	class T9SearchDelayedTask extends TimerTask
	{

		private boolean addToAll;
		private String strKey;

		public T9SearchDelayedTask(String strKey, boolean addToAll)
		{
			this.addToAll = addToAll;
			this.strKey = strKey;
		}

		@Override
		public void run()
		{
			// Matching runs on a thread started from the timer thread.
			new Thread()
			{
				@Override
				public void run()
				{
					// During a load the buffered keys stay in place; updateResultsInUi replays
					// them when the load finishes.
					if (mContList != null && !mContList.isLoading)
					{
						ArrayList<String> clone;
						synchronized (strBufferedKeysT9)
						{
							clone = (ArrayList<String>) strBufferedKeysT9.clone();
							strBufferedKeysT9.clear();
						}

						int size = clone.size();
						for (int i = 0; i < size; i++)
						{
							// Each buffered key uses this task's addToAll flag and counts towards
							// t9search_first.
							t9search_first++;
							T9KeyPressedS(clone.get(i), addToAll);
						}
						// One UI refresh after all buffered keys are matched.
						mHandler.post(mUpdateResultsT9);
					}
				}
			}.start();
		}
	};

	/**
	 * Narrows curContacts by one key and caches the result, one key at a time since it is
	 * synchronized on the activity. For each candidate and each character of the key, the
	 * character extends the letters if a word of the name starts with the result, or if dropping
	 * its first letter matches the second word; digits and # * + also extend a number match found
	 * anywhere in the contact's number.
	 */
	public synchronized void T9KeyPressedS(String strKey, boolean addToAll)
	{
		// Only keys that backspace should be able to undo go into the full list.
		if (addToAll)
			strAllKeysT9.add(strKey);

		String s = strKey.replace("\n", ""); // remove special char
		strKeysT9.add(s);

		T9SearchArray foundContacts = new T9SearchArray();

		// On the first matched key with search-all on and a filter active, every contact is loaded
		// on this worker thread and the search restarts from them; a favorites grid with
		// auto-change gets a new list-style ContactList first.
		if (t9search_first == 1 && isT9_SEARCH_ALL && !"".equals(CURRENT_CONDITION))
		{
			isFavLoading = false;
			if (SELECTION_STARRED.equals(CURRENT_CONDITION) && isAutoChangeView)
			{
				mContList = new ContactList(getApplicationContext());
				mContList.isListView = true;
			}
			mContList.loadData("", Contacts.People.CONTENT_URI);

			curContacts.fill(mContList);
		}

		T9SearchHelper tsh = null;
		int search_iteration;

		int keyLength = s.length();

		// Example: candidate ANNA SMITH with empty match and key 2ABC: 2 fails, A starts ANNA and
		// is kept. Next key 7PQRS: AS fails, but S starts SMITH, so a helper with S is kept.
		for (int ii = 0; ii < curContacts.size(); ii++)
		{
			tsh = curContacts.get(ii);

			search_iteration = 0;
			for (int i = 0; i < keyLength; i++)
			{
				search_iteration++;

				char ch = s.charAt(i);

				if (tsh.strMatch != null)
				{

					String curMatch = tsh.strMatch + ch;

					if (isMatchAll(tsh.contactName, curMatch))
					{

						foundContacts.add(new T9SearchHelper(tsh.cvc, curMatch, null));
					}

					// Dropping the first letter lets a search begun on the first word carry on at
					// the second word.
					if (curMatch.length() > 1)
					{
						String strMatchSecondName = curMatch.substring(1);

						if (isMatchSecondName(tsh.contactName, strMatchSecondName))
						{

							foundContacts.add(new T9SearchHelper(tsh.cvc, strMatchSecondName, null));
						}
					}
				}

				// contacts numbers

				String cacheMatchNumber = tsh.strMatchNumber;
				String cacheContactMobile = tsh.cvc.strNumber;

				// Number matching starts only from the key's first character, its digit, unless
				// two or more digits already matched. Example: number 5551234 with keys 1 then 2
				// matches 1, then 12, anywhere in the number.
				if (cacheMatchNumber != null && !TextUtils.isEmpty(cacheContactMobile) && (cacheMatchNumber.length() > 1 || search_iteration == 1))
				{

					if (ch == '0' || ch == '1' || ch == '2' || ch == '3' || ch == '4' || ch == '5' || ch == '6' || ch == '7' || ch == '8' || ch == '9' || ch == '#' || ch == '*' || ch == '+')
					{

						String curMatchNumber = cacheMatchNumber + ch;

						if (isMatchNumber(cacheContactMobile, curMatchNumber))
						{
							foundContacts.add(new T9SearchHelper(tsh.cvc, null, curMatchNumber));
						}
					}
				}
			}
		}

		// The new list replaces the old, so a contact with no matching branch drops out.
		curContacts.fillFromList(foundContacts.list);

		// The cache key is the first character of each matched key, e.g. 274 after keys 2, 7 and
		// 4; backspace looks up the shorter prefix.
		StringBuilder sb = new StringBuilder();

		int sizeKeys = strKeysT9.size();
		for (int i = 0; i < sizeKeys; i++)
		{
			sb.append(strKeysT9.get(i).charAt(0));
		}

		contactsCache.put(sb.toString(), foundContacts);
	}

	/**
	 * True when the name starts with the text or the word after the first space does; later words
	 * are not checked.
	 */
	public boolean isMatch(String contactName, String strMatch)
	{
		boolean res = false;

		int idxSpace = contactName.indexOf(" ");

		if ((idxSpace) > -1)
		{
			res = contactName.startsWith(strMatch) || contactName.startsWith(strMatch, idxSpace + 1);

		} else
		{
			res = contactName.startsWith(strMatch);
		}

		return res;
	}

	/**
	 * True only when the word after the first space starts with the text; a name without a space
	 * never matches.
	 */
	public boolean isMatchSecondName(String contactName, String strMatch)
	{
		boolean res = false;

		int idxSpace = contactName.indexOf(" ");

		if (idxSpace > -1)
		{
			res = contactName.startsWith(strMatch, idxSpace + 1);
		}

		return res;
	}

	/**
	 * True when any word of the name starts with the text, treating parentheses as spaces. The
	 * loop tests the start and each position after a space, and the last word is tested after it.
	 * Example: JOHN (WORK) becomes JOHN  WORK and WO matches at WORK.
	 */
	public boolean isMatchAll(String contactName, String strMatch)
	{
		boolean res = false;

		contactName = contactName.replace("(", " ");
		contactName = contactName.replace(")", " ");

		int idxSpace = contactName.indexOf(" ");

		if ((idxSpace) > -1)
		{
			int temp = 0;
			res = false;

			do
			{
				boolean isMatch = contactName.startsWith(strMatch, temp);

				if (isMatch)
				{
					res = true;
				} else if (res)
				{
					res = true;
				} else
				{
					res = false;
				}

				temp = idxSpace + 1;
			} while ((idxSpace = contactName.indexOf(" ", temp)) > -1);

			if (temp < contactName.length())
			{
				if (contactName.startsWith(strMatch, temp))
				{
					res = true;
				} else if (res)
				{
					res = true;
				} else
				{
					res = false;
				}
			}

		} else
		{
			res = contactName.startsWith(strMatch);
		}

		return res;
	}

	/**
	 * True when the digits occur anywhere in the number, not only at its start; e.g. 23 matches
	 * 0123456.
	 */
	public boolean isMatchNumber(String strPhone, String strMatchNumber)
	{
		boolean res = false;

		int idx = strPhone.indexOf(strMatchNumber);
		if (idx > -1)
		{
			res = true;
		}

		return res;
	}

	public static void log(String msg)
	{
		Log.d(TAG, msg);
	}

	/**
	 * Records the condition and closes the keypad when favorites are shown and the
	 * hide-on-favorites preference is set.
	 */
	public void setCurrentCondition(String strWhere)
	{
		CURRENT_CONDITION = strWhere;
		if (SELECTION_STARRED.equals(strWhere) && isT9_HideOnFavs)
		{
			if (t9View.getVisibility() == View.VISIBLE)
			{
				hideDialpad();
			}
		}
	}

	
	/**
	 * Calls the typed number, or opens the call log when nothing is typed.
	 */
	public boolean dialNumber()
	{
		// Calls only when the keypad is open and the text is neither empty nor the hint; otherwise
		// the call key opens the call log. A call resets the T9 search.
		String phoneNumber = dialText.getText().toString();

		if (t9View.getVisibility() == View.VISIBLE
				&& !(getResources().getString(R.string.t9_dialText)).equals(phoneNumber) && !TextUtils.isEmpty(phoneNumber))
		{
			Utils.doCall(getApplicationContext(), phoneNumber);
			resetT9Search();
		} else
		{
			startCallLog();
		}

		return true;
	}

	public void dialNumberOrHideDialpad()
	{
		// Same test as dialNumber, but the fallback closes the keypad.
		String phoneNumber = dialText.getText().toString();

		if (t9View.getVisibility() == View.VISIBLE
				&& !(getResources().getString(R.string.t9_dialText)).equals(phoneNumber) && !TextUtils.isEmpty(phoneNumber))
		{
			Utils.doCall(getApplicationContext(), phoneNumber);
			resetT9Search();
		} else{
			hideDialpad();
		}

	}

	public void resetT9Search()
	{
		// Clears the T9 state and, if the grid still shows a filtered list whose count differs
		// from the full one, puts the full list back.
		prepareToSearchT9();

		ListAdapter adapter = mGrid.getAdapter();
		if (adapter != null && adapter.getCount() != mContList.getCount())
		{
			refreshGrid();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean res = false;

		// CALL dials, BACK may close the keypad, MENU hides the soft keyboard and counts presses;
		// anything not consumed goes to the default handling.
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_CALL:
				res = dialNumber();
				break;
			case KeyEvent.KEYCODE_BACK:

				// Back closes the keypad only with the hide-on-back preference, and with the
				// only-when-empty preference also needs an empty dial field; otherwise the default
				// back handling runs.
				if (t9View.getVisibility() == View.VISIBLE && isHideT9BackBtn)
				{
					if (isHideT9BackBtnOnlyWhenFieldIsEmpty)
					{
						if (dialText.getText().length() == 0)
						{
							hideDialpad();
							res = true;
						}
					} else
					{
						hideDialpad();
						res = true;
					}
				}
				break;
			case KeyEvent.KEYCODE_MENU:
				hideStandardKbd();
				keyDownTime++;
				break;
		}

		if (!res)
		{
			res = super.onKeyDown(keyCode, event);
		}

		return res;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean res = false;

		switch (keyCode)
		{

			case KeyEvent.KEYCODE_MENU:
				hideStandardKbd();

				// Three or more key-downs mean MENU was held long enough to repeat: the view flips
				// between the first two entries and is saved. A shorter press resets the count and
				// the menu opens as usual.
				if (keyDownTime >= 3)
				{
					if (DEFAULT_VIEW.equals(ContactsPrefs.viewsList[0]))
						DEFAULT_VIEW = ContactsPrefs.viewsList[1];
					else
						DEFAULT_VIEW = ContactsPrefs.viewsList[0];

					changeView();

					keyDownTime = 0;

					res = true;
				} else
				{
					keyDownTime = 0;
				}

				break;
		}

		if (!res)
		{
			res = super.onKeyUp(keyCode, event);
		}

		return res;
	}

	/**
	 * Failures here are ignored.
	 */
	private void hideStandardKbd()
	{
		try
		{
			final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(mGrid.getWindowToken(), 0);
		} catch (Exception ex)
		{

		}
	}

	/**
	 * Rebuilds the list for DEFAULT_VIEW, reloads the current filter and saves the view as the
	 * preference.
	 */
	public void changeView()
	{
		mContList = new ContactList(getApplicationContext());

		setNumColumns();

		startLoadContacts(CURRENT_CONDITION, CURRENT_URI);

		SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		android.content.SharedPreferences.Editor editor = sp.edit();
		editor.putString("DEFAULT_VIEW_PREF", DEFAULT_VIEW);
		editor.commit();
	}

	/**
	 * Shows the given view for the current filter without saving it. The list view has one column
	 * and marks the ContactList as a list, and with the switch preference resets the URI to the
	 * default group; any other view is a grid of width/100 columns.
	 */
	public void changeViewTo(String view)
	{
		mContList = new ContactList(getApplicationContext());

		if (view.equals(ContactsPrefs.viewsList[1]))
		{
			countCol = 1;
			mContList.isListView = true;
			
			if (isSwitchBetweenFavsAndDefaultGroup){
				if ("".equals(DEFAULT_GROUP))
				{
					Uri personUri = Contacts.People.CONTENT_URI;
					CURRENT_URI = personUri;
				} else
				{
					Uri personUri = ContactList.buildUserGroupUris(DEFAULT_GROUP);
					CURRENT_URI = personUri;
				}
			}
		} else
		{
			countCol = getWindowManager().getDefaultDisplay().getWidth() / 100;
			mContList.isListView = false;
		}

		mGrid.setNumColumns(countCol);
		
		startLoadContacts(CURRENT_CONDITION, CURRENT_URI);
	}

	// //////////////////////////////////////////
	// Context Menu
	// /////////////////////////////////////////

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		try
		{
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

			// A position past the adapter's end gives no menu, as does an empty item.
			if (mGrid.getAdapter() != null && mGrid.getAdapter().getCount() <= info.position)
				return;

			ContactVCModel cvcModel = (ContactVCModel) mGrid.getAdapter().getItem(info.position);

			if (cvcModel == null)
				return;

			menu.setHeaderTitle(cvcModel.contactName);

			SubMenu sbCall = menu.addSubMenu(R.string.call);
			// Call and SMS submenus get one item per phone number with tel or sms schemes; email
			// items are looked up by contact name.
			Utils.generateContactPhonesSubMenu(getContentResolver(), sbCall, "tel", cvcModel.contactID,
					ContextMenuCall);

			SubMenu sbSMS = menu.addSubMenu(R.string.sms);
			Utils.generateContactPhonesSubMenu(getContentResolver(), sbSMS, "sms", cvcModel.contactID,
					ContextMenuSMS);

			SubMenu sbEmail = menu.addSubMenu(R.string.email);
			Utils.generateContactEmailsSubMenu(getContentResolver(), sbEmail, cvcModel.contactName,
					ContextMenuEmail);

			

			SubMenu sbGrouping = menu.addSubMenu(R.string.grouping);
			sbGrouping.add(0, ContextMenuAddToGroup, 0, R.string.grouping_add);
			sbGrouping.add(0, ContextMenuDelFromGroup, 0, R.string.grouping_del);

			menu.add(0, ContextMenuHistoryCall, 0, R.string.call_history);
			menu.add(0, ContextMenuOpen, 0, R.string.open);
			menu.add(0, ContextMenuReminderCall, 0, R.string.reminder_to_call);
			
			menu.add(0, ContextMenuSpeedDial, 0, R.string.speed_dial);
			
			menu.add(0, ContextMenuCalendarEvent, 0, R.string.add_event_in_cal);
			

		} catch (Exception e)
		{
			Log.e("error", "bad menuInfo", e);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean res = true;

		// Items picked from a submenu can arrive without menu info, so the info from the last item
		// that had it is reused.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		if (info != null)
		{
			currentMenuInfo = info;
		} else
		{
			info = currentMenuInfo;
		}

		// The adapter may have changed since the menu opened; an out-of-range position returns
		// false.
		if (mGrid.getAdapter().getCount() <= info.position)
			return false;

		ContactVCModel cvcModel = (ContactVCModel) mGrid.getAdapter().getItem(info.position);

		switch (item.getItemId())
		{

			case ContextMenuOpen:

				ContactList.viewContact(cvcModel);
				break;

			case ContextMenuHistoryCall:
				Intent intentCallLog = new Intent().setClass(getApplicationContext(), CallLogActivity.class);

				intentCallLog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intentCallLog.putExtra("contactName", cvcModel.contactName);
				intentCallLog.putExtra("autoClose", false);

				startActivity(intentCallLog);

				break;

			case ContextMenuEmail:
			case ContextMenuSMS:
			case ContextMenuCall:

				// Call, SMS and email items carry their own intents, built when the submenus were
				// generated.
				startActivity(item.getIntent());

				break;

			case ContextMenuCalendarEvent:

				// Opens the calendar editor with a title naming the contact and the mobile number
				// as description.
				Intent launchCalendar = new Intent(Intent.ACTION_EDIT);

				launchCalendar.setType("vnd.android.cursor.item/event");
				launchCalendar.putExtra("title", "Event with " + cvcModel.contactName);
				launchCalendar.putExtra("description", cvcModel.contactMobile);
				launchCalendar.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(launchCalendar);

				break;

			case ContextMenuReminderCall:
				Intent intentCallBack = new Intent().setClass(getApplicationContext(),
						CallBackSetAlarmActivity.class);
				intentCallBack.putExtra("phoneNumber", cvcModel.contactMobile);
				intentCallBack.putExtra("contactName", cvcModel.contactName);

				startActivity(intentCallBack);
				break;

			case ContextMenuSpeedDial:
				Intent intentSpeedDial = new Intent().setClass(getApplicationContext(),
						SpeedDialSetActivity.class);

				intentSpeedDial.putExtra("contactName", cvcModel.contactName);
				intentSpeedDial.putExtra("contactID", (long) cvcModel.contactID);

				startActivity(intentSpeedDial);

				break;

			case ContextMenuAddToGroup:

				addContactToGroup(cvcModel.contactID);

				break;

			case ContextMenuDelFromGroup:

				deleteContactFromGroup(cvcModel.contactID);

				break;
			default:
				res = super.onContextItemSelected(item);
		}

		return res;
	}

	public void onClick(DialogInterface dialog, int which)
	{
		// Item taps only record the choice; OK applies it, saves it, restarts the T9 search and
		// relabels the keys. Cancel has no listener here.
		if (which == DialogInterface.BUTTON_POSITIVE)
		{
			setCurrentT9();

			SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			android.content.SharedPreferences.Editor editor = sp.edit();
			editor.putString("t9_search_def_lang_pref", mDisplayLangCurrentSelection);
			editor.commit();

			prepareToSearchT9();
			refreshGrid();

			setupTextOnKeypad();
		} else
		{
			mDisplayLangCurrentSelection = AcT9Preference.mDisplayLangs[which];
			mDisplayLangCurrentSelectionPos = which;
		}
	}

	private String mDisplayLangCurrentSelection;
	private int mDisplayLangCurrentSelectionPos = 0;

	public void setCurrentT9()
	{
		// Maps the language name to its letter set; an unknown name keeps the current set.
		if ("Russian".equals(mDisplayLangCurrentSelection))
		{
			currentT9 = rusT9;
		} else if ("English".equals(mDisplayLangCurrentSelection))
		{
			currentT9 = engT9;
		} else if ("German".equals(mDisplayLangCurrentSelection))
		{
			currentT9 = gerT9;
		} else if ("Hebrew".equals(mDisplayLangCurrentSelection))
		{
			currentT9 = hebT9;
		} else if ("Swedish".equals(mDisplayLangCurrentSelection))
		{
			currentT9 = sweT9;
		} else if ("Czech".equals(mDisplayLangCurrentSelection))
		{
			currentT9 = czhT9;
		} else if ("Romanian".equals(mDisplayLangCurrentSelection))
		{
			currentT9 = romT9;
		} else if ("Polish".equals(mDisplayLangCurrentSelection))
		{
			currentT9 = polT9;
		}
	}

	/**
	 * Generator volume, the stop message code and the tone length in milliseconds.
	 */
	private static final int TONE_RELATIVE_VOLUME = 50;
	private static final int STOP_TONE = 1;
	private static final int TONE_LENGTH_MS = 150;
	private Object mToneGeneratorLock = new Object();

	/**
	 * Vibrates and, when touch tones are enabled, plays the specified DTMF tone.
	 */
	void playTone(int tone)
	{
		// Vibration does not depend on the tone setting.
		vibrate();

		if (mDTMFToneEnabled)
		{
			synchronized (mToneGeneratorLock)
			{
				if (mToneGenerator == null)
				{
					Log.w(TAG, "playTone: mToneGenerator == null, tone: " + tone);
					return;
				}

				// Remove pending STOP_TONE messages
				mToneStopper.removeMessages(STOP_TONE);

				// Start the new tone (will stop any playing tone)
				mToneGenerator.startTone(tone);
				mToneStopper.sendEmptyMessageDelayed(STOP_TONE, TONE_LENGTH_MS);
			}
		}
	}

	private void vibrate()
	{
		if (isVibrateOnT9)
			vibrator.vibrate(vibrateDuration);
	}

	/**
	 * Stops the currently playing tone.
	 */
	final Handler mToneStopper = new Handler()
	{
		// Runs on the UI thread 150 ms after the last tone started; playTone removes pending
		// stops, so quick presses stop only after the last one.
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case STOP_TONE:
					synchronized (mToneGeneratorLock)
					{
						if (mToneGenerator == null)
						{
							Log.w(TAG, "mToneStopper: mToneGenerator == null");
							return;
						}

						mToneGenerator.stopTone();
					}
					break;
				default:
					// Nothing
			}
		}
	};


	/**
	 * Only swaps visibility; the T9 filter stays as it is.
	 */
	private void hideDialpad()
	{
		t9View.setVisibility(View.GONE);
		panelBtns.setVisibility(View.VISIBLE);
	}

	private class HideT9Listener extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			// A downward fling faster than 1000 pixels per second closes the keypad; upward or
			// slower flings are ignored.
			if (velocityY > 1000)
			{
				hideDialpad();
			}

			return super.onFling(e1, e2, velocityX, velocityY);
		}
	}

}

/*
 * Builds the app's settings tree in code and reacts to some changes at once. onCreate installs the
 * tree from createPreferenceHierarchy. Most rows just persist under the public KEY_ constants.
 * Listeners apply the language, the 12-hour flag and the date pattern right away, or raise the
 * static change flags. Several public arrays serve as both the shown choices and the stored
 * values, so for those lists the saved text is one of these exact strings. Picked colors come back
 * through colorChanged, shortcut rows go through createShortcut, and updateConfigLang lets any
 * context reapply the stored language.
 */
package kz.lanlerix.aContacts;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import kz.lanlerix.aContacts.vc.ColorPickerDialog;

/**
 * Settings screen built entirely in code, with no XML. Every value is kept in the
 * "kz.lanlerix.aContacts_preferences" file, which ContactsPrefs and updateConfigLang read and write
 * directly by name.
 */
public class ContactsPrefs extends PreferenceActivity implements ColorPickerDialog.OnColorChangedListener {
	// preferences keys
	public static final String KEY_DISPLAY_PHOTO = "display_photo_pref";
	/**
	 * Values already saved stay under these exact key strings, so renaming a key makes the stored
	 * setting unreachable and the row falls back to its default.
	 */
	public static final String KEY_LOAD_PHOTO = "load_photo_pref";
	public static final String KEY_CONTACTS_WITH_PHOTO = "contacts_with_photo_pref";
	public static final String KEY_CONTACTS_WITH_PHONE = "contacts_with_phones_pref";
	public static final String KEY_CONTACTS_WITH_EMAIL = "contacts_with_email_pref";
	public static final String KEY_ACTION_SHORT_TOUCH = "action_on_short_touch_pref";
	public static final String KEY_ACTION_LONG_TOUCH = "action_on_long_touch_pref";
	public static final String KEY_PREF_AUTO_CHANGE_VIEW = "automatically_change_view_pref";
	public static final String KEY_PREF_DEFAULT_DT_CALL_LOG = "default_dt_in_call_log_pref";
	public static final String KEY_LIST_OR_GRID = "DEFAULT_VIEW_PREF";
	public static final String KEY_DEFAULT_GROUP = "DEFAULT_GROUP_NAME";
	public static final String KEY_START_SCREEN = "default_screen_pref";
	public static final String KEY_PREF_LANGUAGE = "app_language_pref";
	public static final String KEY_CALL_REMINDER_ACTION = "call_reminder_action_pref";
	public static final String KEY_CALL_REMINDER_REPEAT = "call_reminder_repeat_pref";
	public static final String KEY_CALL_REMINDER_INTERVAL = "call_reminder_interval_pref";
	public static final String KEY_DT_FORMAT = "date_format_pref";
	public static final String KEY_12HH_FORMAT = "datetime12hh_pref";
	public static final String KEY_FOREGROUND_COLOR = "foreground_color_pref";
	public static final String KEY_BACKGROUND_COLOR = "background_color_pref";
	public static final String KEY_PREF_RTL = "rtl_view_pref";
	public static final String KEY_FOREGROUND_COLOR1 = "foreground_color1_pref";
	public static final String KEY_FOREGROUND_COLOR2 = "foreground_color2_pref";
	public static final String KEY_PREF_CLOSE_CALL_LOG = "close_calllog_after_end_call_pref";
	
	// preferences last states
	public static final String KEY_PREF_WALLPAPER_AS_BG = "wallpaper_as_background_pref";
	public static final String KEY_PREF_DISPLAY_NAME_ON_GRID = "always_display_name_on_grid_pref";
	public static final String KEY_PREF_SWITCH_BETWEEN_FAVS_DEFAULT_GROUPS = "switch_between_favs_def_groups_pref";
	public static final String KEY_PREF_DISPLAY_ONLY_FAVS_PHOTO = "display_only_favs_photo_pref";
	public static final String KEY_THEME = "theme_pref";
	
	/**
	 * defaultGroup is the default value of the group list, and allContactsGroup is the first entry
	 * that getGroupList always adds before the provider's groups.
	 */
	public static final String defaultGroup = "System Group: My Contacts";
	public static final String allContactsGroup = "All contacts";
	/**
	 * createShortcut sends this action as a broadcast with the launch intent, name and icon as
	 * extras.
	 */
	public static final String INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
	
	// actions to call method
	public static final String ACTION_VIEW = "View";
	public static final String ACTION_CALL = "Call";
	public static final String ACTION_SMS = "SMS";
	public static final String ACTION_EMAIL = "Email";
	public static final String ACTION_CONTEXT_MENU = "Context menu";
	/**
	 * Order matters: index 0 ("View") is the short-touch default and index 4 ("Context menu") is
	 * the long-touch default.
	 */
	public static final String[] actionsList = {ACTION_VIEW, ACTION_CALL, ACTION_SMS, ACTION_EMAIL, ACTION_CONTEXT_MENU};

	// activities available
	public static final String ACTIVITY_CONTACT_GRID = "Contacts";
	public static final String ACTIVITY_CALL_LOG = "Call log";
	public static final String ACTIVITY_DIALER = "Dialer";
	public static final String ACTIVITY_GROUPS = "Groups";
	public static final String ACTIVITY_ALPHABET = "Alphabet screen";
	/**
	 * Index 0 ("Contacts") is the default start screen; these strings are both shown and stored.
	 */
	public static final String[] screenList = {ACTIVITY_CONTACT_GRID, ACTIVITY_CALL_LOG, ACTIVITY_DIALER, ACTIVITY_GROUPS, ACTIVITY_ALPHABET};

	// date/time formats that will be used as values
	public static final String[] dtFormatList = {"dd.MM.yy", "MM.dd.yy", "MMMM dd, yyyy", "MMMM dd", "dd-MMMM-yyyy", "dd.MM.yyyy", "MM.dd.yyyy", "yyyy.MM.dd"};
	
	// list/grid view lists
	public static final String[] viewsList = {"GridView", "ListView"};
	
	// actions available for call/reminder part
	public static final String[] actionsCBList = {"View reminders list", "Call"};
	/**
	 * Kept as strings because ListPreference stores strings; index 3 ("15") is the default
	 * interval.
	 */
	public static final String[] actionsCBRepeat = {"1", "5", "10", "15"};
	
	// languages available
	public static final String[] langsList = { "System", "English", "Russian", "German", "French", "Italian", "Hebrew", "Romanian", "Polish", "Spanish", "Catalan" };
	/**
	 * Parallel to langsList: choosing langsList[i] stores langsShortList[i], so both arrays must
	 * keep the same length and order. The value "system" is handled separately wherever a locale
	 * is built from these codes.
	 */
	public static final String[] langsShortList = { "system", "en", "ru", "de", "fr", "it", "hb", "ro", "pl", "es", "ct" };
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The whole tree is rebuilt on every onCreate, so the group list and the date samples are
		// fetched fresh each time.
		setPreferenceScreen(createPreferenceHierarchy());
		
	}	
	
	// will be called from init
	private PreferenceScreen createPreferenceHierarchy() {

		// base activity
		setTitle(R.string.preferences);
		
		// retrieve preferences
		SharedPreferences sp = getSharedPreferences("kz.lanlerix.aContacts_preferences", MODE_PRIVATE);
		// Read only to write the date row's initial summary; the first pattern is used when
		// nothing is stored.
		String DT_FORMAT 	= sp.getString(KEY_DT_FORMAT, dtFormatList[0]);
		// Read only for the time row's initial summary, because its change listener fires only on
		// later changes.
		boolean is12HH = sp.getBoolean(KEY_12HH_FORMAT, true);		
		
		
		// Root
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
        
        // grid/list view
        ListPreference listOrGridPref = new ListPreference(this);
        // Entries and values are the same array, so the stored text is either "GridView" or
        // "ListView".
        listOrGridPref.setEntries(viewsList);
        listOrGridPref.setEntryValues(viewsList);
        listOrGridPref.setKey(KEY_LIST_OR_GRID);
        listOrGridPref.setTitle(R.string.pref_view_def);
        listOrGridPref.setSummary(R.string.pref_view_summary);
        listOrGridPref.setDefaultValue(viewsList[0]); // grid view
        root.addPreference(listOrGridPref);
        
        // wallpaper
        CheckBoxPreference togglePrefWallpaper = new CheckBoxPreference(this);
        togglePrefWallpaper.setDefaultValue(false);
        togglePrefWallpaper.setKey(KEY_PREF_WALLPAPER_AS_BG);
        togglePrefWallpaper.setTitle(R.string.pref_wallpaper);
        togglePrefWallpaper.setSummary(R.string.pref_wallpaper_summary);
        root.addPreference(togglePrefWallpaper);
        togglePrefWallpaper.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The flag is raised on any toggle, even one that returns to the earlier state,
				// and nothing in this class lowers it again.
				isChangedWallpaperAsBG = true;
				return true;
			}
		});
        
        

		// Colors selection
        PreferenceScreen colorPrefsRoot = getPreferenceManager().createPreferenceScreen(this);
        colorPrefsRoot.setTitle(R.string.pref_color);
		colorPrefsRoot.setSummary(R.string.pref_color_summary);
        root.addPreference(colorPrefsRoot);       
		// A plain Preference saves nothing itself; the key only names the row, and colorChanged
		// writes the picked int under that same key.
		Preference colorFirstRow = new Preference(this);
		colorFirstRow.setTitle(R.string.pref_font_color1);
		colorFirstRow.setSummary(R.string.pref_font_color1_summary);
		colorFirstRow.setKey(KEY_FOREGROUND_COLOR1);
		colorFirstRow.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
			    // The third argument is the starting color. The key tells colorChanged where to store
			    // the result.
			    new ColorPickerDialog(ContactsPrefs.this, ContactsPrefs.this, Color.WHITE, KEY_FOREGROUND_COLOR1).show();
				return true;
			}
		});
		colorPrefsRoot.addPreference(colorFirstRow);
		Preference colorSecondRow = new Preference(this);
		colorSecondRow.setTitle(R.string.pref_font_color2);
		colorSecondRow.setSummary(R.string.pref_font_color2_summary);
		colorSecondRow.setKey(KEY_FOREGROUND_COLOR2);
		colorSecondRow.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
			    // The second row's picker starts from gray, while the other two rows start from
			    // white.
			    new ColorPickerDialog(ContactsPrefs.this, ContactsPrefs.this, Color.GRAY, KEY_FOREGROUND_COLOR2).show();
				return true;
			}
		});
		colorPrefsRoot.addPreference(colorSecondRow);
		Preference colorContactInfo = new Preference(this);
		colorContactInfo.setTitle(R.string.pref_font_color_contact_info);
		colorContactInfo.setSummary(R.string.pref_font_color_contact_info_summary);
		colorContactInfo.setKey(KEY_FOREGROUND_COLOR);
		colorContactInfo.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
			    new ColorPickerDialog(ContactsPrefs.this, ContactsPrefs.this, Color.WHITE, KEY_FOREGROUND_COLOR).show();
				return true;
			}
		});
		colorPrefsRoot.addPreference(colorContactInfo);       
        
        
        // base settings for contacts
		PreferenceScreen inlinePrefCat = getPreferenceManager().createPreferenceScreen(this);
		inlinePrefCat.setTitle(R.string.pref_contacts_load);
		root.addPreference(inlinePrefCat);

		// load contacts with photo only
        CheckBoxPreference togglePrefPhoto = new CheckBoxPreference(this);
        // No default is set, so an unsaved value reads as unchecked.
        togglePrefPhoto.setKey(KEY_CONTACTS_WITH_PHOTO);
        togglePrefPhoto.setTitle(R.string.pref_contacts_with_photo);
        togglePrefPhoto.setSummary(R.string.pref_contacts_with_photo_summary);
        inlinePrefCat.addPreference(togglePrefPhoto);

		// load contacts with phones only
        CheckBoxPreference togglePrefPhones = new CheckBoxPreference(this);
        togglePrefPhones.setKey(KEY_CONTACTS_WITH_PHONE);
        togglePrefPhones.setTitle(R.string.pref_contacts_with_phones);
        togglePrefPhones.setSummary(R.string.pref_contacts_with_phones_summary);
        inlinePrefCat.addPreference(togglePrefPhones);
        
		// load contacts with email only
        CheckBoxPreference togglePrefEmail = new CheckBoxPreference(this);
        togglePrefEmail.setKey(KEY_CONTACTS_WITH_EMAIL);
        togglePrefEmail.setTitle(R.string.pref_contacts_with_email);
        togglePrefEmail.setSummary(R.string.pref_contacts_with_email_summary);
        inlinePrefCat.addPreference(togglePrefEmail);
        
        
		// load contacts more efficient
        CheckBoxPreference togglePrefLoadPhoto = new CheckBoxPreference(this);
        togglePrefLoadPhoto.setDefaultValue(true);
        togglePrefLoadPhoto.setKey(KEY_LOAD_PHOTO);
        togglePrefLoadPhoto.setTitle(R.string.pref_photo_efficient);
        togglePrefLoadPhoto.setSummary(R.string.pref_photo_efficient_summary);
        inlinePrefCat.addPreference(togglePrefLoadPhoto);        
        
        
		// display photo or not
        CheckBoxPreference togglePrefDisplayFoto = new CheckBoxPreference(this);
        togglePrefDisplayFoto.setKey(KEY_DISPLAY_PHOTO);
        togglePrefDisplayFoto.setDefaultValue(true);
        togglePrefDisplayFoto.setTitle(R.string.pref_display_photo);
        togglePrefDisplayFoto.setSummary(R.string.pref_display_photo_summary);
        inlinePrefCat.addPreference(togglePrefDisplayFoto);
        
        // display photo for favs only
        final CheckBoxPreference togglePrefDisplayFavsFotoOnly = new CheckBoxPreference(this);
        togglePrefDisplayFavsFotoOnly.setKey(KEY_PREF_DISPLAY_ONLY_FAVS_PHOTO);
        togglePrefDisplayFavsFotoOnly.setDefaultValue(false);
        // Enabled state is copied from the photo checkbox as it stands at build time; the listener
        // below keeps the two in step after that.
        togglePrefDisplayFavsFotoOnly.setEnabled(togglePrefDisplayFoto.isChecked()); // relative to above one
        togglePrefDisplayFavsFotoOnly.setTitle(R.string.pref_display_favs_photo);
        togglePrefDisplayFavsFotoOnly.setSummary(R.string.pref_display_favs_photo_summary);
        inlinePrefCat.addPreference(togglePrefDisplayFavsFotoOnly);
        // listener keeps the favs-only option enabled in sync
        togglePrefDisplayFoto.setOnPreferenceChangeListener(new OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// A CheckBoxPreference passes its new state as a Boolean, so this cast holds.
				boolean isChecked = (Boolean)newValue;
				// update it upon change of this one
				if(isChecked) {
					// always enabled !!!
					togglePrefDisplayFavsFotoOnly.setEnabled(true);
				} else {
					// not enabled
					togglePrefDisplayFavsFotoOnly.setEnabled(false);
				}
				// Returning true accepts the change so it is saved; false would leave the checkbox
				// and the stored value unchanged.
				return true;
			}
        });
        
        
		// display names or not when using grid views only
        CheckBoxPreference togglePrefDisplayName = new CheckBoxPreference(this);
        togglePrefDisplayName.setKey(KEY_PREF_DISPLAY_NAME_ON_GRID);
        togglePrefDisplayName.setDefaultValue(false);
        togglePrefDisplayName.setTitle(R.string.pref_display_cont_name);
        togglePrefDisplayName.setSummary(R.string.pref_display_cont_name_summary);
        inlinePrefCat.addPreference(togglePrefDisplayName);

        
        // groups list
        ListPreference listPref = new ListPreference(this);
        // The contacts provider is queried on every rebuild, including the rebuild after a
        // language change.
        String[] groupList = getGroupList();
        listPref.setEntries(groupList);
        listPref.setEntryValues(groupList);
        listPref.setKey(KEY_DEFAULT_GROUP);
        listPref.setTitle(R.string.pref_default_group);
        listPref.setSummary(R.string.pref_default_group_summary);
        listPref.setDefaultValue(defaultGroup);
        root.addPreference(listPref);
        
        // default start screen
        ListPreference listScreens = new ListPreference(this);
        listScreens.setEntries(screenList);
        listScreens.setEntryValues(screenList);
        listScreens.setKey(KEY_START_SCREEN);
        listScreens.setTitle(R.string.pref_start_screen);
        listScreens.setSummary(R.string.pref_start_screen_summary);
        listScreens.setDefaultValue(screenList[0]);
        root.addPreference(listScreens);
        
        // default language
        ListPreference listLangs = new ListPreference(this);
        listLangs.setEntries(langsList);
        listLangs.setEntryValues(langsShortList);
        // "system" is the default, which keeps the device locale.
        listLangs.setDefaultValue(langsShortList[0]);
        listLangs.setDialogTitle(R.string.pref_app_language);
        listLangs.setKey(KEY_PREF_LANGUAGE);
        listLangs.setTitle(R.string.pref_app_language);
        listLangs.setSummary(R.string.pref_app_language_summary);
        listLangs.setOnPreferenceChangeListener(new OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// applying language right now
				String languageToLoad = (String)newValue; 
		        // The short code, such as "ru", becomes the locale; "system" is the device's own.
		        Locale locale = "system".equals(languageToLoad) ? Resources.getSystem().getConfiguration().locale : new Locale(languageToLoad); 
		        Locale.setDefault(locale);
		        Configuration config = new Configuration();
		        config.locale = locale;
		        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
		        // The hierarchy is rebuilt so every title and summary is fetched again in the new
		        // language. Without this, the open screen keeps the old text until it is
		        // recreated. The value is stored first, so the rebuilt list shows it chosen.
		        ((ListPreference) preference).setValue(languageToLoad);
		        // Rebuilding from inside this listener creates new rows and new listeners and
		        // replaces the whole tree, so rows from the old tree are no longer shown.
		        ContactsPrefs.this.setPreferenceScreen(createPreferenceHierarchy());
				return true;
			}
        });
        root.addPreference(listLangs);
        
        // action description for short/long touch
        PreferenceScreen actionPresScreen = getPreferenceManager().createPreferenceScreen(this);
        actionPresScreen.setTitle(R.string.pref_action_pref);
        root.addPreference(actionPresScreen);
                
        // Short touch
        ListPreference listActionShortPref = new ListPreference(this);
        listActionShortPref.setEntries(actionsList);
        listActionShortPref.setEntryValues(actionsList);
        listActionShortPref.setKey(KEY_ACTION_SHORT_TOUCH);
        listActionShortPref.setTitle(R.string.pref_short_touch);
        listActionShortPref.setSummary(R.string.pref_short_touch_summary);
        listActionShortPref.setDefaultValue(actionsList[0]);
        actionPresScreen.addPreference(listActionShortPref);
        
        // Long touch
        ListPreference listActionLongPref = new ListPreference(this);
        listActionLongPref.setEntries(actionsList);
        listActionLongPref.setEntryValues(actionsList);
        listActionLongPref.setKey(KEY_ACTION_LONG_TOUCH);
        listActionLongPref.setTitle(R.string.pref_long_touch);
        listActionLongPref.setSummary(R.string.pref_long_touch_summary);
        // Long touch defaults to the context menu, short touch to viewing the contact.
        listActionLongPref.setDefaultValue(actionsList[4]); // CONTEXT_MENU
        actionPresScreen.addPreference(listActionLongPref);
        
        
        // close calllog
        CheckBoxPreference toggleCloseCallLog = new CheckBoxPreference(this);
        toggleCloseCallLog.setKey(KEY_PREF_CLOSE_CALL_LOG);
        toggleCloseCallLog.setDefaultValue(false);
        toggleCloseCallLog.setTitle(R.string.pref_dont_show_call_log);
        toggleCloseCallLog.setSummary(R.string.pref_dont_show_call_log_summary);
        actionPresScreen.addPreference(toggleCloseCallLog);
        
        
        // load favorites on grid
        CheckBoxPreference togglePrefFavsAsGrid = new CheckBoxPreference(this);
        togglePrefFavsAsGrid.setDefaultValue(false);
        togglePrefFavsAsGrid.setKey(KEY_PREF_AUTO_CHANGE_VIEW);
        togglePrefFavsAsGrid.setTitle(R.string.pref_auto_change_view);
        togglePrefFavsAsGrid.setSummary(R.string.pref_auto_change_view_summary);
        actionPresScreen.addPreference(togglePrefFavsAsGrid);
        
        // exact date/time for call log page
        CheckBoxPreference toggleDefaultDTCallLog = new CheckBoxPreference(this);
        toggleDefaultDTCallLog.setKey(KEY_PREF_DEFAULT_DT_CALL_LOG);
        toggleDefaultDTCallLog.setDefaultValue(true);
        toggleDefaultDTCallLog.setTitle(R.string.pref_exact_call_log);
        toggleDefaultDTCallLog.setSummary(R.string.pref_exact_call_log_summary);
        actionPresScreen.addPreference(toggleDefaultDTCallLog);
        
        // switch between favorites and contacts on selected group
        CheckBoxPreference toggleSwitchFavsAndDefaultGroup = new CheckBoxPreference(this);
        toggleSwitchFavsAndDefaultGroup.setKey(KEY_PREF_SWITCH_BETWEEN_FAVS_DEFAULT_GROUPS);
        toggleSwitchFavsAndDefaultGroup.setDefaultValue(false);
        toggleSwitchFavsAndDefaultGroup.setTitle(R.string.pref_switch_favs_and_default_group);
        toggleSwitchFavsAndDefaultGroup.setSummary(R.string.pref_switch_favs_and_default_group_summary);
        actionPresScreen.addPreference(toggleSwitchFavsAndDefaultGroup);        
        
        
        // t9 prefd
        PreferenceScreen t9PrefScreen = getPreferenceManager().createPreferenceScreen(this);
        // An intent on a screen makes a tap open that activity instead of a nested list of rows.
        t9PrefScreen.setIntent(new Intent(this, AcT9Preference.class));
        t9PrefScreen.setTitle(R.string.pref_t9_pref);
        root.addPreference(t9PrefScreen);

        // rtl support
        CheckBoxPreference togglePrefRTL = new CheckBoxPreference(this);
        togglePrefRTL.setDefaultValue(false);
        togglePrefRTL.setKey(KEY_PREF_RTL);
        togglePrefRTL.setTitle(R.string.pref_rtl);
        togglePrefRTL.setSummary(R.string.pref_rtl_summary);
        root.addPreference(togglePrefRTL);
        
        
        // call back prefs
        PreferenceScreen callBackPrefScreen = getPreferenceManager().createPreferenceScreen(this);
        callBackPrefScreen.setTitle(R.string.pref_call_reminders);
        root.addPreference(callBackPrefScreen);
		
		// action on activity launch
		ListPreference listCallBackActions = new ListPreference(this);
		listCallBackActions.setEntries(actionsCBList);
		listCallBackActions.setEntryValues(actionsCBList);
		listCallBackActions.setKey(KEY_CALL_REMINDER_ACTION);
		listCallBackActions.setTitle(R.string.pref_call_reminders_action);
		// Defaults to viewing the reminders list rather than calling.
		listCallBackActions.setDefaultValue(actionsCBList[0]); // View
		listCallBackActions.setSummary(R.string.pref_call_reminders_action_summary);
		callBackPrefScreen.addPreference(listCallBackActions);

		// repeat or not
        CheckBoxPreference enableRepeatPref= new CheckBoxPreference(this);
        enableRepeatPref.setKey(KEY_CALL_REMINDER_REPEAT);
        enableRepeatPref.setTitle(R.string.pref_call_reminders_repeat);
        enableRepeatPref.setSummary(R.string.pref_call_reminders_repeat_summary);
        enableRepeatPref.setDefaultValue(true);
        callBackPrefScreen.addPreference(enableRepeatPref);

		// time interval for repeat
		ListPreference listCallBackRepeat = new ListPreference(this);
		listCallBackRepeat.setEntries(actionsCBRepeat);
		listCallBackRepeat.setEntryValues(actionsCBRepeat);
		listCallBackRepeat.setDialogTitle(R.string.pref_call_reminders_interval);
		listCallBackRepeat.setKey(KEY_CALL_REMINDER_INTERVAL);
		listCallBackRepeat.setTitle(R.string.pref_reminder_interval);
		// Defaults to "15", the last interval choice.
		listCallBackRepeat.setDefaultValue(actionsCBRepeat[3]);
		listCallBackRepeat.setSummary(R.string.pref_reminder_interval_summary);
		callBackPrefScreen.addPreference(listCallBackRepeat);
		
		
		// shortcuts
		PreferenceScreen shortcutScreen = getPreferenceManager().createPreferenceScreen(this);
		shortcutScreen.setTitle(R.string.pref_shortcuts_all);
		root.addPreference(shortcutScreen);
		// call log
        Preference prefShortcutCallLog = new Preference(this);
        prefShortcutCallLog.setTitle(R.string.pref_shortcuts_calllog);
        prefShortcutCallLog.setSummary(R.string.pref_shortcuts_calllog);
        prefShortcutCallLog.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
            	// The label is fetched at tap time, so it follows the language that is active
            	// then.
            	createShortcut(getString(R.string.calllog), CallLogActivity.class);
				return true;
			}
		});
        shortcutScreen.addPreference(prefShortcutCallLog);
        // alphabet
        Preference prefShortcutAlphabet = new Preference(this);
        prefShortcutAlphabet.setTitle(R.string.pref_shortcuts_alphabet);
        prefShortcutAlphabet.setSummary(R.string.pref_shortcuts_alphabet);
        prefShortcutAlphabet.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
            	createShortcut(getString(R.string.alphabet), AlphabetActivity.class);
				return true;
			}
		});
        shortcutScreen.addPreference(prefShortcutAlphabet);
        // group
        Preference prefShortcutGroup = new Preference(this);
        prefShortcutGroup.setTitle(R.string.pref_shortcuts_group);
        prefShortcutGroup.setSummary(R.string.pref_shortcuts_group);
        prefShortcutGroup.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
            	createShortcut(getString(R.string.groups), GroupContactActivity.class);
				return true;
			}
		});
        shortcutScreen.addPreference(prefShortcutGroup);
        // org
        Preference prefShortcutOrg = new Preference(this);
        prefShortcutOrg.setTitle(R.string.pref_shortcuts_org);
        prefShortcutOrg.setSummary(R.string.pref_shortcuts_org);
        prefShortcutOrg.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
            	createShortcut(getString(R.string.menu_orgs), CompanyActivity.class);
				return true;
			}
		});
        shortcutScreen.addPreference(prefShortcutOrg);


        
        // date/time prefs
		PreferenceCategory datePrefCat = new PreferenceCategory(this);
		datePrefCat.setTitle(R.string.pref_date_time);
		root.addPreference(datePrefCat);	
		
		// 12/13hh
        final CheckBoxPreference timePref = new CheckBoxPreference(this);
        timePref.setKey(KEY_12HH_FORMAT);
        timePref.setTitle(R.string.pref_24hh);
        //summary - will be changed right now below 
        timePref.setDefaultValue(true);
        
        // add listener to change summary upon any changes
        timePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Concatenating with "" turns the Boolean into "true" or "false", and parseBoolean
				// turns it back; any other text, such as "null", gives false.
				Boolean newb = Boolean.parseBoolean("" + newValue);
				// The static field is changed at once, not only when the saved value is read
				// again.
				TimeUtil.is12HH = newb;
				if(newb) {
					// Checked means the 12-hour style, shown as the sample "1:00 pm"; unchecked
					// shows the 24-hour sample "13:00".
					preference.setSummary("1:00 pm");
				} else {
					preference.setSummary("13:00");
				}
				return true;
			}
		});
        
        // Same mapping as the listener, applied once from the stored flag so the summary is right
        // before any change.
        if(is12HH) timePref.setSummary("1:00 pm");
        else timePref.setSummary("13:00");
        
        datePrefCat.addPreference(timePref);
        
        
        // date format
        final ListPreference listDTFormats = new ListPreference(this);
        // Entries are today's date rendered in each pattern, and values are the patterns
        // themselves; both arrays have the same order, so the entry at index i saves
        // dtFormatList[i].
        listDTFormats.setEntries(getDTFormatList());
        listDTFormats.setEntryValues(dtFormatList);
        listDTFormats.setKey(KEY_DT_FORMAT);
        listDTFormats.setTitle(R.string.pref_date_format);
 
        listDTFormats.setDefaultValue(dtFormatList[0]);
        // The summary is set once here from the stored pattern and the current time; the listener
        // below does not change it.
        listDTFormats.setSummary(Utils.dtStr(System.currentTimeMillis(), DT_FORMAT));
        datePrefCat.addPreference(listDTFormats);
        
		// add listener to apply the selected format
        listDTFormats.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// As above, the static pattern changes at once; "" + newValue yields the selected
				// pattern text.
				TimeUtil.DT_FORMAT = "" + newValue;
				return true;
			}
		});        
        
        
        // theme prefs
		PreferenceCategory actionPrefTheme = new PreferenceCategory(this);
		actionPrefTheme.setTitle(R.string.pref_themes_pref);
		root.addPreference(actionPrefTheme);
		
		// themes
        ListPreference listThemes = new ListPreference(this);
		// The same array resource supplies both labels and stored values, so the saved theme is
		// the shown name.
		listThemes.setEntries(R.array.themes);
		listThemes.setEntryValues(R.array.themes);
        listThemes.setKey(KEY_THEME);
        listThemes.setTitle(R.string.pref_themes);
        listThemes.setSummary(R.string.pref_themes_summary);
        // The default must match one of the names in that array, or no choice shows as selected.
        listThemes.setDefaultValue("GrayBlack");
        actionPrefTheme.addPreference(listThemes);
        
    
        
        // BACKUP/RESTORE prefs
		PreferenceCategory backupPrefCat = new PreferenceCategory(this);
		backupPrefCat.setTitle(R.string.pref_backup_restore);
		root.addPreference(backupPrefCat);
		
		// backup
        Preference backupPref = new Preference(this);
        backupPref.setTitle(R.string.pref_backup);
        backupPref.setSummary(R.string.pref_backup_summary);
        backupPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
        		// The toast appears as soon as DB_backup returns; nothing here checks whether it
        		// succeeded.
        		Utils.DB_backup();
        		Toast.makeText(ContactsPrefs.this, R.string.msg_backup_completed, Toast.LENGTH_SHORT).show();
				return true;
            }
        });
        backupPrefCat.addPreference(backupPref);
        
        
		// restore
        Preference restorePref = new Preference(this);
        restorePref.setTitle(R.string.pref_restore);
        restorePref.setSummary(R.string.pref_restore_summary);
        restorePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
        		// As with backup, the completion toast does not depend on any result from
        		// DB_restore.
        		Utils.DB_restore();
        		Toast.makeText(ContactsPrefs.this, R.string.msg_restore_completed, Toast.LENGTH_SHORT).show();
				return true;
            }
        });
        backupPrefCat.addPreference(restorePref);


        // HELP/ABOUT prefs
		
		PreferenceCategory aboutPrefCat = new PreferenceCategory(this);
		aboutPrefCat.setTitle(R.string.pref_help);
		root.addPreference(aboutPrefCat);

        // help
        Preference helpPref = new Preference(this);
        // The intent makes this row open the About activity when tapped.
        helpPref.setIntent(new Intent(this, About.class));
        helpPref.setTitle(R.string.pref_help_about);
        aboutPrefCat.addPreference(helpPref);

        
		return root;
	}	

    // Common method for obtaining contact groups list
    public String[] getGroupList() {
   	 
    	Cursor cursor = null;
        ArrayList<String> groupArray = new ArrayList<String>();
        // Added first so it is always entry 0, even when the provider returns no groups.
        groupArray.add(allContactsGroup);
       
        // The finally block closes the cursor even if the query or a read throws.
        try { // cursor is closed in any case
        	
	        // Uses the old Contacts.Groups table, sorted by its "name" column; _ID is requested,
	        // but only column 0 (the name) is read.
	        cursor = getContentResolver().query(android.provider.Contacts.Groups.CONTENT_URI,
	        		new String[] {
				    		android.provider.Contacts.Groups.NAME,
				    		android.provider.Contacts.Groups._ID},
	        		null, null, "name");
	        
			// A null cursor or an empty result skips the loop, so the list then holds only "All
			// contacts".
			if (cursor != null && cursor.moveToFirst()) {
				do {
					// Names are added as returned, so two groups with the same name both appear.
					groupArray.add(cursor.getString(0));
				} while (cursor.moveToNext());
			}        	
        } finally {
        	Utils.close(cursor);
        }
		
		return Utils.arrayListToArray(groupArray);
    }
	     
	
	// Format conversion according to system format
	public String[] getDTFormatList() {
		// Same length as dtFormatList, so rendered sample i pairs with pattern i in the list row.
		String[] dtFormatArray = new String[dtFormatList.length];
		// One timestamp is taken for all patterns, so every sample shows the same instant.
		long curTime = System.currentTimeMillis();
		for(int i=0; i<dtFormatList.length; i++) {
			// SimpleDateFormat uses the default locale, which the language listener changes, so
			// month names follow the chosen language. For example, "MMMM dd" gives the full month
			// name and a two-digit day, and "yyyy.MM.dd" puts the four-digit year first.
			dtFormatArray[i] = new SimpleDateFormat(dtFormatList[i]).format(new Date(curTime));
		}
		return dtFormatArray;
	}


	// stores the picked color under the given preference key
	@Override
	public void colorChanged(int color, String prefKey) {
		// This is the same file the rest of this class reads, so the int lands beside the other
		// settings.
		SharedPreferences sp = getSharedPreferences("kz.lanlerix.aContacts_preferences", MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putInt(prefKey, color);
		// commit writes synchronously; its boolean result is ignored.
		editor.commit();
		// to have been colored after activity switch
		isChangedFontColor = true;
	}


    /**
     * Public static flags raised by the wallpaper listener and by colorChanged; this class never
     * lowers them.
     */
    public static boolean isChangedWallpaperAsBG = false;
	public static boolean isChangedFontColor = false;

	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The application context is passed so the stored language is applied to the application's
		// resources after the configuration change.
		updateConfigLang(getApplicationContext());
	}


	public static void updateConfigLang(Context ctx) {
		// With no stored choice this reads "system".
		String languageToLoad = ctx.getSharedPreferences("kz.lanlerix.aContacts_preferences", MODE_PRIVATE).getString(KEY_PREF_LANGUAGE, "system");
		// The locale is applied only when ContactsCommonActivity.oldLanguage is not "system";
		// otherwise the method does nothing.
		if(!"system".equals(ContactsCommonActivity.oldLanguage)) {	
			// Same mapping as the language listener: "system" takes the device's own locale, and
			// any other code such as "de" becomes new Locale("de").
			Locale locale = "system".equals(languageToLoad) ? Resources.getSystem().getConfiguration().locale : new Locale(languageToLoad); 
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			ctx.getResources().updateConfiguration(config, ctx.getResources().getDisplayMetrics());
		}
	}
	
	
	// SHORTCUT LIST
	public void createShortcut(String shortcutTitle, Class<?> className) { 
		
		Intent intentShortcut = new Intent();
		// This intent is what the launcher icon will fire: it opens the given activity class in
		// this app.
		Intent intentLaunch = new Intent().setClass(this, className);
		
		// A call log opened from the shortcut gets autoClose set to false, which the other
		// shortcut targets do not receive.
		if(CallLogActivity.class.equals(className)) {
			intentLaunch.putExtra("autoClose", false);
		}
		
		intentShortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intentLaunch);
		intentShortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutTitle);
		// Every shortcut uses the app icon, resolved against this package.
		intentShortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(this, R.drawable.icon));
		intentShortcut.setAction(INSTALL_SHORTCUT);
		// The broadcast is sent without waiting for or checking any reply, so nothing here
		// confirms that a launcher added the icon.
		sendBroadcast(intentShortcut);

	} 

    
}

/*
 * An activity that shows a fixed English help page as HTML in a WebView, with three buttons that
 * open an about dialog, open a what's-new dialog, or close the screen. The about dialog fills an
 * inflated layout from the constants declared at the top of the class. whats_new is static and
 * takes any Context, so other screens can show the same dialog; it stores the current version
 * under SHOW_WHATS_NEW_DIALOG in the shared preference file before it reads and displays the
 * bundled asset text. On configuration changes the app language is re-applied through
 * ContactsPrefs.
 */
package kz.lanlerix.aContacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

public class About extends Activity {

	private static final String rights = "All rights reserved";
	private static final String thanks = "Thanks to:";
	private static final String copyright = "Copyright \u00A9 2008-2009 Sample Developer";
	/**
	 * Shown one entry per line under the thanks heading in the about dialog, in array order.
	 */
	private static final String[] peoples = new String[] {
		"Translator One - Hebrew translation;",
		"Translator Two - German translation and new icons;",
		"Translator Three - French translation;",
		"Translator Four - Romanian translation;",
		"Translator Five - Polish translation;",
		"Translator Six - Italian translation;",
		"Translator Seven - Spanish and Catalan translation"
	};
	public static final String MY_APP_NAME = "aContacts";
	public static final String MY_APP_VERSION = "v. 1.3.3";
	public static final String MY_EMAIL = "developer@mail.example";
	/**
	 * Preference key under which whats_new stores MY_APP_VERSION each time the dialog is shown.
	 */
	public static final String SHOW_WHATS_NEW_DIALOG = "show_whatsnew_dialog_prefs";
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The help layout must contain wvHelp, btnAbout, btnWhatsNew and btnClose; if any is
        // missing, findViewById returns null and the later cast or call throws a
        // NullPointerException.
        setContentView(R.layout.help);
        
        WebView webTxt = (WebView) findViewById(R.id.wvHelp);
		
	    StringBuilder sbHelp = new StringBuilder();
	    // The markup is built by plain concatenation with nested paragraph tags and one list item
	    // per feature. The text is hard-coded English, so it does not follow the device language
	    // the way string resources would.
	    sbHelp
	    .append("<center>")
	    .append("<font size='9'>")
	    .append(MY_APP_NAME)
	    .append("</font>")
	    .append("</center>")
	    .append("<p>")
	    .append("<p>")
	    .append("</p>")
	    .append("</p>")
	    .append("<b>")
	    .append("'").append(MY_APP_NAME).append("'").append(" is application for fast search and grouping phone contacts.")
	    .append("<p>")
	    .append("<ul>")
	    .append("<font color='blue'>")
	    .append("<li>Contact search by group:").append("</font>").append(" press 'Groups' button => select necessary group.")
	    .append("</p><p>").append("<font color='blue'>").append("<li>Contact search by company:").append("</font>").append(" long press 'Groups' button => select necessary company. Or press 'Menu' => 'More' => 'Organizations'.")
	    .append("</p><p>").append("<font color='blue'>").append("<li>Contact search by first letter:").append("</font>").append(" press 'ABC' button => select necessary letter.")
	    .append("</p><p>").append("<font color='blue'>").append("<li>Contact search by any field:").append("</font>").append(" press 'Menu' => 'Search' or just press search button key on keyboard. Enter part of Name or Phone or Email or any other field and application will search all contacts on given condition. Also you can begin searching by pressing on keys of the keyboard.")
	    .append("</p><p>").append("<font color='blue'>").append("<li>T9 search:").append("</font>").append(" press 'T9/Dial'. To quick erase the previous search long pres button 'backspace'. Also T9 keys may be used as dialer, just type number and press Call button. Also supports Voicemail - long tap on '1'.")
	    .append("</p><p>").append("<font color='blue'>").append("<li>T9 languages:").append("</font>").append(" English, Russian, German, Hebrew. To change T9 lang long press '*' button.")
	    .append("</p><p>").append("<font color='blue'>").append("<li>Create new group:").append("</font>").append(" press 'Menu' => 'Groups', then press again 'Menu' => 'New group'.")
	    .append("</p><p>").append("<font color='blue'>").append("<li>Delete group:").append("</font>").append(" press 'Menu' => 'Groups', then long press on necessary group => 'Delete'. Group will be deleted if it empty.")
	    .append("</p><p>").append("<font color='blue'>").append("<li>Add contact to group:").append("</font>").append(" long press on contact icon, in context menu select 'Grouping' => 'Add to group' => select necessary group.")
	    .append("</p><p>").append("<font color='blue'>").append("<li>Remove contact from group:").append("</font>").append(" long press on contact icon, in context menu select 'Grouping' => 'Remove from group' => select necessary group.")
	    .append("</p><p>").append("<font color='blue'>").append("<li>Set custom ringtone to group:").append("</font>").append(" press 'Menu' => 'Groups', then long press on necessary group => select 'Ringtone' => 'Set custom ringtone'. In opened file browser you can pick any music file from SD-card or System storage.")
	    .append("</p><p>").append("<font color='blue'>").append("<li>Set default ringtone to group:").append("</font>").append(" press 'Menu' => 'Groups', then long press on necessary group => select 'Ringtone' => 'Set default ringtone'.")
	    .append("</p><p>").append("<font color='blue'>").append("<li>Advanced Call log:").append("</font>").append(" press 'Menu' => 'Call log'. This activity show last 500 calls, allow fast filter and sort calls list. Also there is ability to view call history by any contact and ability to clear call log.")
	    .append("</p><p>").append("<font color='blue'>").append("<li>Standard Dialer:").append("</font>").append(" long press 'T9/Dial'. aContacts launches standard dialer.")
	    .append("</p><p>").append("<font color='blue'>").append("<li>Fast display ALL contacts:").append("</font>").append(" long press 'Favs/All'. It loads all contacts.")
	    .append("</p><p>").append("<font color='blue'>").append("<li>Call back reminders:").append("</font>").append(" press 'Menu' => 'CallReminders' to view all reminders. To set new call back reminder - in context menu of the call log items select 'Reminder to call'.")
	    .append("</p><p>").append("<font color='blue'>").append("<li>Send group by email:").append("</font>").append(" It's ability to attach contacts from group to email - in context menu of the group select 'Send group by email'.")
	    .append("</p><p>").append("<font color='blue'>").append("<li>Birthday/Anniversary:").append("</font>").append(" It's ability to store contacts birthday/anniversary. aContacts don't has reminders/notifications about birthday.")
	    .append("</p><p>")
	    .append("</ul>")
	    .append("</b>");
	    
	    // The built string is passed as the page content itself, not as a URL, with the MIME type
	    // and encoding given explicitly.
	    webTxt.loadData(sbHelp.toString(), "text/html", "utf-8");
	    
		((Button) findViewById(R.id.btnAbout)).setOnClickListener(new View.OnClickListener() {	
			public void onClick(View v) {
				aboutShow();
			}	
		});
	
	    ((Button) findViewById(R.id.btnWhatsNew)).setOnClickListener(new View.OnClickListener() {	
			public void onClick(View v) {
				// About.this is needed because a bare this would be the anonymous listener, not a
				// Context.
				whats_new(About.this);
			}	
		});
		
	    ((Button) findViewById(R.id.btnClose)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}	
		});
    }
    
    /**
     * The thanks text starts with the heading and adds a newline before each entry, so the seven
     * entries give eight lines.
     */
    private void aboutShow() {
		StringBuilder sb = new StringBuilder(thanks);
		for (int i = 0, size = peoples.length; i < size; i++)
			sb.append("\n").append(peoples[i]);
	    
		// Inflated with a null parent because the view is handed to the dialog through setView,
		// not attached to this activity's layout.
		LinearLayout ll = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.about, null);
		((TextView) ll.findViewById(R.id.tvApp)).setText(new StringBuilder(MY_APP_NAME).append("\n").append(MY_APP_VERSION));
		((TextView) ll.findViewById(R.id.tvThanks)).setText(sb);
		((TextView) ll.findViewById(R.id.tvCopyright)).setText(new StringBuilder(copyright).append("\n").append(rights));
		((TextView) ll.findViewById(R.id.tvEmail)).setText(MY_EMAIL);
		// The positive button has a null listener, so pressing OK relies on the dialog's default
		// dismissal.
		new AlertDialog.Builder(this)
		.setTitle("About")
		.setIcon(getResources().getDrawable(R.drawable.icon))
		.setView(ll)
		.setPositiveButton("OK", null)
		.create().show();
	}

	/**
	 * The version is written before the asset is read, so it is already stored even if reading
	 * fails and the method throws.
	 */
	public static void whats_new(final Context context) {
	        // This is the same preference file name that AlphabetActivity opens; commit writes
	        // synchronously before the dialog is built.
	        SharedPreferences.Editor editor = context.getSharedPreferences("kz.lanlerix.aContacts_preferences", Context.MODE_PRIVATE).edit();
	        editor.putString(SHOW_WHATS_NEW_DIALOG, MY_APP_VERSION); editor.commit();
	        ScrollView layout = (ScrollView) LayoutInflater.from(context).inflate(R.layout.whats_new, null);
	        TextView tvNew = (TextView) layout.findViewById(R.id.tvWhatsNew);
	        try { 
				InputStream is = context.getAssets().open("whats_new.txt");
				// The buffer is sized from available() and filled by a single read call.
				int size = is.available();
				byte[] buffer = new byte[size];
				is.read(buffer);
				is.close();
				// Decodes the bytes with the platform default charset.
				String text = new String(buffer);
				tvNew.setText(text);
			} catch(IOException e) {throw new RuntimeException(e);}
	        new AlertDialog.Builder(context).setTitle(R.string.whats_new)
	        .setView(layout).setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
			// Dismisses explicitly, unlike the about dialog, which passes a null listener.
			public void onClick(DialogInterface dialog, int whichButton) {dialog.dismiss();}
			}).create().show();
    }
    
    @Override
    public void onConfigurationChanged (Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	// Re-applies the stored language through the application context after the framework has
    	// applied the new configuration.
    	ContactsPrefs.updateConfigLang(getApplicationContext());
    }
}

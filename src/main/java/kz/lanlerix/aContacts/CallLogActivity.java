/*
 * Shows the phone's call log as a list of calls that can be filtered by type. It also shows a
 * summary line and provides menus to dial, text, open the contact, delete calls, or load and clear
 * a date range. Each onResume, and each menu action that reloads, starts an asynchronous query
 * through QueryHandler. When it completes, fill turns the cursor into callEntriesAll, and endFill
 * copies that into callEntries and binds it to the adapter. callEntries is the visible list and
 * the exact list object the adapter reads, so filtering, reversing and deleting all edit it in
 * place and then set the adapter again. The adapter must exist before a query result arrives, and
 * the type labels must be loaded before any rows are built.
 */
package kz.lanlerix.aContacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.AsyncQueryHandler;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.provider.CallLog;
import android.provider.CallLog.Calls;
import android.provider.Contacts;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import kz.lanlerix.aContacts.callback.CallBackSetAlarmActivity;
import kz.lanlerix.aContacts.cr.CrashReportHandler;
import kz.lanlerix.aContacts.vc.ContactVC;

/**
 * Implementing OnItemClickListener lets a plain tap on a row dial that call's number (see
 * onItemClick).
 */
public class CallLogActivity extends Activity implements AdapterView.OnItemClickListener {
	
    /**
     * These indexes are positions in CALL_LOG_PROJECTION, so reordering or inserting a projection
     * column means updating them to match.
     */
    static final int 
    	ID_COLUMN_INDEX = 0,
    	NUMBER_COLUMN_INDEX = 1,
        DATE_COLUMN_INDEX = 2,
        DURATION_COLUMN_INDEX = 3,
        CALL_TYPE_COLUMN_INDEX = 4,
        CALLER_NAME_COLUMN_INDEX = 5;
    
    /**
     * Intent extra keys. contactName limits loading and date-range clearing to rows whose cached
     * name matches exactly. autoClose is read only when the close-after-call preference is on, and
     * defaults to true.
     */
    public static final String
    	PARAM_CONTACT_NAME = "contactName",
    		PARAM_AUTO_CLOSE = "autoClose";

    
    /**
     * Static and shared by every instance, so each IconifiedCall measures names against the latest
     * width. It keeps 320 only until onCreate reads the real display width, and is refreshed on
     * configuration changes.
     */
    public static int ScreenWidth = 320;

    /**
     * The tag passed with each call log query. onQueryComplete acts only on results carrying it.
     */
    private static final int QUERY_TOKEN = 53;
    
    /**
     * Created in onCreate and used by every startQuery call, so it must exist before onResume
     * runs.
     */
    private QueryHandler mQueryHandler;
    
    /**
     * The entries currently on screen. The adapter is given this very list, so changes here show
     * once the adapter is set again.
     */
    private final ArrayList<IconifiedCall> callEntries = new ArrayList<IconifiedCall>();
    /**
     * Every entry from the last finished query, in provider order. Type filters rebuild
     * callEntries from it, and onKeyDown dials its first entry when no row is selected.
     */
    private final ArrayList<IconifiedCall> callEntriesAll = new ArrayList<IconifiedCall>();
    
    private IconifiedCallListAdapter icla;
    
    private ListView callView;
    private TextView txtSummary;
    private ToggleButton btnIncoming, btnOutgoing, btnMissed, btnAll;
    /**
     * Text colours read on each onResume and applied when a row view is built. Recycled rows keep
     * the colours they were built with.
     */
    private int COLOR_ROW1, COLOR_ROW2;
    /**
     * true shows an absolute timestamp per row; false shows a relative span such as minutes or
     * hours ago (see getView).
     */
    private boolean isExactCallLog;

    /**
     * Loaded once in onCreate and shared by every row of the matching call type.
     */
    private Drawable mDrawableIncoming;
    private Drawable mDrawableOutgoing;
    private Drawable mDrawableMissed;
    
	/**
	 * Any number equal to this is labelled with VOICEMAIL instead of its cached name.
	 */
	private String mVoiceMailNumber;
    
    
    /**
     * Column order here sets the *_COLUMN_INDEX constants above.
     */
    static final String[] CALL_LOG_PROJECTION = new String[]
    		  {

    		    CallLog.Calls._ID,               // index 0
    		    CallLog.Calls.NUMBER,            // index 1
    		    CallLog.Calls.DATE,              // index 2
    		    CallLog.Calls.DURATION,          // index 3
    		    CallLog.Calls.TYPE,              // index 4
	    
    		    CallLog.Calls.CACHED_NAME        // index 5
    		  };
    

    /**
     * Localised labels loaded in onCreate. Each entry's mType holds one of these same String
     * objects, filterCallList compares them with equals, and setIconStr compares them by
     * reference.
     */
    public String CALL_TYPE_INCOMING, CALL_TYPE_OUTGOING, CALL_TYPE_MISSED, CALL_TYPE_ALL;
    /**
     * UNKNOWN_CONTACT is the exact placeholder that getView and onCreateContextMenu compare names
     * against, so the angle brackets added in onCreate are part of the match.
     */
    public String UNKNOWN_CONTACT, VOICEMAIL;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       // When Utils.getMissedCallCount reports more than zero, the phone's own call log is opened
       // and this activity finishes. finish() only schedules closing, so the setup below still
       // runs.
       if(Utils.getMissedCallCount(getContentResolver()) > 0){
    	   StartDefaultCallLog();
    	   finish();
       }
         // The same preferences file is read again in onResume.
         SharedPreferences sp = getSharedPreferences("kz.lanlerix.aContacts_preferences", Context.MODE_PRIVATE);
         
         
         // Only when this preference is on can the autoClose extra close the screen straight away.
         // A launch without the extra then counts as true and closes.
         boolean bContClsAftCall = sp.getBoolean("close_calllog_after_end_call_pref", false);
	      if(bContClsAftCall){
	        	boolean isClose = getIntent().getBooleanExtra(PARAM_AUTO_CLOSE, true);
	        	if(isClose)
	        		finish();
	      }    
         

    	      // The labels are loaded before any button text or filtering uses them, and before a
    	      // query result can build entries.
    	      CALL_TYPE_INCOMING = getString(R.string.type_call_incoming);
    	      CALL_TYPE_OUTGOING = getString(R.string.type_call_outgoing);
    	      CALL_TYPE_MISSED = getString(R.string.type_call_missed);
    	      
    	      CALL_TYPE_ALL = getString(R.string.type_call_all);
    	      UNKNOWN_CONTACT = "<" + getString(R.string.unknown_contact) + ">";
    	      VOICEMAIL = getString(R.string.voicemail_contact);
	      
          // The theme is applied before setContentView so the inflated layout picks it up.
          setTheme(ContactsCommonActivity.initTheme(getResources(), sp.getString("theme_pref", "empty")));
          TimeUtil.initTimeSettings(getApplicationContext());
          
          boolean isWallpaperAsBG = sp.getBoolean("wallpaper_as_background_pref", false);
          

          setContentView(R.layout.calllog_layout);
		  CrashReportHandler.attach(this);
          
          // Width used by IconifiedCall.getValidNameLen to decide when to shorten names.
          ScreenWidth = getWindowManager().getDefaultDisplay().getWidth();
          
          
          // Resolves the theme's window background resource into the static field on
          // ContactsCommonActivity. The list uses it below when the wallpaper preference is off.
          TypedArray a_btn = getTheme().obtainStyledAttributes(ContactsCommonActivity.btnAttrs);
            ContactsCommonActivity.windowBackgroundRes = Utils.getAttrValueRes(a_btn, ContactsCommonActivity.btnAttrs, R.attr.windowBackground);


          // Any exception from the telephony lookup, for example when it is not permitted, leaves
          // an empty voicemail number so fill can still compare against it.
          try {
            mVoiceMailNumber = ((TelephonyManager)this.getSystemService(TELEPHONY_SERVICE)).getVoiceMailNumber();
        } catch (Exception e) {
            mVoiceMailNumber = "";
        }


          mDrawableIncoming = getResources().getDrawable(R.drawable.sym_call_incoming);
          mDrawableOutgoing = getResources().getDrawable(R.drawable.sym_call_outgoing);
          mDrawableMissed = getResources().getDrawable(R.drawable.sym_call_missed);
          
          // With dialer key mode, typing digits on this screen hands them to the dialer.
          setDefaultKeyMode(Activity.DEFAULT_KEYS_DIALER);


        // The handler keeps only a weak reference to this activity (see QueryHandler).
        mQueryHandler = new QueryHandler(this);
    	   
       callView = (ListView)this.findViewById(R.id.callList);
       // A zero (transparent) cache colour hint keeps the wallpaper or theme background visible
       // while the list scrolls.
       callView.setCacheColorHint(0);
       
     
       if(isWallpaperAsBG)
    	   callView.setBackgroundDrawable(getWallpaper());
       else
    	   callView.setBackgroundResource(ContactsCommonActivity.windowBackgroundRes);
       
       
       callView.setOnItemClickListener(this);
       // A long press on a row builds the menu in onCreateContextMenu.
       registerForContextMenu(callView);
       
       
       
       txtSummary = (TextView)this.findViewById(R.id.txtSummary);
       
       
       
	    Button btnBack = (Button) findViewById(R.id.btnGoToContacts);
	    btnBack.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {			    	
		   	    CallLogActivity.this.finish();
		    }
	    });
		    // The back button is hidden even though its click listener is set.
		    btnBack.setVisibility(View.GONE);
		    
		    // The four toggles act as one exclusive choice. Each click handler filters the list,
		    // checks its own button and unchecks the other three.
		    btnIncoming = (ToggleButton)this.findViewById(R.id.btnIncoming);
		    btnOutgoing = (ToggleButton)this.findViewById(R.id.btnOutgoing);
		    btnMissed = (ToggleButton)this.findViewById(R.id.btnMissed);
		    btnAll = (ToggleButton)this.findViewById(R.id.btnAllCall);
		    
		    // The list starts unfiltered, so "All" is the checked button. endFill restores this
		    // state after every load.
		    btnAll.setChecked(true);
	        btnOutgoing.setChecked(false);
	        btnMissed.setChecked(false);
		    btnIncoming.setChecked(false);
		    
		    // ToggleButton replaces its text with its on/off text whenever its checked state
		    // changes, so the labels are set again after every setChecked call here and in the
		    // handlers.
		    btnIncoming.setText(CALL_TYPE_INCOMING);
		    btnOutgoing.setText(CALL_TYPE_OUTGOING);
		    btnMissed.setText(CALL_TYPE_MISSED);
		    btnAll.setText(CALL_TYPE_ALL);
		    
		    // Same pattern in all four handlers: filter first, then set the checked states, then
		    // restore the labels.
		    btnIncoming.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	filterCallList(CALL_TYPE_INCOMING);
		        
		        btnIncoming.setChecked(true);
		        btnOutgoing.setChecked(false);
		        btnMissed.setChecked(false);
		        btnAll.setChecked(false);
		        

		        btnIncoming.setText(CALL_TYPE_INCOMING);
		        btnOutgoing.setText(CALL_TYPE_OUTGOING);
		        btnMissed.setText(CALL_TYPE_MISSED);
		        btnAll.setText(CALL_TYPE_ALL);
		        
		      }
		    });
		    
		    
		    
		    btnOutgoing.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {			    	
			    	filterCallList(CALL_TYPE_OUTGOING);
			        
			        btnOutgoing.setChecked(true);
			        btnIncoming.setChecked(false);
			        btnMissed.setChecked(false);
			        btnAll.setChecked(false);
			        
			        btnIncoming.setText(CALL_TYPE_INCOMING);
			        btnOutgoing.setText(CALL_TYPE_OUTGOING);
			        btnMissed.setText(CALL_TYPE_MISSED);
			        btnAll.setText(CALL_TYPE_ALL);
			      }
			    });
		    

        
        
        btnMissed.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {		    	
		    	filterCallList(CALL_TYPE_MISSED);
		        
		        btnMissed.setChecked(true);
		        btnOutgoing.setChecked(false);
		        btnIncoming.setChecked(false);
		        btnAll.setChecked(false);
		        
		        btnIncoming.setText(CALL_TYPE_INCOMING);
		        btnOutgoing.setText(CALL_TYPE_OUTGOING);
		        btnMissed.setText(CALL_TYPE_MISSED);
		        btnAll.setText(CALL_TYPE_ALL);
		      }
		    });
        

        
        
        btnAll.setOnClickListener(new View.OnClickListener() {
    	    public void onClick(View v) {
    	    	filterCallList(CALL_TYPE_ALL);
    	        
    	        btnAll.setChecked(true);
    	        btnOutgoing.setChecked(false);
    	        btnMissed.setChecked(false);
    	        btnIncoming.setChecked(false);
    	        
    	        btnIncoming.setText(CALL_TYPE_INCOMING);
    	        btnOutgoing.setText(CALL_TYPE_OUTGOING);
    	        btnMissed.setText(CALL_TYPE_MISSED);
    	        btnAll.setText(CALL_TYPE_ALL);
    	      }
    	    });
        
         
    }
    
    
  /**
   * Rebuilds callEntriesAll from one cursor of call log rows, in the cursor's order. strWhere does
   * not affect the result. callEntries is emptied too and is refilled by endFill or
   * filterCallList. The finally block passes the cursor to Utils.close even when reading a row
   * throws.
   */
  public void fill(String strWhere, Cursor cur)
   {
	  callEntries.clear();
	  callEntriesAll.clear();
	  
	  try{
	  if(cur != null){
	    if (cur.moveToFirst()) {
	        do {   	 
	        	
	        	String number = cur.getString(NUMBER_COLUMN_INDEX);
				// The provider uses "-1", or no number at all, for an unknown number. Turning it into
				// "" lets the call, SMS and menu checks skip these rows.
				if(number == null || "-1".equals(number)) number = "";
				
				String name = Utils.nvl(cur.getString(CALLER_NAME_COLUMN_INDEX), UNKNOWN_CONTACT);
				
				// The voicemail label replaces whatever cached name the row had.
				if(number.equals(mVoiceMailNumber)){
					name = VOICEMAIL;
				}
				
				int            type = cur.getInt(CALL_TYPE_COLUMN_INDEX);
				long       startDate = cur.getLong(DATE_COLUMN_INDEX);
				
				long				durLong = cur.getLong(DURATION_COLUMN_INDEX);
				// The stored duration is in seconds. The raw value is also kept in the entry so
				// setSummaryText can add durations together, e.g. 75 becomes "01:15" for display
				// and 75 for the sum.
				String       duration = durationToMMSS(durLong);
				
				// The provider _ID is kept so clearCallLog and the single-row delete can target
				// exactly this row.
				long      callId = cur.getLong(ID_COLUMN_INDEX);
				Drawable      callIcon = null;
				String strType = null;
				
				// every type other than incoming or outgoing is shown as missed
				if(Calls.INCOMING_TYPE == type){
					callIcon = mDrawableIncoming;
			        strType = CALL_TYPE_INCOMING;
				}else if(Calls.OUTGOING_TYPE == type){
					callIcon = mDrawableOutgoing;
					strType = CALL_TYPE_OUTGOING;
				}else{
					callIcon = mDrawableMissed;
					strType = CALL_TYPE_MISSED;					
				}
				
				// The entry is built with no date text. getView fills mDate from startDate each
				// time the row is bound.
				IconifiedCall ic = new IconifiedCall(name, number, startDate, duration, durLong, callIcon, strType, callId);
	            
				callEntriesAll.add(ic);
				
	        } while (cur.moveToNext());
	    }
	  }
	  }finally{
		  Utils.close(cur);
	  }
	    
   }
    
    
    /**
     * Recomputes each visible entry's shortened name from its full name after the screen width
     * changes. Entries hidden by the current filter keep their old shortening, and rows already on
     * screen change only when the adapter binds them again.
     */
    public void redrawContactName()
    {
    	for (IconifiedCall ic : callEntries) {
    		ic.mName = ic.getValidNameLen(ic.mOriginalName);
    	}
    }
    
    
    
    /**
     * Rebuilds callEntries from callEntriesAll in provider order, so a reversal made from the menu
     * is undone by any filter click. Types are matched with equals against each entry's label.
     * CALL_TYPE_ALL copies everything, so the summary then counts the whole load.
     */
    public void filterCallList(String strType)
    {    	

       callEntries.clear();
    	
       if(!strType.equals(CALL_TYPE_ALL)){
	    	for (IconifiedCall call : callEntriesAll) {
				if(strType.equals(call.mType))
					callEntries.add(call);
			}
       }else{
    	   copyListToList(callEntriesAll, callEntries);
       }

    	// The adapter already holds callEntries. Setting it on the list again makes the ListView
    	// rebuild its rows from the edited list.
    	icla.setListItems(callEntries);
    	callView.setAdapter(icla);
        

    	setSummaryText();
    }
    
    /**
     * Copies references only, so both lists share the same IconifiedCall objects. IconifiedCall
     * keeps Object's identity equals, which is why removeAll and remove elsewhere find entries
     * across the two lists.
     */
    public void copyListToList(ArrayList<IconifiedCall> source, ArrayList<IconifiedCall> dest)
    {
    	dest.clear();
    	
    	for (IconifiedCall ic : source) {
    		dest.add(ic);
		}
    	
    }
    
    
    
    @Override
    public void onResume() {
       // endFill() uses icla, and a query may complete before startQuery returns, so the adapter
       // is made first.
       icla = new IconifiedCallListAdapter(this.getApplicationContext());

       String name = getIntent().getStringExtra(PARAM_CONTACT_NAME);
       
       // A non-empty contactName extra limits the query to rows whose cached name equals it
       // exactly, passed as a bound argument. Otherwise every row is loaded.
       if(!TextUtils.isEmpty(name)){
           String strWhere = Calls.CACHED_NAME+"=?";
    	   startQuery(strWhere, new String[]{name});
       }else
    	   startQuery(null, null);
       
       super.onResume();
       
       SharedPreferences sp = getSharedPreferences("kz.lanlerix.aContacts_preferences", Context.MODE_PRIVATE);
       // Colours and the date style are read on every resume so a preference change shows the next
       // time rows are built or bound.
       COLOR_ROW1 = sp.getInt("foreground_color1_pref", Color.WHITE);
       COLOR_ROW2 = sp.getInt("foreground_color2_pref", Color.GRAY);
       isExactCallLog = sp.getBoolean("default_dt_in_call_log_pref", true);
       
       ContactsPrefs.updateConfigLang(getApplicationContext());
     }
    
    
    /**
     * Every call starts a new asynchronous query with the same token. Each result that arrives
     * refills the lists, with the newest call first under the provider's default sort order.
     */
    public void startQuery(String strWhere, String[] strArgs){

       mQueryHandler.startQuery(QUERY_TOKEN, null, Calls.CONTENT_URI, CALL_LOG_PROJECTION, strWhere, strArgs, Calls.DEFAULT_SORT_ORDER);

    }
    
    
    
    /**
     * Shows the full result of a load and resets the toggles to "All" so the buttons match the
     * unfiltered list.
     */
    public void endFill()
    {

    	copyListToList(callEntriesAll, callEntries);

    	icla.setListItems(callEntries);
    	callView.setAdapter(icla);
        
    	setSummaryText();
    	
        btnAll.setChecked(true);
        btnOutgoing.setChecked(false);
        btnMissed.setChecked(false);
        btnIncoming.setChecked(false);
        
        btnIncoming.setText(CALL_TYPE_INCOMING);
        btnOutgoing.setText(CALL_TYPE_OUTGOING);
        btnMissed.setText(CALL_TYPE_MISSED);
        btnAll.setText(CALL_TYPE_ALL);
    	
    }
    
    
    /**
     * Adds the raw second durations of the visible entries and formats the total as HH:MM:SS along
     * with their count. For example, calls of 75 s and 3600 s give 3675 s, which is "01:01:15" for
     * 2 calls.
     */
    public void setSummaryText()
    {
    	long sumdur=0;
    	int size = callEntries.size();
    	for(int i=0; i<size; i++){
    		sumdur += callEntries.get(i).durationLong;
    	}
    	String duration = durationToHHMMSS(sumdur);
    	txtSummary.setText(getString(R.string.callsDurationFormat, duration, size ));
    }
    
    
    /**
     * Tries the generic recent-calls action first. If starting it throws any exception, it opens
     * the explicit dialer component instead. Only when that component is also not found does it
     * show a toast.
     */
    public void StartDefaultCallLog()
    {
         try
         {
             Intent activityDefCallLog = new Intent("com.android.phone.action.RECENT_CALLS");
             activityDefCallLog.setFlags( Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT |
	             			Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
             startActivity(activityDefCallLog);
         }
         catch(Exception exception)
         {
              try
              {
                   Intent activityDefCallLog = new Intent();
                   activityDefCallLog.setComponent(new ComponentName("com.android.htccontacts", "com.android.htccontacts.HtcDialer"));
                   activityDefCallLog.setFlags( Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT |
	             			Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                   startActivity(activityDefCallLog);
              }
              catch(android.content.ActivityNotFoundException e)
              {
                  Toast.makeText(getApplicationContext(), "Application can't launch standard dialer. Please contact with developer.", Toast.LENGTH_LONG).show();
                   //class of dialer is not found.
              }
         }
    }
    
    
    /**
     * On a background thread, finds the contact named TEST0, reads its first photo blob and writes
     * that photo to the contact IDs contID+1 through contID+1499, which is 1499 contacts.
     */
    public void LoadDataForTestingPerformance() {
        Thread tt = new Thread() {
		
		
		public void run() {
			Cursor cur=null;
			try {
				  long contID = Utils.findContactIdByName(getContentResolver(), "TEST0");
				  cur = CallLogActivity.this.getContentResolver().query(
					Contacts.Photos.CONTENT_URI, new String[]{"data"},
	    	
						Contacts.PhotosColumns.PERSON_ID+"=?", new String[]{String.valueOf(contID)}, null);
				if (cur.moveToFirst()) {    	 
					byte[] foto = cur.getBlob(0); 
					for (long i = 1; i < 1500; i++) {
						Contacts.People.setPhotoData(getContentResolver(), Utils.getContactUri( contID+i), foto);
					}
				}
			}finally{
				Utils.close(cur);
			}
			}
		};
	   tt.start();
	  }    

	
    
    
    /**
     * Item IDs are the cases handled in onOptionsItemSelected. All items use order 0, so they show
     * in the order they are added here, not in ID order.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        
        MenuItem item;
        item = menu.add(0, 1, 0, R.string.menu_sort_order);
        item.setIcon(R.drawable.ic_menu_sort_by_size);
        item = menu.add(0, 6, 0, R.string.menu_last_3d);
        item = menu.add(0, 2, 0, R.string.menu_last_7d);
        item = menu.add(0, 3, 0, R.string.menu_last_30d);
        item = menu.add(0, 4, 0, R.string.menu_all_calls);
        item.setIcon(R.drawable.ic_menu_calllog);
        item = menu.add(0, 5, 0, R.string.menu_clear_all_calls);
        item.setIcon(R.drawable.ic_menu_close_clear_cancel);
        
        item = menu.add(0, 7, 0, R.string.menu_clear_3d);
        item.setIcon(R.drawable.ic_menu_close_clear_cancel);
        item = menu.add(0, 8, 0, R.string.menu_clear_7d);
        item.setIcon(R.drawable.ic_menu_close_clear_cancel);
        item = menu.add(0, 9, 0, R.string.menu_clear_30d);
        item.setIcon(R.drawable.ic_menu_close_clear_cancel);
        
        return true;
    }
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	super.onOptionsItemSelected(item);

    	Calendar calendar;
    	String strWhere;
        switch (item.getItemId()) {
        
	        // Reverses the visible list in place. The adapter shares that list, so setting it
	        // again shows the new order. callEntriesAll is left as loaded.
	        case 1:
	           Collections.reverse(callEntries);
	           icla.setListItems(callEntries);
	           callView.setAdapter(icla);
	        break;
	        
	        // Reloads every call, without the contactName restriction that onResume applies.
	        case 4:
		    	   startQuery(null, null);
	        break;
	        
	        case 5:

        		// The confirmation shows how many entries are visible. Only those rows, not the
        		// whole log, are deleted by clearCallLog().
        		new AlertDialog.Builder(this)
      		.setTitle(R.string.msg_confirmation)
      		.setMessage(getString(R.string.msg_clear_call_log, callEntries.size() ))
      		.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {   
      			public void onClick(DialogInterface dialog, int whichButton) {
      				clearCallLog();
      				}
      		})
      		.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
      			public void onClick(DialogInterface dialog, int whichButton) {
      				dialog.dismiss();
      			}
      		})
      	.show();
    		
	      break;
	      
	        // The three-day range reloads the list. The filter toggles go back to "All" when
	        // endFill runs.
	        case 6:
	           calendar = Calendar.getInstance();
	           calendar.add(Calendar.DAY_OF_YEAR, -3);
	           // The Calendar is lenient, so hour 24 rolls over to midnight at the start of the
	           // next day. Seconds and milliseconds keep their current values. For example, at
	           // 15:40 on day 10, going back 3 days gives day 7 at 15:40, and hour 24 turns that
	           // into day 8 at 00:00. Days 8, 9 and 10 are then listed. The 7- and 30-day cases
	           // work the same way.
	           calendar.set(Calendar.HOUR_OF_DAY, 24);
	           calendar.set(Calendar.MINUTE, 0);
	           strWhere = "date >= "+calendar.getTimeInMillis();
	           startQuery(strWhere, null);
	        break;
	        
	        
	        case 2:
	           calendar = Calendar.getInstance();
	           calendar.add(Calendar.DAY_OF_YEAR, -7);
	           calendar.set(Calendar.HOUR_OF_DAY, 24);
	           calendar.set(Calendar.MINUTE, 0);
	           strWhere = "date >= "+calendar.getTimeInMillis();
	           startQuery(strWhere, null);
	        break;
	        
	        
	        case 3:
	           calendar = Calendar.getInstance();
	           calendar.add(Calendar.DAY_OF_YEAR, -30);
	           calendar.set(Calendar.HOUR_OF_DAY, 24);
	           calendar.set(Calendar.MINUTE, 0);
	           strWhere = "date >= "+calendar.getTimeInMillis();
	           startQuery(strWhere, null);
	        break;
	        
	        // The 3, 7 and 30 day clear items each confirm first, then call clearCallLog(days)
	        // with that number of days.
	        case 7:
        		new AlertDialog.Builder(this)
        		
      		.setTitle(R.string.msg_confirmation)
      		.setMessage(R.string.msg_sure)
	      		.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {   
	      			public void onClick(DialogInterface dialog, int whichButton) {
	      				clearCallLog(3);	      				
	      				}
	      		})
		      		.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
		      			public void onClick(DialogInterface dialog, int whichButton) {
		      				dialog.dismiss();
		      			}
		      		})
	      	.show();
    		
		  break;
		  
	        case 8:
        		new AlertDialog.Builder(this)
        		
      		.setTitle(R.string.msg_confirmation)
      		.setMessage(R.string.msg_sure)
	      		.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {   
	      			public void onClick(DialogInterface dialog, int whichButton) {
	      				clearCallLog(7);	      				
	      				}
	      		})
		      		.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
		      			public void onClick(DialogInterface dialog, int whichButton) {
		      				dialog.dismiss();
		      			}
		      		})
	      	.show();
    		
		  break;
		  
	        case 9:
        		new AlertDialog.Builder(this)
        		
      		.setTitle(R.string.msg_confirmation)
      		.setMessage(R.string.msg_sure)
	      		.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {   
	      			public void onClick(DialogInterface dialog, int whichButton) {
	      				clearCallLog(30);	      				
	      				}
	      		})
		      		.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
		      			public void onClick(DialogInterface dialog, int whichButton) {
		      				dialog.dismiss();
		      			}
		      		})
	      	.show();
    		
		  break;

        }
    return true;
    }	
    
    
    
    /**
     * Deletes exactly the visible rows by _ID. For entries with IDs 5, 9 and 12, the selection
     * becomes "_id in (5,9,12)". When nothing is visible, it returns 0 without deleting or showing
     * a toast.
     */
    public int clearCallLog()
    {
       StringBuilder strIDs = new StringBuilder();
       
       if(callEntries.size()>0){
	       for (IconifiedCall ic : callEntries) {
	    	  strIDs.append( ic.callID ).append(",");
	       }
	       // Removes the trailing comma left by the loop. The list is known to be non-empty here,
	       // so lastIndexOf always finds one.
	       strIDs.replace(strIDs.lastIndexOf(","), strIDs.length(), "");
	       
	    		 String strWhere =  Calls._ID+" in ("+strIDs+")";
	    		 
	    		 int i = getContentResolver().delete(android.provider.CallLog.Calls.CONTENT_URI, strWhere, null);
    			 
    			if(i>0){
    				// Once the provider reports at least one deletion, every visible entry leaves
    				// both lists, so the screen shows an empty list until the next load.
    				callEntriesAll.removeAll(callEntries);
   				
    				callEntries.clear();

    		      	 	icla = new IconifiedCallListAdapter(this.getApplicationContext());
    			        icla.setListItems(callEntries);
    			        callView.setAdapter(icla);
    			        
    			    setSummaryText();
    			}
    	 
    			 Toast.makeText(getApplicationContext(), getString(R.string.msg_cleared_calls, i), Toast.LENGTH_SHORT).show();
    			return i;

        }
       return 0;
    }
    
    
    
    /**
     * Deletes calls dated before midnight at the start of the day days_count days ago. For
     * example, with 7 at 15:40 on day 20, the cutoff is 00:00:00 on day 13, keeping the current
     * milliseconds. A contactName extra narrows the delete to that cached name.
     */
    public int clearCallLog(int days_count)
    {
       Calendar cc = Calendar.getInstance();
       cc.add(Calendar.DAY_OF_MONTH, -days_count);
       cc.set(Calendar.HOUR_OF_DAY, 0);
       cc.set(Calendar.MINUTE, 0); 
       cc.set(Calendar.SECOND, 0);
       int i=0;
       String strWhere;
       String[] params;
       
       String name = getIntent().getStringExtra(PARAM_CONTACT_NAME);
       
       if(TextUtils.isEmpty(name)){
    	   strWhere = Calls.DATE+" < ?";
    	   params = new String[] {String.valueOf(cc.getTimeInMillis())};
       }else{
    	   strWhere = Calls.DATE+" < ? and "+Calls.CACHED_NAME+" = ?";
           params = new String[] {String.valueOf(cc.getTimeInMillis()), name};
       }
    	  
       
       // The cutoff and the name are passed as bound arguments rather than built into the
       // selection text.
       i = getContentResolver().delete(android.provider.CallLog.Calls.CONTENT_URI, strWhere, params);

       // The list reloads, with the same name restriction as onResume, only when something was
       // deleted. Otherwise a toast says there was nothing to clear.
       if(i>0){   	    	   
    	   Toast.makeText(getApplicationContext(), getString(R.string.msg_cleared_calls, i), Toast.LENGTH_SHORT).show();
             if(!TextUtils.isEmpty(name)){
          	   strWhere = Calls.CACHED_NAME+"=?";
        	   startQuery(strWhere, new String[]{name});
             }else
          	   startQuery(null, null);
       }else{
    	   Toast.makeText(getApplicationContext(), R.string.msg_nothing_clear, Toast.LENGTH_SHORT).show();
       }


    return i;
    }
    
    
    
    
    
	 /**
	  * Formats a timestamp as "HH:mm dd.MM.yy" in the device time zone. Calendar months start at
	  * 0, hence the +1, and ns1 shortens a four-digit year to its last two digits.
	  */
	 public static String dtStr(long dt){
		 Calendar cc = Calendar.getInstance();
		 cc.setTimeInMillis(dt);
		 return (ns2(cc.get(Calendar.HOUR_OF_DAY))+
				 ":"+ns2(cc.get(Calendar.MINUTE))+" "+ns2(cc.get(Calendar.DATE))+"."+
				 ns2(cc.get(Calendar.MONTH) + 1)+"."+ns1(cc.get(Calendar.YEAR)));
	 }
	 
	 
	 /**
	  * Turns seconds into zero-padded "MM:SS" without an hour field. For example, 125 gives
	  * "02:05", 45 gives "00:45" and 3725 gives "62:05". Zero or a negative value gives "0".
	  */
	 public static String durationToMMSS(long duration){
		 String s;
		 if(duration > 0){
			 if(duration >= 60){
				long mm = duration/60;
				long ss = duration - (mm*60);
				s = ns2(mm)+":"+ns2(ss);
			 }else{
				s = "00:"+ns2(duration);
			 }
		 }else{
			 s = "0";
		 }
		 return s;
	 }
	 
	 /**
	  * Turns seconds into "HH:MM:SS". For example, 3675 gives hh 1, mm (3675-3600)/60 = 1 and ss
	  * 75-60 = 15, so "01:01:15". Under an hour it prefixes durationToMMSS, so 125 gives
	  * "00:02:05". Zero or a negative value gives "0".
	  */
	 public static String durationToHHMMSS(long duration){
		 String s;
		 if(duration > 0){
			 if(duration >= 3600){
				long hh = duration/3600;
				long mm = (duration - (hh*60*60))/60;
				long ss = duration - (hh*60*60) - (60*mm);
				s = ns2(hh)+":"+ns2(mm)+":"+ns2(ss);
			 }else{
				s = "00:"+durationToMMSS(duration);
			 }
		 }else{
			 s = "0";
		 }
		 return s;
	 }
	 
	 
	 /**
	  * Pads a one-character number with a leading zero, so 5 gives "05" and 12 stays "12".
	  */
	 public static String ns2(long v){
		 String res = ""+v;
		 return (res.length()==1)?("0"+res):res;
	 }
	 
	 /**
	  * Shortens a four-character number to its last two characters, so 1987 gives "87". Any other
	  * length is returned unchanged.
	  */
	 public static String ns1(long v){
		 StringBuilder res = new StringBuilder().append(v);
		 return (res.length()==4)?res.toString().substring(2):res.toString();
	 }
    
    
   /**
    * Refreshes the language setting and the screen width, then reshortens visible names, so text
    * fits after a rotation.
    */
   @Override
   public void onConfigurationChanged(Configuration newConfig) {
       super.onConfigurationChanged(newConfig);

       ContactsPrefs.updateConfigLang(getApplicationContext());
       ScreenWidth = getWindowManager().getDefaultDisplay().getWidth();
       redrawContactName();
    }
	
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		  boolean res;
	      switch (keyCode) {	        
		        case KeyEvent.KEYCODE_CALL:
			    	// The selected row comes from trackball or key navigation. Touch alone usually
			    	// leaves no selected view, which leads to the branch below.
			    	IconifiedCallView fView = (IconifiedCallView)callView.getSelectedView();
			    	if(fView!=null){
			    		String number = fView.mIconifiedCall.mNumber;
			    		if(!"".equals(Utils.nvl(number, ""))) 
			    			Utils.doCall(getApplicationContext(), number);
			    	}else{
			    		// With no selection, the CALL key dials the first entry of the full list,
			    		// which under the default sort is the newest call whatever filter or
			    		// reversal is on screen. A toast appears when there is no entry or no
			    		// number.
			    		if(callEntriesAll.size()>0){
				    		IconifiedCall ic = callEntriesAll.get(0);
				    		if(ic!=null){
					    		String number = ic.mNumber;
					    		if(!"".equals(Utils.nvl(number, ""))){
						    		Utils.doCall(getApplicationContext(), number);
						    		return true;
					    		}
				    		}
			    		}
			    		Toast.makeText(this, R.string.msg_last_call, Toast.LENGTH_SHORT).show();
			    	}
			    	res=true;
		        break;
		        	
                default:
                	res = super.onKeyDown(keyCode, event);
	      }
	        
	      return res;
   }

	
	
	
	/**
	 * The position maps to the adapter's list, which is callEntries. Rows with an empty number do
	 * nothing.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
      IconifiedCall ic = (IconifiedCall) callView.getItemAtPosition(position);
      
      if(ic!=null){
    	  String number = ic.mNumber;
    	  if("".equals(Utils.nvl(number, ""))) 
    		  return;
    	  Utils.doCall(getApplicationContext(), number);
      }
      
	}
	
	
	
    /* Creates the menu items */
    @Override
    public void onCreateContextMenu(ContextMenu cMenu, View v, 
        android.view.ContextMenu.ContextMenuInfo menuInfo) {
      super.onCreateContextMenu(cMenu, v, menuInfo);

      AdapterView.AdapterContextMenuInfo info;
      try {
        info = (AdapterView.AdapterContextMenuInfo) menuInfo;
      } catch (ClassCastException e) {
        Log.e("error", "bad menuInfo", e);
        return;
      }
      // The header uses the full name, not the shortened display name.
      IconifiedCall ic = (IconifiedCall) callView.getItemAtPosition(info.position);
      cMenu.setHeaderTitle(ic.mOriginalName);
      
      if (ic.mNumber.length() > 0) {
         // The choice between "create/add" and "open" depends on mOriginalName. A caller whose
         // name getView found by number still had no cached name, so it is offered "create/add".
         if(UNKNOWN_CONTACT.equals(ic.mOriginalName))
            cMenu.add(1, 1, 0, R.string.menu_create_add);
         else
            cMenu.add(1, 2, 0, R.string.open);
      }
      
      // The edit, SMS, remove, remove-all-for-number, reminder and calendar items are added for
      // every row, even one with no number.
      cMenu.add(1, 4, 0, R.string.menu_edt_before_call);
      cMenu.add(1, 5, 0, R.string.menu_send_sms);
      
      cMenu.add(1, 3, 0, R.string.menu_remove_from_call_log);
      
      cMenu.add(1, 8, 0, R.string.menu_remove_persons_calls);
      
      
      cMenu.add(1 , 6 , 0 , R.string.reminder_to_call);
      cMenu.add(1 , 7 , 0 , R.string.add_event_in_cal);

    }
    
    /**
     * Item IDs match those added in onCreateContextMenu. Every handled ID returns true, and any
     * other falls through to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
      AdapterView.AdapterContextMenuInfo info;
      try {
         info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
      } catch (ClassCastException e) {
         Log.e("error", "bad menuInfo", e);
         return false;
      }
      final IconifiedCall ic = (IconifiedCall) callView.getItemAtPosition(info.position);
      
      switch (item.getItemId()) {
         case 1:
        	 Intent launchNewContactIntent = new Intent(Intent.ACTION_INSERT_OR_EDIT);			    
   			 launchNewContactIntent.setType(Contacts.People.CONTENT_ITEM_TYPE);
   			 launchNewContactIntent.putExtra(Contacts.Intents.Insert.PHONE, ic.mNumber);
   			 startActivity(launchNewContactIntent);
	    return true;
         
         
         // contactID starts at -1. The first "open" looks the contact up by full name and stores
         // the result in the entry, so later opens skip the lookup.
         case 2:
        	if(ic.contactID==-1)
        		 ic.contactID = Utils.findContactIdByName(getContentResolver(), ic.mOriginalName);

            viewContact(ic);            
         return true;
         
         
         // Removes a single row by _ID and drops it from both lists without reloading, then
         // refreshes the list and the summary.
         case 3:
        	 getContentResolver( ).delete(android.provider.CallLog.Calls.CONTENT_URI, android.provider.CallLog.Calls._ID+"=?" , new String[] {String.valueOf(ic.callID)});
    		 callEntriesAll.remove(ic);
    		 callEntries.remove(ic);
    		 
    		 icla.setListItems(callEntries);
	         callView.setAdapter(icla);
    		 
	         setSummaryText();
         return true;
         
         
         // ACTION_DIAL opens the dialer with the number filled in but does not place the call. An
         // empty number does nothing.
         case 4:
        	 String number = ic.mNumber;
	    	 if("".equals(Utils.nvl(number, ""))) return true;
	         Uri numberUri = Uri.fromParts("tel", number, null);
	         Intent intentEditNum = new Intent(Intent.ACTION_DIAL, numberUri);
	         startActivity(intentEditNum);
	     return true;
	      
	      
         case 5:  
		 	String smsPhoneNumber = ic.mNumber;
		 	
		 	if("".equals(Utils.nvl(smsPhoneNumber, ""))) return true;
		 	
		 	Utils.doSMS(getApplicationContext(), smsPhoneNumber);
         return true;
         
         
         // Passes the number and full name to the call-back reminder screen as its phoneNumber and
         // contactName extras.
         case 6:
             Intent intentCallBack = new Intent().setClass(this.getApplicationContext(), CallBackSetAlarmActivity.class);
             intentCallBack.putExtra("phoneNumber", ic.mNumber);
             intentCallBack.putExtra("contactName", ic.mOriginalName);
             startActivity(intentCallBack);
         return true;
         
         
        	  
         // Opens a calendar event editor with a title built from the name and the number as the
         // description.
         case 7:
    			Intent launchCalendar = new Intent(Intent.ACTION_EDIT);
        		launchCalendar.setType("vnd.android.cursor.item/event");
        		launchCalendar.putExtra("title", "Event with "+ic.mOriginalName);
        		launchCalendar.putExtra("description", ic.mNumber);
        		launchCalendar.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    			startActivity(launchCalendar);
        return true;
        
        
         // After confirmation, deletes every row with this number, then reloads every call without
         // the contactName restriction.
         case 8:
     		new AlertDialog.Builder(this)
    		.setTitle(R.string.msg_confirmation)
    		.setMessage(R.string.menu_remove_persons_calls)
    		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {   
      			public void onClick(DialogInterface dialog, int which) {
      				getContentResolver( ).delete(android.provider.CallLog.Calls.CONTENT_URI, android.provider.CallLog.Calls.NUMBER+"=?" , new String[] {ic.mNumber});
      				startQuery(null, null);
      				}
      		})
      		.setNegativeButton(android.R.string.cancel, null)
      		.show();
       return true;
       
      }

      return super.onContextItemSelected(item);
    }
    
    
    
    /**
     * Starts the contact screen with the contact ID, full name and photo as extras. contID is
     * whatever the entry holds, which is -1 if it was never looked up.
     */
    public void viewContact(IconifiedCall mIconifiedCall)
    {
    	Intent intent = new Intent().setClass(this, ContactViewActivity.class);
    	Parcel pp = Parcel.obtain();
    	
    	int contID = mIconifiedCall.contactID;
    	Bitmap bPhoto = Utils.getContactPhotoBT(getApplicationContext(), contID, 0);
    	if(bPhoto!=null){
    		// The parcel is written but never used. The photo is passed through the intent extra
    		// below.
    		bPhoto.writeToParcel(pp, 0);
    	}
    	pp.recycle();
    	
    	// These extra keys are what ContactViewActivity is given. Renaming them here alone would
    	// break what that screen reads.
    	intent.putExtra("ParamContactID", contID);
    	intent.putExtra("ParamContactName", mIconifiedCall.mOriginalName);
    	intent.putExtra("ParamContactPhoto", bPhoto);
    	
    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    	startActivity(intent);
    }
    
    

	/**
	 * Static nested class so a pending query does not hold a strong reference to the activity. The
	 * result is delivered through the weak reference below.
	 */
	private static final class QueryHandler extends AsyncQueryHandler {
	    private final WeakReference<CallLogActivity> mActivity;

	    /**
	     * The context is cast to CallLogActivity, so only that activity may be passed in.
	     */
	    public QueryHandler(Context context) {
	        super(context.getContentResolver());
	        mActivity = new WeakReference<CallLogActivity>((CallLogActivity) context);
	    }
	    
	    @Override
	    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
	        final CallLogActivity activity = mActivity.get();
	        switch (token) {
	           case QUERY_TOKEN:
	                // When the activity has been collected or is finishing, nothing calls fill, so
	                // the cursor is closed here instead.
	                if (activity != null && !activity.isFinishing()) {	                
	                    // fill must run before endFill: fill builds callEntriesAll and endFill
	                    // copies it to the screen.
	                    activity.fill(null, cursor);                                      
	                    activity.endFill();
	                } else {
	                    Utils.close(cursor);
	                }
	            break;
	        }
	    }
	}
	
	
    
    
    /**
     * One call log row. mOriginalName keeps the full name, while mName holds what is displayed:
     * either the shortened name or a name found by number in getView.
     */
    public class IconifiedCall implements Comparable<IconifiedCall> {
      public String mDuration = "";
      public String mDate = "";
      public long dateLong = 0;
      public long durationLong = 0;
      public String mName = "";
      public String mOriginalName = "";
      public String mNumber = "";
      public String mType = "";
      /**
       * -1 means "not looked up yet". The context menu's open item fills it on first use.
       */
      public int contactID = -1;
      public long callID = 0;
      private Drawable mIcon;

      /**
       * The display name is shortened at construction using the current ScreenWidth. The date text
       * stays empty until the row is first bound.
       */
      public IconifiedCall(String name, String number, long date, String duration, long durLong,
    		  				Drawable icon, String type, long _callID) {
        mIcon = icon;

        mOriginalName = name;
        mName = getValidNameLen(name);
        mNumber = number;
        dateLong = date;
        mDuration = duration;
        mType = type;
        durationLong = durLong;
        callID = _callID;
      }

      
      // shortens the name with "..." when it does not fit the screen width
      public String getValidNameLen(String name){
          float txtLen = ContactVC.calculateTextLen(name);
          // Shortening starts when a name measures ScreenWidth-200 or more. Characters are then
          // dropped until it measures under ScreenWidth-210, before "..." is added. With
          // ScreenWidth 320, a name measuring 120 or more is cut until it measures under 110.
          if(txtLen >= (ScreenWidth-200)){
        	  int i = name.length();
        	  do{
        		  i--;
        		  name = name.substring(0, i);
        		  txtLen = ContactVC.calculateTextLen(name);
        	  }while(txtLen >= (ScreenWidth-210));
        	  
        	  name = new StringBuilder(name).append("...").toString();
          }
          
          return name;
      }
      
   
      /**
       * Orders entries by display name. A null mName throws IllegalArgumentException.
       */
      public int compareTo(IconifiedCall another) {
        if(this.mName != null)
          return this.mName.compareTo(another.mName);
        else 
          throw new IllegalArgumentException();
      }
    }

    /**
     * A row layout with the call-type icon on the left, the name and duration on the top line, and
     * the number and date below. It keeps the entry it shows so onKeyDown can read the number of
     * the selected row.
     */
    public class IconifiedCallView extends LinearLayout {
      private TextView mName;
      private TextView mNumber;
      private TextView mDate;
      private TextView mDuration;
      private ImageView mIcon;
      private IconifiedCall mIconifiedCall;

      private static final int TEXT_SIZE_NAME = 22;
      private static final int TEXT_SIZE_NUMBER = 18;
      private static final int TEXT_SIZE_OTHER = 15;

      /**
       * Colours are taken from COLOR_ROW1 and COLOR_ROW2 here only. Later rebinding through the
       * setters leaves them unchanged.
       */
      public IconifiedCallView(Context context, IconifiedCall aIconifiedCall) {
          super(context);
          this.setOrientation(HORIZONTAL );
          
          this.setPadding(0, 7, 5, 7);

          mIconifiedCall = aIconifiedCall;
          mIcon = new ImageView(context);
          mIcon.setImageDrawable(aIconifiedCall.mIcon);
          mIcon.setPadding(0, 0, 5, 0);          
        
          LinearLayout layoutNameDur = new LinearLayout(context);
          layoutNameDur.setOrientation(HORIZONTAL);
        
          mName = new TextView(context);
          mName.setText(mIconifiedCall.mName);
          mName.setTextSize( TEXT_SIZE_NAME );
          mName.setTextColor(COLOR_ROW1);
          mName.setGravity(Gravity.LEFT);
        
          mDuration = new TextView(context);
          mDuration.setText(mIconifiedCall.mDuration);
          mDuration.setTextSize( TEXT_SIZE_OTHER );
          mDuration.setTextColor(COLOR_ROW1);
          mDuration.setPadding(0, 0, 5, 0);
          mDuration.setGravity(Gravity.RIGHT);
        
          layoutNameDur.addView(mName, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
          layoutNameDur.addView(mDuration, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
          
          
          LinearLayout layoutNumberDate = new LinearLayout(context);
          layoutNumberDate.setOrientation(HORIZONTAL);

          mNumber = new TextView(context);
          mNumber.setText(mIconifiedCall.mNumber);
          mNumber.setTextSize( TEXT_SIZE_NUMBER );
          mNumber.setGravity(Gravity.LEFT);
          mNumber.setTextColor(COLOR_ROW2);
          
          mDate = new TextView(context);
          mDate.setText(mIconifiedCall.mDate);
          mDate.setTextSize( TEXT_SIZE_OTHER );
          mDate.setPadding(0, 0, 5, 0);
          mDate.setGravity(Gravity.RIGHT);
          mDate.setTextColor(COLOR_ROW2);
          
          layoutNumberDate.addView(mNumber, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
          layoutNumberDate.addView(mDate, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
          
          
          LinearLayout layoutNameDate = new LinearLayout(context);
          layoutNameDate.setOrientation( VERTICAL );
          layoutNameDate.setGravity( Gravity.FILL_VERTICAL );
          
          layoutNameDate.addView(layoutNameDur, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
          layoutNameDate.addView(layoutNumberDate, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
          
          addView(mIcon, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT));
          addView(layoutNameDate, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
      }
      

      public void setIcon(Drawable bullet) {
    	  mIcon.setImageDrawable(bullet);
      }
      
      /**
       * Matches the label by reference (==) against the label fields, so it expects the same
       * String objects that entries carry in mType. Any other value shows the missed-call icon.
       */
      public void setIconStr(String typeCall) {
    	  
  	      if(CALL_TYPE_INCOMING == typeCall){
  		        mIcon.setImageDrawable(mDrawableIncoming);
  	      }else if(CALL_TYPE_OUTGOING == typeCall){
  		        mIcon.setImageDrawable(mDrawableOutgoing);
  	      }else
  		        mIcon.setImageDrawable(mDrawableMissed);
      }
      

      public void setName(String name) {
    	  mName.setText(name);
      }

      public void setNumber(String number) {
    	  mNumber.setText(number);
      }
      
      public void setDate(String date) {
    	  mDate.setText(date);
      }
      
      public void setDuration(String duration) {
    	  mDuration.setText(duration);
      }
    }
    
    /**
     * Feeds entries to the list. Each row's date text is recomputed, and unknown names are looked
     * up, every time the row is bound.
     */
    public class IconifiedCallListAdapter extends BaseAdapter {
      /** Remember our context so we can use it when constructing views. */
      private Context mContext;

      private ArrayList<IconifiedCall> mItems = new ArrayList<IconifiedCall>();

      public IconifiedCallListAdapter(Context context) {
        mContext = context;
      }

      public void addItem(IconifiedCall it) { mItems.add(it); }

      /**
       * Stores the given list itself rather than a copy. Later edits to that list are visible
       * here, and callers set the adapter again to redraw.
       */
      public void setListItems(ArrayList<IconifiedCall> lit) { mItems = lit; }
      
      
      public int getCount() { return mItems.size(); }

      public Object getItem(int position) { return mItems.get(position); }
        
      /**
       * The ID is the position, not the call's provider _ID. Code that needs the row uses callID
       * on the entry instead.
       */
      public long getItemId(int position) {
        return position;
      }

      public View getView(int position, View convertView, ViewGroup parent) {
        IconifiedCall ic = mItems.get(position);
        
        
        	// The date text is rebuilt on every bind, so relative spans stay current as the list
        	// scrolls.
        	if(isExactCallLog){
        		ic.mDate = TimeUtil.dtStr(ic.dateLong);
        	}else{
	        CharSequence dressDate = DateUtils.getRelativeTimeSpanString(ic.dateLong, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
		                                 DateUtils.FORMAT_ABBREV_RELATIVE);
	        ic.mDate = (String) dressDate;
        	}

        
	        // A number with no cached name is looked up in the contacts, for fresh and recycled views.
	        if(ic.mName.equals(UNKNOWN_CONTACT)){
	            String sName = Utils.findContactNameByNumber(getContentResolver(), ic.mNumber);
	            
	            // A name found by number is stored in mName, so later binds of this entry skip the
	            // lookup. When nothing is found, the lookup repeats on the next bind.
	            if(sName!=null)
	            	ic.mName = sName;
	        }
	        
	        // A recycled row is fully rebound from the entry, including the reference that
	        // onKeyDown reads. Its text colours stay as they were when it was built.
	        if (convertView == null) {
	        	convertView = new IconifiedCallView(mContext, ic );
	        } else {
	        	IconifiedCallView btv = (IconifiedCallView) convertView;
	        	btv.mIconifiedCall = ic;
	        	
	        	btv.setIcon(ic.mIcon);
	        	btv.setName(ic.mName);
	        	btv.setNumber(ic.mNumber);
	        	btv.setDate(ic.mDate);
	        	btv.setDuration(ic.mDuration);
	        
	        }

        return convertView;
      }
    }
    
    
}

/*
 * Lets the user set, save or delete a birthday and an anniversary for one contact, then opens the
 * calendar's event editor for each saved date. onCreate reads the contact from the intent extras,
 * loads any stored dates through BDayUtils into the year, month and day fields, and wires the
 * buttons. The date-picker dialogs write those fields and the button labels are redrawn from them,
 * so these fields are the state that Save reads. Save stores each chosen date and launches the
 * calendar; when both dates are set, isLaunchCalendar and dtCal carry the anniversary over to
 * onResume, which opens the second editor once the user comes back from the first.
 */
package kz.lanlerix.aContacts.bday;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.Toast;

import java.util.Calendar;

import kz.lanlerix.aContacts.ContactsPrefs;
import kz.lanlerix.aContacts.R;
import kz.lanlerix.aContacts.Utils;
import kz.lanlerix.aContacts.cr.CrashReportHandler;

public class BDaySetActivity extends Activity {
    private Button pickDateBirthday,pickDateAnniversary;
    
    public static final int DATE_BIRTHDAY_DIALOG_ID = 1;
    public static final int DATE_ANNIVERSARY_DIALOG_ID = 2;

    /**
     * A year of 0 means no date is known yet; the month is 0-based as in Calendar, so a month of 0
     * is also January.
     */
    private int mYearBirthday = 0;
    private int mMonthBirthday = 0;
    private int mDayBirthday = 0;
    
    private int mYearAnniversary = 0;
    private int mMonthAnniversary = 0;
    private int mDayAnniversary = 0;
    
    String contactNumber;
    String contactName;
    /**
     * Anniversary time computed by the last Save, kept so onResume can launch the second calendar
     * editor with it.
     */
    long dtCal;
    
    View.OnFocusChangeListener onFocusChangeListener;    

    /**
     * Row ids of the dates found in onCreate, or 0 when none was stored; 0 makes saveBDay insert
     * and makes deleteDate do nothing. Saving a new row does not update these ids.
     */
    long birthdayID = 0;
    long anniversaryID = 0;

    /**
     * True while a birthday editor has been started and the anniversary still waits for onResume;
     * Save decides from it whether to finish, and launchCalendar clears it when no calendar app
     * opens.
     */
    boolean isLaunchCalendar = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    	requestWindowFeature(Window.FEATURE_LEFT_ICON);
    	setContentView(R.layout.birthday_view);
        CrashReportHandler.attach(this);
        
        final Intent intentThis = getIntent();
        long contactID = intentThis.getLongExtra("contactID", 0);
        contactName = intentThis.getStringExtra("contactName");
        // The number found here becomes the description of the calendar event.
        contactNumber = Utils.findContactNumberByID(getContentResolver(), contactID);
        
    	getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon);
    	setTitle("aContacts");
    	
    	// Stored dates are epoch millis; Calendar splits them in the device's default time zone
    	// into the fields the pickers use.
    	BDayUtils.BDayItem bdi = BDayUtils.findBDay(getContentResolver(), contactID, "birthday");
    	if (bdi != null){
    		Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(bdi.date);
    		birthdayID = bdi.id;
            mYearBirthday = cal.get(Calendar.YEAR);
            mMonthBirthday = cal.get(Calendar.MONTH);
            mDayBirthday = cal.get(Calendar.DAY_OF_MONTH);
    	}

    	bdi = BDayUtils.findBDay(getContentResolver(), contactID, "anniversary");
    	if (bdi != null){
    		Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(bdi.date);
    		anniversaryID = bdi.id;
            mYearAnniversary = cal.get(Calendar.YEAR);
            mMonthAnniversary = cal.get(Calendar.MONTH);
            mDayAnniversary = cal.get(Calendar.DAY_OF_MONTH);
    	}


    	
        // capture our Birthday View elements
        pickDateBirthday = (Button) findViewById(R.id.pickDateBirthday);
        pickDateBirthday.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(DATE_BIRTHDAY_DIALOG_ID);
            }
        });
        
        // capture our Anniversary View elements
        pickDateAnniversary = (Button) findViewById(R.id.pickDateAnniversary);
        pickDateAnniversary.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(DATE_ANNIVERSARY_DIALOG_ID);
            }
        });
        
        Button btnSave = (Button) findViewById(R.id.btnSaveBirthday);
        btnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// A date counts as set when year and day are non-zero; the month is not checked
            	// because 0 is a valid January.
            	if ((mYearBirthday != 0) && (mDayBirthday != 0)){
    				// Birthday
    	    		Calendar cal = Calendar.getInstance();
    	            // The time is fixed at 9:00; getDateForCalendar keeps this hour, so the
    	            // calendar event starts at 9:00.
    	            cal.set(mYearBirthday, mMonthBirthday, mDayBirthday, 9,0,0);
    	            BDayUtils.BDayItem bdi = new BDayUtils.BDayItem("birthday", cal.getTimeInMillis(), contactID, birthdayID);
    				BDayUtils.saveBDay(getApplicationContext(), bdi);
                    
    				isLaunchCalendar = true;
                    launchCalendar(cal.getTimeInMillis(), "birthday");            	            
            	}else
            		isLaunchCalendar = false;

            	// Runs even after a birthday launch, so both rows are saved before any calendar
            	// editor returns.
            	if ((mYearAnniversary != 0) && (mDayAnniversary != 0)){
    	    		// Anniversary
            		Calendar cal = Calendar.getInstance();
    	            cal.set(mYearAnniversary, mMonthAnniversary, mDayAnniversary, 9,0,0);
    	            // Kept in a field because onResume, not this handler, may launch the
    	            // anniversary editor.
    	            dtCal = cal.getTimeInMillis();
    	            
    	            BDayUtils.BDayItem bdi = new BDayUtils.BDayItem("anniversary", dtCal, contactID, anniversaryID);
    				BDayUtils.saveBDay(getApplicationContext(), bdi);
                    
                    // If the birthday editor is open, the flag stays true and onResume opens this
                    // one later; otherwise the anniversary editor opens now.
                    if (isLaunchCalendar == false)
            		    launchCalendar(cal.getTimeInMillis(), "anniversary");
                    else
                    	isLaunchCalendar = true;
            	}else
            		isLaunchCalendar = false;
                
            	// Traced cases: only birthday set, the anniversary else-branch clears the flag and
            	// the screen closes right after the launch; only anniversary set, it is launched
            	// and the screen closes; both set with a working calendar, the flag stays true and
            	// the screen stays open for onResume; neither set, it just closes.
            	if (isLaunchCalendar == false)
            	    finish();
            }
        });
        
        Button btnCancel = (Button) findViewById(R.id.btnCancelBirthday);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        
        ImageButton btnDelBirthday = (ImageButton) findViewById(R.id.btnDelBirthday);
        btnDelBirthday.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                deleteDate("birthday");
            }
        });

        ImageButton btnDelAnniversary = (ImageButton) findViewById(R.id.btnDelAnniversary);
        btnDelAnniversary.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                deleteDate("anniversary");
            }
        });
        
        updateDisplayBirthday();
        updateDisplayAnniversary();
    }
    
    
    /**
     * Copies the picked date into the birthday fields and refreshes the button label; nothing is
     * saved until Save is pressed.
     */
    private DatePickerDialog.OnDateSetListener mBirthdaySetListener =
            new DatePickerDialog.OnDateSetListener() {

                public void onDateSet(DatePicker view, int year, 
                                      int monthOfYear, int dayOfMonth) {
                    mYearBirthday = year;
                    mMonthBirthday = monthOfYear;
                    mDayBirthday = dayOfMonth;
                    updateDisplayBirthday();
                }
            };

    private DatePickerDialog.OnDateSetListener mAnniversarySetListener =
                new DatePickerDialog.OnDateSetListener() {

                    public void onDateSet(DatePicker view, int year, 
                                          int monthOfYear, int dayOfMonth) {
                        mYearAnniversary = year;
                        mMonthAnniversary = monthOfYear;
                        mDayAnniversary = dayOfMonth;
                        updateDisplayAnniversary();
                    }
                };

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DATE_BIRTHDAY_DIALOG_ID:
            // onPrepareDialog then sets the date shown, today's when none is stored.
            return new DatePickerDialog(this,
                        mBirthdaySetListener,
                        mYearBirthday, mMonthBirthday, mDayBirthday);
        case DATE_ANNIVERSARY_DIALOG_ID:
        	return new DatePickerDialog(this,
                       mAnniversarySetListener,
                       mYearAnniversary, mMonthAnniversary, mDayAnniversary);	
        }
        return null;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        Calendar today = Calendar.getInstance();
        switch (id) {
        case DATE_BIRTHDAY_DIALOG_ID:
            // A year of 0 means no date, so the picker opens on today instead.
            if (mYearBirthday == 0)
                ((DatePickerDialog) dialog).updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
            else
                ((DatePickerDialog) dialog).updateDate(mYearBirthday, mMonthBirthday, mDayBirthday);
            break;
        case DATE_ANNIVERSARY_DIALOG_ID:
            if (mYearAnniversary == 0)
                ((DatePickerDialog) dialog).updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
            else
                ((DatePickerDialog) dialog).updateDate(mYearAnniversary, mMonthAnniversary, mDayAnniversary);
                break;
        }
    }
    
    private void updateDisplayBirthday() {
    	// Shows "..." only while all three fields are zero, that is when no date was stored or
    	// picked.
    	if ((mMonthBirthday == 0) && (mDayBirthday == 0) && (mYearBirthday == 0))
    		pickDateBirthday.setText("...");
    	else
    		pickDateBirthday.setText(
            new StringBuilder()
                    // Month is 0 based so add 1
                    .append(pad(mMonthBirthday + 1)).append("-")
                    .append(pad(mDayBirthday)).append("-")
                    .append(mYearBirthday));
    }
    
    private void updateDisplayAnniversary() {
    	if ((mMonthAnniversary == 0) && (mDayAnniversary == 0) && (mYearAnniversary == 0))
    		pickDateAnniversary.setText("...");
    	else
    		pickDateAnniversary.setText(
            new StringBuilder()
                    // Month is 0 based so add 1
                    .append(pad(mMonthAnniversary + 1)).append("-")
                    .append(pad(mDayAnniversary)).append("-")
                    .append(mYearAnniversary));
    }

    /**
     * Two-digit label part: 3 becomes "03", while 12 stays "12".
     */
    private static String pad(int c) {
        if (c >= 10)
            return String.valueOf(c);
        else
            return "0" + String.valueOf(c);
    }

    /**
     * Builds an edit intent for a yearly calendar event titled with the date kind and the contact
     * name. Any exception, such as no app handling the intent, is logged and only clears
     * isLaunchCalendar.
     */
    public void launchCalendar(long date, String type){
        try {
        	// Moves the stored date to its next occurrence, so the event does not start in the
        	// past.
        	long dt = BDayUtils.getDateForCalendar(date);
			StringBuilder stringBuilder;
			if ("birthday".equals(type)){
				stringBuilder = new StringBuilder(getResources().getString(R.string.birthday_text));
			}else{
				stringBuilder = new StringBuilder(getResources().getString(R.string.anniversary_text));
			}
            stringBuilder.append(" ").append(contactName);
            
        	Intent launchCalendar = new Intent(Intent.ACTION_EDIT);
			launchCalendar.setType("vnd.android.cursor.item/event");
			launchCalendar.putExtra("title", stringBuilder.toString());
			launchCalendar.putExtra("description", contactNumber);
			launchCalendar.putExtra("beginTime", dt);
			// The event lasts 12 hours: 1000 * 60 * 60 * 12 = 43,200,000 ms, which fits in an int
			// before it is added to the long.
			launchCalendar.putExtra("endTime", dt + 1000 * 60 * 60 * 12);
			launchCalendar.putExtra("allDay", false);
			launchCalendar.putExtra("rrule", "YEARLY");
			// Needed because the editor's Activity runs in its own task, separate from this one.
			launchCalendar.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(launchCalendar);
        } catch (Exception e) {
            Log.d("<-->aContacts.Log<-->", "Activity for Calendar not found");
            // Nothing to come back from, so Save finishes the screen itself.
            isLaunchCalendar = false;
        }
    }

    @Override
    public void onResume() {
      super.onResume();
      // After the birthday event was edited, open the calendar for the anniversary
      if (isLaunchCalendar){
          launchCalendar(dtCal, "anniversary");
          // Finishes here because Save left the screen open for this second launch.
          finish();      
      }
    }


    /**
     * Asks for confirmation, then deletes the row whose id onCreate found for this type and closes
     * the screen. If no row was stored the id is 0, and Yes does nothing while the screen stays
     * open.
     */
    public void deleteDate(final String type) {
    	new AlertDialog.Builder(this)
		.setTitle(R.string.msg_confirmation)
		.setMessage(R.string.msg_sure)
		.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {			
			 public void onClick(DialogInterface dialog, int whichButton) {
				 if ("birthday".equals(type)){
					 if (birthdayID > 0){
						 BDayUtils.deleteBDay(getApplicationContext(), birthdayID);
						 Toast.makeText(BDaySetActivity.this, "BIRTHDAY deleted.", Toast.LENGTH_SHORT).show();
						 finish();
					 }
				 }else if ("anniversary".equals(type)){
					 if (anniversaryID > 0){
						 BDayUtils.deleteBDay(getApplicationContext(), anniversaryID);
						 Toast.makeText(BDaySetActivity.this, "ANNIVERSARY deleted.", Toast.LENGTH_SHORT).show();
						 finish();  
					 }
				 }
			 }
		})
		.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {			
			 public void onClick(DialogInterface dialog, int whichButton) {
				 // User clicked No				 
			 	 dialog.dismiss();
			 }
		})
		.show();	
    }
    

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	// Runs when the system hands a configuration change to this activity instead of recreating
    	// it.
    	ContactsPrefs.updateConfigLang(getApplicationContext()); 
    }


}

/*
 * Lets the user bind one of a contact's phone numbers to a speed-dial slot from 2 to 9. The
 * contact name and id arrive as intent extras; the id is used to fetch the contact's numbers
 * through Utils for one spinner, and the other spinner lists the slots and starts on the slot
 * after the highest one stored. OK passes a new SpeedDialItem to SpeedDialUtils.saveSpeedDial,
 * which replaces any entry already in that slot, and both buttons close the activity.
 */
package kz.lanlerix.aContacts.speeddial;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import java.util.ArrayList;

import kz.lanlerix.aContacts.ContactsPrefs;
import kz.lanlerix.aContacts.R;
import kz.lanlerix.aContacts.Utils;
import kz.lanlerix.aContacts.cr.CrashReportHandler;
import kz.lanlerix.aContacts.speeddial.SpeedDialUtils.SpeedDialItem;

public class SpeedDialSetActivity extends Activity {

	ArrayList<Integer> listNums = new ArrayList<Integer>(); 
	ArrayList<String> listPhones = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The left-icon feature is requested before setContentView, because Android rejects window
		// feature requests made after the content is set.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.speeddial_view);
		
		CrashReportHandler.attach(this);

		Intent intentThis = getIntent();
		
		final String contactName  = intentThis.getStringExtra("contactName");
		// The contact id is 0 when the intent carries no contactID extra.
		final long contactID       = intentThis.getLongExtra("contactID", 0);

		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon);
		
		setTitle(contactName);
		
        // Eight slots are offered, 2 through 9.
        for (int i = 2; i <= 9; i++) {
        	listNums.add(i);
        }
        listPhones = Utils.getNumbersByContactID(getContentResolver(), contactID);
        
		final Spinner  spinnerSpeedDialNums = (Spinner) findViewById(R.id.spinnerSpeedDialNum);
		
		ArrayAdapter<Integer> adapter  = new ArrayAdapter<Integer>(this, android.R.layout.simple_spinner_item, listNums);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerSpeedDialNums.setAdapter(adapter);
		int nextSpeedDialNum = SpeedDialUtils.getNextSpeedDialNum(getContentResolver());
		// Selects the slot after the highest stored one; for example, with slot 4 as the highest,
		// slot 5 is selected.
		spinnerSpeedDialNums.setSelection(adapter.getPosition(nextSpeedDialNum));
		
		final Spinner  spinnerPhones = (Spinner) findViewById(R.id.spinnerPhone);
		
		ArrayAdapter<String> adapterPhone  = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, listPhones);
		adapterPhone.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerPhones.setAdapter(adapterPhone); 
		
		Button btnOk = (Button)findViewById(R.id.btnSetSpeedDial);
		btnOk.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Integer selectedSpeedNum = (Integer) spinnerSpeedDialNums.getSelectedItem();
				String phoneNumber = (String) spinnerPhones.getSelectedItem();
				// With no phone numbers the selected item is null, so nothing is saved, but the
				// activity still closes.
				if (!TextUtils.isEmpty(phoneNumber)) {
					// The id passed here is 0; saveSpeedDial replaces it with the existing row's
					// id when the slot is taken, and an insert does not send the id.
					SpeedDialItem sdi = new SpeedDialItem(contactName, phoneNumber, selectedSpeedNum, contactID, 0);
					SpeedDialUtils.saveSpeedDial(SpeedDialSetActivity.this, sdi);
				}
				finish();
			}
		});
		
		Button btnCancel = (Button)findViewById(R.id.btnCancelSpeedDial);
		btnCancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});		
		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-applies the app's language setting after a configuration change.
		ContactsPrefs.updateConfigLang(getApplicationContext());
	}

}

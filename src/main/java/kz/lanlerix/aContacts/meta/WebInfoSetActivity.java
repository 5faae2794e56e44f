/*
 * Edits the Facebook, Twitter and Myspace account and URL fields of the contact named by the
 * "contactID" long extra. onCreate loads the stored rows through WebInfoUtils.findWebInfo into the
 * fields and remembers each row id. Typing in an account field rewrites the URL field for the
 * account field that last took focus. The save button inserts, updates or deletes one row per
 * service through WebInfoUtils and then closes.
 */
package kz.lanlerix.aContacts.meta;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;

import kz.lanlerix.aContacts.ContactsPrefs;
import kz.lanlerix.aContacts.R;
import kz.lanlerix.aContacts.cr.CrashReportHandler;
import kz.lanlerix.aContacts.meta.WebInfoUtils.WebInfoItem;

public class WebInfoSetActivity extends Activity implements TextWatcher, OnFocusChangeListener {
	public final static String TAG = "aContactsWebInfoSetActivity";
	
	private EditText edtFacebookAccount, edtFacebookUrl;
	private EditText edtTwitterAccount, edtTwitterUrl;
	private EditText edtMyspaceAccount, edtMyspaceUrl;
	
	/**
	 * This stays null until the user focuses an account field.
	 */
	private EditText edSelected;
	
	private String facebookURL, facebookProfileURL, twitterURL, myspaceURL;
	
	/**
	 * These are the stored row ids per service, and 0 means no row exists. With 0, saving inserts
	 * a new row and an emptied field deletes nothing.
	 */
	private long facebookID = 0L, twitterID = 0L, myspaceID = 0L;
	
	ArrayList<WebInfoItem> list;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.webinfo_viewww);
        CrashReportHandler.attach(this);
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon);        
        setTitle("aContacts");
        
        // If the extra is missing, the value is 0, so rows are looked up and saved under contact
        // id 0.
        final long contactID = getIntent().getLongExtra("contactID", 0L);        
        list = WebInfoUtils.findWebInfo(getContentResolver(), contactID);
        
		Resources r = getResources();
		
		facebookURL = r.getString(R.string.facebook_url);
		facebookProfileURL = r.getString(R.string.facebookprofile_url);
		twitterURL = r.getString(R.string.twitter_url);
		myspaceURL = r.getString(R.string.myspace_url);
		
		edtFacebookAccount = (EditText) findViewById(R.id.edtFacebookAccount);
		edtFacebookUrl = (EditText) findViewById(R.id.edtFacebookUrl);
		edtTwitterAccount = (EditText) findViewById(R.id.edtTwitterAccount);
		edtTwitterUrl = (EditText) findViewById(R.id.edtTwitterUrl);
		edtMyspaceAccount = (EditText) findViewById(R.id.edtMyspaceAccount);
		edtMyspaceUrl = (EditText) findViewById(R.id.edtMyspaceUrl);
		
		edtFacebookAccount.setOnFocusChangeListener(this);
		edtFacebookAccount.addTextChangedListener(this);		
		edtTwitterAccount.setOnFocusChangeListener(this);
		edtTwitterAccount.addTextChangedListener(this);
		edtMyspaceAccount.setOnFocusChangeListener(this);
		edtMyspaceAccount.addTextChangedListener(this);
		
		// Rows arrive sorted by type, and if a type appears more than once, the later row's values
		// and id win. Types other than the three names are ignored.
		for (WebInfoItem wii : list) {
			if ("facebook".equals(wii.type)) {
				edtFacebookAccount.setText(wii.account);
				edtFacebookUrl.setText(wii.url);
				
				facebookID = wii.id;
			} else if ("twitter".equals(wii.type)) {
				edtTwitterAccount.setText(wii.account);
				edtTwitterUrl.setText(wii.url);
				
				twitterID = wii.id;
			} else if ("myspace".equals(wii.type)) {
				edtMyspaceAccount.setText(wii.account);
				edtMyspaceUrl.setText(wii.url);
				
				myspaceID = wii.id;
			}
		}
		
		Button btnOk = (Button) findViewById(R.id.btnSaveWebInfo);
        btnOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	String sFacebook = edtFacebookAccount.getText().toString();
            	String sTwitter = edtTwitterAccount.getText().toString();
            	String sMyspace = edtMyspaceAccount.getText().toString();
            	            	
            	// An emptied account deletes its stored row.
            	if (!TextUtils.isEmpty(sFacebook)) {
            		String sFacebookUrl = edtFacebookUrl.getText().toString();
            		// Passing the remembered id makes WebInfoUtils.save update the loaded row, or
            		// insert one when the id is 0. The URL is taken as the field holds it, so hand
            		// edits made after auto-fill are kept.
            		WebInfoItem wii = new WebInfoItem("facebook", sFacebook, sFacebookUrl, contactID, facebookID);
            		WebInfoUtils.save(getApplicationContext(), wii);
            	} else if (facebookID != 0) {
            		WebInfoUtils.deleteWebInfo(getApplicationContext(), facebookID);
            	}
            	
            	if (!TextUtils.isEmpty(sTwitter)) {
            		String sTwitterUrl = edtTwitterUrl.getText().toString();
            		WebInfoItem wii = new WebInfoItem("twitter", sTwitter, sTwitterUrl, contactID, twitterID);
            		WebInfoUtils.save(getApplicationContext(), wii);
            	} else if (twitterID != 0) {
            		WebInfoUtils.deleteWebInfo(getApplicationContext(), twitterID);
            	}
            	
            	if (!TextUtils.isEmpty(sMyspace)) {
            		String sMyspaceUrl = edtMyspaceUrl.getText().toString();
            		WebInfoItem wii = new WebInfoItem("myspace", sMyspace, sMyspaceUrl, contactID, myspaceID);
            		WebInfoUtils.save(getApplicationContext(), wii);
            	} else if (myspaceID != 0) {
            		WebInfoUtils.deleteWebInfo(getApplicationContext(), myspaceID);
            	}
            	
            	finish();
            }
        });

        Button btnCancel = (Button) findViewById(R.id.btnCancelWebInfo);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	finish();
            }
        });
    }

	public void afterTextChanged(Editable s) {
		// Text events fire for all three account fields, so the focused one decides which URL to
		// rebuild. Before any field has focus this returns, so the setText calls in onCreate leave
		// the stored URLs intact.
		if (edSelected == null || !(edSelected instanceof EditText)) return;
		
		if (edSelected == edtFacebookAccount) {
			String sUrl = facebookURL + s;
			// An account of digits only gets the profile URL. For example, "12345" gives
			// facebookProfileURL + "12345", while "pagename" gives facebookURL + "pagename". An
			// empty field also counts as digits only, so clearing it leaves just the profile
			// prefix.
			if (TextUtils.isDigitsOnly(s)) {
				sUrl = facebookProfileURL + s;
			}
			edtFacebookUrl.setText(sUrl);			
		} else if (edSelected == edtTwitterAccount) {
			edtTwitterUrl.setText(twitterURL + s);
		} else if (edSelected == edtMyspaceAccount) {
			edtMyspaceUrl.setText(myspaceURL + s);
		}
	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			// Only gaining focus updates edSelected. Losing focus keeps the previous field, so the
			// last focused account field stays the target.
			edSelected = (EditText) v;
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Reapplies the language setting after a configuration change, as the crash screen does.
		ContactsPrefs.updateConfigLang(getApplicationContext());
	}
}

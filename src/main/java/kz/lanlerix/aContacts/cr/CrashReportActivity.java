/*
 * Shows a crash screen for a stack trace passed in the launching intent under EXTRA_STACKTRACE.
 * The compose button adds the app version and device build fields to that trace, hands the text to
 * Utils.doCrashReport with a fixed recipient, and closes. The close button only closes.
 */
package kz.lanlerix.aContacts.cr;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import kz.lanlerix.aContacts.About;
import kz.lanlerix.aContacts.ContactsPrefs;
import kz.lanlerix.aContacts.R;
import kz.lanlerix.aContacts.Utils;

public class CrashReportActivity extends Activity {
	public static final String EXTRA_STACKTRACE = "kz.lanlerix.aContacts.stackTrace";
	
	/**
	 * This is static, so every instance of this activity shares the value read in onCreate, and
	 * each launch replaces it.
	 */
	private static String stackTrace;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before the content view is set, so this call has to
		// stay above setContentView.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		this.setContentView(R.layout.crash_report);

        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon);
        setTitle(R.string.crash_report);
        
        stackTrace = getIntent().getStringExtra(EXTRA_STACKTRACE);
        
        View sendReport = findViewById(R.id.compose);
        sendReport.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		// The build details are joined as "KEY=value" pairs separated by "; ". They are
        		// sent on one line after the trace, with a newline between the two.
        		String sBuild = "Version=" + About.MY_APP_VERSION + 
        				"; BOARD=" + android.os.Build.BOARD +
        				"; BRAND=" + android.os.Build.BRAND +
        				"; DEVICE=" +android.os.Build.DEVICE + 
        				"; DISPLAY=" + android.os.Build.DISPLAY +
        				"; MODEL=" + android.os.Build.MODEL + 
        				"; PRODUCT=" + android.os.Build.PRODUCT +
        				"; VERSION.RELEASE=" + Build.VERSION.RELEASE +
        				"; VERSION.SDK=" + Build.VERSION.SDK;
        		
    			Utils.doCrashReport(getApplicationContext(), "crashreports@mail.example", stackTrace + '\n' + sBuild);
        		finish();
        	}
        });
        
        View closeBtn = findViewById(R.id.close);
        closeBtn.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		finish();
        	}
        });
        
        TextView tv = (TextView) findViewById(R.id.stackTrace);
        tv.setClickable(false);
        tv.setLongClickable(false);
        // The view shows only the fixed crash message, not the trace; the trace is only sent.
        tv.setText(R.string.crash_report_msg);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		ContactsPrefs.updateConfigLang(getApplicationContext());
	}
}

package kz.lanlerix.aContacts.cr;

import android.app.Activity;
import android.content.Intent;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Catches an uncaught exception and opens CrashReportActivity with its stack trace, so the user
 * can send the report by mail.
 */
public class CrashReportHandler implements Thread.UncaughtExceptionHandler {
	private final Activity mActivity;

	private CrashReportHandler(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Installs the handler for the whole process; the last activity attached is the one that
	 * starts the report and is finished.
	 */
	public static void attach(Activity activity) {
		// This replaces any earlier default handler for every thread, and the earlier one is not
		// called.
		Thread.setDefaultUncaughtExceptionHandler(new CrashReportHandler(activity));
	}

	public void uncaughtException(Thread thread, Throwable ex) {
		StringWriter trace = new StringWriter();
		// The report holds the full stack trace, causes included, as printStackTrace writes it.
		ex.printStackTrace(new PrintWriter(trace));

		Intent intent = new Intent(mActivity, CrashReportActivity.class);
		intent.putExtra(CrashReportActivity.EXTRA_STACKTRACE, trace.toString());
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mActivity.startActivity(intent);
		// The activity given to the last attach call is the one that is finished.
		mActivity.finish();
	}
}

package kz.lanlerix.aContacts;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIns;

/** What each test of the app starts from: the stand-ins with their sample data. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest
{
	protected Context app;

	@Before
	public void setUp() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		// Each test starts with the sample data registered afresh.
		StandIns.register();
	}

	/** Runs what the app posted to the main thread, such as a dialog button's click. */
	static void idle()
	{
		// Without this, work posted to the main thread, such as a dialog click, does not run.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next intent the app handed to another screen or app. */
	static Intent nextStarted()
	{
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The intent's address as the user reads it, "tel:+7 701 ...". */
	static String address(Intent intent)
	{
		// The scheme-specific part comes back decoded, so spaces read as spaces and not as %20.
		return intent.getData().getScheme() + ":" + intent.getData().getSchemeSpecificPart();
	}
}

/*
 * Sets the stand-ins up for the start and the tests: registers the contacts and call log stand-ins
 * under their authorities and the SMS service stand-in, loads the sample data, and waits for the
 * work the app hands to background threads.
 * Part of the stand-ins, not of the app.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.function.BooleanSupplier;

public class StandIns
{
	public static void register() throws IOException
	{
		Robolectric.setupContentProvider(ContactsStandIn.class, "contacts");
		Robolectric.setupContentProvider(CallLogStandIn.class, "call_log");
		SmsStandIn.register();
		SampleData.load(RuntimeEnvironment.getApplication().getContentResolver());
	}

	/** Runs the main looper until the condition holds; the app posts its results there. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 10000;
		while (true)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			Thread.sleep(20);
		}
	}
}

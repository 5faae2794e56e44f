/*
 * The start: runs the app as its launcher would, under Robolectric on the stand-ins. It registers
 * the stand-ins, loads the sample data, launches ContactsCommonActivity with ACTION_MAIN and
 * CATEGORY_LAUNCHER, waits for the contacts to load, prints what the screen shows and writes
 * target/start.png. Run it with `mvn -q process-test-classes exec:exec`; it is not a test.
 */
package standin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;

import kz.lanlerix.aContacts.ContactsCommonActivity;
import kz.lanlerix.aContacts.R;
import kz.lanlerix.aContacts.vc.ContactVCModel;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	public static void main(String[] args)
	{
		Result result = new JUnitCore().run(Start.class);
		for (Failure failure : result.getFailures())
			System.err.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception
	{
		StandIns.register();

		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), ContactsCommonActivity.class);
		Activity activity = Robolectric.buildActivity(ContactsCommonActivity.class, launch).setup().get();

		final GridView grid = (GridView) activity.findViewById(R.id.grid);
		StandIns.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);

		System.out.println("aContacts - " + activity.getTitle());
		if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing())
			System.out.println("Dialog shown: " + activity.getString(R.string.whats_new));
		System.out.println("Contacts in the grid:");
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			System.out.println("  " + ((ContactVCModel) grid.getAdapter().getItem(i)).contactName);
		System.out.print("Buttons:");
		for (int id : new int[] { R.id.btnFAVS, R.id.btnABC, R.id.btnGROUP, R.id.btnCALLLOG, R.id.btnDIALER })
			System.out.print(" [" + ((Button) activity.findViewById(id)).getText() + "]");
		System.out.println();

		View window = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to " + png.getPath());
	}
}

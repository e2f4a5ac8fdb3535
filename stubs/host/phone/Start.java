package phone;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.melletra.keywe.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Stands in for a user tapping the app's icon on the phone: launches the app, lets the phone
 * settle (the service creates the engine and the account state arrives), prints what is in front
 * and what the call tab's status line shows, and writes the screen to screen.png in the build
 * directory. Not a test: run it with
 * mvn -q verify -Dtest=phone.Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws IOException {
		String app = RuntimeEnvironment.getApplication().getPackageName();
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(app);
		Activity main = Phone.launch(launcher);
		System.out.println("front: " + main.getClass().getSimpleName());
		Activity call = ((TabActivity) main).getLocalActivityManager().getActivity("call");
		Phone.settle();
		System.out.println("call tab status: \"" + ((TextView) call.findViewById(R.id.status)).getText() + "\"");
		Activity front = Phone.front();
		System.out.println("front: " + front.getClass().getSimpleName());
		View screen = front.getWindow().getDecorView();
		Bitmap pixels = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(pixels));
		File png = new File(System.getProperty("build.dir", "target"), "screen.png");
		OutputStream out = new FileOutputStream(png);
		try {
			pixels.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		System.out.println("screen: " + png.getAbsolutePath());
	}
}

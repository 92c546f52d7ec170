package cat.olivarra1.livewind;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.ActionBar;
import android.view.View;

import cat.olivarra1.livewind.main.Main;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start (see README): Android is this app's host and Robolectric stands for it. The data
 * server's stand-in answers from the folder in the system property "data" (stubs/sample-data by
 * default); Main starts as on a device, and what its screen shows is printed and saved as
 * target/screenshot.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start extends AppTestBase {

	@Test
	public void start() throws Exception {
		server.stop();
		server = new stubs.DataServer(new File(System.getProperty("data", "stubs/sample-data"))).useAsProxy();
		Main main = startMain().get();
		waitFor(() -> !ShadowDialog.getShownDialogs().get(0).isShowing());

		ActionBar bar = main.getSupportActionBar();
		System.out.println("LiveWind: tabs " + bar.getTabAt(0).getText() + " | " + bar.getTabAt(1).getText() + " | "
				+ bar.getTabAt(2).getText() + "; showing " + bar.getSelectedTab().getText() + ":");
		for (String row : rows(MainTest.favourites(main)))
			System.out.println("  " + row);

		View screen = main.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screenshot.png");
	}
}

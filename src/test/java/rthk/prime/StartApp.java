package rthk.prime;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import rthk.prime.node.NewsItem;

/**
 * The app's start: `mvn -q test -Dtest=StartApp` boots it from the launcher intent against the
 * stand-in server, prints the home page and saves a picture of it to target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		final HomePageFragAct home = (HomePageFragAct) TestSupport.launch().get();
		TestSupport.waitUntil(() -> home.rthkRSS != null && !home.progressDialog.isShowing());
		for (int i = 0; i < 50; i++) { // lets the box photos arrive
			Thread.sleep(40);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("Title: " + home.getSupportActionBar().getTitle());
		for (NewsItem item : home.rthkRSS.channel.items) {
			System.out.println(item.id == 0 ? "[add channel]"
					: item.title + " | " + item.description + " | " + item.getFormattedPublishTime(home));
		}
		save(home, "target/home.png");
	}

	static void save(Activity activity, String path) throws Exception {
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved " + path);
	}
}

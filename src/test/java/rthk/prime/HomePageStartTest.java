package rthk.prime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.NewsServer;

@RunWith(RobolectricTestRunner.class)
public class HomePageStartTest {

	@Test
	public void launcherIntentShowsTheHomeFeedBoxes() throws Exception {
		final HomePageFragAct home = (HomePageFragAct) TestSupport.launch().get();
		assertTrue(RuntimeEnvironment.getApplication() instanceof RTHKApplication);
		assertEquals("Daily Headlines", home.getSupportActionBar().getTitle());
		TestSupport.waitUntil(() -> home.rthkRSS != null && !home.progressDialog.isShowing());

		// The first page shows the first six saved channels, "Instant News" (id 4) first.
		View box = home.mPager.findViewById(4);
		assertEquals("Instant News", ((TextView) box.findViewById(R.id.boxtitle)).getText().toString());
		assertEquals(View.VISIBLE, box.getVisibility());
	}

	@Test
	public void aFailedFeedIsFetchedAgainASecondLater() throws Exception {
		NewsServer.start();
		NewsServer.routes.put("/scent/index_list.xml", exchange -> {
			NewsServer.routes.remove("/scent/index_list.xml");
			exchange.sendResponseHeaders(503, -1);
			exchange.close();
		});
		final HomePageFragAct home = (HomePageFragAct) TestSupport.launch().get();
		TestSupport.waitUntil(() -> !NewsServer.routes.containsKey("/scent/index_list.xml"));
		TestSupport.waitUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			return home.rthkRSS != null;
		});
	}
}

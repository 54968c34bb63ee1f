/*
 * The first request for the home index gets a 503 and removes its own route. The test waits for
 * that request, then advances the main looper 200 ms at a time until the home page has a parsed
 * feed, which can only come from a later fetch.
 */
package rthk.prime;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.NewsServer;

@RunWith(RobolectricTestRunner.class)
public class HomePageStartTest {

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

package rthk.prime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
}

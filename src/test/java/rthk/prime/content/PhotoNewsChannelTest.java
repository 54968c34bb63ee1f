/*
 * Drives the photo channel screens for home boxes 3 and 8 from end to end against NewsServer. It
 * covers the grid and its category spinner, the detail pager opened from a box, the
 * FullScreenImageViewer that the detail screen starts for a result, and the auto-play slideshow
 * that chains viewer results. The static helpers pass control from screen to screen as the
 * platform would. started() takes the intent a click produced, openItem builds the detail activity
 * from it, viewer() builds the viewer from the start-for-result request, and result() feeds the
 * viewer's result code and data back to the detail screen. FacebookChannelTest reuses openBox and
 * openItem.
 */
package rthk.prime.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static rthk.prime.TestSupport.page;
import static rthk.prime.TestSupport.text;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import rthk.prime.R;
import rthk.prime.TestSupport;
import rthk.prime.content.channel.PhotoNewsChannelFragAct;
import rthk.prime.content.detail.PhotoNewsDetailFragAct;
import rthk.prime.fullscreenviewer.FullScreenImageViewer;
import stubserver.NewsServer;

/** Photo news channels (home boxes 3 and 8), their detail pager, the full-screen viewer and the slideshow. */
@RunWith(RobolectricTestRunner.class)
public class PhotoNewsChannelTest {

	/** The intent of the activity just started; the record of earlier starts is cleared. */
	static Intent started(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Clearing drops any remaining recorded starts, so the next getNextStartedActivity call on
		// this activity sees only intents started after this point.
		shadowOf(activity).clearNextStartedActivities();
		return intent;
	}

	/** Clicks the home box with this channel id and builds the channel screen it starts. */
	static ActivityController<? extends AbstractChannelFragAct> openBox(int id) throws Exception {
		ActivityController<? extends AbstractChannelFragAct> c = TestSupport.openBox(id);
		// TestSupport.openBox only waits for the home page. The channel screen is ready for clicks
		// once its own first box, id 0, exists.
		TestSupport.waitUntil(() -> c.get().mPager.findViewById(0) != null);
		return c;
	}

	/** Clicks the channel box of this item and builds the detail screen it starts. */
	static AbstractDetailFragAct openItem(AbstractChannelFragAct act, int index, Class<? extends AbstractDetailFragAct> cls) throws Exception {
		// A box on a later page may only be built once the pager brings that page in, so the wait
		// is for the box with this index.
		TestSupport.waitUntil(() -> act.mPager.findViewById(index) != null);
		act.mPager.findViewById(index).performClick();
		AbstractDetailFragAct detail = Robolectric.buildActivity(cls, started(act)).setup().get();
		// Idling runs the work the detail screen posted, such as making its first pages, before
		// callers look up fragments with page().
		shadowOf(Looper.getMainLooper()).idle();
		return detail;
	}

	/** Builds the viewer the detail screen asked for. */
	static FullScreenImageViewer viewer(AbstractDetailFragAct detail) {
		IntentForResult req = shadowOf(detail).getNextStartedActivityForResult();
		// onActivityResult acts on request code 1 only; the last test shows that another code is
		// ignored.
		assertEquals(1, req.requestCode);
		return Robolectric.buildActivity(FullScreenImageViewer.class, req.intent).setup().get();
	}

	/** Hands the closed viewer's result back to the detail screen. */
	static void result(AbstractDetailFragAct detail, FullScreenImageViewer viewer) {
		// The viewer must have finished itself. receiveResult then hands over its result code and
		// data as if the detail screen were returning from it, and idling runs any viewer restart
		// that the result posts.
		assertTrue(viewer.isFinishing());
		shadowOf(detail).receiveResult(viewer.getIntent(), shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void photoBoxShowsGridPagesAndCategoryChoiceLoadsItsFeed() throws Exception {
		PhotoNewsChannelFragAct act = (PhotoNewsChannelFragAct) openBox(3).get();
		assertEquals(2, act.mAdapter.getCount()); // seven photos: a page of five, a page of two
		// Box 3's feed has categories, so the spinner is shown; for box 8 the next test expects it
		// gone.
		assertEquals(View.VISIBLE, act.getSpinner().getVisibility());
		assertEquals("Ferries cross the harbour as the sun comes up.", text(act.mPager.findViewById(0), R.id.title));

		act.getSpinner().setSelection(1); // "Sport"
		// Choosing entry 1 loads another feed over HTTP, so the test waits for a single page whose
		// first box shows the sport title.
		TestSupport.waitUntil(() -> act.mAdapter.getCount() == 1 && act.mPager.findViewById(0) != null
				&& "Runners set off at dawn.".equals(text(act.mPager.findViewById(0), R.id.title)));
	}

	@Test
	public void withoutCategoriesSpinnerIsHiddenAndTitleStandsInForCaption() throws Exception {
		// Box 8 has no category list. Its item 1 shows its title in the spot where a caption would
		// go.
		PhotoNewsChannelFragAct act = (PhotoNewsChannelFragAct) openBox(8).get();
		assertEquals(View.GONE, act.getSpinner().getVisibility());
		assertEquals("On location", text(act.mPager.findViewById(1), R.id.title));
	}

	@Test
	public void anImageTagWithNoClosingQuoteCountsAsNoImage() throws Exception {
		AbstractChannelFragAct act = openBox(8).get(); // item 2's description: `... <img src="http://...png`
		// The box for item 2 hides its image view, yet the detail page for that item still opens
		// and shows its title.
		assertEquals(View.GONE, act.mPager.findViewById(2).findViewById(R.id.image).getVisibility());
		assertEquals("Night shoot", text(page(openItem(act, 2, PhotoNewsDetailFragAct.class), 2), R.id.tvTitle));
	}

	@Test
	public void aFailingCategoryListIsRetriedOnlyUntilTheScreenCloses() throws Exception {
		// The server is started before the route is added. The route answers 503 with no body, so
		// every request for the category list fails.
		NewsServer.start();
		NewsServer.routes.put("/scent/ch3/categories.xml", ex -> { ex.sendResponseHeaders(503, -1); ex.close(); });
		try {
			// Counts category-list requests in NewsServer's request log. first is taken as a
			// baseline, so requests already in the log do not count.
			Callable<Long> asked = () -> NewsServer.requests.stream().filter(r -> r.endsWith("ch3/categories.xml")).count();
			long first = asked.call();
			ActivityController<? extends AbstractChannelFragAct> c = TestSupport.openBox(3);
			// Each check lets three seconds pass. The wait ends once at least two more requests
			// have arrived, which shows the screen retries after a failure.
			TestSupport.waitUntil(() -> { TestSupport.idleSeconds(3); return asked.call() >= first + 2; });
			c.get().finish();
			// The screen is taken through pause, stop and destroy in the order the platform uses
			// when it closes.
			c.pause().stop().destroy();
			// The first three seconds let any request already under way land before the count is
			// taken.
			TestSupport.idleSeconds(3);
			long closed = asked.call();
			TestSupport.idleSeconds(3);
			// No further requests may arrive once the screen is gone.
			assertEquals(closed, (long) asked.call());
		} finally {
			// Removing the route in finally gives later tests the normal category list even if an
			// assertion failed.
			NewsServer.routes.remove("/scent/ch3/categories.xml");
		}
	}

	@Test
	public void clickOpensDetailAndChannelPagerFollows() throws Exception {
		PhotoNewsChannelFragAct act = (PhotoNewsChannelFragAct) openBox(3).get();
		// Seven photos split five and two, so page 1 holds items 5 and 6; box 5 is only built once
		// that page is shown.
		act.mPager.setCurrentItem(1);
		AbstractDetailFragAct detail = openItem(act, 5, PhotoNewsDetailFragAct.class);
		// The detail pager opens on the clicked index, 5, the sixth photo.
		assertEquals(5, detail.mPager.getCurrentItem());
		View page = page(detail, 5);
		assertEquals("Lantern fair", text(page, R.id.tvTitle));
		assertEquals("Photo 6 of the day.", text(page, R.id.tvDesc));
		assertTrue(text(page, R.id.tvTime).length() > 0);
		assertEquals(View.VISIBLE, page.findViewById(R.id.imagewhiteborder).getVisibility());
		View captionSwitch = page.findViewById(R.id.dialogswitch);
		captionSwitch.performClick();
		// A click on the caption switch sets its tag to "opened".
		assertEquals("opened", captionSwitch.getTag());

		detail.mPager.setCurrentItem(4);
		shadowOf(Looper.getMainLooper()).idle();
		// The channel pager follows the detail pager: item 4 lies on grid page 0, so the grid
		// moves back to it once the looper has run.
		assertEquals(0, act.mPager.getCurrentItem());
	}

	@Test
	public void photoOpensViewerAndNextMovesDetailPager() throws Exception {
		AbstractDetailFragAct detail = openItem(openBox(3).get(), 1, PhotoNewsDetailFragAct.class);
		// Tapping the photo of item 1 starts the viewer for a result with that item's picture,
		// photo/2.png.
		page(detail, 1).findViewById(R.id.advancedImageView1).performClick();
		FullScreenImageViewer v = viewer(detail);
		assertEquals("http://media.example/photo/2.png", v.getIntent().getStringExtra("url"));
		assertEquals("Stalls open early on a busy street market.", v.getSupportActionBar().getTitle());

		TestSupport.menu(v, "Next");
		result(detail, v);
		// The "Next" result moves the detail pager to item 2, and the viewer is started again on
		// that item's picture, photo/3.png.
		assertEquals(2, detail.mPager.getCurrentItem());
		assertEquals("http://media.example/photo/3.png", viewer(detail).getIntent().getStringExtra("url"));
	}

	@Test
	public void autoPlayRunsToLastItemAndStops() throws Exception {
		PhotoNewsChannelFragAct act = (PhotoNewsChannelFragAct) openBox(3).get();
		act.mPager.setCurrentItem(1);
		// Auto play starts from the first item of the grid page being shown, page 1, so the detail
		// screen opens at item 5.
		TestSupport.menu(act, "Auto Play");
		AbstractDetailFragAct detail = Robolectric.buildActivity(PhotoNewsDetailFragAct.class, started(act)).setup().get();
		assertEquals(5, detail.mPager.getCurrentItem());
		// Item 6 is the last of seven. The first viewer closing moves the pager to 6; the second
		// leaves it at 6, hence Math.min(item, 6).
		for (int item = 6; item <= 7; item++) {
			FullScreenImageViewer v = viewer(detail);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the viewer closes itself
			result(detail, v);
			assertEquals(Math.min(item, 6), detail.mPager.getCurrentItem());
		}
		// At the last item auto play switches itself off and starts no further viewer.
		assertEquals(0, detail.auto_play);
		assertNull(shadowOf(detail).getNextStartedActivityForResult());

		// Box 8 gives its pictures as <photo>: the slideshow shows the first one.
		act = (PhotoNewsChannelFragAct) openBox(8).get();
		TestSupport.menu(act, "Auto Play");
		detail = Robolectric.buildActivity(PhotoNewsDetailFragAct.class, started(act)).setup().get();
		assertEquals("http://media.example/photo/6.png", viewer(detail).getIntent().getStringExtra("url"));
	}

	@Test
	public void viewerResultBranches() throws Exception {
		AbstractDetailFragAct detail = openItem(openBox(3).get(), 2, PhotoNewsDetailFragAct.class);
		// startFullScreen is called directly instead of tapping the photo.
		detail.startFullScreen();
		FullScreenImageViewer v = viewer(detail);
		TestSupport.menu(v, "Previous");
		result(detail, v);
		// "Previous" from item 2 moves to item 1 and leaves full_screen at 1, so the viewer is
		// started again for that item.
		assertEquals(1, detail.mPager.getCurrentItem());
		assertEquals(1, detail.full_screen);

		v = viewer(detail); // reopened on the previous photo
		// Back closes the viewer with neither next nor previous. Both flags clear, the pager stays
		// put and no viewer is started.
		v.onBackPressed();
		result(detail, v);
		assertEquals(0, detail.full_screen);
		assertEquals(0, detail.auto_play);
		assertEquals(1, detail.mPager.getCurrentItem());
		assertNull(shadowOf(detail).getNextStartedActivityForResult());

		// Another request code is ignored.
		detail.onActivityResult(2, 1, new Intent().putExtra("next", 1));
		// The call carries request code 2 with a "next" extra, and the pager does not move.
		assertEquals(1, detail.mPager.getCurrentItem());
	}
}

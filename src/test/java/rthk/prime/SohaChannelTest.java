/*
 * Drives the Soha channel, box 6 on the home page, against the stub news server. Items show three
 * to a pager page, with an action-bar spinner that follows the pager. Each box links to person,
 * logo and comics detail screens, which the tests build from the intents the clicks start. The
 * shared data in AbstractChannelFragAct.channel is edited in place to cover items with missing
 * photos, and the last test checks the paging strategy on its own.
 */
package rthk.prime;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static rthk.prime.TestSupport.currentPage;
import static rthk.prime.TestSupport.text;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Spinner;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rthk.prime.content.AbstractChannelFragAct;
import rthk.prime.content.AbstractDetailFragAct;
import rthk.prime.content.IPublishmentStrategy;
import rthk.prime.content.channel.SohaChannelFragAct;
import rthk.prime.content.detail.SohaComicsDetailFragAct;
import rthk.prime.content.detail.SohaLogoDetailFragAct;
import rthk.prime.content.detail.SohaPeopleDetailFragAct;
import rthk.prime.fullscreenviewer.FullScreenImageViewer;
import rthk.prime.node.Channel;
import rthk.prime.node.NewsItem;
import stubserver.NewsServer;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public class SohaChannelTest {

	@Rule
	public TestRule spinner = TestSupport.realSpinnerSelection();

	/** Opens the Soha box (id 6) from the home page and waits for its three pages. */
	private SohaChannelFragAct openSoha() throws Exception {
		final SohaChannelFragAct soha = TestSupport.<SohaChannelFragAct>openBox(6).get();
		// Waits for three pages and for the view tagged 1, so the boxes the tests read have been
		// built.
		TestSupport.waitUntil(() -> soha.mPager.getAdapter().getCount() == 3 && soha.mPager.findViewWithTag(1) != null);
		return soha;
	}

	@Test
	public void sohaShowsThreeAPageWithASpinnerInStepWithThePager() throws Exception {
		SohaChannelFragAct soha = openSoha();
		// The parent of the view tagged 2 is Sam Ip's box; clicks in it report news_id 1 in the
		// next test.
		View box = (View) soha.mPager.findViewWithTag(2).getParent();
		assertEquals("Sam Ip", text(box, R.id.name));
		assertEquals("The logo of Sam Ip is a tram.", text(box, R.id.logo_description));
		assertEquals("This week Sam Ip follows a tram through the market.", text(box, R.id.comics_description));
		// Each of the box's three thumbnails is requested from the stub server in its small form.
		TestSupport.waitUntil(() -> NewsServer.requests.containsAll(Arrays.asList("media.example/soha/person_s.png",
				"media.example/soha/logo_s.png", "media.example/soha/comics_s.png")));
		Spinner spinner = (Spinner) soha.getSupportActionBar().getCustomView().findViewById(R.id.spinner);
		// Nine people give nine rows, and the last, row 8, is Amy Lee.
		assertEquals(9, spinner.getCount());
		assertEquals("Amy Lee", text(spinner.getAdapter().getView(8, null, spinner), R.id.tv));
		// Selecting row 7 shows page 2, since 7 / 3 = 2; moving the pager to page 1 selects that
		// page's first row, 3.
		spinner.setSelection(7);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, soha.mPager.getCurrentItem());
		soha.mPager.setCurrentItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, spinner.getSelectedItemPosition());
		// An item with no photo keeps its row and name.
		AbstractChannelFragAct.channel.items.get(8).profile_photo = null;
		// onEntityReady is called by hand on the edited shared channel to rebuild the views.
		soha.onEntityReady(AbstractChannelFragAct.channel);
		assertEquals("Amy Lee", text(spinner.getAdapter().getView(8, null, spinner), R.id.tv));
	}

	@Test
	public void authorLogoAndComicsOpenTheirDetailsAtTheItem() throws Exception {
		SohaChannelFragAct soha = openSoha();
		View box = (View) soha.mPager.findViewWithTag(2).getParent();
		// Comics first: the People page opened after it still shows the person's own text.
		Object[][] cases = {
				{ R.id.comics_thumbnail, SohaComicsDetailFragAct.class, R.id.tvCaption, "This week Sam Ip follows a tram through the market.", "comics" },
				{ R.id.author, SohaPeopleDetailFragAct.class, R.id.tvDesc, "Sam Ip draws a weekly strip about life in the city.", "person" },
				{ R.id.logo_thumbnail, SohaLogoDetailFragAct.class, R.id.tvCaption, "The logo of Sam Ip is a tram.", "logo" } };
		// Sam Ip's comic shows even with no logo photo.
		NewsItem sam = AbstractChannelFragAct.channel.items.get(1);
		String logo = sam.logo_photo;
		// The logo photo is cleared for the first pass only; the restore at the end of each pass
		// puts it back before the People and Logo cases run.
		sam.logo_photo = null;
		for (Object[] c : cases) {
			box.findViewById((Integer) c[0]).performClick();
			Intent intent = shadowOf(soha).getNextStartedActivity();
			assertEquals(((Class<?>) c[1]).getName(), intent.getComponent().getClassName());
			assertEquals(1, intent.getIntExtra("news_id", -1));
			AbstractDetailFragAct detail = (AbstractDetailFragAct) Robolectric.buildActivity((Class<? extends Activity>) c[1], intent).setup().get();
			// The main looper runs for 200 ms so the detail page is ready before it is read.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			View page = currentPage(detail);
			assertEquals("Sam Ip", text(page, R.id.tvTitle));
			assertEquals(c[3], text(page, (Integer) c[2]));
			// The expected time comes from the same item's getFormattedPublishTime, so it agrees
			// with the screen whatever the clock reads.
			assertEquals(AbstractChannelFragAct.channel.items.get(1).getFormattedPublishTime(detail), text(page, R.id.tvTime));
			page.findViewById(R.id.advancedImageView1).performClick();
			Intent full = shadowOf(detail).getNextStartedActivity();
			assertEquals(FullScreenImageViewer.class.getName(), full.getComponent().getClassName());
			assertEquals("http://media.example/soha/" + c[4] + ".png", full.getStringExtra("url"));
			// Swiping to the fourth item moves the channel to its second page.
			((ViewPager) detail.findViewById(R.id.pager2)).setCurrentItem(3);
			assertEquals(1, soha.mPager.getCurrentItem());
			sam.logo_photo = logo;
		}
	}

	@Test
	public void sohaStrategyKeepsFullPagesOfThree() {
		Channel channel = TestSupport.channel(10);
		// The strategy is built with null, and the counting and swipe calls below run with it.
		IPublishmentStrategy strategy = new IPublishmentStrategy.SohaPublishmentStrategy(null);
		// The tenth item fills no page of its own.
		assertEquals(3, strategy.onPrepareFragments(channel));
		// Each result is the item's page minus the current page: index 2 is on page 0, giving -1;
		// index 5 is on page 1, giving 0; index 6 is on page 2, giving 1.
		assertEquals(-1, strategy.checkChannelPageSwipe(2, 1));
		assertEquals(0, strategy.checkChannelPageSwipe(5, 1));
		assertEquals(1, strategy.checkChannelPageSwipe(6, 1));
	}
}

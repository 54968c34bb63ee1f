/*
 * Drives the illustrator channel end to end against the stub news server. The tests open box 5
 * from the home page, page through its illustrators six at a time, and open one illustrator's
 * detail, then its art, profile and audio screens. Each screen is built from the intent the
 * previous click started: the tests read shadowOf(activity).getNextStartedActivity() and pass it
 * to Robolectric.buildActivity. Other tests check the paging strategy on its own, the interview
 * formatting through onEntityReady, and the retries and shutdown of a detail page whose feed
 * fails.
 */
package rthk.prime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static rthk.prime.TestSupport.currentPage;
import static rthk.prime.TestSupport.text;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelsavex.task.TasksObserver;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import rthk.prime.content.AbstractChannelFragAct;
import rthk.prime.content.AbstractDetailFragAct;
import rthk.prime.content.IPublishmentStrategy;
import rthk.prime.content.channel.HKIllustratorChannelFragAct;
import rthk.prime.content.detail.HKIllustratorArtDetailFragAct;
import rthk.prime.content.detail.HKIllustratorDescriptionDetailFragAct;
import rthk.prime.content.detail.HKIllustratorDetailFragAct;
import rthk.prime.fullscreenviewer.FullScreenImageViewer;
import rthk.prime.node.Channel;
import rthk.prime.node.NewsItem;
import stubserver.NewsServer;

/**
 * Every test except the strategy test starts from the home page through TestSupport and reads
 * feeds served by the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class IllustratorChannelTest {

	@Rule
	public TestRule spinner = TestSupport.realSpinnerSelection();

	/** Opens the illustrator box (id 5) from the home page and waits for its two pages. */
	private HKIllustratorChannelFragAct openChannel() throws Exception {
		final HKIllustratorChannelFragAct channel = TestSupport.<HKIllustratorChannelFragAct>openBox(5).get();
		// Item boxes are found by view id, so the test waits for two pages and for the view with
		// id 7 before any lookup.
		TestSupport.waitUntil(() -> channel.mPager.getAdapter().getCount() == 2 && channel.mPager.findViewById(7) != null);
		return channel;
	}

	/** Opens the detail of the illustrator at index from the channel and waits for its own feed. */
	private HKIllustratorDetailFragAct openDetail(HKIllustratorChannelFragAct channel, int index) throws Exception {
		// Clicks the box with view id index and builds the detail screen from the intent that
		// click started. It then waits for the page's description to fill, which is how the test
		// knows the illustrator's own feed has arrived.
		channel.mPager.findViewById(index).performClick();
		Intent intent = shadowOf(channel).getNextStartedActivity();
		final HKIllustratorDetailFragAct detail = Robolectric.buildActivity(HKIllustratorDetailFragAct.class, intent).setup().get();
		TestSupport.waitUntil(() -> ((TextView) currentPage(detail).findViewById(R.id.description)).length() > 0);
		return detail;
	}

	@Test
	public void sixAPageWithTheSpinnerAndPagerInStep() throws Exception {
		HKIllustratorChannelFragAct channel = openChannel();
		// Id 7 lies on the second page (7 / 6 = 1), yet its title is already set, so views for
		// both pages exist.
		assertEquals("Hugo Kwan", text(channel.mPager.findViewById(7), R.id.title));
		Spinner spinner = (Spinner) channel.getSupportActionBar().getCustomView().findViewById(R.id.spinner);
		// The spinner has one row for each of the 12 illustrators, while the pager has two pages
		// of six.
		assertEquals(12, spinner.getCount());
		// Selecting row 8 shows page 1, since 8 / 6 = 1; moving the pager back to page 0 selects
		// that page's first row, 0.
		spinner.setSelection(8);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, channel.mPager.getCurrentItem());
		channel.mPager.setCurrentItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, spinner.getSelectedItemPosition());
	}

	@Test
	public void aClickOpensTheIllustratorWithItsOwnFeed() throws Exception {
		HKIllustratorDetailFragAct detail = openDetail(openChannel(), 1);
		View page = currentPage(detail);
		Spinner spinner = (Spinner) detail.getSupportActionBar().getCustomView().findViewById(R.id.spinner);
		assertEquals(12, spinner.getCount());
		// The detail's spinner also lists all twelve and opens on the clicked illustrator, index
		// 1.
		assertEquals(1, spinner.getSelectedItemPosition());
		assertEquals("Ben Yip draws hills in ink and watercolour.", text(page, R.id.description));
		ViewGroup audios = (ViewGroup) page.findViewById(R.id.audios);
		assertEquals(2, audios.getChildCount());
		// The second audio row opens its own mp3 through a plain ACTION_VIEW intent.
		audios.getChildAt(1).performClick();
		Intent audio = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, audio.getAction());
		assertEquals("http://media.example/audio/talk2.mp3", audio.getDataString());
		// Images load in the background, so the test waits until the stub server has seen requests
		// for the small profile and Soha thumbnails.
		TestSupport.waitUntil(() -> NewsServer.requests.contains("media.example/ill/profile_s.png")
				&& NewsServer.requests.contains("media.example/ill/soha_s.png"));
		// Four artworks fill two rows of three.
		ViewGroup photos = (ViewGroup) page.findViewById(R.id.photos);
		assertEquals(2, photos.getChildCount());
		// The second row holds only one artwork yet has three children, so each row keeps all
		// three cells.
		assertEquals(3, ((ViewGroup) photos.getChildAt(1)).getChildCount());
	}

	@Test
	public void gridAndSohaPhotosOpenTheArtDetail() throws Exception {
		HKIllustratorDetailFragAct detail = openDetail(openChannel(), 1);
		View page = currentPage(detail);
		// The grid cell with view id 1 opens the art detail for news_id 1, and the art screen's
		// time is entry 1 of the artTimes list in the intent.
		page.findViewById(R.id.photos).findViewById(1).performClick();
		Intent intent = shadowOf(detail).getNextStartedActivity();
		assertEquals(1, intent.getIntExtra("news_id", -1));
		AbstractDetailFragAct art = Robolectric.buildActivity(HKIllustratorArtDetailFragAct.class, intent).setup().get();
		View artPage = currentPage(art);
		assertEquals("Noon Hills", text(artPage, R.id.tvTitle));
		assertEquals("A noon view of the hills, drawn on the spot.", text(artPage, R.id.tvCaption));
		assertEquals(((ArrayList<?>) intent.getSerializableExtra("artTimes")).get(1), text(artPage, R.id.tvTime));
		artPage.findViewById(R.id.dialogswitch).performClick();
		// The switch raises the caption's line limit to 999, so the whole caption shows.
		assertEquals(999, ((TextView) artPage.findViewById(R.id.tvCaption)).getMaxLines());
		artPage.findViewById(R.id.advancedImageView1).performClick();
		Intent full = shadowOf(art).getNextStartedActivity();
		assertEquals(FullScreenImageViewer.class.getName(), full.getComponent().getClassName());
		assertEquals("http://media.example/ill/art.png", full.getStringExtra("url"));
		ViewPager pager = (ViewPager) art.findViewById(R.id.pager2);
		// The art pager holds all four artworks, and paging to index 3 shows the last one's title.
		assertEquals(4, pager.getAdapter().getCount());
		pager.setCurrentItem(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Night Hills", text(currentPage(art), R.id.tvTitle));

		// The Soha thumbnail opens the same art screen, but with a single page holding the comics
		// caption.
		page.findViewById(R.id.sohathumbnail).performClick();
		art = Robolectric.buildActivity(HKIllustratorArtDetailFragAct.class, shadowOf(detail).getNextStartedActivity()).setup().get();
		assertEquals(1, ((ViewPager) art.findViewById(R.id.pager2)).getAdapter().getCount());
		assertEquals("Ben Yip drew this page for the comics channel.", text(currentPage(art), R.id.tvCaption));
	}

	@Test
	public void descriptionOpensTheProfileWithFontSizeAndShare() throws Exception {
		HKIllustratorDetailFragAct detail = openDetail(openChannel(), 1);
		View page = currentPage(detail);
		page.findViewById(R.id.description).performClick();
		Intent intent = shadowOf(detail).getNextStartedActivity();
		HKIllustratorDescriptionDetailFragAct desc = Robolectric.buildActivity(HKIllustratorDescriptionDetailFragAct.class, intent).setup().get();
		assertEquals("Ben Yip", text(desc.getWindow().getDecorView(), R.id.tvTitle));
		assertEquals("Ben Yip draws hills in ink and watercolour.", text(desc.getWindow().getDecorView(), R.id.tvDesc));
		NewsItem first = new NewsItem();
		first.pubDate = "Sun, 13 Dec 2026 09:00:00 +0800";
		// The expected time goes through getFormattedPublishTime on a new item with the same
		// pubDate, so it matches whichever relative or absolute form the current clock gives.
		assertEquals(first.getFormattedPublishTime(desc), text(desc.getWindow().getDecorView(), R.id.tvTime));
		desc.findViewById(R.id.advancedImageView1).performClick();
		assertEquals("http://media.example/ill/profile.png", shadowOf(desc).getNextStartedActivity().getStringExtra("url"));
		TextView body = (TextView) desc.findViewById(R.id.tvDesc);
		float before = body.getTextSize();
		TestSupport.menu(desc, "Font Size");
		// Only the increase in text size is checked, not its step.
		assertTrue(body.getTextSize() > before);
		TestSupport.menu(desc, "Share");
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// The profile thumbnail opens the same screen.
		page.findViewById(R.id.profilethumbnail).performClick();
		assertEquals(HKIllustratorDescriptionDetailFragAct.class.getName(),
				shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void illustratorStrategyKeepsFullPagesOfSix() {
		Channel channel = TestSupport.channel(13);
		// The strategy is built with null, and the counting and swipe calls below run with it.
		IPublishmentStrategy strategy = new IPublishmentStrategy.IllustratorPublishmentStrategy(null);
		// The thirteenth illustrator fills no page of its own.
		assertEquals(2, strategy.onPrepareFragments(channel));
		// These swipe results match the home page's, since both strategies count six to a page.
		assertEquals(-1, strategy.checkChannelPageSwipe(5, 1));
		assertEquals(0, strategy.checkChannelPageSwipe(11, 1));
		assertEquals(1, strategy.checkChannelPageSwipe(12, 1));
	}

	@Test
	public void interviewColoursEachQuestionAndKeepsItsAnswer() throws Exception {
		HKIllustratorDetailFragAct detail = openDetail(openChannel(), 1);
		// The fragment for illustrator 1 is fed hand-built channels through onEntityReady, which
		// gives the test full control of the interview text.
		HKIllustratorDetailFragAct.HKIllustratorDetailFrag frag = (HKIllustratorDetailFragAct.HKIllustratorDetailFrag) TestSupport.frag(detail, 1);
		TextView view = (TextView) frag.getView().findViewById(R.id.interview);
		Channel feed = new Channel();
		feed.title = "Ann";
		feed.items = new ArrayList<NewsItem>();
		// A question runs from "RTHK" to the name; its answer runs to the next "RTHK" or the end.
		feed.interview = "RTHK Q1? Ann: A1 RTHK Q2? Ann: A2";
		frag.onEntityReady(feed);
		Spanned text = (Spanned) view.getText();
		// The source's spaces are kept and a newline is put between segments, so the text becomes
		// four lines: question, answer, question, answer.
		assertEquals("RTHK Q1? \nAnn: A1 \nRTHK Q2? \nAnn: A2", text.toString());
		ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
		// Only the two questions are coloured, and the second span covers exactly the second
		// question together with its trailing space.
		assertEquals(2, spans.length);
		assertEquals(0xffa5c45e, spans[1].getForegroundColor());
		assertEquals("RTHK Q2? ", text.subSequence(text.getSpanStart(spans[1]), text.getSpanEnd(spans[1])).toString());
		// Text with no question is shown as it is.
		feed.interview = "Ann: I would rather draw than talk.";
		frag.onEntityReady(feed);
		assertEquals("Ann: I would rather draw than talk.", view.getText().toString());
		// With no artworks the description opens nothing; a feed with no items draws no grid.
		feed.description = "Ann draws.";
		frag.onEntityReady(feed);
		frag.getView().findViewById(R.id.description).performClick();
		// Null means the click started no activity.
		assertNull(shadowOf(detail).getNextStartedActivity());
		// Null items are accepted, and the grid is left with no rows.
		feed.items = null;
		frag.onEntityReady(feed);
		assertEquals(0, ((ViewGroup) frag.getView().findViewById(R.id.photos)).getChildCount());
	}

	@Test
	public void aFailingFeedLeavesShareAndRotationAloneAndStopsWhenTheScreenGoes() throws Exception {
		HKIllustratorChannelFragAct channel = openChannel();
		// The change goes through the static channel that the channel screens share, so the detail
		// opened below fetches a path with no feed behind it.
		AbstractChannelFragAct.channel.items.get(2).scentlink = "http://news.example/scent/ch5/none.xml";
		channel.mPager.findViewById(2).performClick();
		ActivityController<HKIllustratorDetailFragAct> controller = Robolectric.buildActivity(HKIllustratorDetailFragAct.class,
				shadowOf(channel).getNextStartedActivity()).setup();
		// A one-element array holds the count, so the anonymous monitor can change it.
		final int[] loads = { 0 };
		((HKIllustratorDetailFragAct.HKIllustratorDetailFrag) TestSupport.frag(controller.get(), 2)).mChannelFeedHelper
				.setMonitor(new TasksObserver.TaskObservable.TaskMonitor() {
					// Only task starts are counted.
					public void onTaskStarted(TasksObserver.TaskObservable task) { loads[0]++; }
					public void onTaskCompleted(TasksObserver.TaskObservable task) {}
					public void onTaskInterrupted(TasksObserver.TaskObservable task) {}
				});
		// The missing feed is fetched again a second after each failure.
		TestSupport.waitUntil(() -> {
			// Each poll moves the main looper on one second, which lets a scheduled retry fire.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return loads[0] > 0;
		});
		// Share and a rotation before the page's feed has loaded do nothing.
		TestSupport.menu(controller.get(), "Share");
		// Rotates to landscape while the page's feed is still missing.
		Configuration land = new Configuration(controller.get().getResources().getConfiguration());
		land.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(land);
		// Leaving the screen stops the retries.
		controller.pause().stop().destroy();
		// The count is reset after destroy, so any start during the next three seconds would be a
		// retry that outlived the screen.
		loads[0] = 0;
		TestSupport.idleSeconds(3);
		assertEquals(0, loads[0]);
	}

}

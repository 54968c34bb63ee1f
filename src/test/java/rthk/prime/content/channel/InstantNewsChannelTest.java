/*
 * Robolectric tests of the instant-news channel screen. Each test opens the channel from its
 * home-page box through openChannel and waits for the feed from the local news server, then checks
 * the spinner, the pager pages, refresh, or the detail screen reached through openDetail. The item
 * list is read through the static InstantNewsChannelFragAct.channel, so checks on it see whichever
 * category was loaded last. Robolectric records started activities without launching them, so the
 * detail activity is built by hand from the intent the channel fired.
 */
package rthk.prime.content.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static rthk.prime.TestSupport.page;
import static rthk.prime.TestSupport.text;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import rthk.prime.R;
import rthk.prime.TestSupport;
import rthk.prime.content.AbstractDetailFragAct;
import rthk.prime.content.detail.InstantNewsDetailFragAct;
import rthk.prime.fullscreenviewer.FullScreenImageViewer;
import rthk.prime.readedindicatormanager.ReadedIndicaotrManager;
import rthk.prime.widget.AutoCropTextView;
import stubserver.NewsServer;

@RunWith(RobolectricTestRunner.class)
public class InstantNewsChannelTest {

	/** Clicks the "Instant News" box on the home page and waits for its headlines and first category. */
	private ActivityController<InstantNewsChannelFragAct> openChannel() throws Exception {
		// Box 4 on the home page is the instant-news channel. The wait needs both a first pager
		// page and item 101 at the head of the list, so the pager and the feed have both arrived.
		ActivityController<InstantNewsChannelFragAct> controller = TestSupport.openBox(4);
		final InstantNewsChannelFragAct channel = controller.get();
		TestSupport.waitUntil(() -> channel.mPager.findViewById(0) != null
				&& InstantNewsChannelFragAct.channel.items.get(0).id == 101);
		return controller;
	}

	/** Clicks the channel box of the item at this index and starts the detail screen it asks for. */
	private AbstractDetailFragAct openDetail(InstantNewsChannelFragAct channel, int index) {
		channel.mPager.findViewById(index).performClick();
		// Robolectric only records the intent; the next lines check it and then launch the detail
		// activity from it.
		Intent intent = shadowOf(channel).getNextStartedActivity();
		// The channel passes the clicked page index as news_id, so index 4 must come back as 4.
		assertEquals(index, intent.getIntExtra("news_id", -1));
		return Robolectric.buildActivity(InstantNewsDetailFragAct.class, intent).setup().get();
	}

	@Test
	public void boxOpensChannelWithCategoriesHeadlinesAndPages() throws Exception {
		InstantNewsChannelFragAct channel = openChannel().get();
		assertEquals("Instant News", channel.getSupportActionBar().getTitle());
		assertEquals("All News ", channel.getSpinner().getAdapter().getItem(0));
		assertEquals("Local", channel.getSpinner().getAdapter().getItem(1));
		// The chosen name is light, so it reads on the black action bar.
		int label = ((TextView) channel.getSpinner().getAdapter().getView(0, null, channel.getSpinner())).getCurrentTextColor();
		// Color.red above 0xc0 means a red channel over 192 of 255; the hex colour string is the
		// failure message.
		assertTrue(Integer.toHexString(label), Color.red(label) > 0xc0);
		// There are 14 feed items but only 4 pager pages, so the pager does not hold one page per
		// item.
		assertEquals(14, InstantNewsChannelFragAct.channel.items.size());
		assertEquals(4, channel.mPager.getAdapter().getCount());

		View first = channel.mPager.findViewById(0);
		assertEquals("Typhoon signal raised", text(first, R.id.title));
		// Pages 0 and 1 carry the headline marker and page 2 does not, so headlines come ahead of
		// the ordinary entries.
		assertEquals(View.VISIBLE, first.findViewById(R.id.headlineindicator).getVisibility());
		assertEquals(View.VISIBLE, channel.mPager.findViewById(1).findViewById(R.id.headlineindicator).getVisibility());
		View third = channel.mPager.findViewById(2);
		assertEquals(View.GONE, third.findViewById(R.id.headlineindicator).getVisibility());
		assertTrue(third.findViewById(R.id.desc) instanceof AutoCropTextView);
		assertTrue(text(third, R.id.desc).startsWith("Crews worked through the night."));
		assertTrue(text(third, R.id.time), text(third, R.id.time).endsWith(" | All News"));
	}

	@Test
	public void spinnerLoadsAnotherCategory() throws Exception {
		final InstantNewsChannelFragAct channel = openChannel().get();
		channel.getSpinner().setSelection(1);
		// Selecting index 1 fetches another feed; item 21 at the head shows that the static list
		// has been replaced.
		TestSupport.waitUntil(() -> InstantNewsChannelFragAct.channel.items.get(0).id == 21);
		assertEquals(5, InstantNewsChannelFragAct.channel.items.size());
		// The wait runs again because the pager is rebuilt after the list changes, so the old
		// first page cannot be relied on.
		TestSupport.waitUntil(() -> channel.mPager.findViewById(0) != null);
		View first = channel.mPager.findViewById(0);
		assertEquals("Local story 21", text(first, R.id.title));
		// The first page of the new category has no headline marker.
		assertEquals(View.GONE, first.findViewById(R.id.headlineindicator).getVisibility());
	}

	@Test
	public void refreshReloadsBothFeedsFromTheNetwork() throws Exception {
		final InstantNewsChannelFragAct channel = openChannel().get();
		// Clearing the request log lets the wait see only the requests that the refresh makes.
		NewsServer.requests.clear();
		TestSupport.menu(channel, "Refresh");
		// Both the headline feed and the list feed must be fetched again and the progress dialog
		// must be gone; item 101 on top shows the same data was reloaded.
		TestSupport.waitUntil(() -> NewsServer.requests.contains("news.example/scent/ch4/head.xml")
				&& NewsServer.requests.contains("news.example/scent/ch4/list.xml") && !channel.progressDialog.isShowing());
		assertEquals(101, InstantNewsChannelFragAct.channel.items.get(0).id);
	}

	@Test
	public void clickOpensDetailMarksReadAndDetailSwipeMovesChannelPager() throws Exception {
		ActivityController<InstantNewsChannelFragAct> controller = openChannel();
		InstantNewsChannelFragAct channel = controller.get();
		AbstractDetailFragAct detail = openDetail(channel, 4);
		assertEquals(4, ((ViewPager) detail.findViewById(R.id.pager2)).getCurrentItem());
		// Opening index 4 records read mark 3, both in the manager's set and in the saved
		// readedList string.
		assertTrue(ReadedIndicaotrManager.getInstance().getReadedPreference().contains(3));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(channel).getString("readedList", "").contains("3"));

		// Cycling the channel through stop and restart makes it redraw its pages from the saved
		// read marks.
		controller.pause().stop().restart().start().resume();
		assertEquals(View.INVISIBLE, channel.mPager.findViewById(4).findViewById(R.id.readedindicator).getVisibility());
		assertEquals(View.VISIBLE, channel.mPager.findViewById(3).findViewById(R.id.readedindicator).getVisibility());

		((ViewPager) detail.findViewById(R.id.pager2)).setCurrentItem(5);
		// Swiping the detail pager to item 5 moves the channel pager to its page 1.
		assertEquals(1, channel.mPager.getCurrentItem());
	}

	@Test
	public void detailPageShowsItemAndImageOpensFullScreen() throws Exception {
		AbstractDetailFragAct detail = openDetail(openChannel().get(), 2);
		// Draining the main looper lets posted layout work fill the detail page before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		View page = page(detail, 2);
		assertEquals("Hill fire put out", text(page, R.id.tvTitle));
		assertEquals("Crews worked through the night.  The trails stay closed.", text(page, R.id.tvDesc));
		assertTrue(text(page, R.id.tvTime).length() > 0);
		TextView caption = (TextView) page.findViewById(R.id.tvCaption);
		assertTrue(caption.getText().toString().startsWith("Firemen on the ridge"));
		page.findViewById(R.id.dialogswitch).performClick();
		// The switch tags itself "opened" and raises the caption's line limit to 999; a second
		// click puts it back to one line.
		assertEquals("opened", page.findViewById(R.id.dialogswitch).getTag());
		assertEquals(999, caption.getMaxLines());
		page.findViewById(R.id.dialogswitch).performClick();
		assertEquals(1, caption.getMaxLines());

		page.findViewById(R.id.advancedImageView1).performClick();
		Intent full = shadowOf(detail).getNextStartedActivity();
		assertEquals(FullScreenImageViewer.class.getName(), full.getComponent().getClassName());
		// The image click starts the full-screen viewer with the image URL of item 2.
		assertEquals("http://media.example/ch4/fire.png", full.getStringExtra("url"));
		// The next item has no <img> in its description: its photo is the image.
		assertEquals("http://media.example/ch4/harbour.png", InstantNewsChannelFragAct.channel.items.get(3).image);
	}

	@Test
	public void fontSizeMenuCyclesDetailTextSizes() throws Exception {
		AbstractDetailFragAct detail = openDetail(openChannel().get(), 2);
		TextView desc = (TextView) page(detail, 2).findViewById(R.id.tvDesc);
		// Text sizes are in pixels; dividing by scaledDensity gives sp, compared within 0.01.
		float sp = detail.getResources().getDisplayMetrics().scaledDensity;
		assertEquals(14, desc.getTextSize() / sp, 0.01);
		int[] cycle = {16, 18, 14};
		// Each Font Size press steps the description 14 → 16 → 18 and back to 14, with the title
		// 10 sp larger each time, e.g. 26 sp beside 16.
		for (int size : cycle) {
			TestSupport.menu(detail, "Font Size");
			assertEquals(size, desc.getTextSize() / sp, 0.01);
			assertEquals(size + 10, ((TextView) page(detail, 2).findViewById(R.id.tvTitle)).getTextSize() / sp, 0.01);
		}
	}
}

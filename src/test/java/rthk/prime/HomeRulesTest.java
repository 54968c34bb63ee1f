/*
 * Checks the home-page rules with Robolectric. It covers how ChannelManager reorders, filters and
 * de-duplicates a feed, and how the home strategy splits items into pages of six. It also checks
 * how a NewsItem turns its two date fields into a shown time, when resuming the home screen
 * fetches again, and where links in the About dialog go. The static helpers build channels and
 * items in memory, while the last two tests drive a launched HomePageFragAct through its main
 * looper.
 */
package rthk.prime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import rthk.prime.channelmanager.ChannelManager;
import rthk.prime.content.AbstractChannelFrag;
import rthk.prime.content.IPublishmentStrategy;
import rthk.prime.node.Channel;
import rthk.prime.node.NewsItem;
import rthk.prime.node.RSS;

/** Rules the home page rests on. */
@RunWith(RobolectricTestRunner.class)
public class HomeRulesTest {

	/**
	 * Builds a channel whose items carry only the given ids, in order; with no ids the item list
	 * is empty but not null, which the paging test's zero case relies on.
	 */
	static Channel channel(int... ids) {
		Channel channel = new Channel();
		channel.items = new ArrayList<NewsItem>();
		for (int id : ids) {
			NewsItem item = new NewsItem();
			item.id = id;
			channel.items.add(item);
		}
		return channel;
	}

	/**
	 * Reads the ids back in channel order, so a reordered feed can be compared with a plain list.
	 */
	static List<Integer> ids(Channel channel) {
		List<Integer> ids = new ArrayList<Integer>();
		for (NewsItem item : channel.items) ids.add(item.id);
		return ids;
	}

	@Test
	public void channelManagerOrdersFiltersAndDropsDuplicates() {
		ChannelManager manager = ChannelManager.getInstance();
		RSS rss = new RSS();
		rss.channel = channel(1, 2, 3, 4, 5, 6, 7, 8, 9, 10);
		// Ten items go in and nine come out, in the order 4, 2, 3, 1, 7, 9, 5, 6, 8, so item 10 is
		// dropped; the same RSS object is returned with its channel changed in place.
		assertSame(rss, manager.processRSS(rss));
		assertEquals(Arrays.asList(4, 2, 3, 1, 7, 9, 5, 6, 8), ids(rss.channel));

		// The first occurrence of each id is kept in its original place: 4, 2, 4 gives 4, 2, and
		// 4, 4, 4 gives a single 4.
		assertEquals(Arrays.asList(4, 2), manager.removeDuplicateChannel(new ArrayList<Integer>(Arrays.asList(4, 2, 4))));
		assertEquals(Arrays.asList(4), manager.removeDuplicateChannel(new ArrayList<Integer>(Arrays.asList(4, 4, 4))));
	}

	@Test
	public void homePagingRoundsUpSixAPageAndClipsTheLastPage() {
		IPublishmentStrategy strategy = new IPublishmentStrategy.HomePagePublishmentStrategy(
				Robolectric.buildActivity(HomePageFragAct.class).get());
		// Pages round up: 12 items make 2 full pages, and a 13th item makes a third page of its
		// own.
		assertEquals(0, strategy.onPrepareFragments(channel()));
		assertEquals(2, strategy.onPrepareFragments(channel(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12)));
		assertEquals(3, strategy.onPrepareFragments(channel(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13)));
		// Page 2 starts at index 12 (2 × 6) and is clipped to the one remaining item.
		AbstractChannelFrag last = strategy.onConstructChannelFragByNewsItem(2);
		assertEquals(R.layout.homepage, last.getArguments().getInt("mTempId"));
		assertEquals(12, last.getArguments().getInt("startIndex"));
		assertEquals(1, last.getArguments().getParcelableArrayList("mNewsItems").size());
		// With six per page, each result is the page of the item index minus the current page:
		// index 5 is on page 0, giving -1; index 11 is on page 1, giving 0; index 12 is on page 2,
		// giving 1.
		assertEquals(-1, strategy.checkChannelPageSwipe(5, 1));
		assertEquals(0, strategy.checkChannelPageSwipe(11, 1));
		assertEquals(1, strategy.checkChannelPageSwipe(12, 1));
	}

	/**
	 * Fills both date fields and returns the text the item shows; a ParseException from the item
	 * passes straight through to the caller.
	 */
	static String time(String pubdate, String pubDate) throws ParseException {
		NewsItem item = new NewsItem();
		item.pubdate = pubdate;
		item.pubDate = pubDate;
		return item.getFormattedPublishTime(RuntimeEnvironment.getApplication());
	}

	/**
	 * A negative ms gives a moment in the future.
	 */
	static Date ago(long ms) {
		return new Date(System.currentTimeMillis() - ms);
	}

	@Test
	public void publishTimeReadsBothFieldsAndFormatsAndPicksAgoOrDate() throws Exception {
		SimpleDateFormat plain = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		SimpleDateFormat rfc = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
		SimpleDateFormat zoned = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss  Z", Locale.ENGLISH);
		SimpleDateFormat shown = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
		long minute = 60000, hour = 60 * minute;

		// The regex accepts 30 or 31 because the clock can tick between building the date and
		// formatting it.
		assertTrue(time(plain.format(ago(30000)), null).matches("3[01] seconds ago"));
		// When pubdate is set, an unparseable pubDate raises no error, and 5 min 30 s reads as 5
		// minutes.
		assertEquals("5 minutes ago", time(plain.format(ago(5 * minute + 30000)), "not a date"));
		// Ninety minutes is truncated to whole hours, and the unit stays plural.
		assertEquals("1 hours ago", time(plain.format(ago(90 * minute)), null));
		// Here only pubDate is set; the spaces around the RFC-style string are accepted, and 23 h
		// 1 min gives 23 hours.
		assertEquals("23 hours ago", time(null, " " + rfc.format(ago(23 * hour + minute)) + " "));
		assertEquals("3 hours ago", time(null, zoned.format(ago(3 * hour + minute))));
		// Two days back or one hour ahead, the text falls back to the date and time to the minute.
		Date old = ago(48 * hour), future = ago(-hour);
		assertEquals(shown.format(old), time(plain.format(old), null));
		assertEquals(shown.format(future), time(plain.format(future), null));
		assertNull(time(null, null));
		// Text in no known format raises ParseException in either field; fail is reached only if
		// nothing was thrown.
		for (String[] bad : new String[][] { { "yesterday", null }, { null, "soon" } }) {
			try {
				time(bad[0], bad[1]);
				fail("parsed " + Arrays.toString(bad));
			} catch (ParseException expected) {
			}
		}
	}

	@Test
	public void autoRefreshSkipsWithinFiveMinutesOrWhenOff() throws Exception {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		long recent = System.currentTimeMillis() - 60000;
		// Auto refresh is on and the last refresh was one minute ago, which is inside the
		// five-minute window.
		pref.edit().putBoolean("autoRefresh", true).putLong("lastRefresh", recent).commit();
		ActivityController<? extends Activity> controller = TestSupport.launch();
		final HomePageFragAct home = (HomePageFragAct) controller.get();
		for (int pass = 0; pass < 2; pass++) {
			// Each pass waits for the current load to settle, then idles five seconds. No dialog
			// appears and rthkRSS stays the same object, so nothing was fetched again.
			TestSupport.waitUntil(() -> home.rthkRSS != null && !home.progressDialog.isShowing());
			Object shown = home.rthkRSS;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			assertFalse(home.progressDialog.isShowing());
			assertSame(shown, home.rthkRSS);
			assertEquals(pass == 0 ? recent : 0, pref.getLong("lastRefresh", 0));
			// The second pass turns auto refresh off and clears lastRefresh, so a stale time is
			// still skipped; pause then resume runs the resume path again.
			pref.edit().putBoolean("autoRefresh", false).putLong("lastRefresh", 0).commit();
			controller.pause().resume();
		}
	}

	@Test
	public void aboutPageSendsMailtoLinksToAChooserAndLoadsOtherLinks() throws Exception {
		HomePageFragAct home = HomePageTest.start();
		TestSupport.menu(home, "About");
		WebView web = (WebView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.webview);
		WebViewClient client = shadowOf(web).getWebViewClient();
		// A mailto link is handled by the client, which returns true. It starts a chooser wrapping
		// a send intent whose recipient list is the address after mailto:.
		assertTrue(client.shouldOverrideUrlLoading(web, "mailto:webmaster@news.example"));
		Intent chooser = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] { "webmaster@news.example" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// Any other link is also handled by the client, which loads it into the same web view.
		assertTrue(client.shouldOverrideUrlLoading(web, "http://news.example/scent/index_list.xml"));
		assertEquals("http://news.example/scent/index_list.xml", shadowOf(web).getLastLoadedUrl());
	}
}

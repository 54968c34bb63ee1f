/*
 * Runs three checks that build their inputs by hand instead of loading a feed. The first covers
 * the page templates and swipe answers of InstantNewsPublishmentStrategy. The second covers the
 * read list kept by ReadedIndicaotrManager, and the third the font size index stored by
 * FontSizeManager.
 */
package rthk.prime.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rthk.prime.R;
import rthk.prime.TestSupport;
import rthk.prime.content.channel.InstantNewsChannelFragAct;
import rthk.prime.fontsizemanager.FontSizeManager;
import rthk.prime.node.Channel;
import rthk.prime.node.NewsItem;
import rthk.prime.readedindicatormanager.ReadedIndicaotrManager;

@RunWith(RobolectricTestRunner.class)
public class InstantNewsRulesTest {

	@Test
	public void instantNewsPagesFollowTemplatesAndSwipeChecks() {
		// The first five are large anyway; then S L S L | L S S S S | S L L L | L L S, L by image or a long description.
		String kinds = "SSSSSSLSLLSSSSSLLLLLS";
		Channel channel = new Channel();
		channel.items = new ArrayList<NewsItem>();
		for (int i = 0; i < kinds.length(); i++) {
			NewsItem item = new NewsItem();
			item.description = "short";
			if (kinds.charAt(i) == 'L') {
				// Large items alternate in how they are made large: an even index gets an image
				// and an odd index gets a 501-character description, so both rules are exercised.
				if (i % 2 == 0) item.image = "http://media.example/ch4/market.png";
				else item.description = new String(new char[501]);
			}
			channel.items.add(item);
		}
		IPublishmentStrategy strategy = new IPublishmentStrategy.InstantNewsPublishmentStrategy(
				Robolectric.buildActivity(InstantNewsChannelFragAct.class).get());
		// onPrepareFragments returns the page count: the first page plus four template pages makes
		// 5.
		assertEquals(5, strategy.onPrepareFragments(channel));
		assertEquals(1, channel.items.get(0).size);
		// Each row holds a layout id, the start index and the item count. The rows tile indexes 0
		// to 20 with no gap: 0+5=5, 5+4=9, 9+5=14, 14+4=18, and 18+3=21 items.
		int[][] pages = { { R.layout.instantnewsfirstpage, 0, 5 }, { R.layout.llss, 5, 4 },
				{ R.layout.lssss, 9, 5 }, { R.layout.llls, 14, 4 }, { R.layout.instantchannel_last, 18, 3 } };
		for (int p = 0; p < pages.length; p++) {
			// A page's slice of the channel travels in its fragment arguments under "mTempId",
			// "startIndex" and "mNewsItems".
			AbstractChannelFrag frag = strategy.onConstructChannelFragByNewsItem(p);
			assertEquals(pages[p][0], frag.getArguments().getInt("mTempId"));
			assertEquals(pages[p][1], frag.getArguments().getInt("startIndex"));
			assertEquals(pages[p][2], frag.getArguments().getParcelableArrayList("mNewsItems").size());
		}
		// The arguments are (item, current page). Item 4 lies on page 0, before page 1, so the
		// answer is -1. Item 8 lies on page 1 itself, giving 0. Item 9 opens page 2, giving 1.
		assertEquals(-1, strategy.checkChannelPageSwipe(4, 1));
		assertEquals(0, strategy.checkChannelPageSwipe(8, 1));
		assertEquals(1, strategy.checkChannelPageSwipe(9, 1));

		// A channel under five items is one short first page; an item with no description is small.
		assertEquals(1, strategy.onPrepareFragments(TestSupport.channel(3)));
		// With three items, the single first page holds all three rather than a fixed five.
		assertEquals(3, strategy.onConstructChannelFragByNewsItem(0).getArguments().getParcelableArrayList("mNewsItems").size());
		// Six blank items make five on the first page and one left over, so two pages.
		assertEquals(2, strategy.onPrepareFragments(TestSupport.channel(6)));
	}

	@Test
	public void readItemsAreSavedWithoutDuplicatesAndKeepTheNewestHundred() {
		Context app = RuntimeEnvironment.getApplication();
		ReadedIndicaotrManager readed = ReadedIndicaotrManager.getInstance();
		readed.addReaded(7);
		readed.addReaded(8);
		// Adding 7 a second time must not store a duplicate.
		readed.addReaded(7);
		// A fresh manager initialised from the app reads back [7, 8] in the order they were added,
		// which shows the list is saved and not only kept in memory.
		ReadedIndicaotrManager again = new ReadedIndicaotrManager();
		again.initialize(app);
		assertEquals(Arrays.asList(7, 8), again.getReadedPreference());

		// Ids 100 to 198 are 99 more adds. Together with 7 and 8 that is 101 distinct ids, so one
		// must go: the oldest, 7, leaving 8 at the front and a size of 100.
		for (int id = 100; id < 199; id++) {
			readed.addReaded(id);
		}
		assertEquals(100, readed.getReadedPreference().size());
		assertEquals(8, (int) readed.getReadedPreference().get(0));
		assertFalse(readed.getReadedPreference().contains(7));
	}

	@Test
	public void fontSizeMapsIndexes() {
		Context app = RuntimeEnvironment.getApplication();
		// On fresh app state the stored index is 0.
		assertEquals(0, FontSizeManager.getFontSize(app));
		FontSizeManager.changeFontSize(app, 2);
		assertEquals(2, FontSizeManager.getFontSize(app));
		FontSizeManager.changeFontSize(app, 1);
		// An index of 5 does not replace the stored 1.
		FontSizeManager.changeFontSize(app, 5);
		assertEquals(1, FontSizeManager.getFontSize(app));
	}
}

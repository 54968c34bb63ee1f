/*
 * Checks how ThumbnailPublishmentStrategy cuts blank channels of a given length into grid pages.
 * It reads each page's layout resource name and fragSize back from the fragment arguments. Type 1
 * and type 0 walk the templates in different fixed orders. The last test uses the strategy that
 * pages() leaves in the field to check checkChannelPageSwipe.
 */
package rthk.prime.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rthk.prime.TestSupport;
import rthk.prime.content.channel.PhotoNewsChannelFragAct;
import rthk.prime.node.Channel;

/** How ThumbnailPublishmentStrategy cuts a channel into grid pages (type 0 video set, 1 photo set). */
@RunWith(RobolectricTestRunner.class)
public class ThumbnailPublishmentStrategyTest {

	/**
	 * Each pages() call sets this field, so a test can then query the strategy it last built.
	 */
	IPublishmentStrategy strategy;

	/** Layout name and item count of each page, e.g. "a1:5 c1:2". */
	String pages(int type, int items) {
		// Each call builds a new activity and strategy, so no page state carries over from an
		// earlier call.
		PhotoNewsChannelFragAct act = Robolectric.buildActivity(PhotoNewsChannelFragAct.class).setup().get();
		strategy = new IPublishmentStrategy.ThumbnailPublishmentStrategy(act, type);
		Channel channel = TestSupport.channel(items);
		StringBuilder s = new StringBuilder();
		// This runs before any page is built, and its return value bounds the loop.
		int count = strategy.onPrepareFragments(channel);
		for (int p = 0; p < count; p++) {
			Bundle arg = strategy.onConstructChannelFragByNewsItem(p).getArguments();
			s.append(p == 0 ? "" : " ").append(act.getResources().getResourceEntryName(arg.getInt("mTempId")))
					.append(':').append(arg.getInt("fragSize"));
		}
		return s.toString();
	}

	@Test
	public void templateSetsFollowTheFixedOrder() {
		// For 30 items the photo set uses its full order: 5+4+3+2+5+5+6 = 30.
		assertEquals("a1:5 a3:4 c2:3 c1:2 a2:5 a4:5 c4:6", pages(1, 30));
		// For 29 items, 24 are placed by the first six templates. The five left cannot fill c4's
		// six, so they become c3:4 and c0:1.
		assertEquals("a1:5 a3:4 c2:3 c1:2 a2:5 a4:5 c3:4 c0:1", pages(1, 29)); // five left skip c4
		// The video set takes its templates in another order: 5+4+2+1+5+5+4+3 = 29.
		assertEquals("a1:5 a3:4 c1:2 c0:1 a2:5 a4:5 c3:4 c2:3", pages(0, 29));
	}

	@Test
	public void sixLeftMakeOneSixBoxPageOnlyInThePhotoSet() {
		assertEquals("c4:6", pages(1, 6));
		// The video set has no six-box page, so six items become a five-box page plus one.
		assertEquals("a1:5 c0:1", pages(0, 6));
	}

	@Test
	public void tailsUnderFiveGetTheirOwnLayouts() {
		assertEquals("c0:1", pages(1, 1));
		assertEquals("c1:2", pages(0, 2));
		assertEquals("a1:5 c2:3", pages(1, 8));
		String four = pages(0, 4);
		// Either four-box layout is accepted for four items.
		assertTrue(four, four.equals("a3:4") || four.equals("c3:4"));
	}

	@Test
	public void checkChannelPageSwipeTellsWhichWayTheItemLies() {
		pages(1, 7); // a1 holds items 0-4, c1 items 5-6
		// The answer is 0 when the item lies on the current page, 1 when it lies on a later page
		// and -1 when it lies on an earlier one.
		assertEquals(0, strategy.checkChannelPageSwipe(4, 0));
		assertEquals(1, strategy.checkChannelPageSwipe(5, 0));
		assertEquals(-1, strategy.checkChannelPageSwipe(4, 1));
		assertEquals(0, strategy.checkChannelPageSwipe(6, 1));
	}
}

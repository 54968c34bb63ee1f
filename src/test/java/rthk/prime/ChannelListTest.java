/*
 * Each test launches the home page through HomePageTest.start, takes the Intent fired by a box
 * click or a long-press option, and builds that list activity from it with Robolectric. Rows are
 * made fresh from the list adapter and read through their name view. The order the lists save is
 * read back from the channelList preference string.
 */
package rthk.prime;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.sun.net.httpserver.HttpHandler;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import rthk.prime.channelmanager.AddNewChannelListAct;
import rthk.prime.channelmanager.DragAndDropListActivity;
import stubserver.NewsServer;

/** The add-channel list and the reorder list, started as the home page starts them. */
@RunWith(RobolectricTestRunner.class)
public class ChannelListTest {

	/**
	 * A null convertView makes the adapter build a new row, so the row shows the adapter's data as
	 * it is now.
	 */
	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	static String name(ListView list, int position) {
		return ((TextView) row(list, position).findViewById(R.id.name)).getText().toString();
	}

	static String saved(android.content.Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c).getString("channelList", "");
	}

	@Test
	public void addChannelListShowsGroupsAndTheAddButtonSavesTheChannel() throws Exception {
		HomePageFragAct home = HomePageTest.start();
		// Box id 0 is the add box; its click fires the intent read on the next line.
		home.mPager.findViewById(0).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		final AddNewChannelListAct add = Robolectric.buildActivity(AddNewChannelListAct.class, intent).setup().get();
		// The adapter is set only after the list's feed loads, so rows can be read only after
		// this.
		TestSupport.waitUntil(() -> add.getListAdapter() != null);
		ListView list = add.getListView();
		assertEquals(12, list.getAdapter().getCount());
		assertEquals("News", name(list, 0));
		// The News row and the Instant News row, whose id 4 is already saved, hide the add button;
		// News Blog, which is not yet saved, shows it.
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.ibAddChannel).getVisibility());
		assertEquals("Instant News", name(list, 1));
		assertEquals(View.GONE, row(list, 1).findViewById(R.id.ibAddChannel).getVisibility());
		assertEquals("News Blog", name(list, 4));
		View addButton = row(list, 4).findViewById(R.id.ibAddChannel);
		assertEquals(View.VISIBLE, addButton.getVisibility());
		addButton.performClick();
		// The click appends the id of News Blog, 10, after the nine saved ids, and a freshly built
		// row 4 then hides the button.
		assertEquals("[4,2,3,1,7,9,5,6,8,10]", saved(add));
		assertEquals(View.GONE, row(list, 4).findViewById(R.id.ibAddChannel).getVisibility());
	}

	@Test
	public void reorderListMovesDeletesSavesOnPauseAndAddsChannels() throws Exception {
		HomePageFragAct home = HomePageTest.start();
		// Option 1 of the long-press dialog on box 4 starts the reorder list.
		HomePageTest.manage(home, 4, 1);
		Intent intent = shadowOf(home).getNextStartedActivity();
		ActivityController<DragAndDropListActivity> controller = Robolectric.buildActivity(DragAndDropListActivity.class, intent).setup();
		final DragAndDropListActivity drag = controller.get();
		TestSupport.waitUntil(() -> drag.getListAdapter() != null && !drag.progressDialog.isShowing());
		DragSortListView list = (DragSortListView) drag.getListView();
		ListAdapter adapter = drag.getListAdapter();
		// Nine rows for the nine saved channels; the add box 0 gets no row.
		assertEquals(9, adapter.getCount());
		assertEquals("Instant News", name(list, 0));
		assertEquals("Programme Photos", name(list, 8));

		// Moving Instant News from 0 to 2 gives 2,3,4,...; deleting the last row, Programme Photos
		// (id 8), leaves eight rows.
		list.moveItem(0, 2);
		assertEquals("Instant News", name(list, 2));
		row(list, 8).findViewById(R.id.delete).performClick();
		assertEquals(8, adapter.getCount());
		// The new order is saved when the activity pauses, with the move and the deletion applied
		// together.
		controller.pause();
		assertEquals("[2,3,4,1,7,9,5,6]", saved(drag));

		controller.resume();
		TestSupport.menu(drag, "Add Channel");
		assertEquals(AddNewChannelListAct.class.getName(), shadowOf(drag).getNextStartedActivity().getComponent().getClassName());
	}

	/** While their feed fails, both lists fetch it again and again; once closed, neither does. */
	@Test
	public void bothListsStopFetchingAFailingFeedOnceClosed() throws Exception {
		HomePageFragAct home = HomePageTest.start();
		final AtomicInteger fetches = new AtomicInteger();
		HttpHandler fail = e -> {
			fetches.incrementAndGet();
			e.sendResponseHeaders(404, -1);
			e.close();
		};
		// Both group index routes answer 404 and count each request; the finally block removes
		// them, so the shared routes map holds no failing route once this test ends.
		NewsServer.routes.put("/myfiles/app/groupIndex.xml", fail);
		NewsServer.routes.put("/myfiles/channel/groupIndex.xml", fail);
		try {
			HomePageTest.manage(home, 4, 1);
			ActivityController<?> drag = Robolectric.buildActivity(DragAndDropListActivity.class, shadowOf(home).getNextStartedActivity()).setup();
			home.mPager.findViewById(0).performClick();
			ActivityController<?> add = Robolectric.buildActivity(AddNewChannelListAct.class, shadowOf(home).getNextStartedActivity()).setup();
			TestSupport.idleSeconds(2);
			drag.pause().stop().destroy();
			add.pause().stop().destroy();
			// One more second lets any fetches still under way finish before the count is taken;
			// the three seconds after that must add no request.
			TestSupport.idleSeconds(1);
			int asked = fetches.get();
			TestSupport.idleSeconds(3);
			assertEquals(asked, fetches.get());
		} finally {
			NewsServer.routes.remove("/myfiles/app/groupIndex.xml");
			NewsServer.routes.remove("/myfiles/channel/groupIndex.xml");
		}
	}
}

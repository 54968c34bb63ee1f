/*
 * The tests drive a launched HomePageFragAct. start waits until it has a parsed feed and its
 * progress dialog is closed, page reads back which boxes a pager page shows, and manage
 * long-presses a box and picks an option; ChannelListTest reuses start and manage. Boxes are found
 * by channel id, with 0 as the add box, and each expected order is checked against both the pages
 * and the channelList preference.
 */
package rthk.prime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import rthk.prime.channelmanager.AddNewChannelListAct;
import rthk.prime.channelmanager.ChannelManager;
import rthk.prime.channelmanager.DragAndDropListActivity;
import rthk.prime.content.channel.FacebookChannelFragAct;
import rthk.prime.content.channel.HKIllustratorChannelFragAct;
import rthk.prime.content.channel.InstantNewsChannelFragAct;
import rthk.prime.content.channel.PhotoNewsChannelFragAct;
import rthk.prime.content.channel.PodcastChannelFragAct;
import rthk.prime.content.channel.SohaChannelFragAct;

/** The home page: its boxes, menu, auto refresh, box clicks and long press, each from the launcher intent. */
@RunWith(RobolectricTestRunner.class)
public class HomePageTest {

	/** The refresh flag is static: each test starts and leaves it as a fresh process has it. */
	@Before
	@After
	public void noRefreshAskedFor() {
		// The Refresh menu test sets this flag to true.
		HomePageFragAct.shouldRefreshNextAct = false;
	}

	static HomePageFragAct start() throws Exception {
		final HomePageFragAct home = (HomePageFragAct) TestSupport.launch().get();
		// Waiting for the progress dialog to close as well means the load has finished before any
		// test reads boxes.
		TestSupport.waitUntil(() -> home.rthkRSS != null && !home.progressDialog.isShowing());
		return home;
	}

	/** Ids of the boxes of the page that holds the box with this id, in layout order. */
	static List<Integer> page(HomePageFragAct home, int boxId) {
		// Each box sits in a row ViewGroup inside the page root, so two getParent calls reach the
		// page; the page holds three rows of two boxes.
		ViewGroup root = (ViewGroup) home.mPager.findViewById(boxId).getParent().getParent();
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < 6; i++) {
			// i / 2 picks the row and i % 2 the column, so i = 3 is row 1, column 1; hidden boxes,
			// such as those on a last page with fewer than six, are skipped.
			View box = ((ViewGroup) root.getChildAt(i / 2)).getChildAt(i % 2);
			if (box.getVisibility() == View.VISIBLE) ids.add(box.getId());
		}
		return ids;
	}

	@Test
	public void homeShowsSavedChannelsSixAPageWithDotsAndTheAddBoxLast() throws Exception {
		final HomePageFragAct home = start();
		assertEquals("Daily Headlines", home.getSupportActionBar().getTitle());
		// The saved order 4,2,3,1,7,9,5,6,8 plus the add box 0 fills six boxes on the first page
		// and four on the second.
		assertEquals(Arrays.asList(4, 2, 3, 1, 7, 9), page(home, 4));
		assertEquals(Arrays.asList(5, 6, 8, 0), page(home, 5));

		View box = home.mPager.findViewById(4);
		assertEquals("Breaking stories as they happen.", ((TextView) box.findViewById(R.id.desc)).getText().toString());
		// The pattern accepts a relative age or a yyyy-MM-dd HH:mm stamp, so the check passes
		// whatever the feed's dates are against the clock.
		assertTrue(((TextView) box.findViewById(R.id.time)).getText().toString()
				.matches("\\d+ (seconds|minutes|hours) ago|\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
		final ImageView photo = (ImageView) box.findViewById(R.id.boxphoto);
		// The photo loads asynchronously; the wait ends once the decoded bitmap is 120 pixels
		// wide.
		TestSupport.waitUntil(() -> photo.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 120);
		// Comics has no description: its open quote is hidden.
		assertEquals(View.INVISIBLE, home.mPager.findViewById(6).findViewById(R.id.openquote).getVisibility());
		assertEquals(View.VISIBLE, home.mPager.findViewById(0).findViewById(R.id.dash_line).getVisibility());

		ViewGroup dots = (ViewGroup) home.findViewById(R.id.llDot);
		// Two pages give two dots. 0xffe0301e is the current-dot colour of NavigationDots, checked
		// after a dot click and again after setCurrentItem.
		assertEquals(2, dots.getChildCount());
		dots.getChildAt(1).performClick();
		assertEquals(1, home.mPager.getCurrentItem());
		assertEquals(0xffe0301e, ((GradientDrawable) dots.getChildAt(1).getBackground()).getColor().getDefaultColor());
		home.mPager.setCurrentItem(0);
		assertEquals(0xffe0301e, ((GradientDrawable) dots.getChildAt(0).getBackground()).getColor().getDefaultColor());
	}

	@Test
	public void menuShowsAboutSettingDownloadsAndRefreshReloads() throws Exception {
		final HomePageFragAct home = start();
		TestSupport.menu(home, "About");
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		WebView web = (WebView) about.findViewById(R.id.webview);
		assertEquals("http://news.example/scent/android_info_chi_1_3_1.html", shadowOf(web).getLastLoadedUrl());

		TestSupport.menu(home, "Setting");
		assertTrue(home.mSettingDialog != null);
		assertEquals("Settings", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		TestSupport.menu(home, "Download Manager");
		assertEquals("Download Manager", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		// Each load puts a new object in rthkRSS, so a changed reference shows that Refresh
		// reloaded.
		final Object before = home.rthkRSS;
		TestSupport.menu(home, "Refresh");
		TestSupport.waitUntil(() -> home.rthkRSS != before && !home.progressDialog.isShowing());
		assertTrue(HomePageFragAct.shouldRefreshNextAct);
	}

	@Test
	public void autoRefreshReloadsWhenOnAndFiveMinutesHavePassed() throws Exception {
		// Set before the launch, so the page starts with auto refresh on.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("autoRefresh", true).commit();
		final HomePageFragAct home = start();
		final Object before = home.rthkRSS;
		// Only the looper clock moves here; the reload shows as a new rthkRSS, and lastRefresh
		// records a time above 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		TestSupport.waitUntil(() -> home.rthkRSS != before && !home.progressDialog.isShowing());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(home).getLong("lastRefresh", 0) > 0);
	}

	@Test
	public void boxClickStartsTheChannelOfItsTemplateWithItsExtras() throws Exception {
		HomePageFragAct home = start();
		// Pairs of box id and the channel activity it opens; box 0, the add box, opens the
		// add-channel list.
		Object[][] boxes = { { 4, InstantNewsChannelFragAct.class }, { 1, FacebookChannelFragAct.class },
				{ 8, PhotoNewsChannelFragAct.class }, { 2, PodcastChannelFragAct.class }, { 6, SohaChannelFragAct.class },
				{ 5, HKIllustratorChannelFragAct.class }, { 0, AddNewChannelListAct.class } };
		for (Object[] b : boxes) {
			home.mPager.findViewById((Integer) b[0]).performClick();
			Intent intent = shadowOf(home).getNextStartedActivity();
			assertEquals(((Class<?>) b[1]).getName(), intent.getComponent().getClassName());
		}
		// Box 4 is clicked again to read the extras. The default of true given to getBooleanExtra
		// makes the last check fail if the extra is missing.
		home.mPager.findViewById(4).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(4, intent.getIntExtra("id", -1));
		assertEquals(4, intent.getIntExtra("channelId", -1));
		assertEquals("Instant News", intent.getStringExtra("channelName"));
		assertEquals("http://news.example/scent/ch4/list.xml", intent.getStringExtra("xmlurl"));
		assertEquals("http://news.example/scent/ch4/categories.xml", intent.getStringExtra("categoryxmlurl"));
		assertEquals("http://news.example/scent/ch4/head.xml", intent.getStringExtra("instantnewhead"));
		assertFalse(intent.getBooleanExtra("shouldRefreshNextAct", true));
	}

	/** Long-presses a box and picks an option of the channel management dialog. */
	static void manage(HomePageFragAct home, int boxId, int option) {
		// In these tests option 0 moves the channel to the front, 1 opens the reorder list and 2
		// deletes the channel.
		home.mPager.findViewById(boxId).performLongClick();
		ListView list = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ListView01);
		// Position and id are both set to option; the list is taken from the latest dialog, so the
		// pick must follow the long press directly.
		list.performItemClick(null, option, option);
	}

	@Test
	public void longPressMovesToFirstReordersAndDeletes() throws Exception {
		final HomePageFragAct home = start();
		final Object first = home.rthkRSS;
		// Moving 1 to the front gives 1,2,3,4,7,9,5,6,8, with the other channels keeping their
		// order.
		manage(home, 1, 0);
		TestSupport.waitUntil(() -> home.rthkRSS != first && !home.progressDialog.isShowing());
		assertEquals(Arrays.asList(1, 2, 3, 4, 7, 9), page(home, 1));
		assertEquals("[1,2,3,4,7,9,5,6,8]", PreferenceManager.getDefaultSharedPreferences(home).getString("channelList", ""));

		final Object second = home.rthkRSS;
		// Deleting 9 pulls 5 onto the first page.
		manage(home, 9, 2);
		TestSupport.waitUntil(() -> home.rthkRSS != second && !home.progressDialog.isShowing());
		assertEquals(Arrays.asList(1, 2, 3, 4, 7, 5), page(home, 1));
		assertEquals("[1,2,3,4,7,5,6,8]", PreferenceManager.getDefaultSharedPreferences(home).getString("channelList", ""));

		manage(home, 2, 1);
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(DragAndDropListActivity.class.getName(), intent.getComponent().getClassName());
		// ids ends with the add box 0; boxTitles and boxPhotos share the same indexes, so entry 0
		// belongs to channel 1.
		assertEquals(Arrays.asList(1, 2, 3, 4, 7, 5, 6, 8, 0), intent.getSerializableExtra("ids"));
		assertEquals("Social Page", ((List<?>) intent.getSerializableExtra("boxTitles")).get(0));
		assertEquals("http://media.example/box/1.png", ((List<?>) intent.getSerializableExtra("boxPhotos")).get(0));

		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
		home.mPager.findViewById(0).performLongClick();
		// A long press on the add box opens no dialog, so the latest dialog is still the earlier
		// one.
		assertSame(last, ShadowAlertDialog.getLatestAlertDialog());

		// A held finger opens the dialog; lifting it does not click the box as well.
		View box = home.mPager.findViewById(3);
		long t = SystemClock.uptimeMillis();
		box.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// One second held passes the long-press timeout, so the dialog opens before ACTION_UP
		// arrives.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		box.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertNotSame(last, ShadowAlertDialog.getLatestAlertDialog());
		// No activity was started and the order is unchanged, so lifting the finger neither
		// clicked the box nor picked an option.
		assertNull(shadowOf(home).getNextStartedActivity());
		assertEquals(ChannelManager.getInstance().getChannelPreference(), Arrays.asList(1, 2, 3, 4, 7, 5, 6, 8));
	}
}

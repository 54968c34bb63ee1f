package rthk.prime;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import rthk.prime.content.AbstractDetailFrag;
import rthk.prime.content.AbstractDetailFragAct;
import rthk.prime.node.Channel;
import rthk.prime.node.NewsItem;
import stubserver.NewsServer;

/** Starts the app the way a user does and waits for its background work. */
public class TestSupport {

	/** Starts the stand-in server and the launcher activity that the manifest names. */
	@SuppressWarnings("unchecked")
	public static ActivityController<? extends Activity> launch() throws Exception {
		NewsServer.start();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
		return Robolectric.buildActivity(launcher, main).setup();
	}

	/** Clicks the home box of this channel id and starts the channel screen it asks for. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> ActivityController<T> openBox(int id) throws Exception {
		final HomePageFragAct home = (HomePageFragAct) launch().get();
		waitUntil(() -> home.rthkRSS != null && home.mPager.findViewById(id) != null);
		home.mPager.findViewById(id).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
	}

	/** Robolectric's stand-in spinner reports every setSelection, even of the entry already chosen; a real one does not. */
	public static TestRule realSpinnerSelection() {
		return new ExternalResource() {
			@Override protected void before() { System.setProperty("robolectric.useRealSpinnerSelection", "true"); }
			@Override protected void after() { System.clearProperty("robolectric.useRealSpinnerSelection"); }
		};
	}

	/** Idles the main looper until the condition holds, for at most ten seconds. */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Lets this many seconds pass on the main looper, a second at a time, with time for background loads between. */
	public static void idleSeconds(int seconds) throws Exception {
		for (int i = 0; i < seconds; i++) {
			Thread.sleep(200);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
	}

	/** A channel of this many blank items, for the paging strategies. */
	public static Channel channel(int items) {
		Channel channel = new Channel();
		channel.items = new ArrayList<NewsItem>();
		for (int i = 0; i < items; i++) channel.items.add(new NewsItem());
		return channel;
	}

	/** The fragment of the detail pager's page at this index, or null before it is made. */
	public static AbstractDetailFrag frag(AbstractDetailFragAct detail, int index) {
		for (AbstractDetailFrag f : detail.mFragCreated) {
			if (f.index == index) return f;
		}
		return null;
	}

	/** The view of the detail pager's page at this index. */
	public static View page(AbstractDetailFragAct detail, int index) {
		return frag(detail, index).getView();
	}

	/** The view of the detail pager's current page. */
	public static View currentPage(AbstractDetailFragAct detail) {
		return page(detail, ((ViewPager) detail.findViewById(R.id.pager2)).getCurrentItem());
	}

	public static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Builds the options menu through ActionBarSherlock and selects the item with this title, as a tap does. */
	public static void menu(Activity activity, String title) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findMenuItem(title));
		shadowOf(Looper.getMainLooper()).idle();
	}
}

/*
 * Tests the channel screen behind home box 1 on Robolectric against NewsServer. It checks that the
 * grid shows the served posts, that a box click opens FacebookDetailFragAct on that post, and that
 * the "Like RTHK" menu item ends with an FbDialog showing, both with and without a stored token.
 * openBox and openItem are borrowed from PhotoNewsChannelTest. session() reads the
 * "facebook-session" preferences file, where the tests look for the access token.
 */
package rthk.prime.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static rthk.prime.content.PhotoNewsChannelTest.openBox;
import static rthk.prime.content.PhotoNewsChannelTest.openItem;
import static rthk.prime.TestSupport.page;
import static rthk.prime.TestSupport.text;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.facebook.android.FbDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import rthk.prime.TestSupport;
import rthk.prime.R;
import rthk.prime.content.detail.FacebookDetailFragAct;

/** The social-page channel (home box 1), its detail pager and the "Like" menu. */
@RunWith(RobolectricTestRunner.class)
public class FacebookChannelTest {

	/**
	 * This is the preferences file the app writes the token into. One test reads it after a
	 * log-in; another fills it before launch to act as a saved session.
	 */
	static SharedPreferences session() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("facebook-session", Context.MODE_PRIVATE);
	}

	@Test
	public void socialBoxShowsPostsAndClickOpensDetail() throws Exception {
		AbstractChannelFragAct act = openBox(1).get();
		assertEquals(2, act.mAdapter.getCount());
		// Each box carries its item index as its view id, so id 0 is the first post's box on the
		// grid.
		View box = act.mPager.findViewById(0);
		assertEquals("Thank you for watching the evening news.", text(box, R.id.title));
		assertEquals("Post 1 from our page.", text(box, R.id.desc));

		// Clicking box 1 starts the detail screen. openItem builds it from the started intent, so
		// the detail pager opens on the second post, index 1.
		AbstractDetailFragAct detail = openItem(act, 1, FacebookDetailFragAct.class);
		View page = page(detail, 1);
		assertEquals("Our photo of the day: the harbour.", text(page, R.id.tvTitle));
		// The detail picture's layout is expected to be 400 wide and 400 high; a change to how the
		// detail page sizes it shows up here.
		assertEquals(400, page.findViewById(R.id.advancedImageView1).getLayoutParams().width);
		assertEquals(400, page.findViewById(R.id.advancedImageView1).getLayoutParams().height);
	}

	@Test
	public void likeLogsInThenOpensPage() throws Exception {
		ActivityController<? extends AbstractChannelFragAct> c = openBox(1);
		TestSupport.menu(c.get(), "Like RTHK");
		// With no token stored, the menu goes through a log-in first. Afterwards the latest dialog
		// is an FbDialog, it is still showing, and the token has been saved.
		assertTrue(ShadowDialog.getLatestDialog() instanceof FbDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(session().contains("access_token"));
		// Counts every FbDialog shown during the test, so a log-in followed by opening the page
		// must not leave two of them.
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof FbDialog).count());
		c.pause(); // lets go of the session listener
	}

	@Test
	public void likeWithSavedSessionOpensPageAtOnce() throws Exception {
		// commit() writes at once, so the token is already stored when openBox starts the app.
		session().edit().putString("access_token", "saved-token").commit();
		ActivityController<? extends AbstractChannelFragAct> c = openBox(1);
		TestSupport.menu(c.get(), "Like RTHK");
		assertTrue(ShadowDialog.getLatestDialog() instanceof FbDialog);
		assertEquals("saved-token", session().getString("access_token", null)); // no new log-in
		c.pause();
	}
}

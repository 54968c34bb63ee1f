/*
 * Robolectric tests of ShareDialog. Some go through a photo detail screen's Share menu and the
 * Twitter log-in screen against the local news server. Others build ShareDialog directly on a bare
 * activity to pin down its email subject, email body and Facebook feed fields. Row 0 of the share
 * list is email, row 1 is Facebook and row 2 is Twitter. ShareDialog.needTweet is static and is
 * reset after every test, since a raised flag makes a detail screen open a tweet box when it
 * resumes.
 */
package rthk.prime.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.SessionEvents;
import com.sun.net.httpserver.HttpHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import roboguice.activity.RoboActivity;

import rthk.prime.R;
import rthk.prime.TestSupport;
import rthk.prime.TwitterLoginActivity;
import rthk.prime.content.channel.PhotoNewsChannelFragAct;
import rthk.prime.content.detail.PhotoNewsDetailFragAct;
import rthk.prime.node.NewsItem;
import stubserver.NewsServer;
import stubserver.TwitterStandIn;

/** Sharing from a detail screen's Share menu, then ShareDialog's rules. */
@RunWith(RobolectricTestRunner.class)
public class ShareDialogTest {

	/**
	 * Built on the first share() call in a test and reused by later calls in the same test.
	 */
	ActivityController<PhotoNewsDetailFragAct> detail;
	/**
	 * The news item of the detail screen's first fragment, used to predict the shared text.
	 */
	NewsItem item;

	/** Home box 8 (Programme Photos), its first box, then the detail screen's Share menu. */
	ListView share() throws Exception {
		if (detail == null) {
			// Box 8 holds the photo channel. Its first pager page is clicked, and the detail
			// screen is built from the intent that click recorded.
			final PhotoNewsChannelFragAct channel = TestSupport.<PhotoNewsChannelFragAct>openBox(8).get();
			TestSupport.waitUntil(() -> channel.mPager.findViewById(0) != null);
			channel.mPager.findViewById(0).performClick();
			detail = Robolectric.buildActivity(PhotoNewsDetailFragAct.class, shadowOf(channel).getNextStartedActivity()).setup();
			// The item is known only once the detail screen has created a fragment.
			TestSupport.waitUntil(() -> !detail.get().mFragCreated.isEmpty());
			item = detail.get().mFragCreated.get(0).mNewsItem;
		}
		TestSupport.menu(detail.get(), "Share");
		// Each call opens a new share dialog and returns the list of the latest alert dialog.
		return list(ShadowAlertDialog.getLatestAlertDialog());
	}

	static ListView list(AlertDialog dialog) {
		return (ListView) dialog.findViewById(R.id.ListView01);
	}

	static Intent mailOf(Activity activity) {
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// The send intent comes wrapped in a chooser and is unwrapped from EXTRA_INTENT.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	static String feedDialogText() {
		// Reads the first child of the latest dialog's content view as text, which holds the feed
		// parameters that the assertions match, such as "name=" and "source=".
		ViewGroup content = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
		return ((TextView) content.getChildAt(0)).getText().toString();
	}

	static String facebook(Activity activity, NewsItem item, int channelId) {
		// Uses template 3 with the given channel id; row 1 is the Facebook entry.
		list(new ShareDialog(activity, item, "Photos", 3, channelId).dialog).performItemClick(null, 1, 0);
		return feedDialogText();
	}

	/** The sign-in page that the Twitter log-in screen shows once it has its request token. */
	static WebView loginPage(Activity login) throws Exception {
		final ViewGroup content = (ViewGroup) login.findViewById(android.R.id.content);
		// The WebView is added only after the request token arrives, so the content view stays
		// empty until then.
		TestSupport.waitUntil(() -> content.getChildCount() > 0);
		return (WebView) content.getChildAt(0);
	}

	@After
	public void forgetSharedState() {
		ShareDialog.needTweet = false;
	}

	@Test
	public void emailSharesSubjectAndBodyOfTheShownItem() throws Exception {
		share().performItemClick(null, 0, 0);
		Intent mail = mailOf(detail.get());
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("[Photo] " + item.title, mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		// The body starts with the title and a blank line and ends with the fixed sign-off.
		assertTrue(body, body.startsWith(item.title + "\n\n") && body.endsWith("Shared from Daily Headlines"));
	}

	@Test
	public void facebookLogsInFirstThenOpensTheFeedDialog() throws Exception {
		share().performItemClick(null, 1, 0);
		// The stand-in signs in at once; SessionEvents' success opens the feed dialog.
		String feed = feedDialogText();
		// The feed dialog carries the item's title as name and its photo as source, and the
		// session token is saved under facebook-session.
		assertTrue(feed, feed.startsWith("feed ") && feed.contains("name=" + item.title)
				&& feed.contains("source=" + item.photo));
		assertTrue(detail.get().getSharedPreferences("facebook-session", 0).contains("access_token"));

		// ShadowDialog.reset clears the latest dialog, so the next check sees only a newly opened
		// one.
		ShadowDialog.reset();
		// A second share made while already logged in opens the feed dialog at once.
		share().performItemClick(null, 1, 0);
		assertTrue(feedDialogText().contains("name=" + item.title));

		// A later log-in, from Settings say, shares neither item again.
		ShadowDialog.reset();
		SessionEvents.onLoginSuccess();
		// A null latest dialog proves the success event opened nothing.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void twitterWithoutTokenLogsInThenOpensTheTweetBox() throws Exception {
		share().performItemClick(null, 2, 0);
		Intent login = shadowOf(detail.get()).getNextStartedActivity();
		final TwitterLoginActivity twitter = Robolectric.buildActivity(TwitterLoginActivity.class, login).setup().get();
		WebView page = loginPage(twitter);
		String signIn = shadowOf(page).getLastLoadedUrl();
		// The sign-in URL must carry a request token that starts with "request-", issued by the
		// local server.
		assertTrue(signIn, signIn.startsWith("http://news.example/twitter/oauth/authenticate?oauth_token=request-"));

		// The token is cut from the URL and sent back in the callback with a verifier, as the
		// sign-in page would after approval; true means the web client handled the callback
		// itself.
		String token = signIn.replaceFirst(".*oauth_token=", "");
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
				"tweet-to-twitter-example-01-android:///?oauth_token=" + token + "&oauth_verifier=1234"));
		TestSupport.waitUntil(twitter::isFinishing);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(twitter).getString("twitter_access_token", "").endsWith("-access"));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(twitter).getString("twitter_access_token_secret", "").startsWith("access-secret-"));
		// After the exchange both access values are saved and needTweet is raised for the detail
		// screen.
		assertTrue(ShareDialog.needTweet);

		detail.pause().resume();
		// The first resume after log-in opens the Twitter box.
		AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Twitter", shadowOf(box).getTitle().toString());
		detail.pause().resume();
		// The second resume builds no new alert dialog, so the box opens only once per log-in.
		assertSame(box, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void twitterLogInThatFailsClosesWithoutATokenOrATweet() throws Exception {
		share().performItemClick(null, 2, 0);
		Intent login = shadowOf(detail.get()).getNextStartedActivity();
		final TwitterLoginActivity denied = Robolectric.buildActivity(TwitterLoginActivity.class, login).setup().get();
		WebView page = loginPage(denied);
		// Access denied: the callback carries no verifier.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "tweet-to-twitter-example-01-android:///?denied=x");
		// A callback without a verifier ends the log-in screen.
		TestSupport.waitUntil(denied::isFinishing);

		// routes.put returns the former handler, which the finally block restores so that later
		// tests get tokens again.
		HttpHandler tokens = NewsServer.routes.put("/twitter/oauth/request_token", e -> {
			e.sendResponseHeaders(401, -1);
			e.close();
		});
		try {
			// With request_token answering 401, a fresh log-in screen finishes on its own.
			TestSupport.waitUntil(Robolectric.buildActivity(TwitterLoginActivity.class, login).setup().get()::isFinishing);
		} finally {
			NewsServer.routes.put("/twitter/oauth/request_token", tokens);
		}
		// Neither failed path stores a token or raises needTweet.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(denied).contains("twitter_access_token"));
		assertFalse(ShareDialog.needTweet);
	}

	@Test
	public void tweetBoxPostsTheEditedText() throws Exception {
		// With a saved token, the Twitter row skips log-in and goes straight to the tweet box.
		PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
				.putString("twitter_access_token", "1-access").putString("twitter_access_token_secret", "s").commit();
		share();
		AlertDialog shareList = ShadowAlertDialog.getLatestAlertDialog();
		list(shareList).performItemClick(null, 2, 0);
		AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
		// Opening the tweet box closes the share list.
		assertFalse(shareList.isShowing());
		assertEquals("Twitter", shadowOf(box).getTitle().toString());
		EditText text = (EditText) shadowOf(box).getView();
		// The box's view is the editor itself, prefilled with the title and a newline.
		assertEquals(item.title + "\n", text.getText().toString());

		text.setText("Seen on the news desk today");
		box.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The positive button posts the edited text, not the prefill.
		TestSupport.waitUntil(() -> TwitterStandIn.posted.contains("Seen on the news desk today"));
	}

	@Test
	public void emailSubjectPrefixFollowsTheTemplateAndTheBodyFallsBackToTheCaption() {
		Activity a = Robolectric.buildActivity(RoboActivity.class).setup().get();
		NewsItem n = new NewsItem();
		n.caption = "Cap";
		n.description = "Desc";
		n.link = "http://news.example/1";
		// The array index is the template: 0 gives no subject, 1 and 2 give News, 3, 5 and 6 give
		// Photo, and 4 gives Video. With no title, the subject uses the caption alone.
		String[] subjects = {null, "[News] Cap", "[News] Cap", "[Photo] Cap", "[Video] Cap", "[Photo] Cap", "[Photo] Cap"};
		for (int template = 0; template < subjects.length; template++) {
			list(new ShareDialog(a, n, "Artists", template, 5).dialog).performItemClick(null, 0, 0);
			Intent mail = mailOf(a);
			assertEquals(subjects[template], mail.getStringExtra(Intent.EXTRA_SUBJECT));
			// The body is the caption standing in for the title, a blank line, then the
			// description, link and sign-off, each on its own line.
			assertEquals("Cap\n\nDesc\nhttp://news.example/1\nShared from Daily Headlines", mail.getStringExtra(Intent.EXTRA_TEXT));
		}
		n.title = "Title";
		n.description = null;
		n.link = null;
		// With a title set, the subject and body put the category in front of it, e.g. "Artists -
		// Title". Template 769 takes the Photo prefix, and the null description and link drop
		// their lines.
		list(new ShareDialog(a, n, "Artists", 769, 5).dialog).performItemClick(null, 0, 0);
		Intent mail = mailOf(a);
		assertEquals("[Photo] Artists - Title", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Artists - Title\n\nShared from Daily Headlines", mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void facebookFeedFallsBackFieldByFieldAndLeavesOutTheFirstChannelsPicture() {
		Activity a = Robolectric.buildActivity(RoboActivity.class).setup().get();
		NewsItem n = new NewsItem();
		n.caption = "Cap";
		n.image = "http://media.example/i.png";
		n.photo = "http://media.example/p.png";
		n.video = "http://media.example/v.mp4";
		// On channel 3, name and description fall back to the caption, source prefers the image
		// over the photo, and the video becomes the link.
		String feed = facebook(a, n, 3);
		assertTrue(feed, feed.contains("name=Cap") && feed.contains("description=Cap")
				&& feed.contains("source=http://media.example/i.png") && feed.contains("link=http://media.example/v.mp4"));
		n.image = null;
		n.video = null;
		feed = facebook(a, n, 3);
		// Without an image or a video, the photo is the source and no link is sent.
		assertTrue(feed, feed.contains("source=http://media.example/p.png") && !feed.contains("link="));
		n.title = "Title";
		n.description = "Desc";
		n.image = "http://media.example/i.png";
		// On channel 1, title and description are used as set, the image moves to link, and no
		// source is sent.
		feed = facebook(a, n, 1);
		assertTrue(feed, feed.contains("name=Title") && feed.contains("description=Desc")
				&& feed.contains("link=http://media.example/i.png") && !feed.contains("source="));
	}
}

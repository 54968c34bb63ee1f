/*
 * Each test serves an RSS body from the stub server at a fixed route and loads it through an
 * offline-mode XMLDataFeedHandler that parses into Channel. The feed and readCache fields are
 * changed partway through a test, to control what the server returns and whether an existing cache
 * copy is read.
 */
package com.pelsavex.task.datafeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.OutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rthk.prime.node.Channel;
import rthk.prime.node.NewsItem;
import stubserver.NewsServer;

/** The feed loading rules, through a handler set up as the channel screens set theirs up. */
@RunWith(RobolectricTestRunner.class)
public class DataFeedHandlerTest {

	static final String URL = "http://feeds.example/test/feed.xml";
	String feed;
	/**
	 * Returned by shouldReadCachedDataFeed, so a test chooses between the cached copy and a new
	 * fetch.
	 */
	boolean readCache = true;
	Context context = RuntimeEnvironment.getApplication();

	XMLDataFeedHandler<Channel> handler = new XMLDataFeedHandler<Channel>() {
		@Override protected String getDataFeedUrl() { return URL; }
		@Override protected Class getTargetClass() { return Channel.class; }
		@Override public boolean shouldEnableOfflineMode() { return true; }
		@Override public boolean shouldReadCachedDataFeed(File cacheFile) { return readCache; }
	};

	@Before
	public void serveFeed() throws Exception {
		NewsServer.start();
		// feed is read when the request arrives, so assigning a new feed changes what the next
		// fetch returns.
		NewsServer.routes.put("/test/feed.xml", exchange -> {
			byte[] body = feed.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
	}

	/**
	 * Builds a one-item feed whose item has dc: and itunes: prefixed tags and an enclosure that
	 * carries length and type attributes.
	 */
	static String rss(String title) {
		return "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n<channel>\n"
				+ "<title>" + title + "</title>\n<item><title>One</title><dc:creator>Reporter</dc:creator>\n"
				+ "<itunes:image href=\"http://media.example/i.png\">cover</itunes:image><enclosure url=\"http://media.example/v.mp4\" "
				+ "length=\"10\" type=\"video/mp4\"/></item>\n</channel>\n</rss>";
	}

	@Test
	public void onlineFeedIsCachedAndTheCopyReadWhileTheHandlerAllowsIt() throws Exception {
		feed = rss("First");
		assertEquals("First", handler.prepare(context).title);
		// The first load leaves a copy in the context's cache directory under
		// getCacheFileName(URL).
		assertTrue(new File(context.getCacheDir(), handler.getCacheFileName(URL)).exists());

		feed = rss("Second");
		// readCache is still true, so the cached copy is read and the title stays First though the
		// server now serves Second; once readCache is false the feed is fetched and Second comes
		// back.
		assertEquals("First", handler.reset().prepare(context).title);
		readCache = false;
		assertEquals("Second", handler.reset().prepare(context).title);
	}

	@Test
	public void prefixedTagsAreRenamedForTheNodeClasses() throws Exception {
		feed = rss("Podcast");
		NewsItem item = handler.prepare(context).items.get(0);
		// dc:creator lands in dccreator and the href of itunes:image in itunesImage.href; the
		// enclosure parses even though its length and type attributes have no fields.
		assertEquals("Reporter", item.dccreator);
		assertEquals("http://media.example/i.png", item.itunesImage.href);
		assertEquals("http://media.example/v.mp4", item.enclosure.url);
	}
}

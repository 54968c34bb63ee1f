/*
 * Robolectric tests of the DownloadManager singleton against the local news server. They cover
 * one-at-a-time queueing, resuming partial files, the progress rows of the Download Manager
 * dialog, reloading through initialize, and DownloadList's grouping by category. Tests hold server
 * responses open with a CountDownLatch to fix the order of events. Because one manager serves
 * every test, some tests remove their items or unregister their lists before ending.
 */
package rthk.prime.downloadmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import rthk.prime.HomePageFragAct;
import rthk.prime.R;
import rthk.prime.TestSupport;
import rthk.prime.downloadmanager.DownloadManager.DownloadItem;
import stubserver.NewsServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

	/**
	 * getInstance gives the same manager in every test, so items left by one test can be seen by
	 * the next.
	 */
	final DownloadManager dm = DownloadManager.getInstance();

	/** Serves four bytes once the latch opens. */
	static HttpHandler heldUntil(final CountDownLatch hold) {
		// The headers promise four bytes before the wait, so the client is connected and blocked
		// mid-download until countDown; an interrupt just ends the wait early.
		return ex -> {
			ex.sendResponseHeaders(200, 4);
			try {
				hold.await();
			} catch (InterruptedException e) {
			}
			ex.getResponseBody().write(new byte[4]);
			ex.close();
		};
	}

	@Test
	public void oneDownloadRunsAtATimeAndTheNextStartsAfterIt() throws Exception {
		final String q1 = "http://media.example/video/q1.mp4", q2 = "http://media.example/video/q2.mp4";
		final CountDownLatch hold = new CountDownLatch(1);
		NewsServer.start();
		NewsServer.routes.put("/video/q1.mp4", heldUntil(hold));
		NewsServer.routes.put("/video/q2.mp4", ex -> {
			ex.sendResponseHeaders(200, 4);
			ex.getResponseBody().write(new byte[4]);
			ex.close();
		});
		dm.addDownloadItem(q1, "One", "News", null);
		dm.addDownloadItem(q2, "Two", "News", null);
		// q2 must not be requested while q1 is still held, because downloads run one at a time.
		TestSupport.waitUntil(() -> NewsServer.requests.contains("media.example/video/q1.mp4"));
		assertFalse(NewsServer.requests.contains("media.example/video/q2.mp4"));
		// q2 is in the list and waits with its task; videoDownloading is true only without a task.
		assertTrue(dm.videoExist(q2) && !dm.videoDownloading(q2));
		// A URL that was never added is unknown to the manager.
		assertFalse(dm.videoExist("http://media.example/video/q3.mp4"));

		hold.countDown();
		// After the release, q1 completes and q2 starts and completes in turn, so neither keeps a
		// task.
		TestSupport.waitUntil(() -> dm.videoDownloading(q1) && dm.videoDownloading(q2));
		assertTrue(NewsServer.requests.contains("media.example/video/q2.mp4"));
		// Finished items are skipped by resume all.
		int asked = NewsServer.requests.size();
		// With every item finished, resumeAll starts nothing: isDownloading stays false and no new
		// request is logged.
		dm.resumeAll();
		assertFalse(dm.isDownloading);
		assertEquals(asked, NewsServer.requests.size());
	}

	@Test
	public void aRemovedQueuedItemStallsNothingAndAFullAnswerToARangeReplacesThePart() throws Exception {
		final CountDownLatch hold = new CountDownLatch(1);
		NewsServer.start();
		NewsServer.routes.put("/video/h.mp4", heldUntil(hold));
		// This server ignores Range and sends the whole file.
		NewsServer.routes.put("/video/w.mp4", ex -> {
			ex.sendResponseHeaders(200, 4);
			ex.getResponseBody().write(new byte[] { 1, 2, 3, 4 });
			ex.close();
		});
		// h.mp4 takes the single download slot and holds it until the latch opens.
		dm.addDownloadItem("http://media.example/video/h.mp4", "H", "News", null);
		// Removed while it waits behind h.mp4.
		dm.removeDownloadItem(dm.addDownloadItem("http://media.example/video/v1.mp4", "Gone", "News", null));
		// The six-argument form restores an item with 2 of 4 bytes done; two bytes are written to
		// its file to match.
		int key = dm.addDownloadItem("http://media.example/video/w.mp4", "W", "News", 2, 4, null);
		Files.write(Paths.get(dm.getDownloadItem(key).filepath), new byte[] { 1, 2 });
		dm.resumeDownloadItem(key);
		hold.countDown();
		TestSupport.waitUntil(() -> !dm.isDownloading);
		// The server ignored the range and answered 200 with all four bytes, so the file is
		// replaced rather than appended: 1,2,3,4, not 1,2,1,2,3,4.
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, Files.readAllBytes(Paths.get(dm.getDownloadItem(key).filepath)));
	}

	@Test
	public void dialogFollowsProgressPast21MBShowsFailuresAsPausedAndLetsGoWhenClosed() throws Exception {
		final CountDownLatch hold = new CountDownLatch(1);
		NewsServer.routes.put("/video/big.mp4", ex -> {
			// A 206 with 525 200 bytes is the rest of the 22 000 000-byte file after 21 474 800;
			// the first 85 200 bytes are flushed and the rest is held.
			ex.sendResponseHeaders(206, 525200);
			OutputStream out = ex.getResponseBody();
			out.write(new byte[85200]);
			out.flush();
			try {
				hold.await();
			} catch (InterruptedException e) {
			}
			out.write(new byte[440000]);
			ex.close();
		});
		// The connection drops after the first kilobyte.
		NewsServer.routes.put("/video/cut.mp4", ex -> {
			ex.sendResponseHeaders(200, 4096);
			ex.getResponseBody().write(new byte[1024]);
			ex.close();
		});
		HomePageFragAct home = (HomePageFragAct) TestSupport.launch().get();
		// A restored 22 MB item with its first 21 474 800 bytes on disk: past 21 474 836, bytes * 100 leaves the int range.
		int big = dm.addDownloadItem("http://media.example/video/big.mp4", "Big", "News", 21474800, 22000000, null);
		RandomAccessFile part = new RandomAccessFile(dm.getDownloadItem(big).filepath, "rw");
		part.setLength(21474800);
		part.close();
		TestSupport.menu(home, "Download Manager");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog shows one row per item; row 0 is the big item.
		final LinearLayout rows = (LinearLayout) dialog.findViewById(R.id.categorylist);
		final DownloadListItem row = (DownloadListItem) rows.getChildAt(0);
		// The start button resumes the big item, and the cut and missing items added next queue
		// behind it.
		row.bstart.performClick();
		dm.addDownloadItem("http://media.example/video/cut.mp4", "Cut", "News", null);
		dm.addDownloadItem("http://media.example/video/none.mp4", "Missing", "News", null);
		// After the first chunk, 21 474 800 + 85 200 = 21 560 000 of 22 000 000 bytes gives 98
		// percent, a figure that comes out right only if the percentage sum stays out of int
		// overflow.
		TestSupport.waitUntil(() -> row.pprogress.getProgress() == 98);
		hold.countDown();
		// The cut and missing items run and fail after the big item finishes.
		TestSupport.waitUntil(() -> !dm.isDownloading);
		// A cut download and a missing file are not finished: they wait to be resumed.
		for (int i = 1; i < 3; i++)
			assertEquals(View.VISIBLE, ((DownloadListItem) rows.getChildAt(i)).bstart.getVisibility());

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Draining the looper lets the close finish before the items are removed.
		shadowOf(Looper.getMainLooper()).idle();
		// The keys are copied first, so the loop does not walk the map while items are removed.
		for (int key : new ArrayList<Integer>(dm.getAllDownloadItems().keySet()))
			dm.removeDownloadItem(key);
		// The closed dialog's list no longer follows the manager.
		assertEquals(3, rows.getChildCount());
	}

	@Test
	public void listSurvivesARestartAndStrayFilesAreRemoved() throws Exception {
		final String url = "http://media.example/video/v2.mp4";
		NewsServer.start();
		dm.addDownloadItem(url, "Two", "News", null);
		// Waits until the item no longer has a running task.
		TestSupport.waitUntil(() -> dm.videoDownloading(url));
		// A file in the download folder that no item refers to.
		File stray = new File(Environment.getExternalStorageDirectory(), "RTHKPrime/old.mp4");
		assertTrue(stray.createNewFile());

		// initialize reloads the saved list and deletes the unreferenced file; the one item keeps
		// its url, category, byte count and 2500-byte file.
		dm.initialize(RuntimeEnvironment.getApplication());
		assertFalse(stray.exists());
		assertEquals(1, dm.getAllDownloadItems().size());
		DownloadItem item = dm.getAllDownloadItems().values().iterator().next();
		assertEquals(url, item.url);
		assertEquals("News", item.category);
		assertEquals(2500, item.downloadedBytes);
		assertEquals(2500, new File(item.filepath).length());
	}

	@Test
	public void downloadListGroupsByCategory() {
		// Items of known size are restored ones: they wait, paused.
		int[] keys = { dm.addDownloadItem("http://media.example/a.mp4", "A", "News", 0, 100, null),
				dm.addDownloadItem("http://media.example/b.mp4", "B", "Talks", 100, 100, null),
				dm.addDownloadItem("http://media.example/c.mp4", "C", "News", 0, 100, null) };
		// The list is filled before it is registered, so its first updateView already sees all
		// three items.
		DownloadList list = new DownloadList(RuntimeEnvironment.getApplication());
		list.updateView();
		dm.registerDownloadController(list);
		// There is one section per category, News with two rows and Talks with one, and each
		// section's tag is its category name.
		assertEquals(2, list.categoryLists.size());
		for (LinearLayout section : list.categoryLists) {
			LinearLayout rows = (LinearLayout) section.findViewById(R.id.categorylist);
			assertEquals(section.getTag().equals("News") ? 2 : 1, rows.getChildCount());
		}
		// Removing the items and unregistering the list keep the shared manager free of them for
		// later tests.
		for (int key : keys)
			dm.removeDownloadItem(key);
		dm.unregisterDownloadController(list);
	}
}

/*
 * Runs the video channels behind home boxes 2, 7 and 9 through PodcastChannelFragAct and
 * PodcastDetailFragAct against NewsServer. It covers grid pages and the category spinner, playback
 * in the detail pager, the screen switch, moving on when a video ends, and downloads through
 * DownloadManager, including pause, resume by a Range request and delete. Playback is driven by
 * hand: ready() fires the VideoView's prepared listener, and the completion listener is fired in
 * the same way. Tracking is checked through the last ScreenView recorded by
 * WebtrendsDataCollector. DownloadManager is obtained through getInstance(), so the app and the
 * tests reach the same manager.
 */
package rthk.prime.content;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.webtrends.mobile.analytics.WebtrendsDataCollector;
import com.webtrends.mobile.analytics.WebtrendsDataCollector.ScreenView;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import rthk.prime.HomePageFragAct;
import rthk.prime.R;
import rthk.prime.TestSupport;
import rthk.prime.content.channel.PodcastChannelFragAct;
import rthk.prime.content.detail.PodcastDetailFragAct;
import rthk.prime.downloadmanager.DownloadManager;
import rthk.prime.fullscreenviewer.FullScreenVideoViewer;
import rthk.prime.widget.CustomVideoView;
import stubserver.NewsServer;

@RunWith(RobolectricTestRunner.class)
public class VideoChannelTest {

	/** Opens a home box the way a user does and waits for the channel's pages. */
	private static PodcastChannelFragAct openChannel(int boxId) throws Exception {
		// The type argument picks the activity class that openBox's unchecked cast returns.
		final PodcastChannelFragAct act = TestSupport.<PodcastChannelFragAct>openBox(boxId).get();
		// Waits until the adapter has pages and the pager has built child views, so boxes can be
		// looked up by id.
		TestSupport.waitUntil(() -> act.mPager.getAdapter().getCount() > 0 && act.mPager.getChildCount() > 0);
		return act;
	}

	private static String lastTracked() {
		List<ScreenView> views = WebtrendsDataCollector.getInstance().screenViews;
		// The newest screen view is the last in the list. An empty list makes get throw, so this
		// is only called after something has been tracked.
		return views.get(views.size() - 1).eventPath;
	}

	private static CustomVideoView video(PodcastDetailFragAct detail, int page) {
		// TestSupport.frag returns null until the page has been made, so callers idle or page the
		// pager there first.
		return ((AbstractVideoDetailFrag) TestSupport.frag(detail, page)).mVideo;
	}

	/** The platform's player reports it is prepared. */
	private static VideoView ready(CustomVideoView v) {
		// The CustomVideoView's first child is the platform VideoView that these checks read
		// isPlaying from.
		VideoView vv = (VideoView) v.getChildAt(0);
		// The listener is called with a null player, so the code under test must not need it here.
		shadowOf(vv).getOnPreparedListener().onPrepared(null);
		return vv;
	}

	private static PodcastDetailFragAct openDetail(PodcastChannelFragAct chan, int box) {
		// The click goes to the box's image view, which is what starts the detail screen.
		chan.mPager.findViewById(box).findViewById(R.id.image).performClick();
		PodcastDetailFragAct detail = Robolectric.buildActivity(PodcastDetailFragAct.class,
				shadowOf(chan).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return detail;
	}

	@Test
	public void videoNewsBoxShowsGridPagesAndCategorySpinnerWithImages() throws Exception {
		PodcastChannelFragAct act = openChannel(2);
		// Six items of "Local": a page of five (a1) and a page of one.
		assertEquals(2, act.mPager.getAdapter().getCount());
		// R.id.box2 is the grid's second box, the "New library opens" item whose video is v2.mp4
		// in the download tests.
		ViewGroup box = (ViewGroup) act.mPager.findViewById(R.id.box2);
		assertEquals("New library opens", ((TextView) box.findViewById(R.id.title)).getText().toString());
		assertEquals(View.VISIBLE, box.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, box.findViewById(R.id.image).getVisibility());

		Spinner spinner = act.getSpinner();
		assertEquals(View.VISIBLE, spinner.getVisibility());
		assertEquals(2, spinner.getAdapter().getCount());
		// getView builds the second spinner entry directly. Its image arrives over HTTP, so the
		// test waits for a bitmap 40 pixels wide.
		final View entry = spinner.getAdapter().getView(1, null, spinner);
		assertEquals("World", ((TextView) entry.findViewById(R.id.tv)).getText().toString());
		final ImageView image = (ImageView) entry.findViewById(R.id.aiv);
		TestSupport.waitUntil(() -> image.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 40);
	}

	@Test
	public void clickOpensDetailWhosePlayTracksAndPausesTheOtherVideo() throws Exception {
		PodcastChannelFragAct chan = openChannel(7);
		// Box 7's feed has no categories, so the spinner is gone.
		assertEquals(View.GONE, chan.getSpinner().getVisibility());
		PodcastDetailFragAct detail = openDetail(chan, R.id.box1);
		CustomVideoView first = video(detail, 0);
		// The enclosure's preview is the itunes image (40 x 60), not the grid's thumbnail.
		final ImageView preview = (ImageView) first.mPreview.getChildAt(0);
		assertEquals(View.VISIBLE, preview.getVisibility());
		TestSupport.waitUntil(() -> preview.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) preview.getDrawable()).getBitmap().getHeight() == 60);

		// Tapping the preview starts playback and records a screen view whose path ends with the
		// item's number, 701.
		first.mPreview.performClick();
		assertEquals("media/streaming/videopodcast/701", lastTracked());
		VideoView firstPlayer = ready(first);
		assertTrue(firstPlayer.isPlaying());
		// mCurrentVideo is static, so it holds the playing video across every detail screen.
		assertSame(first, PodcastDetailFragAct.mCurrentVideo);

		detail.mPager.setCurrentItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		CustomVideoView second = video(detail, 1);
		second.mPreview.performClick();
		VideoView secondPlayer = ready(second);
		// Starting the second video pauses the first one.
		assertTrue(!firstPlayer.isPlaying() && secondPlayer.isPlaying());

		// A swipe pauses the current video and covers it.
		detail.onPageScrolled(1, 0.5f, 100);
		assertTrue(!secondPlayer.isPlaying());
		// The preview is shown again over the paused video.
		assertEquals(View.VISIBLE, second.mPreview.getVisibility());
	}

	@Test
	public void screenSwitchLaysOutThePageTogglesSwipingAndTitles() throws Exception {
		PodcastDetailFragAct detail = openDetail(openChannel(9), R.id.box1);
		AbstractVideoDetailFrag page = (AbstractVideoDetailFrag) TestSupport.frag(detail, 0);
		// The screen switch is the second child of the CustomVideoView's second child; a change to
		// that view tree breaks this lookup.
		View screenSwitch = ((ViewGroup) page.mVideo.getChildAt(1)).getChildAt(1);
		// A down event at (10, 10) asks the pager whether it will take touches.
		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);

		screenSwitch.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, page.mTitle.getVisibility());
		// After the first click the video fills its parent's height, and the title, video title
		// and top space are hidden.
		assertEquals(LayoutParams.MATCH_PARENT, page.customVideoViewLayout.getLayoutParams().height);
		assertEquals(View.GONE, detail.tvVideoTitle.getVisibility());
		assertEquals(View.GONE, detail.tvTopSpace.getVisibility());
		// onTouchEvent returning false means the pager ignores swipes while the video is enlarged.
		assertFalse(detail.mPager.onTouchEvent(down));

		screenSwitch.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, page.mTitle.getVisibility());
		// The second click restores the fixed height of 338 along with the titles, and swipes work
		// again.
		assertEquals(338, page.customVideoViewLayout.getLayoutParams().height);
		assertEquals(View.VISIBLE, detail.tvVideoTitle.getVisibility());
		assertTrue(detail.mPager.onTouchEvent(down));
	}

	@Test
	public void finishedVideoMovesOnInTheSameScreenModeOnlyWithAutoplay() throws Exception {
		PodcastDetailFragAct detail = openDetail(openChannel(9), R.id.box1);
		CustomVideoView first = video(detail, 0);
		first.mPreview.performClick();
		// Screen mode 1 is set before the video is ready, so the test can check that it carries
		// over to the next video.
		first.setScreenMode(1);
		VideoView player = ready(first);
		shadowOf(player).getOnCompletionListener().onCompletion(null);
		// With the "autoplay" preference unset, a finished video leaves the pager where it is.
		assertEquals(0, detail.mPager.getCurrentItem());

		// commit() writes the default preferences at once, so the next completion already sees
		// autoplay on.
		PreferenceManager.getDefaultSharedPreferences(detail).edit().putBoolean("autoplay", true).commit();
		shadowOf(player).getOnCompletionListener().onCompletion(null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, detail.mPager.getCurrentItem());
		CustomVideoView second = video(detail, 1);
		// The next page's video starts in the same screen mode, 1, and plays.
		assertEquals(1, second.getScreenMode());
		assertTrue(((VideoView) second.getChildAt(0)).isPlaying());
	}

	@Test
	public void downloadIconAndDetailMenuAddEachVideoOnce() throws Exception {
		final String v1 = "http://media.example/video/v1.mp4", v2 = "http://media.example/video/v2.mp4";
		final DownloadManager dm = DownloadManager.getInstance();
		PodcastChannelFragAct chan = openChannel(2);
		// The download icon is the box's third child.
		ImageView icon = (ImageView) ((ViewGroup) chan.mPager.findViewById(R.id.box2)).getChildAt(2);
		icon.performClick();
		assertEquals(R.drawable.icon_downloaded, shadowOf(icon.getDrawable()).getCreatedFromResId());
		// Once added, the icon shows the downloaded picture and can no longer be clicked, so a
		// video cannot be added twice from the grid.
		assertFalse(icon.isClickable());
		assertEquals("media/download/videonews/202", lastTracked());
		assertTrue(dm.videoExist(v2));

		PodcastDetailFragAct detail = openDetail(chan, R.id.box2);
		// v2 was already added through the icon, so the menu only reports it.
		TestSupport.menu(detail, "Download");
		assertEquals("Already in the download list", ShadowToast.getTextOfLatestToast());
		// Item 0 is v1, which is not in the list yet, so the same menu item adds it and tracks
		// download 201.
		detail.mPager.setCurrentItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		TestSupport.menu(detail, "Download");
		assertEquals("Added to the download list", ShadowToast.getTextOfLatestToast());
		assertEquals("media/download/videonews/201", lastTracked());
		TestSupport.waitUntil(() -> dm.videoDownloading(v1) && dm.videoDownloading(v2));
	}

	@Test
	public void downloadShowsProgressPausesResumesWithRangeAndIsDeleted() throws Exception {
		final String url = "http://media.example/video/p1.mp4";
		// The expected bytes are read from the file under stubs/www that the normal route serves.
		final byte[] video = Files.readAllBytes(Paths.get("stubs/www/media.example/video/p1.mp4"));
		final CountDownLatch hold = new CountDownLatch(1);
		final List<String> ranges = new CopyOnWriteArrayList<String>();
		// The first answer stops after 2 KB until the test lets it go on; a Range request gets the file.
		NewsServer.routes.put("/video/p1.mp4", ex -> {
			if (ex.getRequestHeaders().getFirst("Range") != null) {
				ranges.add(ex.getRequestHeaders().getFirst("Range"));
				// Once a Range request arrives, this route is removed and the request goes to a
				// new NewsServer handler, which serves the rest of the file.
				NewsServer.routes.remove("/video/p1.mp4");
				new NewsServer().handle(ex);
				return;
			}
			// The declared length is the whole file, but only 2048 bytes are written before the
			// route waits on hold.
			ex.sendResponseHeaders(200, video.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(video, 0, 2048);
				out.flush();
				hold.await();
				out.write(video, 2048, video.length - 2048);
			} catch (Exception e) {
			}
		});
		final DownloadManager dm = DownloadManager.getInstance();
		PodcastChannelFragAct chan = openChannel(7);
		TestSupport.menu(openDetail(chan, R.id.box1), "Download");
		TestSupport.menu(chan, "Download Manager");
		Dialog dialog = ShadowDialog.getLatestDialog();
		final ProgressBar progress = (ProgressBar) dialog.findViewById(R.id.pprogress);
		// The wait ends once the progress bar shows 50, which means the first 2048 bytes have
		// arrived.
		TestSupport.waitUntil(() -> progress.getProgress() == 50);

		dialog.findViewById(R.id.btn_pause_all).performClick();
		// Pause all is pressed first; releasing hold then lets the first response finish sending.
		hold.countDown();
		// The wait for no active AsyncTask means the download thread has stopped before the file
		// size is read.
		TestSupport.waitUntil(() -> dm.videoDownloading(url) && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
		shadowOf(Looper.getMainLooper()).idle();
		final File file = new File(Environment.getExternalStorageDirectory(), "RTHKPrime/Video Podcast/p1.mp4");
		long paused = file.length();
		// The paused file holds at least the first 2048 bytes but not the whole video.
		assertTrue(paused >= 2048 && paused < video.length);

		dialog.findViewById(R.id.bstart).performClick();
		TestSupport.waitUntil(() -> file.length() == video.length && dm.videoDownloading(url));
		// Resuming asks only for the bytes after the paused size, and the joined file must equal
		// the source byte for byte.
		assertEquals("bytes=" + paused + "-", ranges.get(0));
		assertArrayEquals(video, Files.readAllBytes(file.toPath()));
		// The progress bar is hidden once the download is complete.
		assertEquals(View.INVISIBLE, progress.getVisibility());

		dialog.findViewById(R.id.bdelete).performClick();
		assertFalse(file.exists() || dm.videoExist(url));
		// Delete removes both the file and the list entry, and the dialog then shows its empty
		// message.
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.nocontenttv).getVisibility());
	}

	@Test
	public void homeDownloadManagerListsByCategoryAndOpensTheLocalFile() throws Exception {
		final String url = "http://media.example/video/v2.mp4";
		final DownloadManager dm = DownloadManager.getInstance();
		HomePageFragAct home = (HomePageFragAct) TestSupport.launch().get();
		// The item is added with the title and category the dialog groups by.
		dm.addDownloadItem(url, "New library opens", "Video News", null);
		TestSupport.waitUntil(() -> dm.videoDownloading(url));
		TestSupport.menu(home, "Download Manager");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Video News", ((TextView) dialog.findViewById(R.id.categorytitle)).getText().toString());
		// The category heading and the size line of the finished file are checked as the dialog
		// formats them.
		assertEquals("Finished (0.0MB)", ((TextView) dialog.findViewById(R.id.tvfilesize)).getText().toString());

		((ViewGroup) dialog.findViewById(R.id.categorylist)).getChildAt(0).performClick();
		// The file is opened through the application context, and the intent carries the local
		// path under RTHKPrime/Video News.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		String path = new File(Environment.getExternalStorageDirectory(), "RTHKPrime/Video News/v2.mp4").getPath();
		assertEquals(path, intent.getStringExtra("filepath"));
		// The platform's decoder is a stand-in here: it is told the video's size, length and frame.
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "36");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "0");
		ShadowMediaMetadataRetriever.addFrame(path, 0, Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888));
		FullScreenVideoViewer viewer = Robolectric.buildActivity(FullScreenVideoViewer.class, intent).setup().get();
		CustomVideoView v = (CustomVideoView) viewer.findViewById(R.id.customVideoView);
		// The video viewer starts in screen mode 1 with the preview image shown.
		assertEquals(1, v.getScreenMode());
		assertEquals(View.VISIBLE, v.mPreview.getChildAt(0).getVisibility());
		// The preview's height is derived from the 64 by 36 size given above, and 54 is what the
		// viewer gives it here.
		assertEquals(54, v.mPreview.getLayoutParams().height);
	}
}

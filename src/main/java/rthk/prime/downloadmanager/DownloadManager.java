/*
 * Keeps one app-wide list of video downloads keyed by integer, saves it as JSON in the default
 * shared preferences, and runs the downloads one at a time on AsyncTasks. addDownloadItem records
 * an item and its file path under external storage and notifies every registered
 * DownloadController. For an item of unknown size it then calls resumeDownloadItem, which creates
 * or reuses a DownloadTask and starts its DownloadFileAsync only while isDownloading is false. The
 * background task streams the HTTP body to the file, continuing a partial file by Range header.
 * When it ends or is cancelled it clears isDownloading and calls startNextTask. initialize must
 * supply a Context before saving or restoring, since both read preferences and resources through
 * it.
 */
package rthk.prime.downloadmanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import rthk.prime.R;

public class DownloadManager {
	Context context;
	/**
	 * Source of item keys: each added item takes the current value and the counter then grows by
	 * one, so keys start at 0 and a removed key is not handed out again.
	 */
	private int autoIncKey = 0;
	/**
	 * True while a DownloadFileAsync runs; it is set in onPreExecute and cleared when a task ends,
	 * stops or is cancelled, and tasks are only started while it is false.
	 */
	volatile Boolean isDownloading = false;

	private DownloadManager() {
	}

	private static class DownloadManagerHolder {
		public static final DownloadManager instance = new DownloadManager();
	}

	public static DownloadManager getInstance() {
		return DownloadManagerHolder.instance;
	}

	/**
	 * The Context is stored before restoring, because retrieveDownloadInfo and the addDownloadItem
	 * calls it makes read preferences and resources through it.
	 */
	public void initialize(Context c) {
		context = c;
		retrieveDownloadInfo();
	}

	/**
	 * One scheduled download, and the record saveDownloadInfo writes to JSON. A totalBytes of -1
	 * means the size was never learned from a full response.
	 */
	public class DownloadItem {
		public String url;
		public String filepath;
		String name;
		String time;
		String category;
		int downloadedBytes;
		int totalBytes;
	}

	/**
	 * shouldStop is polled by the read loop on the background thread, so setting it ends the
	 * transfer after the current 1024-byte block.
	 */
	class DownloadTask {
		volatile boolean shouldStop;
		DownloadFileAsync mDownloadFileAsync;
	}

	private Vector<DownloadController> mDownloadControllers = new Vector<DownloadController>();
	private HashMap<Integer, DownloadItem> mDownloadItems = new HashMap<Integer, DownloadManager.DownloadItem>();
	/**
	 * Holds an entry from resume until the task finishes or stops; it is concurrent because the
	 * background thread reads and removes entries while the main thread adds them.
	 */
	private ConcurrentHashMap<Integer, DownloadTask> mDownloadTasks = new ConcurrentHashMap<Integer, DownloadTask>();

	public void registerDownloadController(DownloadController controller) {
		if (mDownloadControllers.contains(controller) == false)
			mDownloadControllers.add(controller);
	}

	public void unregisterDownloadController(DownloadController controller) {
		mDownloadControllers.remove(controller);
	}

	public DownloadItem getDownloadItem(int itemID) {
		return mDownloadItems.get(itemID);
	}

	public HashMap<Integer, DownloadItem> getAllDownloadItems() {
		return mDownloadItems;
	}

	public int addDownloadItem(String strUrl) {
		synchronized (this) {
			Uri uri = Uri.parse(strUrl);
			String strName = uri.getLastPathSegment();

			return addDownloadItem(strUrl, strName, "", 0, -1, "");
		}
	}

	public int addDownloadItem(String strUrl, String strName, String strCate,
			String time) {
		synchronized (this) {
			return addDownloadItem(strUrl, strName, strCate, 0, -1, time);
		}
	}

	public int addDownloadItem(String strUrl, String strName, String strCate,
			int downloaded, int filesize, String time) {
		synchronized (this) {
			// an item with the same URL is already scheduled
			for (int i : mDownloadItems.keySet()) {
				Log.i("gg", "strUrl" + strUrl);

				if (mDownloadItems.get(i).url.contentEquals(strUrl))
					return -1;
			}

			// A duplicate URL has already returned -1 above; otherwise the item gets a fresh key
			// from the counter.
			int key = autoIncKey++;

			DownloadItem newItem = new DownloadItem();
			newItem.url = strUrl;
			newItem.name = strName;
			newItem.time = time;
			newItem.category = strCate;
			newItem.downloadedBytes = downloaded;
			newItem.totalBytes = filesize;
			String strPath = Environment.getExternalStorageDirectory()
					+ "/RTHKPrime/" + strCate;
			File dir = new File(strPath);

			if (dir.exists() == false)
				dir.mkdirs();
			int i1 = strUrl.lastIndexOf("/");
			int i2 = strUrl.length();
			String strFilename = strUrl.substring(i1, i2);

			newItem.filepath = strPath + strFilename;
			mDownloadItems.put(key, newItem);

			// Controllers hear onNewItemScheduled before the resume below sends
			// onItemDownloadResumed.
			for (int i = 0; i < mDownloadControllers.size(); i++) {
				mDownloadControllers.get(i).onNewItemScheduled(key, strName,
						strPath + strFilename, strCate, time);
			}

			// an unknown size means the item has never been downloaded
			if (filesize == -1) {
				resumeDownloadItem(key);
			}

			return key;
		}
	}

	/**
	 * Any running transfer is flagged to stop first, then the file and record are deleted,
	 * controllers notified and the shorter list saved. The key must exist, since its filepath is
	 * read without a check.
	 */
	public void removeDownloadItem(int downloadKey) {
		synchronized (this) {
			pauseDownloadItem(downloadKey);
			File f = new File(mDownloadItems.get(downloadKey).filepath);
			f.delete();
			mDownloadItems.remove(downloadKey);

			for (int i = 0; i < mDownloadControllers.size(); i++) {
				mDownloadControllers.get(i).onItemDownloadDeleted(downloadKey);
			}
			saveDownloadInfo();
		}
	}

	/**
	 * This only raises the flag; the background loop closes the file and removes the task itself.
	 * An item with no task gets no event.
	 */
	public void pauseDownloadItem(int downloadKey) {
		synchronized (this) {
			if (mDownloadTasks.containsKey(downloadKey)) {
				mDownloadTasks.get(downloadKey).shouldStop = true;

				Log.i("gg", "shouldStop");

				for (int i = 0; i < mDownloadControllers.size(); i++) {
					mDownloadControllers.get(i).onItemDownloadPaused(
							downloadKey);
				}
			}
		}
	}

	/**
	 * Either clears the stop flag of an existing task or creates a new one. Controllers hear
	 * onItemDownloadResumed in both cases, but the task starts here only if no download runs;
	 * otherwise it waits in mDownloadTasks for startNextTask.
	 */
	public void resumeDownloadItem(int downloadKey) {
		Log.i("gg", "b " + isDownloading);

		synchronized (this) {
			if (mDownloadTasks.containsKey(downloadKey)) {
				mDownloadTasks.get(downloadKey).shouldStop = false;

				for (int i = 0; i < mDownloadControllers.size(); i++) {
					mDownloadControllers.get(i).onItemDownloadResumed(
							downloadKey);
				}

				if (isDownloading == false)
					mDownloadTasks
							.get(downloadKey)
							.mDownloadFileAsync
							.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR,
									downloadKey);
			} else {
				DownloadTask tmpDownloadTask = new DownloadTask();
				tmpDownloadTask.shouldStop = false;
				tmpDownloadTask.mDownloadFileAsync = new DownloadFileAsync();
				mDownloadTasks.put(downloadKey, tmpDownloadTask);

				for (int i = 0; i < mDownloadControllers.size(); i++) {
					mDownloadControllers.get(i).onItemDownloadResumed(
							downloadKey);
				}
				if (isDownloading == false)
					tmpDownloadTask.mDownloadFileAsync.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR,
							downloadKey);
			}

		}
	}

	/**
	 * Items whose downloaded count equals their total are treated as finished and skipped;
	 * resumeAll uses the same test.
	 */
	public void pauseAll() {
		for (int downloadKey : mDownloadItems.keySet()) {
			if (mDownloadItems.get(downloadKey).downloadedBytes != mDownloadItems
					.get(downloadKey).totalBytes)
				pauseDownloadItem(downloadKey);
		}
	}

	public void resumeAll() {
		for (int downloadKey : mDownloadItems.keySet()) {
			if (mDownloadItems.get(downloadKey).downloadedBytes != mDownloadItems
					.get(downloadKey).totalBytes)
				resumeDownloadItem(downloadKey);
		}
	}

	/**
	 * Starts whichever task the concurrent map iterates first, which is not necessarily the
	 * oldest, and the break keeps it to one download.
	 */
	private void startNextTask() {
		if (isDownloading == false) {
			if (!mDownloadTasks.isEmpty()) {
				for (int downloadKey : mDownloadTasks.keySet()) {
					Log.i("gg", "startNextTask");

					mDownloadTasks
							.get(downloadKey)
							.mDownloadFileAsync
							.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR,
									downloadKey);
					break;
				}
			}
		}

	}

	/**
	 * All items are written as a JSON array under the key named by the string resource; map keys
	 * are not stored, so restored items get new keys.
	 */
	public void saveDownloadInfo() {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);

		Gson gson = new Gson();

		DownloadItem[] saveDownloadItems = new DownloadItem[mDownloadItems
				.size()];
		int i = 0;
		for (int key : mDownloadItems.keySet()) {
			saveDownloadItems[i++] = mDownloadItems.get(key);
		}
		String myDownloadRecord = gson.toJson(saveDownloadItems);

		pref.edit()
				.putString(
						context.getResources().getString(
								R.string.video_download_record_pref),
						myDownloadRecord).commit();
	}

	/**
	 * Restores the saved list, deletes unreferenced files, then rebuilds each item through
	 * addDownloadItem so that controllers are notified.
	 */
	public void retrieveDownloadInfo() {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);

		Gson gson = new Gson();

		String videoDownloadRecordPref = pref
				.getString(context.getResources().getString(
						R.string.video_download_record_pref), "");

		DownloadItem[] savedDownloadItems = gson.fromJson(
				videoDownloadRecordPref, DownloadItem[].class);
		if (savedDownloadItems == null) {
			savedDownloadItems = new DownloadItem[0];
		}

		// delete files in the download folder that no saved item refers to
		String downloadDir = Environment.getExternalStorageDirectory()
				+ "/RTHKPrime";
		File file = new File(downloadDir);
		if (file.exists()) {

			String[] files = file.list();
			for (int count = 0; count < files.length; count++) {
				boolean deleteFlag = true;
				for (int i = 0; i < savedDownloadItems.length; i++) {
					String tmp = savedDownloadItems[i].url;
					int i1 = tmp.lastIndexOf("/");
					int i2 = tmp.length();
					String strFilename = tmp.substring(i1 + 1, i2);
					if (strFilename.contentEquals(files[count])) {
						deleteFlag = false;
						break;
					}
				}
				if (deleteFlag) {
					(new File(file, files[count])).delete();
				}
			}

		}
		// The downloaded count comes from the file on disk, not the saved value, while the saved
		// total is kept; an item whose total is still -1 therefore starts downloading again, and
		// one with a known total waits for a resume.
		mDownloadItems.clear();
		for (int i = 0; i < savedDownloadItems.length; i++) {
			File tmp = new File(savedDownloadItems[i].filepath);
			this.addDownloadItem(savedDownloadItems[i].url,
					savedDownloadItems[i].name, savedDownloadItems[i].category,
					(int) tmp.length(), savedDownloadItems[i].totalBytes,
					savedDownloadItems[i].time);
		}

	}

	public boolean videoExist(String url) {
		for (int key : mDownloadItems.keySet()) {
			DownloadItem tmp = mDownloadItems.get(key);
			if (tmp.url.contentEquals(url)) {
				return true;
			}
		}
		return false;

	}

	/**
	 * Returns true when an item with this URL exists but has no task entry, that is, when it is
	 * neither queued nor running.
	 */
	public boolean videoDownloading(String url) {
		for (int key : mDownloadItems.keySet()) {
			DownloadItem tmp = mDownloadItems.get(key);
			if (tmp.url.contentEquals(url)) {
				if (!mDownloadTasks.containsKey(key)) {
					return true;
				}
			}
		}
		return false;

	}

	/**
	 * Downloads one item on a pool thread; index is the item key passed to execute, and error
	 * holds an IOException for onPostExecute to report.
	 */
	private class DownloadFileAsync extends
			AsyncTask<Integer, String, String> {

		int index;
		DefaultHttpClient httpClient;
		HttpGet httpGet;
		HttpResponse httpResponse;
		HttpEntity httpEntity;
		InputStream httpInputStream;
		File file;
		int count = 0;
		OutputStream output;
		IOException error;

		@Override
		protected String doInBackground(Integer... arg) {
			try {
				index = arg[0];
				httpClient = new DefaultHttpClient();

				// A key removed before the work began leaves file null, which onPostExecute
				// checks.
				if (mDownloadItems.get(index) != null) {
					httpGet = new HttpGet(mDownloadItems.get(index).url);
					file = new File(mDownloadItems.get(index).filepath);
					// continue from the end of a partially downloaded file
					if (file.exists())
						httpGet.addHeader("Range", "bytes=" + file.length()
								+ "-");

					httpResponse = httpClient.execute(httpGet);

					httpEntity = httpResponse.getEntity();
					int status = httpResponse.getStatusLine().getStatusCode();
					// An answer other than the file (200) or its rest (206), such as a missing file, is a
					// failure and not content to save.
					if (status != 200 && status != 206)
						throw new IOException(httpResponse.getStatusLine().toString());

					// Only a full 200 response records the total size and starts the count again. A
					// 206 partial reply keeps the total saved earlier.
					if (status == 200) {
						if (mDownloadItems.get(index) != null) {
							mDownloadItems.get(index).totalBytes = (int) httpEntity
									.getContentLength();
							mDownloadItems.get(index).downloadedBytes = 0;
						}
						saveDownloadInfo();
					}
					httpInputStream = httpEntity.getContent();
					// A 206 reply opens in append mode so the bytes requested by the Range header
					// continue the partial file; a full 200 reply replaces it.
					output = new FileOutputStream(file, status != 200);

					byte data[] = new byte[1024];

					while (mDownloadTasks.get(index).shouldStop == false
							&& (count = httpInputStream.read(data)) != -1) {
						if (isCancelled())
							break;

						output.write(data, 0, count);

						if (mDownloadItems.get(index) != null) {

							// Progress is published only when the whole percent rises, for example
							// total 2000 and downloaded 10 gives 0%, and after a 1024-byte block
							// 1034 * 100 / 2000 gives 51%. The long cast keeps downloadedBytes *
							// 100 within range past about 21 MB.
							long lastProgress = (long) mDownloadItems.get(index).downloadedBytes
									* 100
									/ mDownloadItems.get(index).totalBytes;

							mDownloadItems.get(index).downloadedBytes += count;

							long currentProgress = (long) mDownloadItems.get(index).downloadedBytes
									* 100
									/ mDownloadItems.get(index).totalBytes;

							if (currentProgress > lastProgress) {
								publishProgress("");
							}
						}
					}

					// download stops
					if (mDownloadTasks.get(index).shouldStop) {
						Log.i("gg", "stop task");
						// Stopping ends here: the task is removed so a later resume builds a fresh
						// one, and cancel makes onCancelled run instead of onPostExecute.
						isDownloading = false;

						Log.i("gg", "isDownloading a: " + isDownloading);

						httpGet.abort();
						output.close();
						mDownloadTasks.remove(index);
						cancel(true);
					} else {
						// download completes normally
						output.flush();
						output.close();
						httpInputStream.close();

						if (mDownloadItems.get(index) != null) {
							// The file length becomes the final downloaded size, which also counts
							// bytes appended to an earlier partial file.
							mDownloadItems.get(index).downloadedBytes = (int) file
									.length();
						}

						publishProgress("");

					}
				}

			} catch (IOException e) {

				e.printStackTrace();
				// Keeping the exception makes onPostExecute report failure; the task entry is
				// still removed there.
				error = e;
				httpGet.abort();
				try {
					if (output != null)
						output.close();
				} catch (IOException closeError) {
				}
			}

			return null;
		}

		@Override
		protected void onCancelled() {
			Log.i("gg", "onCancelled");
			isDownloading = false;

			Log.i("gg", "isDownloading b: " + isDownloading);

			// Runs on the main thread after a stop, so the next queued task starts once
			// isDownloading is clear.
			startNextTask();
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			// Set on the main thread before the background work, so resume calls made meanwhile
			// queue instead of starting a second download.
			isDownloading = true;

			Log.i("gg", "isDownloading c: " + isDownloading);
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(String... p) {
			for (int i = 0; i < mDownloadControllers.size(); i++) {
				if (mDownloadItems.get(index) == null
						|| mDownloadControllers.get(i) == null)
					continue;

				mDownloadControllers
						.get(i)
						.onItemDownloading(
								index,
								mDownloadItems.get(index).downloadedBytes,
								mDownloadItems.get(index).totalBytes);
			}
		}

		@Override
		protected void onPostExecute(String p) {
			// file stays null when the item was already gone as the background work began. Nothing
			// is reported then, but the task still ends so that the next one can start.
			if (file != null) {
				mDownloadItems.get(index).downloadedBytes = (int) file.length();

				// A run that ended in an error is reported as failed, not completed.
				for (int i = 0; i < mDownloadControllers.size(); i++) {
					if (error != null)
						mDownloadControllers.get(i).onItemDownloadFailed(index, error);
					else
						mDownloadControllers.get(i).onItemDownloadCompleted(index);
				}
			}

			// Removing the entry before startNextTask keeps this finished task from being picked
			// again.
			mDownloadTasks.remove(index);

			isDownloading = false;

			Log.i("gg", "isDownloading d: " + isDownloading);

			startNextTask();
		}
	}
}

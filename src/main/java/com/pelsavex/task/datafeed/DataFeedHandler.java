/*
 * Loads an entity from a URL supplied by a subclass, either on the calling thread through prepare
 * or on a thread-pool AsyncTask through prepareAsync, and reports the result to a
 * DataFeedListener. Both paths choose the loader the same way: one set through setDataLoader, else
 * an offline loader when shouldEnableOfflineMode returns true, else an online loader. The stream
 * that loader returns goes to the subclass's doDeserializeObject and is closed in a finally block.
 * The fields mObj and mLastDataFeedUrl act as a one-entry cache shared by both paths and cleared
 * by reset. The handler also acts as the loader's settings source, supplying timeouts, the GET
 * request and cache file names.
 */
package com.pelsavex.task.datafeed;

import android.content.Context;
import android.os.AsyncTask;

import com.pelsavex.Logger;
import com.pelsavex.task.DataLoader;
import com.pelsavex.task.TasksObserver;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public abstract class DataFeedHandler<Entity> extends TasksObserver.TaskObservable implements DataLoader.ICacheable, DataLoader.IConnectable {

	/**
	 * onEntityReady may throw; each caller here catches that and passes it to
	 * onRetrieveDataFailed, so one load can reach both methods.
	 */
	public static interface DataFeedListener<Entity> {
		public void onEntityReady(Entity entity) throws Exception;
		public void onRetrieveDataFailed(Exception e);
	}

	private Entity mObj = null;
	private Logger logger = Logger.getLogger(DataFeedHandler.class);
	private DeserializeDataFeedTask deserializeDataFeedTask = null;
	/**
	 * Set only after deserialization returns, so a failed load never satisfies the cache check.
	 */
	private String mLastDataFeedUrl = null;
	private DataLoader mDataLoader = null;
	private DataFeedListener<Entity> mDataFeedListener = null;

	public Entity getEntity() {
		return mObj;
	}

	public void prepareAsync(Context context) throws IllegalStateException {
		String strUrl = getDataFeedUrl();
		if (strUrl == null || strUrl.equals("")) {
			return;
		}

		// The cache is used only when getDataFeedUrl returns the same String instance stored by
		// the last finished load (== compares references) and an entity exists; the listener is
		// then called at once on the caller's thread.
		if (strUrl == mLastDataFeedUrl && mObj != null) {
			if (mDataFeedListener != null) {
				try {
					mDataFeedListener.onEntityReady(mObj);
				} catch (Exception e) {
					mDataFeedListener.onRetrieveDataFailed(e);
				}
			}
			return;
		}

		// Only one background load may run at a time; a second call before the first is FINISHED
		// throws instead of queueing, so callers use reset first.
		if (deserializeDataFeedTask != null && deserializeDataFeedTask.getStatus() != AsyncTask.Status.FINISHED) {
			throw new IllegalStateException("Last download is not finished");
		}
		// Cleared so getEntity returns null while the new load runs, not the previous entity.
		this.mObj = null;
		this.deserializeDataFeedTask = new DeserializeDataFeedTask();
		// Arguments travel as Object varargs: index 0 the URL String, index 1 the Context,
		// matching the casts in doInBackground.
		this.deserializeDataFeedTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, strUrl, context);
		return;
	}

	/**
	 * Unlike prepareAsync, exceptions from the loader or deserializer propagate to the caller and
	 * no listener is told.
	 */
	public Entity prepare(Context context) throws Exception {
		String strUrl = getDataFeedUrl();

		if (strUrl == mLastDataFeedUrl && mObj != null) {
			return mObj;
		}

		DataLoader dataLoader = mDataLoader;
		if (dataLoader == null) {
			if (shouldEnableOfflineMode()) {
				dataLoader = new DataLoader.OfflineLoader(this, this, context);
			} else {
				dataLoader = new DataLoader.OnlineLoader(this, context);
			}
		}

		InputStream inputStream = dataLoader.doLoadData(strUrl);
		try {
			mObj = doDeserializeObject(getTargetClass(), inputStream);
		} finally {
			inputStream.close();
		}
		mLastDataFeedUrl = strUrl;

		return mObj;
	}

	public DataFeedHandler<Entity> reset() {
		if (deserializeDataFeedTask != null && deserializeDataFeedTask.getStatus() != AsyncTask.Status.FINISHED) {
			// A cancelled AsyncTask runs onCancelled instead of onPostExecute, so the listener
			// gets no call and the monitor is told the task was interrupted.
			deserializeDataFeedTask.cancel(true);
		}
		deserializeDataFeedTask = null;
		mObj = null;
		mLastDataFeedUrl = null;
		return this;
	}

	public DataFeedHandler<Entity> setDataLoader(DataLoader dataLoader) {
		mDataLoader = dataLoader;
		return this;
	}
	
	public DataFeedHandler<Entity> setMonitor(TasksObserver.TaskObservable.TaskMonitor monitor) {
		setTaskMonitor(monitor);
		return this;
	}

	protected boolean shouldEnableOfflineMode() {
		return false;
	}

	@Deprecated
	public int onGetConnectionTimeout() {
		return 15;
	}
	@Deprecated
	public int onGetSocketTimeout() {
		return 15;
	}

	@Deprecated
	@Override
	public HttpURLConnection onMakeHttpConnection(
			HttpURLConnection uRLConnection) throws ProtocolException {
		return uRLConnection;
	}
	@Override
	public HttpUriRequest onPrepareHttpUriRequest(
			String url) throws IllegalArgumentException {
		return new HttpGet(url);
	}

	@Override
	public int getConnectionTimeoutInSeconds() {
		return 15;
	}

	@Override
	public int getSocketTimeoutInSeconds() {
		return 15;
	}

	@Override
	public boolean shouldReadCachedDataFeed(File cachedFile) {
		// By default, override dataloader's logic.
		// If your DataFeedHandler has any special rules, add your logic here.
		return true;
	}

	/**
	 * Keeps only the path and query, turns every non-alphanumeric character into a dot and strips
	 * one leading dot, e.g. "/a/b.xml?x=1" becomes ".a.b.xml.x.1" then "a.b.xml.x.1"; a malformed
	 * URL is sanitized whole.
	 */
	@Override
	public String getCacheFileName(String url) {
		String filename = url;
		try {
			URL _url = new URL(filename);
			filename = _url.getFile();
			filename = filename.replaceAll("[^a-zA-Z0-9]", ".");
			filename = filename.replaceAll("^\\.", "");
		} catch (MalformedURLException e) {
			e.printStackTrace();
			filename = filename.replaceAll("[^a-zA-Z0-9]", ".");
			filename = filename.replaceAll("^\\.", "");
		}
		return filename;
	}

	public DataFeedHandler<Entity> setDataFeedListener(DataFeedListener<Entity> dataFeedListener) {
		this.mDataFeedListener = dataFeedListener;
		return this;
	}

	protected abstract Entity doDeserializeObject(Class targetClass, InputStream inputStream) throws Exception;
	protected abstract String getDataFeedUrl();
	protected abstract Class getTargetClass();

	private class DeserializeDataFeedTask
	extends AsyncTask<Object, Entity, Boolean> {

		/**
		 * Carries the failure from the worker thread to onPostExecute, which passes it to the
		 * listener.
		 */
		private Exception mLastException = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Paired with notifyTaskCompleted in onPostExecute or notifyTaskInterrupted in
			// onCancelled.
			notifyTaskStarted();
		}
		@Override
		protected Boolean doInBackground(Object... params) {
			try {
				String strUrl = (String) params[0];
				Context context = (Context) params[1];
				DataLoader dataLoader = mDataLoader;
				if (dataLoader == null) {
					if (shouldEnableOfflineMode()) {
						dataLoader = new DataLoader.OfflineLoader(DataFeedHandler.this, DataFeedHandler.this, context);
					} else {
						dataLoader = new DataLoader.OnlineLoader(DataFeedHandler.this, context);
					}
				}
	
				InputStream inputStream = dataLoader.doLoadData(strUrl);
				try {
					mObj = doDeserializeObject(getTargetClass(), inputStream);
				} finally {
					inputStream.close();
				}
				mLastDataFeedUrl = strUrl;
	
				return true;
			} catch (Exception e) {
				// Any failure, including a bad parameter cast, becomes a false result, so
				// onPostExecute reports it.
				e.printStackTrace();
				mLastException = e;
				return false;
			}
		}
		@Override
		protected void onPostExecute(
				Boolean result) {
			super.onPostExecute(result);
			if (result) {
				if (mDataFeedListener != null) {
					try {
						mDataFeedListener.onEntityReady(mObj);
					} catch (Exception e) {
						mDataFeedListener.onRetrieveDataFailed(e);
					}
				}
			} else {
				if (mDataFeedListener != null) {
					mDataFeedListener.onRetrieveDataFailed(mLastException);
				}
			}
			// Reached after either outcome, so a monitor sees completion even for a failed load.
			notifyTaskCompleted();
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			notifyTaskInterrupted();
		}
	}


}

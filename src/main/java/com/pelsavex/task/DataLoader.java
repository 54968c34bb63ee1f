package com.pelsavex.task;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

/**
 * Loads the data feed at a URL and hands it back as an InputStream.
 */
public abstract class DataLoader {

	public static interface ICacheable {
		public boolean shouldReadCachedDataFeed(File cachedFile);
		public String getCacheFileName(String url);
	}

	public static interface IConnectable {
		/**
		 * Hook of the HttpURLConnection loader. OnlineLoader uses HttpClient and never calls it.
		 */
		@Deprecated
		public HttpURLConnection onMakeHttpConnection(HttpURLConnection uRLConnection) throws ProtocolException;
		public HttpUriRequest onPrepareHttpUriRequest(String url) throws IllegalArgumentException;
		public int getConnectionTimeoutInSeconds();
		public int getSocketTimeoutInSeconds();
	}

	public abstract InputStream doLoadData(String url) throws IOException;

	/**
	 * Fetches the feed from the network. A status outside 2xx is an IOException.
	 */
	public static class OnlineLoader extends DataLoader {

		private IConnectable mConnectable;

		public OnlineLoader(IConnectable connectable, Context context) {
			mConnectable = connectable;
		}

		@Override
		public InputStream doLoadData(String url) throws IOException {
			RequestConfig config = RequestConfig.custom()
					.setConnectTimeout(mConnectable.getConnectionTimeoutInSeconds() * 1000)
					.setSocketTimeout(mConnectable.getSocketTimeoutInSeconds() * 1000)
					.build();
			// Plain http only: httpclient's SSL socket factory clashes with the few org.apache.http
			// classes Android ships.
			CloseableHttpClient client = HttpClients.custom().setDefaultRequestConfig(config)
					.setConnectionManager(new BasicHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
							.register("http", PlainConnectionSocketFactory.getSocketFactory()).build()))
					.build();
			try {
				HttpResponse response = client.execute(mConnectable.onPrepareHttpUriRequest(url));
				int status = response.getStatusLine().getStatusCode();
				if (status < 200 || status > 299) {
					throw new IOException(response.getStatusLine() + ": " + url);
				}
				// The whole feed is read here, so the connection can be closed before parsing.
				return new ByteArrayInputStream(EntityUtils.toByteArray(response.getEntity()));
			} finally {
				client.close();
			}
		}
	}

	/**
	 * Keeps a copy of each feed in the cache directory under getCacheFileName(url). The copy is
	 * read when it exists and shouldReadCachedDataFeed allows it; otherwise the feed is fetched
	 * online, the copy replaced and read.
	 */
	public static class OfflineLoader extends DataLoader {

		private ICacheable mCacheable;
		private OnlineLoader mOnlineLoader;
		private File mCacheDir;

		public OfflineLoader(ICacheable cacheable, IConnectable connectable, Context context) {
			mCacheable = cacheable;
			mOnlineLoader = new OnlineLoader(connectable, context);
			mCacheDir = context.getCacheDir();
		}

		@Override
		public InputStream doLoadData(String url) throws IOException {
			File file = new File(mCacheDir, mCacheable.getCacheFileName(url));
			if (!file.exists() || !mCacheable.shouldReadCachedDataFeed(file)) {
				InputStream in = mOnlineLoader.doLoadData(url);
				OutputStream out = new FileOutputStream(file);
				try {
					byte[] buffer = new byte[4096];
					int count;
					while ((count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
					}
				} finally {
					out.close();
				}
			}
			return new FileInputStream(file);
		}
	}
}

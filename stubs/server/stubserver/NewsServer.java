/*
 * Stand-in for the news, feed and media servers the app names (news.example, feeds.example,
 * media.example): not the real servers. It serves the files under stubs/www/<host>/<path> on port 80
 * of the loopback address that stubs/hosts (-Djdk.net.hosts.file) gives those host names. It answers Range
 * requests with 206, so a paused download resumes, and keeps the paths it was asked for.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class NewsServer implements HttpHandler {

	public static final File ROOT = new File("stubs/www");
	/** Host and path of every request, in order, e.g. "news.example/scent/index_list.xml". */
	public static final List<String> requests = new CopyOnWriteArrayList<String>();
	/** Handlers for paths that are answered by code instead of a file. */
	public static final Map<String, HttpHandler> routes = new ConcurrentHashMap<String, HttpHandler>();

	/** Starts the server once per JVM; a later call finds the port taken and returns. */
	public static synchronized void start() throws IOException {
		if (System.getProperty("stubserver.started") != null) {
			return;
		}
		try {
			HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("news.example"), 80), 50);
			server.createContext("/", new NewsServer());
			server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "news-server");
				t.setDaemon(true);
				return t;
			}));
			server.start();
			TwitterStandIn.register();
		} catch (BindException e) {
			// Already serving from another class loader of this JVM.
		}
		System.setProperty("stubserver.started", "true");
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":.*", "");
		String path = exchange.getRequestURI().getPath();
		requests.add(host + path);
		HttpHandler route = routes.get(path);
		if (route != null) {
			route.handle(exchange);
			return;
		}
		File file = new File(new File(ROOT, host), path);
		if (path.contains("..") || !file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		long length = file.length();
		long start = 0;
		String range = exchange.getRequestHeaders().getFirst("Range");
		if (range != null && range.startsWith("bytes=")) {
			start = Long.parseLong(range.substring(6).replaceFirst("-.*", ""));
		}
		exchange.getResponseHeaders().set("Content-Type", contentType(path));
		exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (range != null) {
			exchange.getResponseHeaders().set("Content-Range",
					"bytes " + start + "-" + (length - 1) + "/" + length);
		}
		exchange.sendResponseHeaders(range != null ? 206 : 200, length - start);
		try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
			in.seek(start);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} catch (IOException e) {
			// The client went away, as a paused download does.
		}
		exchange.close();
	}

	private static String contentType(String path) {
		if (path.endsWith(".xml")) return "text/xml; charset=utf-8";
		if (path.endsWith(".png")) return "image/png";
		if (path.endsWith(".jpg")) return "image/jpeg";
		if (path.endsWith(".html")) return "text/html; charset=utf-8";
		if (path.endsWith(".mp4")) return "video/mp4";
		if (path.endsWith(".mp3")) return "audio/mpeg";
		return "application/octet-stream";
	}
}

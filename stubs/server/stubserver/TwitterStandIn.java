/*
 * Stand-in for Twitter's API: not the real service. It answers the three calls the app makes
 * through twitter4j (pointed here by twitter4j.properties): the OAuth request token, the access
 * token for a request token it gave out, and the status update, whose text it keeps and echoes.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TwitterStandIn {

	/** Text of every status posted, in order. */
	public static final List<String> posted = new CopyOnWriteArrayList<String>();
	static final List<String> requestTokens = new CopyOnWriteArrayList<String>();
	static final AtomicInteger serial = new AtomicInteger();

	static void register() {
		NewsServer.routes.put("/twitter/oauth/request_token", e -> {
			String token = "request-" + serial.incrementAndGet();
			requestTokens.add(token);
			reply(e, 200, "oauth_token=" + token + "&oauth_token_secret=" + token + "-secret&oauth_callback_confirmed=true");
		});
		NewsServer.routes.put("/twitter/oauth/access_token", e -> {
			// twitter4j sends the token in the Authorization header and the verifier in the form.
			String auth = e.getRequestHeaders().getFirst("Authorization") + "&" + body(e);
			if (!requestTokens.contains(oauth(auth, "oauth_token")) || oauth(auth, "oauth_verifier") == null) {
				reply(e, 401, "Invalid request token");
				return;
			}
			int n = serial.incrementAndGet();
			reply(e, 200, "oauth_token=" + n + "-access&oauth_token_secret=access-secret-" + n + "&user_id=" + n + "&screen_name=reader");
		});
		NewsServer.routes.put("/twitter/1.1/statuses/update.json", e -> {
			String text = URLDecoder.decode(String.valueOf(oauth("&" + body(e), "status")), "UTF-8");
			posted.add(text);
			String json = text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
			reply(e, 200, "{\"id\":" + serial.incrementAndGet() + ",\"text\":\"" + json + "\"}");
		});
	}

	/** The value of a parameter in an OAuth header or a form, e.g. oauth_token="x" or &status=x. */
	private static String oauth(String text, String name) {
		Matcher m = Pattern.compile("[ ,&]" + name + "=\"?([^\"&,]*)").matcher(text);
		return m.find() ? m.group(1) : null;
	}

	private static String body(HttpExchange e) {
		Scanner in = new Scanner(e.getRequestBody(), "UTF-8").useDelimiter("\\A");
		return in.hasNext() ? in.next() : "";
	}

	private static void reply(HttpExchange e, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		e.sendResponseHeaders(code, bytes.length);
		e.getResponseBody().write(bytes);
		e.close();
	}
}

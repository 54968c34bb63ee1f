package rthk.prime;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import rthk.prime.dialog.ShareDialog;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Runs the Twitter OAuth login in a WebView, stores the access token and secret in the default
 * preferences, then finishes.
 */
public class TwitterLoginActivity extends Activity {
	WebView twitterSite;
	private RequestToken mReqToken;
	private SharedPreferences mPrefs;
	private Twitter mTwitter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// check if already got access token
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		// if already have token dont bother getting another
		if (mPrefs.contains(getString(R.string.twitter_access_token_pref))) {
			// already have token, this shouldn't be needed
			finish();
		} else {

			// The consumer key and secret must be set before any token request.
			mTwitter = new TwitterFactory().getInstance();
			mTwitter.setOAuthConsumer(
					getString(R.string.twitter_consumer_key),
					getString(R.string.twitter_consumer_key_secret));

			// The request token is fetched in the background because it needs network access.
			new GetRequestTokenTask().execute();
		}
	}

	private class GetRequestTokenTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			try {
				mReqToken = mTwitter
						.getOAuthRequestToken(getString(R.string.twitter_callback_url));
			} catch (TwitterException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// without a request token there is no login page: close the screen
			if (mReqToken == null) {
				finish();
				return;
			}
			// have request token, go to login page
			// clear any previous cookie otherwise auto logs in

			CookieSyncManager.createInstance(TwitterLoginActivity.this);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeAllCookie();

			// show web page
			twitterSite = new WebView(TwitterLoginActivity.this);
			twitterSite.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {

					// Returns true only for the callback URL, so the WebView never tries to load
					// that scheme itself; any other URL is loaded in the same view.
					boolean ret = false;
					// check if is the callback uri
					if (!url.contains("tweet-to-twitter-example-01-android:///")) {
						// if not callcack url then continue loading in webview
						view.loadUrl(url);
					} else {
						// is callback url.. parse verifier id if available
						Uri uri = Uri.parse(url);
						// Uri.getQueryParameter returns null when oauth_verifier is absent.
						String verifier = uri.getQueryParameter("oauth_verifier");

						new GetAccessTokenTask().execute(verifier);

						ret = true;
					}
					return ret;
				}
			});
			twitterSite.loadUrl(mReqToken.getAuthenticationURL());
			setContentView(twitterSite);
		}
	}

	/**
	 * Exchanges the request token and verifier for an access token; the network call runs in the
	 * background and the results are used on the main thread.
	 */
	private class GetAccessTokenTask extends AsyncTask<String, Void, Void> {
		AccessToken at;

		@Override
		protected Void doInBackground(String... params) {
			try {
				at = mTwitter.getOAuthAccessToken(mReqToken, params[0]);
			} catch (Exception e) {
				// denied access brings no verifier, on which twitter4j throws a NullPointerException
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// access refused or failed: nothing to save, close the screen
			if (at == null) {
				finish();
				return;
			}

			mTwitter.setOAuthAccessToken(at);

			// save access token and secret in preferences

			String token = at.getToken();
			String secret = at.getTokenSecret();

			SharedPreferences.Editor e = mPrefs.edit();
			e.putString(getString(R.string.twitter_access_token_pref), token);
			e.putString(getString(R.string.twitter_access_token_secret_pref),
					secret);
			// commit writes synchronously, so the token key exists when onCreate checks for it on
			// a later launch.
			e.commit();

			// mark that a tweet is pending
			ShareDialog.needTweet = true;

			// finish off
			finish();
		}
	}
}

/*
 * Channel screen that lays out up to six feed items in fixed boxes and adds an action-bar item
 * that opens a fixed page in a Facebook dialog. onCreate builds the FacebookActivityBase that
 * supplies the Facebook client, creates the session listener and publishes the activity through a
 * static field until onDestroy. Choosing the like item initialises a LoginButton with the
 * permission list and registers the listener. It opens the page at once if likeHelper returns
 * true, and onAuthSucceed also saves the session and opens it. The nested fragment fills each box
 * from a NewsItem and starts the detail screen with the box id as the item index.
 */
package rthk.prime.content.channel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.FbDialog;
import com.facebook.android.LoginButton;
import com.facebook.android.SessionEvents;
import com.facebook.android.SessionStore;

import java.util.List;
import java.util.Vector;

import rthk.prime.R;
import rthk.prime.RTHKApplication;
import rthk.prime.content.AbstractChannelFrag;
import rthk.prime.content.AbstractChannelFragAct;
import rthk.prime.content.IPublishmentStrategy;
import rthk.prime.content.detail.FacebookDetailFragAct;
import rthk.prime.facebookmanager.FacebookManager;
import rthk.prime.node.NewsItem;

public class FacebookChannelFragAct extends AbstractChannelFragAct implements FacebookManager {
	/**
	 * Set in onCreate and cleared in onDestroy, so getInstance returns null before creation and
	 * after destruction. The session listener also passes it to SessionStore.save as the context.
	 */
	private static FacebookChannelFragAct _self = null;

	SessionListener mSessionListener;
	/**
	 * Requested permissions, handed to LoginButton.init each time the like item is chosen.
	 */
	String[] permissions = new String[] { "offline_access", "publish_stream", "user_photos",
			"publish_checkins", "photo_upload", "user_likes" };

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("gg", "Enter FacebookChannel");
		// getFaceBookInstance and the session listener both read mFbActBase, so neither may run
		// before this line.
		mFbActBase = new FacebookManager.FacebookActivityBase(this, (RTHKApplication) getApplication());
		mSessionListener = new SessionListener();
		_self = this;
	}

	FacebookActivityBase mFbActBase = null;

	private void showRTHKPage() {
		// Every callback is empty, so the dialog's outcome, including errors and cancel, is
		// ignored.
		FbDialog mFbDialog = new FbDialog(
				this,
				"https://m.facebook.com/ExamplePage?id=100000000000000&&_rdr",
				new Facebook.DialogListener() {
					@Override
					public void onFacebookError(FacebookError e) {
					}

					@Override
					public void onError(DialogError e) {
					}

					@Override
					public void onComplete(Bundle values) {
					}

					@Override
					public void onCancel() {
					}
				});
		mFbDialog.show();
	}

	@Override
	public Facebook getFaceBookInstance() {
		return mFbActBase.getFaceBookInstance();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		_self = null;
	}

	@Override
	protected void onPause() {
		// Pairs with the addAuthListener call in onMenuItemSelected, so auth events no longer
		// reach this screen while it is paused.
		SessionEvents.removeAuthListener(mSessionListener);
		super.onPause();
	}

	public FacebookChannelFragAct() {
	}

	public static FacebookChannelFragAct getInstance() {
		return _self;
	}

	@Override
	protected IPublishmentStrategy getPublishmentStrategy() {
		return new IPublishmentStrategy.ThumbnailPublishmentStrategy(this, 1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// This title is also the key matched in onMenuItemSelected, so both strings must change
		// together.
		MenuItem like = menu.add("Like RTHK");
		like.setIcon(R.drawable.icon_like).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Items are matched by title text, not by id; any other item goes straight to the
		// superclass.
		if (item.getTitle().equals("Like RTHK")) {
			LoginButton loginButton = new LoginButton(this);
			loginButton.init(this, getFaceBookInstance(), permissions, null);
			SessionEvents.addAuthListener(mSessionListener);
			if (loginButton.likeHelper()) {
				showRTHKPage();
			}

		}
		// Reached for every item, including the like item, so the superclass always sees the
		// selection.
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	protected AbstractChannelFrag createAbstractChannelFrag() {
		return new FacebookChannelFrag();
	}

	public static class FacebookChannelFrag extends AbstractChannelFrag implements View.OnClickListener {

		/**
		 * Item i goes into box layout_id[i], so newsItems must hold at most six entries; a seventh
		 * would index past this array.
		 */
		int layout_id[] = { R.id.box1, R.id.box2, R.id.box3, R.id.box4, R.id.box5, R.id.box6 };

		@Override
		protected void onViewCreated(View v, List<NewsItem> newsItems) {

			layoutList = new Vector<ViewGroup>();
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
			for (int i = 0; i < newsItems.size(); i++) {
				ViewGroup l = (ViewGroup) v.findViewById(layout_id[i]);
				// Clearing the box before inflating keeps repeated calls from stacking item
				// layouts in the same box.
				l.removeAllViews();
				((LayoutInflater) getActivity().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.facebook_frag_item, l);
				layoutList.add(l);
				TextView title = (TextView) l.findViewById(R.id.title);
				if (title != null && newsItems.get(i).title != null) {
					title.setText(newsItems.get(i).title);
					// Titles use the stored font size plus 5 sp, falling back to fontsize_small; a
					// stored 14 gives 19 sp.
					title.setTextSize(TypedValue.COMPLEX_UNIT_SP,
							pref.getInt(getString(R.string.fontsize_pref), getResources().getInteger(R.integer.fontsize_small)) + 5);
					title.getPaint().setFakeBoldText(true);
				}

				TextView desc = (TextView) l.findViewById(R.id.desc);
				if (desc != null && newsItems.get(i).description != null) {
					// The greedy pattern removes everything from the first `<img src="` to the
					// last `/>` on that line, e.g. `<img src="a.jpg"/>Hi` becomes `Hi`.
					desc.setText(newsItems.get(i).description.replaceFirst("<img src=\".*/>", ""));
					desc.setTextSize(TypedValue.COMPLEX_UNIT_SP,
							pref.getInt(getString(R.string.fontsize_pref), getResources().getInteger(R.integer.fontsize_small)));
				}
				// The box id encodes the item index that onClick sends as news_id, e.g. startIndex
				// 6 and third box give 8.
				l.setId(startIndex + i);
				l.setOnClickListener(this);
			}
		}

		@Override
		public void onClick(View v) {
			Intent mIntent = new Intent(getActivity(), FacebookDetailFragAct.class);
			mIntent.putExtra("news_id", v.getId());
			mIntent.putExtra("channelName", FacebookChannelFragAct.titleString);
			mIntent.putExtra("channelId", FacebookChannelFragAct.channelID);
			getActivity().startActivity(mIntent);
		}
	}

	private class SessionListener implements SessionEvents.AuthListener, SessionEvents.LogoutListener {

		@Override
		public void onAuthSucceed() {
			// _self supplies the context, so this runs correctly only while the activity is alive.
			SessionStore.save(mFbActBase.getFaceBookInstance(), _self);
			showRTHKPage();
		}

		@Override
		public void onAuthFail(String error) {
		}

		@Override
		public void onLogoutBegin() {
		}

		@Override
		public void onLogoutFinish() {
		}

	}
}

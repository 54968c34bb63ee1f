/*
 * Shows a list that lets the user share a news item by email, Facebook or Twitter, and records a
 * tracking event for the item's channel when the list opens. The constructor injects string
 * resources, builds the list, and then shows a separate AlertDialog that wraps the list. It keeps
 * that dialog in `dialog` so the listeners close the visible one. Email goes to a system chooser
 * with a subject and body built from the item. Facebook goes through LoginButton and
 * SessionListener, and then shareInFacebook opens a feed dialog. Twitter either opens
 * TwitterLoginActivity when no token is stored, or calls tweet(), whose editable text
 * TwitterShareTask posts on a background thread.
 */
package rthk.prime.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.LoginButton;
import com.facebook.android.SessionEvents;
import com.facebook.android.SessionStore;

import roboguice.RoboGuice;
import roboguice.inject.InjectResource;

import rthk.prime.R;
import rthk.prime.RTHKApplication;
import rthk.prime.TwitterLoginActivity;
import rthk.prime.facebookmanager.FacebookManager;
import rthk.prime.node.NewsItem;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

/**
 * Implements FacebookManager by delegating getFaceBookInstance to fbDialog. The window the user
 * sees is the dialog built in the constructor, not this instance.
 */
public class ShareDialog extends AlertDialog implements FacebookManager {

    // this is shared between all ShareDialog instances
    public static boolean needTweet = false;

    /**
     * These fields stay null until the RoboGuice call in the constructor fills them. That call
     * must therefore come before anything reads them, such as the list labels and the dialog
     * title.
     */
    @InjectResource(R.string.share_dialog_title)
    String SHARE_DIALOG_TITLE;
    @InjectResource(R.string.share_dialog_email)
    String SHARE_DIALOG_EMAIL;
    @InjectResource(R.string.share_dialog_facebook)
    String SHARE_DIALOG_FACEBOOK;
    @InjectResource(R.string.share_dialog_twitter)
    String SHARE_DIALOG_TWITTER;
    @InjectResource(R.string.dialog_button_ok)
    String BUTTON_OK;

    /**
     * Starts as this, but the constructor replaces it with the built dialog before show(). Because
     * of that, the list listener and tweet() close the share list the user actually sees.
     */
    AlertDialog dialog = this;
    View layout;
    ListView list;
    NewsItem newsItem;
    /**
     * Values 1 to 14 select a tracking event, and 1 also suppresses the image in the Facebook
     * post; -1 and any other value track nothing.
     */
    int channelID = -1;
    String title;
    /**
     * Selects the email subject prefix in onItemClick.
     */
    int templateId;
    Activity activity;

    FacebookDialogBase fbDialog;
    Twitter twitter;
    SessionListener sessionListener;

    public ShareDialog(final Context context, NewsItem newsItem, String titleString,
                       int templateId, int channelID) {
        super(context);
        RoboGuice.getInjector(context).injectMembersWithoutViews(this);

        // The context must be an Activity, since any other Context throws ClassCastException here.
        activity = (Activity) context;
        title = titleString;
        this.templateId = templateId;
        this.channelID = channelID;

        LayoutInflater inflater = getLayoutInflater();
        layout = inflater.inflate(R.layout.share,
                (ViewGroup) findViewById(R.id.share_dialog));
        this.newsItem = newsItem;
        // Both getFaceBookInstance methods delegate to fbDialog, so the login button and the feed
        // dialog share the same Facebook instance.
        fbDialog = new FacebookDialogBase(this,
                (RTHKApplication) activity.getApplication());

        // A single listener per dialog, so the add and remove calls in the Facebook branch and the
        // OK button all refer to the same object.
        sessionListener = new SessionListener();

        // The label order fixes the positions tested in onItemClick: 0 is email, 1 is Facebook and
        // 2 is Twitter.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_list_item_1, new String[]{
                SHARE_DIALOG_EMAIL, SHARE_DIALOG_FACEBOOK,
                SHARE_DIALOG_TWITTER});
        list = (ListView) layout.findViewById(R.id.ListView01);
        list.setAdapter(arrayAdapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // The subject is a prefix string, a space, and the item title or, when the title
                // is null, its caption. Ids 1 and 2 use infoshare, 3, 5 and 6 use photoshare, and
                // 4 uses videoshare. Any id not listed sets no subject at all. For example,
                // templateId 4 with a null title and caption "Harbour" gives videoshare + "
                // Harbour".
                if (position == 0) {
                    Intent emailIntent = new Intent(
                            android.content.Intent.ACTION_SEND);
                    emailIntent.setType("text/plain");
                    String str = "";
                    if (ShareDialog.this.templateId == 1) {
                        emailIntent.putExtra(
                                android.content.Intent.EXTRA_SUBJECT,
                                activity.getString(R.string.infoshare)
                                        + " "
                                        + (ShareDialog.this.newsItem.title != null ? ShareDialog.this.newsItem.title
                                        : ShareDialog.this.newsItem.caption));
                    } else if (ShareDialog.this.templateId == 2) {
                        emailIntent.putExtra(
                                android.content.Intent.EXTRA_SUBJECT,
                                activity.getString(R.string.infoshare)
                                        + " "
                                        + (ShareDialog.this.newsItem.title != null ? ShareDialog.this.newsItem.title
                                        : ShareDialog.this.newsItem.caption));
                    } else if (ShareDialog.this.templateId == 3) {
                        emailIntent.putExtra(
                                android.content.Intent.EXTRA_SUBJECT,
                                activity.getString(R.string.photoshare)
                                        + " "
                                        + (ShareDialog.this.newsItem.title != null ? ShareDialog.this.newsItem.title
                                        : ShareDialog.this.newsItem.caption));
                    } else if (ShareDialog.this.templateId == 4) {
                        emailIntent.putExtra(
                                android.content.Intent.EXTRA_SUBJECT,
                                activity.getString(R.string.videoshare)
                                        + " "
                                        + (ShareDialog.this.newsItem.title != null ? ShareDialog.this.newsItem.title
                                        : ShareDialog.this.newsItem.caption));
                    } else if (ShareDialog.this.templateId == 5) {
                        emailIntent.putExtra(
                                android.content.Intent.EXTRA_SUBJECT,
                                activity.getString(R.string.photoshare)
                                        + " "
                                        + (ShareDialog.this.newsItem.title != null ? ShareDialog.this.newsItem.title
                                        : ShareDialog.this.newsItem.caption));
                    } else if (ShareDialog.this.templateId == 6) {
                        emailIntent.putExtra(
                                android.content.Intent.EXTRA_SUBJECT,
                                activity.getString(R.string.photoshare)
                                        + " "
                                        + (ShareDialog.this.newsItem.title != null ? ShareDialog.this.newsItem.title
                                        : ShareDialog.this.newsItem.caption));
                    } else if (ShareDialog.this.templateId == 769) {
                        // Id 769 inserts the dialog title before the item name, as "<photoshare>
                        // <title> - <name>", and also puts "<title> - " at the start of the body.
                        emailIntent
                                .putExtra(
                                        android.content.Intent.EXTRA_SUBJECT,
                                        activity.getString(R.string.photoshare)
                                                + " "
                                                + title
                                                + " - "
                                                + (ShareDialog.this.newsItem.title != null ? ShareDialog.this.newsItem.title
                                                : ShareDialog.this.newsItem.caption));
                        str += title + " - ";
                    }
                    // Body layout: name, a blank line, description and link each on their own line
                    // when present, then the shareby text. For example, title "Flood", no
                    // description and link "L" give "Flood\n\nL\n" followed by shareby.
                    str += (ShareDialog.this.newsItem.title != null ? ShareDialog.this.newsItem.title
                            : ShareDialog.this.newsItem.caption)
                            + "\n\n";
                    if (ShareDialog.this.newsItem.description != null) {
                        str += ShareDialog.this.newsItem.description + "\n";
                    }
                    if (ShareDialog.this.newsItem.link != null) {
                        str += ShareDialog.this.newsItem.link + "\n";
                    }
                    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                            str + activity.getString(R.string.shareby));
                    // The chooser lets the user pick which app sends the ACTION_SEND text.
                    activity.startActivity(Intent.createChooser(emailIntent,
                            "Send mail using: "));
                } else if (position == 1) {
                    // These permissions go to LoginButton.init together with the shared Facebook
                    // instance.
                    String[] permissions = new String[]{"offline_access",
                            "publish_stream", "publish_actions", "user_photos",
                            "publish_checkins", "photo_upload", "user_likes"};
                    LoginButton facebookButton = new LoginButton(activity);
                    facebookButton.init(activity, getFaceBookInstance(),
                            permissions, null);

                    // Registered before the session check so that a login started by the button
                    // ends in shareInFacebook through onAuthSucceed. It is removed once the login
                    // ends, or at once when no login is needed.
                    SessionEvents.addAuthListener(sessionListener);

                    // A true result shares at once and drops the listener, so a later auth event
                    // cannot post a second time. On false the list still closes below, and posting
                    // waits for SessionListener.onAuthSucceed.
                    if (facebookButton.likeHelper()) {
                        Log.i("gg", "no need to login");
                        SessionEvents.removeAuthListener(sessionListener);
                        shareInFacebook();
                    }
                } else if (position == 2) {
                    SharedPreferences mPrefs = PreferenceManager
                            .getDefaultSharedPreferences(activity);
                    // Only the presence of the token key is checked; TwitterShareTask reads the
                    // secret later.
                    if (!mPrefs
                            .contains(activity
                                    .getString(R.string.twitter_access_token_pref))) {
                        // Not logged in.
                        Intent i = new Intent(activity,
                                TwitterLoginActivity.class);
                        activity.startActivity(i);
                        // The return skips the dismiss below, so the share list stays open while
                        // the login activity runs.
                        return;
                    } else {
                        // tweet() closes the share list itself, so the dismiss below finds it
                        // already closed.
                        tweet();
                    }
                }
                dialog.dismiss();
            }

            private Facebook getFaceBookInstance() {
                return fbDialog.getFaceBookInstance();
            }

        });

        // The OK button also removes sessionListener, so a Facebook login that is still pending
        // when the list closes no longer leads to shareInFacebook.
        dialog = new AlertDialog.Builder(context)
                .setTitle(SHARE_DIALOG_TITLE)
                .setView(layout)
                .setPositiveButton(BUTTON_OK,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                dismiss();
                                SessionEvents
                                        .removeAuthListener(sessionListener);
                            }
                        }).create();

        // user track
        if (channelID == 1) {
            RTHKApplication.userTrack("Share RTHK Facebook", "Listing",
                    "/share/rthkfacebook/listing/" + newsItem.id);
        } else if (channelID == 2) {
            RTHKApplication.userTrack("Share Video News", "Listing",
                    "/share/videonews/listing/" + newsItem.id);
        } else if (channelID == 3) {
            RTHKApplication.userTrack("Share Photo News", "Listing",
                    "/share/photonews/listing/" + newsItem.id);
        } else if (channelID == 4) {
            RTHKApplication.userTrack("Share Instant News", "Listing",
                    "/share/instantnews/listing/" + newsItem.id);
        } else if (channelID == 5) {
            RTHKApplication.userTrack("Share Illustrator", "Listing",
                    "/share/illustrator/listing/" + newsItem.id);
        } else if (channelID == 6) {
            RTHKApplication.userTrack("Share RTHK+", "Listing",
                    "/share/rthkplus/listing/" + newsItem.id);
        } else if (channelID == 7) {
            RTHKApplication.userTrack("Share Video Podcast", "Listing",
                    "/share/videopodcast/listing/" + newsItem.id);
        } else if (channelID == 8) {
            RTHKApplication.userTrack("Share Programme Photo", "Listing",
                    "/share/progphoto/listing/" + newsItem.id);
        } else if (channelID == 9) {
            RTHKApplication.userTrack("Share HK.300", "Listing",
                    "/share/hk300/listing/" + newsItem.id);
        } else if (channelID == 10) {
            RTHKApplication.userTrack("Share News Blog", "Listing",
                    "/share/newsblog/listing/" + newsItem.id);
        } else if (channelID == 11) {
            RTHKApplication.userTrack("Share Old Video", "Listing",
                    "/share/oldvideo/listing/" + newsItem.id);
        } else if (channelID == 12) {
            RTHKApplication.userTrack("Share Old Photo", "Listing",
                    "/share/oldphoto/listing/" + newsItem.id);
        } else if (channelID == 13) {
            RTHKApplication.userTrack("Share Dynasty Comic", "Listing",
                    "/share/dynastycomic/listing/" + newsItem.id);
        } else if (channelID == 14) {
            RTHKApplication.userTrack("Share Politics Comic", "Listing",
                    "/share/politicscomic/listing/" + newsItem.id);
        }
        // end

        dialog.show();
        ((ViewGroup) layout.getParent()).setPadding(12, 0, 12, 0);

    }

    @Override
    public Facebook getFaceBookInstance() {
        return fbDialog.getFaceBookInstance();
    }

    /**
     * Share via facebook.
     */
    private void shareInFacebook() {

        Bundle bundle = new Bundle();

        // An image is attached for every channel except 1, preferring image over photo. With
        // neither present, no source is sent.
        if (channelID != 1) { // if it is not RTHK's facebook, it show the image
            if (newsItem.image != null) {
                bundle.putString("source", newsItem.image);
            } else if (newsItem.photo != null) {
                bundle.putString("source", newsItem.photo);
            }
        }

        // Each key falls back in turn: description then caption, name from title then caption, and
        // link from link, then video, then image. For example, an item with only a caption and a
        // video sends that caption as both description and name, with the video as the link.
        if (newsItem.description != null) {
            bundle.putString("description", newsItem.description);
        } else if (newsItem.caption != null) {
            bundle.putString("description", newsItem.caption);
        }

        if (newsItem.title != null) {
            bundle.putString("name", newsItem.title);
        } else if (newsItem.caption != null) {
            bundle.putString("name", newsItem.caption);
        }

        if (newsItem.link != null) {
            bundle.putString("link", newsItem.link);
        } else if (newsItem.video != null) {
            bundle.putString("link", newsItem.video);
        } else if (newsItem.image != null) {
            bundle.putString("link", newsItem.image);
        }

        // Opens the feed dialog on the activity with whichever keys were filled above; a key with
        // no value is simply left out of the bundle.
        getFaceBookInstance().dialog(activity, "feed", bundle, new Facebook.DialogListener() {

            @Override
            public void onFacebookError(FacebookError error) {
            }

            @Override
            public void onError(DialogError error) {
            }

            @Override
            public void onComplete(Bundle values) {
            }

            @Override
            public void onCancel() {
            }
        });

    }

    /**
     * Opens an editable tweet prefilled with the title or caption and the link, one per line. It
     * closes the share list, so the tweet dialog is the only one left. A pending tweet is shown once.
     */
    public void tweet() {
        needTweet = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Twitter");

        final EditText msg = new EditText(activity);
        msg.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // The many allowed lines and the fixed height of 200 let the prefilled text wrap over
        // several lines before sending.
        msg.setMaxLines(999);
        String content = "";

        // Title "Flood" with link "L" prefills "Flood\nL\n". An item with no title, caption or
        // link starts with empty text.
        if (newsItem.title != null) {
            content += newsItem.title + "\n";
        } else if (newsItem.caption != null) {
            content += newsItem.caption + "\n";
        }

        if (newsItem.link != null) {
            content += newsItem.link + "\n";
        }

        msg.setText(content);
        msg.setHeight(200);
        builder.setView(msg);
        builder.setPositiveButton("Share",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The text is read when Share is pressed, so the user's edits are what
                        // gets posted; the network call runs off the UI thread inside the task.
                        new TwitterShareTask()
                                .execute(new String[]{msg.getText().toString()});
                    }
                });

        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
        this.dialog.dismiss();
    }

    /**
     * Posts one status per execute call, using the credentials saved in the default preferences.
     */
    private class TwitterShareTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            try {
                SharedPreferences mPrefs = PreferenceManager
                        .getDefaultSharedPreferences(activity);
                String accessToken;
                String accessTokenSecret;
                accessToken = mPrefs.getString(
                        activity.getString(R.string.twitter_access_token_pref),
                        null);
                accessTokenSecret = mPrefs
                        .getString(
                                activity.getString(R.string.twitter_access_token_secret_pref),
                                null);
                // A new client is created for each post and stored in the twitter field.
                twitter = new TwitterFactory().getInstance();
                twitter.setOAuthConsumer(activity
                        .getString(R.string.twitter_consumer_key), activity
                        .getString(R.string.twitter_consumer_key_secret));
                // The stored user token and secret, combined with the app's consumer key pair set
                // above, authorise updateStatus to post as that user.
                AccessToken at = new AccessToken(accessToken, accessTokenSecret);
                twitter.setOAuthAccessToken(at);
                twitter.updateStatus(params[0]);
            } catch (TwitterException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Bridges Facebook session events back to this dialog. Only a successful login shares; either
     * outcome ends the listening.
     */
    private class SessionListener implements SessionEvents.AuthListener, SessionEvents.LogoutListener {

        @Override
        public void onAuthSucceed() {
            SessionEvents.removeAuthListener(this);
            // The session is saved before sharing, so later dialogs can find the logged-in state
            // through the same store.
            SessionStore.save(fbDialog.getFaceBookInstance(), getContext());
            shareInFacebook();
        }

        @Override
        public void onAuthFail(String error) {
            SessionEvents.removeAuthListener(this);
        }

        /**
         * Both logout callbacks are left empty; the Facebook branch only ever registers this
         * object as an auth listener.
         */
        @Override
        public void onLogoutBegin() {
        }

        @Override
        public void onLogoutFinish() {
        }

    }
}

/*
 * Robolectric tests of the settings dialog opened from the home page's Setting menu. One pass runs
 * over a single dialog, so each control sees the state left by the one before. A direct test of
 * SettingDialog.deleteDir on a small file tree follows.
 */
package rthk.prime.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import rthk.prime.HomePageFragAct;
import rthk.prime.R;
import rthk.prime.TestSupport;
import rthk.prime.TwitterLoginActivity;

/** The settings dialog from the home page's Setting menu, then SettingDialog.deleteDir. */
@RunWith(RobolectricTestRunner.class)
public class SettingDialogTest {

	@Test
	public void settingsSaveFontSizeClearDataLogInAndOutAndSaveTheSwitches() throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// Seeding fontsize 18 and both Twitter token keys before launch makes the dialog open on
		// the large size and in the logged-in state.
		prefs.edit().putInt("fontsize", 18).putString("twitter_access_token", "t")
				.putString("twitter_access_token_secret", "s").commit();
		HomePageFragAct home = (HomePageFragAct) TestSupport.launch().get();
		// lib sits beside the cache directory and must survive the clear; the files directory,
		// with feed.xml in it, must not.
		File lib = new File(home.getCacheDir().getParent(), "lib");
		File files = home.getFilesDir();
		File cached = new File(files, "feed.xml");
		assertTrue(lib.mkdirs() && cached.createNewFile());

		TestSupport.menu(home, "Setting");
		AlertDialog dialog = home.mSettingDialog.mDialog;
		assertTrue(dialog.isShowing());

		Spinner size = (Spinner) dialog.findViewById(R.id.fontsizespinnner);
		assertEquals("large", size.getSelectedItem().toString().toLowerCase());
		size.setSelection(1);
		// The selection is handled through a posted callback, so the looper is drained before the
		// saved size is read; index 1 saves 16.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(16, prefs.getInt("fontsize", 0));

		dialog.findViewById(R.id.cleardatabutton).performClick();
		assertEquals("Cached data cleared", ShadowToast.getTextOfLatestToast());
		// Clearing removes the whole files directory, not only its contents, and leaves lib in
		// place.
		assertTrue(lib.exists() && !cached.exists() && !files.exists());

		TextView twitterLabel = (TextView) dialog.findViewById(R.id.logintwittertv);
		assertEquals("Logged in", twitterLabel.getText().toString());
		// While logged in, the Twitter button logs out by removing both token keys, and the label
		// changes.
		dialog.findViewById(R.id.logintwitterbutton).performClick();
		assertFalse(prefs.contains("twitter_access_token") || prefs.contains("twitter_access_token_secret"));
		assertEquals("Not logged in", twitterLabel.getText().toString());

		TextView facebookLabel = (TextView) dialog.findViewById(R.id.loginfacebooktv);
		assertEquals("Not logged in", facebookLabel.getText().toString());
		// The Facebook button toggles: one click logs in and a second logs out.
		dialog.findViewById(R.id.loginfacebookbutton).performClick();
		assertEquals("Logged in", facebookLabel.getText().toString());
		dialog.findViewById(R.id.loginfacebookbutton).performClick();
		assertEquals("Not logged in", facebookLabel.getText().toString());

		dialog.findViewById(R.id.autoUpdateCheckBox).performClick();
		dialog.findViewById(R.id.autoPlayCheckBox).performClick();
		// Each checkbox writes its own key, autoRefresh and autoplay, as true.
		assertTrue(prefs.getBoolean("autoRefresh", false) && prefs.getBoolean("autoplay", false));

		// Logged out, the Twitter button closes the dialog and starts the log-in.
		dialog.findViewById(R.id.logintwitterbutton).performClick();
		// The home page's redrawSettingDialog flag is left set as the dialog closes.
		assertFalse(dialog.isShowing());
		assertTrue(home.redrawSettingDialog);
		assertEquals(TwitterLoginActivity.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void deleteDirRemovesAWholeTreeAndReportsAFailedDelete() throws Exception {
		File root = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tree");
		assertTrue(new File(root, "a/b").mkdirs() && new File(root, "a/b/f").createNewFile());
		// deleteDir returns true after removing a two-level tree that holds a file, and false once
		// the root is already gone.
		assertTrue(SettingDialog.deleteDir(root));
		assertFalse(root.exists());
		assertFalse(SettingDialog.deleteDir(root));
	}
}

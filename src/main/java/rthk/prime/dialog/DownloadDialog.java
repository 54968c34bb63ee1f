/*
 * Shows the download list in a titled dialog and keeps it live while it is open. The constructor
 * injects strings, inflates the layout, fills the DownloadList once, then registers it with the
 * DownloadManager singleton so it receives updates. The Builder-made dialog is the one shown, and
 * its dismiss listener undoes the registration.
 */
package rthk.prime.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import roboguice.RoboGuice;
import roboguice.inject.InjectResource;

import rthk.prime.R;
import rthk.prime.downloadmanager.DownloadList;
import rthk.prime.downloadmanager.DownloadManager;

public class DownloadDialog extends AlertDialog {
	
	@InjectResource(R.string.dialog_button_ok)
	String dialog_button_ok;
	
	@InjectResource(R.string.download_dialog_heading)
	String download_dialog_heading;
	
	AlertDialog mDialog = DownloadDialog.this;
	
	View layout;
	
	DownloadList downloadlist;
	
	public DownloadDialog(final Context context) {
		super(context);
		// Strings are injected first because the Builder below reads them.
		RoboGuice.getInjector(context).injectMembersWithoutViews(DownloadDialog.this);
		
		LayoutInflater inflater = getLayoutInflater();
        layout = inflater.inflate(R.layout.download_dialog,
                                  (ViewGroup) findViewById(R.id.downloadDialogLayout));
        
        downloadlist = (DownloadList) layout.findViewById(R.id.downloadlist);
        // Filling the list before registering means it shows the current state even before the
        // manager reports any change.
        downloadlist.updateView();
        DownloadManager.getInstance().registerDownloadController(downloadlist);
        
		mDialog = new AlertDialog.Builder(context).setTitle(download_dialog_heading).setView(layout).setPositiveButton(dialog_button_ok, 
				new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	dismiss();
                    }
        
        }).setCancelable(true).create();
		// Only mDialog is shown, so its dismissal, by the button or the back key, undoes the registration.
		mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				DownloadManager.getInstance().unregisterDownloadController(downloadlist);
			}
		});
		
		try {
			// Any exception from show() is caught and dropped, so the constructor returns even if
			// the dialog cannot appear.
			mDialog.show();
		} catch (Exception e) {}
	}
	
	@Override
	protected void onStop () {
		DownloadManager.getInstance().unregisterDownloadController(downloadlist);
		super.onStop();
		
	}
}

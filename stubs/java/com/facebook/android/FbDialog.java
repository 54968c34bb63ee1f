// Stand-in for the Facebook SDK's FbDialog: not the real SDK. A plain dialog that shows the URL it
// was given as text; it loads nothing and calls no listener.
package com.facebook.android;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

public class FbDialog extends Dialog {

	public FbDialog(Context context, String url, Facebook.DialogListener listener) {
		super(context);
		TextView text = new TextView(context);
		text.setText(url);
		setContentView(text);
	}
}

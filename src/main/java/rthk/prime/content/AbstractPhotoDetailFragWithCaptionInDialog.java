/*
 * Extends the photo detail page so that a long caption collapses to one line, with a switch icon
 * to expand or collapse it. The switch keeps its state in its view tag, "closed" or "opened", and
 * both the click handler and a layout listener on the caption read that tag. When the caption fits
 * on one line or is hidden, the switch is made invisible.
 */
package rthk.prime.content;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import roboguice.inject.InjectView;

import rthk.prime.R;
import rthk.prime.node.NewsItem;

public class AbstractPhotoDetailFragWithCaptionInDialog extends AbstractPhotoDetailFrag {
	@InjectView(R.id.dialogswitch) protected ImageView mDialogswitch;
	@InjectView(R.id.imagewhiteborder) FrameLayout imagewhiteborder;
   
    public AbstractPhotoDetailFragWithCaptionInDialog(NewsItem newsItem) {
	    super(newsItem);
    }

	@SuppressLint("NewApi") @Override
	protected void onViewCreated(View templateView, NewsItem newsItem) { 
		super.onViewCreated(templateView, newsItem);
		
		// With no image URL, the white frame around the image is hidden.
		if(mNewsItem.image ==null){
			imagewhiteborder.setVisibility(View.GONE);
		}
		
		mDialogswitch.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// "closed" becomes "opened", which shows the full caption with the close icon;
				// "opened" goes back to one line with the open icon.
				if(v.getTag().toString().equals("closed")){
					v.setTag("opened");
					((ImageView)v).setImageResource(R.drawable.dialog_close);
					mCaption.setMaxLines(999);
				}else if(v.getTag().toString().equals("opened")){
					v.setTag("closed");

					((ImageView)v).setImageResource(R.drawable.dialog_open);
					mCaption.setMaxLines(1);
				}
			}
		});

		
		// INVISIBLE rather than GONE keeps the switch's space in the layout.
		if(mCaption.getVisibility() == View.GONE){
			mDialogswitch.setVisibility(View.INVISIBLE);
		}else{
			mCaption.addOnLayoutChangeListener(new View.OnLayoutChangeListener(){
				@Override
				public void onLayoutChange(View v, int left, int top,
						int right, int bottom, int oldLeft, int oldTop,
						int oldRight, int oldBottom) {
					// Max lines are first raised so that getLineCount reports the full caption;
					// the tag's state is then applied again after each layout.
					mCaption.setMaxLines(999);
					
					if(((TextView) v).getLineCount()<=1){
						mDialogswitch.setVisibility(View.INVISIBLE);
					}else{
						mDialogswitch.setVisibility(View.VISIBLE);
						if(mDialogswitch.getTag().toString().equals("closed")){
							mCaption.setMaxLines(1);
						}else{
							mCaption.setMaxLines(999);
						}
					}
				}
			});
		}
	}

	@Override
	protected int getDetailLayoutId() { 
		// Uses the layout that contains the dialog switch and the image border.
		return R.layout.photonewsdetailwithcaptionindialog;
	}
}

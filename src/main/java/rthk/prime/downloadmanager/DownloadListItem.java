/*
 * Renders one download as a row with a title, time, size text, a progress bar, and start, pause
 * and delete buttons. Button taps go to the shared download manager by item id. The constructor
 * fills the row once, and updateProgress and updateButton then change the bar, the size text and
 * which buttons show. Tapping the row itself opens a full-screen viewer for the file path.
 */
package rthk.prime.downloadmanager;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import rthk.prime.R;
import rthk.prime.fullscreenviewer.FullScreenVideoViewer;

public class DownloadListItem extends LinearLayout{
    /**
     * Id that DownloadList uses to find this row and that the buttons pass to the manager.
     */
    int itemId;
    TextView tvtitle, tvtime, tvfilesize;
    ProgressBar pprogress;
    ImageButton bstart, bpause, bdelete;
    Context mContext;
    public DownloadListItem(final Context context, final int itemId, String title, final String filepath, int downloaded, int fileSize, String time) {
        super(context);
        mContext = context;
        LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = mInflater.inflate(R.layout.download_list_item, this);
        this.itemId = itemId;
        
        tvtitle = (TextView)view.findViewById(R.id.tvtitle);  
        tvtitle.setText(title);
        
        tvtime = (TextView)view.findViewById(R.id.tvtime);  
        tvtime.setText(time);
        
        tvfilesize = (TextView)view.findViewById(R.id.tvfilesize);  
        // A fileSize of -1 marks an unknown size; the size text and bar then keep their layout
        // defaults.
        if (fileSize != -1) {
            tvfilesize.setText(downloaded + "/" + fileSize);
        }
        if (fileSize != -1) {
            float fileSizeInKB = fileSize / 1024f;
            float fileSizeInMB = fileSizeInKB / 1024f;
            // Example: 5242880 bytes gives 5120 KB and 5.0 MB, shown as "(5.0MB)"; the number uses
            // the default locale's decimal sign.
            tvfilesize.setText("(" + String.format("%.1f",fileSizeInMB) + "MB)");
        }
        
        pprogress = (ProgressBar)view.findViewById(R.id.pprogress);
        
        if (fileSize != -1) {
            // The float cast avoids integer division, which would give 0 for any partial download:
            // 1048576 of 4194304 bytes is 0.25, so the bar shows 25.
            pprogress.setProgress((int)(((float)downloaded/fileSize)*100));
        }
        
        bstart = (ImageButton)view.findViewById(R.id.bstart);
        bstart.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row switches to its downloading look at once rather than waiting for a
                // callback; the pause button below does the same with its paused look.
                DownloadManager.getInstance().resumeDownloadItem(itemId);
                updateButton(0);
            }    
        });
        
        bpause = (ImageButton)view.findViewById(R.id.bpause);
        bpause.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DownloadManager.getInstance().pauseDownloadItem(itemId);
                updateButton(1);
            }    
        });
        
        bdelete = (ImageButton)view.findViewById(R.id.bdelete);   
        bdelete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only asks the manager to remove the item; DownloadList.onItemDownloadDeleted
                // takes the row out.
                DownloadManager.getInstance().removeDownloadItem(itemId);
            }    
        });
        
        //view fullscreen player
        setOnClickListener(new OnClickListener() {
    
            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent(context, FullScreenVideoViewer.class);
                mIntent.putExtra("filepath", filepath);
                // The flag is needed because the given context need not be an Activity, and
                // starting an activity from a non-Activity context requires a new task.
                mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(mIntent);
            }
        });
    }
    
    public void updateProgress(int downloaded, int fileSize)
    {
        // A float division by a fileSize of 0 gives infinity or NaN instead of throwing, and the
        // int cast turns that into an out-of-range or zero progress, so fileSize should be
        // positive.
        pprogress.setProgress((int)(((float)downloaded/fileSize)*100));
        float fileSizeInKB = fileSize / 1024f;
        float fileSizeInMB = fileSizeInKB / 1024f;
        tvfilesize.setText("(" +String.format("%.1f", fileSizeInMB) + "MB)");
    }
    
    public void updateButton(int type)
    {
        
        // Type 2 prepends the finish text to the size text already shown, so calling it twice
        // repeats the prefix. The bar becomes INVISIBLE rather than GONE, which keeps its space
        // and is what DownloadList.checkAllTaskFinished reads. Any type other than 0, 1 or 2
        // changes nothing.
        if (type == 2) {    //complete download
            bstart.setVisibility(View.GONE);
            bpause.setVisibility(View.GONE);
            pprogress.setVisibility(View.INVISIBLE);
            tvfilesize.setText(mContext.getString(R.string.download_dialog_download_finish) + " " + tvfilesize.getText());
        } else if (type == 1) { //paused: show start button
            bstart.setVisibility(View.VISIBLE);
            bpause.setVisibility(View.GONE);
            pprogress.setVisibility(View.VISIBLE);
        } else if (type == 0) { //downloading: show pause button
            bpause.setVisibility(View.VISIBLE);
            bstart.setVisibility(View.GONE);
            pprogress.setVisibility(View.VISIBLE);
        } 
        
    }
    
}

/*
 * Shows download items grouped under category headings. It builds the rows from the manager's item
 * map, then keeps them current through the controller callbacks. Each category is an inflated
 * layout kept in categoryLists, and its inner category list is tagged with the category name.
 * Every callback finds its row by scanning those lists for a matching item id. After rows are
 * added or removed, visibility is recomputed: empty categories are hidden, a no-content message
 * replaces the buttons when nothing is listed, and the resume-all and pause-all buttons hide once
 * no row still shows its progress bar.
 */
package rthk.prime.downloadmanager;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import rthk.prime.R;

public class DownloadList extends LinearLayout implements DownloadController{
    /**
     * Outer category layouts in the order they were created; nothing here removes them, as
     * updateView only empties their inner lists and removeEmptyList hides them, so a category
     * created once is reused by later rebuilds.
     */
    List<LinearLayout> categoryLists = new ArrayList<LinearLayout>();
    LayoutInflater layoutInflater;
    LinearLayout downloadContent;
    TextView noContentTextView;
    LinearLayout buttonsLayout;
    Button bResumeAll, bPauseAll;
    /**
     * The shared manager instance is taken when the view is built and serves both bulk buttons.
     */
    DownloadManager dm = DownloadManager.getInstance();
    Context context;
    
    /**
     * Bulk actions only call the manager and update no row here, so rows change only through the
     * callbacks below.
     */
    OnClickListener resumeAllListener = new OnClickListener(){
        @Override
        public void onClick(View v) {
            dm.resumeAll();
        }  
    };
    
    OnClickListener pauseAllListener = new OnClickListener(){
        @Override
        public void onClick(View v) {
            dm.pauseAll();
        }  
    };

    
    /**
     * Each of the three standard view constructors stores the context before initView, which needs
     * it to get the inflater.
     */
    public DownloadList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initView();
    }

    public DownloadList(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    public DownloadList(Context context) {
        super(context);
        this.context = context;
        initView();
    }
    
    private void initView() {
        layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this view as root attaches the layout's children directly, so the
        // findViewById calls below search this view's own tree.
        layoutInflater.inflate(R.layout.download_list, this);
        
        bResumeAll = (Button) findViewById(R.id.btn_resume_all);
        bResumeAll.setOnClickListener(resumeAllListener);
        bPauseAll = (Button) findViewById(R.id.btn_pause_all);
        bPauseAll.setOnClickListener(pauseAllListener);
        noContentTextView = (TextView) findViewById(R.id.nocontenttv);
        buttonsLayout = (LinearLayout)findViewById(R.id.buttonsll);
        downloadContent = (LinearLayout)findViewById(R.id.download_content);
    }
    
    /**
     * Rebuilds every row from the manager's map. It first empties each category's inner list but
     * keeps the category layouts. It then creates one row per item and puts it under the category
     * whose tag equals the item's category, inflating a new category when none matches.
     */
    public void updateView() {
        for (LinearLayout layout : categoryLists) {
            LinearLayout list = (LinearLayout)layout.findViewById(R.id.categorylist);
            list.removeAllViews();
        }
        
        
        HashMap<Integer, DownloadManager.DownloadItem> tmp = dm.getAllDownloadItems();                   
        // HashMap iteration order is unspecified, so rows within a category need not follow item
        // id or scheduling order.
        for (int key : tmp.keySet()) {
            DownloadListItem newItem = new DownloadListItem(context, key, tmp.get(key).name, tmp.get(key).filepath, tmp.get(key).downloadedBytes, tmp.get(key).totalBytes, tmp.get(key).time); 
            // State is chosen in order: equal downloaded and total byte counts give state 2, which
            // hides the start and pause buttons and the progress bar. Otherwise a url the manager
            // reports as downloading gives state 1, which shows the start button. Anything else
            // gives state 0, which shows the pause button.
            if (tmp.get(key).downloadedBytes == tmp.get(key).totalBytes) {
                newItem.updateButton(2);
            } else if (DownloadManager.getInstance().videoDownloading(tmp.get(key).url)) {
                newItem.updateButton(1);
            } else {
                newItem.updateButton(0);
            }
            
            boolean foundTheCategoryList = false;
            for (LinearLayout layout : categoryLists) {
                LinearLayout list = (LinearLayout)layout.findViewById(R.id.categorylist);
                // Matching uses the inner list's tag, which is set to the category name when that
                // category is inflated below.
                if (tmp.get(key).category.equals(list.getTag().toString())) {
                    list.addView(newItem, list.getChildCount());
                    Log.i("gg","foundTheCategoryList");
                    foundTheCategoryList = true;
                }
            }
            
            if (!foundTheCategoryList) {    
                Log.i("gg","Not foundTheCategoryList" + tmp.get(key).category);
                // Passing false keeps the inflated layout detached, so it can be tagged and filled
                // before it is appended to downloadContent.
                LinearLayout ll = (LinearLayout)layoutInflater.inflate(R.layout.download_category_list, downloadContent, false);
                ll.setTag(tmp.get(key).category);
                
                TextView categorytv = (TextView)ll.findViewById(R.id.categorytitle);
                categorytv.setText(tmp.get(key).category);
                
                LinearLayout categoryll = (LinearLayout)ll.findViewById(R.id.categorylist);
                categoryll.setTag(tmp.get(key).category);
                categoryll.addView(newItem, categoryll.getChildCount());
                
                downloadContent.addView(ll);
                categoryLists.add(ll);
            }
        }
        
        // Runs after all rows are in place, so visibility reflects the whole rebuilt set.
        removeEmptyList();
       
    }
    
    /**
     * Hides category layouts with no rows and shows those with at least one; when every category
     * is empty, or none exist, the no-content text is shown and the buttons hidden.
     */
    private void removeEmptyList() {
        boolean shouldShowNoDownloadContent = true;
        for (LinearLayout list : categoryLists) {
            LinearLayout categoryll = (LinearLayout)list.findViewById(R.id.categorylist);
            if (categoryll.getChildCount() >= 1) {
                list.setVisibility(View.VISIBLE);
                shouldShowNoDownloadContent = false;
            } else {
                list.setVisibility(View.GONE);
            }
        }
        if (shouldShowNoDownloadContent) {
            buttonsLayout.setVisibility(View.GONE);
            noContentTextView.setVisibility(View.VISIBLE);
        } else {
            buttonsLayout.setVisibility(View.VISIBLE);
            noContentTextView.setVisibility(View.GONE);
        }
        
        // This final check overrides the button visibility set above: the buttons stay only while
        // some row still shows its progress bar. With no rows, checkAllTaskFinished returns true,
        // so they stay hidden.
        if (checkAllTaskFinished()) {
            buttonsLayout.setVisibility(View.GONE);
        } else {
            buttonsLayout.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    public void onNewItemScheduled(int newItemId, String name, String filepath, String CatName, String time) {
        
        // A total of -1 marks the size as unknown, so the size text and progress bar keep their
        // layout defaults until updateProgress is called.
        DownloadListItem newItem = new DownloadListItem(context, newItemId, name, filepath, 0, -1, time); 
        newItem.updateButton(0);
        
        // Only existing categories are searched; if CatName matches none, the row is not added
        // anywhere and appears only after the next updateView.
        for (LinearLayout layout : categoryLists) {
            LinearLayout list = (LinearLayout)layout.findViewById(R.id.categorylist);
            if (CatName.equals(list.getTag().toString())) {
                list.addView(newItem, list.getChildCount());
            }
        }
        if (checkAllTaskFinished()) {
            buttonsLayout.setVisibility(View.GONE);
        }
        
        removeEmptyList();
    }
    
    @Override
    public void onItemDownloading(int itemId, int downloadedBytes, int totalBytes) {
        // Finds the first row with this id across all categories and passes the byte counts on; an
        // unknown id does nothing. Every child of a category list is cast to DownloadListItem, so
        // nothing else may be added there.
        for (LinearLayout layout : categoryLists) {
            LinearLayout list = (LinearLayout)layout.findViewById(R.id.categorylist);
            for (int i = 0; i < list.getChildCount(); i++) {
                if (((DownloadListItem)list.getChildAt(i)).itemId == itemId) {
                    ((DownloadListItem)list.getChildAt(i)).updateProgress(downloadedBytes, totalBytes);
                    return;
                }
            }        
        }
    }

    @Override
    public void onItemDownloadCompleted(int itemId) {
        // Marks the row finished and hides the bulk buttons if it was the last unfinished row; the
        // log line is reached only when no row has this id.
        for (LinearLayout layout : categoryLists) {
            LinearLayout list = (LinearLayout)layout.findViewById(R.id.categorylist);
            for (int i = 0; i < list.getChildCount(); i++) {
                if (((DownloadListItem)list.getChildAt(i)).itemId == itemId) {
                    ((DownloadListItem)list.getChildAt(i)).updateButton(2);
                    if (checkAllTaskFinished()) {
                        buttonsLayout.setVisibility(View.GONE);
                    }
                    return;
                }
            } 
        }
        Log.i("gg","onItemDownloadCompleted");
    }

    @Override
    public void onItemDownloadDeleted(int itemId) {
        // Removing the row may empty its category, so removeEmptyList runs right after to hide
        // that category and update the message and buttons.
        for (LinearLayout layout : categoryLists) {
            LinearLayout list = (LinearLayout)layout.findViewById(R.id.categorylist);
            for (int i = 0; i < list.getChildCount(); i++) {
                if (((DownloadListItem)list.getChildAt(i)).itemId == itemId) {
                    list.removeViewAt(i);
                    removeEmptyList();
                    return;
                }
            } 
        }
    }

    @Override
    public void onItemDownloadFailed(int itemId, Exception e) {
        // A failed item stops where it is and shows its start button, as a paused one does.
        onItemDownloadPaused(itemId);
    }

    /**
     * State 1 shows the start button and keeps the progress bar visible, so a paused row still
     * counts as unfinished.
     */
    @Override
    public void onItemDownloadPaused(int itemId) {
        for (LinearLayout layout : categoryLists) {
            LinearLayout list = (LinearLayout)layout.findViewById(R.id.categorylist);
            for (int i = 0; i < list.getChildCount(); i++) {
                if (((DownloadListItem)list.getChildAt(i)).itemId == itemId) {
                    ((DownloadListItem)list.getChildAt(i)).updateButton(1);
                    return;
                }
            } 
        }
    }

    @Override
    public void onItemDownloadResumed(int itemId) {
        for (LinearLayout layout : categoryLists) {
            LinearLayout list = (LinearLayout)layout.findViewById(R.id.categorylist);
            for (int i = 0; i < list.getChildCount(); i++) {
                if (((DownloadListItem)list.getChildAt(i)).itemId == itemId) {
                    ((DownloadListItem)list.getChildAt(i)).updateButton(0);
                    return;
                }
            } 
        }
    }
    
    /**
     * A row counts as finished only when its progress bar is not VISIBLE, which updateButton(2)
     * brings about by making it INVISIBLE; the first visible bar found returns false.
     */
    private boolean checkAllTaskFinished() {
        for (LinearLayout layout : categoryLists) {
            LinearLayout list = (LinearLayout)layout.findViewById(R.id.categorylist);
            for (int i = 0; i < list.getChildCount(); i++) {
                ProgressBar progressBar = (ProgressBar)((DownloadListItem)list.getChildAt(i)).findViewById(R.id.pprogress);
                if (progressBar.getVisibility() == View.VISIBLE) {   
                    Log.i("gg","not allfinished");
                    return false;
                }
            }
        }
        Log.i("gg","allfinished");
        return true;
    }
    
    
}

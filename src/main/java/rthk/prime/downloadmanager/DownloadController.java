/*
 * Callbacks that report each stage of a download, keyed by an integer item id: scheduling, byte
 * progress, pause, resume, deletion, completion and failure.
 */
package rthk.prime.downloadmanager;

public interface DownloadController {
    public void onNewItemScheduled(int newItemId, String name, String filepath, String CatName, String time);
    public void onItemDownloading(int itemId, int downloadedBytes, int totalBytes);
    public void onItemDownloadPaused(int itemId);
    public void onItemDownloadResumed(int itemId);
    public void onItemDownloadDeleted(int itemId);
    public void onItemDownloadCompleted(int itemId);
    public void onItemDownloadFailed(int itemId, Exception e); 
}

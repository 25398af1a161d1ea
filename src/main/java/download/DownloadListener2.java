/*
 * Callback through which the download manager reports each item's state code, index and progress.
 */
package download;

public interface DownloadListener2 {
	public void onStateChanged(int state, int index, int progress);
	public void onItemDone(int index);

}

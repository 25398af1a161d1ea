/*
 * An ArrayAdapter of FileItem rows for the file explorer. It also keeps its activity, the list
 * passed in and image helpers for use by subclasses or row code.
 */
package com.cyvotec.framework.activity.fileexplorer.filebrowser;

import android.app.Activity;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

import loader.ImageCache;
import loader.ThumbnailLoader;

public class FileListAdapter extends ArrayAdapter<FileItem> {

	protected Activity activity;
	protected ArrayList<FileItem> items;
	protected boolean selectable;
	protected ThumbnailLoader bookmarkManager;
	protected ImageCache historyManager;
	protected ThumbnailLoader imageLoader, apkIconLoader;
	protected NAFileExplorerActivity.CheckboxClickListener listener;
	
	public FileListAdapter(Activity activity, int textViewResourceId, ArrayList<FileItem> objects) {
        super(activity, textViewResourceId, objects);
        this.activity = activity;
        bookmarkManager = new ThumbnailLoader(activity);
        historyManager = new ImageCache(activity);
        // imageLoader and apkIconLoader both point to the same ThumbnailLoader object held in
        // bookmarkManager, so all three names share one loader.
        imageLoader = apkIconLoader = bookmarkManager;
        items = objects;
	}
}

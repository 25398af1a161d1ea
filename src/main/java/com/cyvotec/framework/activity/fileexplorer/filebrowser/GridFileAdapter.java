/*
 * Builds grid cells for file items. Each getView call reuses or inflates a cell, keeps a
 * GridViewHolder in the view tag, and fills in the label, an optional selection checkbox and an
 * icon. The icon source depends on the path: APK files go to apkIconLoader and common image
 * extensions go to imageLoader. Directories and every other path get a drawable from
 * FileIconProvider. The item list, selectable flag, click listener and loaders come from the
 * FileListAdapter base.
 */
package com.cyvotec.framework.activity.fileexplorer.filebrowser;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import app.util2.FileIconProvider;
import app.util2.FileUtil;

import com.honorscredit.groupware.R;

import java.io.File;
import java.util.ArrayList;

public class GridFileAdapter extends FileListAdapter {

    public GridFileAdapter(Activity activity, ArrayList<FileItem> arrayList) {
        super(activity, R.layout.item_grid_row, arrayList);
    }

    @Override // android.widget.Adapter, android.widget.BaseAdapter
    public View getView(int i, View view, ViewGroup viewGroup) {
        GridViewHolder gridViewHolder;
        // A recycled view already carries its holder in its tag, so the findViewById lookups in
        // GridViewHolder run only once per inflated cell.
        if (view == null) {
            view = this.activity.getLayoutInflater().inflate(R.layout.item_grid_row, (ViewGroup) null);
            gridViewHolder = new GridViewHolder(view);
            view.setTag(gridViewHolder);
        } else {
            gridViewHolder = (GridViewHolder) view.getTag();
        }
        // A position past the end of items returns the cell unchanged, with whatever contents it
        // already had.
        if (i >= this.items.size()) {
            return view;
        }
        FileItem fileItem = this.items.get(i);
        if (this.selectable) {
            gridViewHolder.checkBox.setVisibility(View.VISIBLE);
            gridViewHolder.checkBox.setChecked(fileItem.selected);
            gridViewHolder.checkBox.setOnClickListener(this.listener);
        } else {
            gridViewHolder.checkBox.setVisibility(View.GONE);
        }
        gridViewHolder.labelView.setText(fileItem.name);
        String str = fileItem.path;
        File file = new File(str);
        String extension = FileUtil.getExtension(str);
        // Extension comparisons ignore case. A path that is neither a file nor a directory, such
        // as one that no longer exists, falls to the last branch and gets a FileIconProvider icon.
        if (file.isFile() && extension.equalsIgnoreCase(".apk")) {
            gridViewHolder.iconView.setTag(str);
            this.apkIconLoader.loadApkIcon(str, this.activity, gridViewHolder.iconView);
        } else if (file.isFile() && (extension.equalsIgnoreCase(".jpg") || extension.equalsIgnoreCase(".png") || extension.equalsIgnoreCase(".gif") || extension.equalsIgnoreCase(".jpeg") || extension.equalsIgnoreCase(".tiff"))) {
            gridViewHolder.iconView.setTag(str);
            this.imageLoader.displayImage(str, this.activity, gridViewHolder.iconView);
        } else if (file.isDirectory()) {
            gridViewHolder.iconView.setImageDrawable(FileIconProvider.getIconForFile(this.activity, str));
            gridViewHolder.iconView.setTag(str);
            // Directory cells hide the checkbox even in selectable mode; this undoes the
            // visibility set just above.
            gridViewHolder.checkBox.setVisibility(View.GONE);
        } else {
            gridViewHolder.iconView.setTag(str);
            gridViewHolder.iconView.setImageDrawable(FileIconProvider.getIconForFile(this.activity, str));
        }
        return view;
    }

    class GridViewHolder {
        public TextView labelView = null;
        public CheckBox checkBox = null;
        public ImageView iconView = null;

        GridViewHolder(View v) {
            this.labelView = (TextView) v.findViewById(R.id.label);
            this.iconView = (ImageView) v.findViewById(com.cyvotec.naonpasslib.R.id.icon);
            this.checkBox = (CheckBox) v.findViewById(R.id.select_icon);
        }
    }
}

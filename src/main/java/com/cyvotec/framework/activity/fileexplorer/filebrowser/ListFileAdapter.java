/*
 * Builds list rows for file items in the same way as the grid adapter, with two extra text fields.
 * info shows the size of anything that is not a directory, and info2 shows the last-modified time
 * formatted as MM/dd/yyyy HH:mm:ss. Rows are recycled through a ListViewHolder kept in the view
 * tag. The icon comes from apkIconLoader, imageLoader or FileIconProvider, depending on whether
 * the path is an APK, an image by extension, a directory, or anything else.
 */
package com.cyvotec.framework.activity.fileexplorer.filebrowser;

import android.app.Activity;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util2.FileIconProvider;
import app.util2.FileUtil;

import com.honorscredit.groupware.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class ListFileAdapter extends FileListAdapter {

    public ListFileAdapter(Activity activity, ArrayList<FileItem> arrayList) {
        super(activity, R.layout.item_list_row, arrayList);
    }

    @Override // android.widget.Adapter, android.widget.BaseAdapter
    public View getView(int i, View view, ViewGroup viewGroup) {
        ListViewHolder listViewHolder;
        // Only a newly inflated row does the findViewById lookups; recycled rows reuse the holder
        // from their tag.
        if (view == null) {
            view = this.activity.getLayoutInflater().inflate(R.layout.item_list_row, (ViewGroup) null);
            listViewHolder = new ListViewHolder(view);
            view.setTag(listViewHolder);
        } else {
            listViewHolder = (ListViewHolder) view.getTag();
        }
        // Positions past the end of items return the row unchanged.
        if (i >= this.items.size()) {
            return view;
        }
        FileItem fileItem = this.items.get(i);
        if (this.selectable) {
            listViewHolder.checkBox.setVisibility(View.VISIBLE);
            listViewHolder.checkBox.setChecked(fileItem.selected);
            listViewHolder.checkBox.setOnClickListener(this.listener);
        } else {
            listViewHolder.checkBox.setVisibility(View.GONE);
        }
        listViewHolder.labelView.setText(fileItem.name);
        String path = fileItem.path;
        // The size field is made visible again on every bind because a recycled row may have been
        // a directory row, which hides it.
        listViewHolder.infoView.setVisibility(View.VISIBLE);
        File file = new File(path);
        // File.lastModified returns 0 when the file is missing or unreadable, so such rows show
        // the start of the epoch in local time. The same timestamp is formatted twice, once for
        // the console print and once for the view.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        System.out.println("After Format : " + simpleDateFormat.format(Long.valueOf(file.lastModified())));
        listViewHolder.info2View.setText(simpleDateFormat.format(Long.valueOf(file.lastModified())));
        String extension = FileUtil.getExtension(path);
        if (file.isFile() && extension.equalsIgnoreCase(".apk")) {
            listViewHolder.iconView.setTag(path);
            this.apkIconLoader.loadApkIcon(path, this.activity, listViewHolder.iconView);
            listViewHolder.infoView.setTag(path);
            listViewHolder.infoView.setText(Formatter.formatFileSize(this.activity, file.length()));
        } else if (file.isFile() && (extension.equalsIgnoreCase(".jpg") || extension.equalsIgnoreCase(".png") || extension.equalsIgnoreCase(".gif") || extension.equalsIgnoreCase(".jpeg") || extension.equalsIgnoreCase(".tiff"))) {
            // This branch tags the icon with the absolute path, while the other branches use the
            // stored path. The two match only when fileItem.path is already absolute.
            listViewHolder.iconView.setTag(file.getAbsolutePath());
            this.imageLoader.displayImage(path, this.activity, listViewHolder.iconView);
            listViewHolder.infoView.setTag(path);
            listViewHolder.infoView.setText(Formatter.formatFileSize(this.activity, file.length()));
        } else if (file.isDirectory()) {
            // Directory rows hide both the size field and the checkbox, even when the adapter is
            // selectable.
            listViewHolder.infoView.setVisibility(View.GONE);
            listViewHolder.iconView.setTag(path);
            listViewHolder.iconView.setImageDrawable(FileIconProvider.getIconForFile(this.activity, path));
            listViewHolder.checkBox.setVisibility(View.GONE);
        } else {
            listViewHolder.iconView.setTag(path);
            listViewHolder.iconView.setImageDrawable(FileIconProvider.getIconForFile(this.activity, path));
            listViewHolder.infoView.setText(Formatter.formatFileSize(this.activity, file.length()));
        }
        return view;
    }

    class ListViewHolder {

        public TextView labelView = null;
        public TextView infoView = null;
        public TextView info2View = null;
        public CheckBox checkBox = null;
        public ImageView iconView = null;

        ListViewHolder(View v) {
            labelView = v.findViewById(R.id.label);
            infoView = v.findViewById(com.cyvotec.naonpasslib.R.id.info);
            info2View = v.findViewById(R.id.info2);
            iconView = v.findViewById(com.cyvotec.naonpasslib.R.id.icon);
            checkBox = v.findViewById(R.id.select_icon);
            LinearLayout linearLayoutCheckBox = v.findViewById(R.id.ll_checkbox);
            LinearLayout linearLayout = v.findViewById(R.id.row_layout);
        }
    }
}

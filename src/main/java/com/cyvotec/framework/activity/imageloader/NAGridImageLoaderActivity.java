/*
 * Lets the user pick up to maxSelectCount images or videos from the device media store and returns
 * their file paths. onCreate reads fileMode and the limit from the launching intent, sets up the
 * grid with a ThumbnailAdapter, and starts LoadMediaTask. That task scans the media store in
 * doInBackground and appends files that exist to the shared images list under its lock. The
 * adapter works on copies of that list, refreshed by updateUi when the scan ends; once 1000 items
 * are found, a runnable is also posted to the handler. Tapping a thumbnail toggles its selection,
 * and the OK button sends the selected paths back as the filenames extra.
 */
package com.cyvotec.framework.activity.imageloader;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.util2.LanguageUtil;

import com.honorscredit.groupware.R;
import com.cyvotec.framework.activity.NABaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

import kr.co.cyvotec.util.ThreadedAsyncTask;

public class NAGridImageLoaderActivity extends NABaseActivity implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener, View.OnClickListener {
    public static final int defaultIndex = 0;
    GridView gridView;
    Button selectButton;
    TextView titleView;
    /**
     * Filled by the scan and read by the UI; the scan's appends and the adapter's copies lock on
     * this list.
     */
    ArrayList<media.MediaItem> images;
    ThumbnailAdapter adapter;
    Handler handler;
    AsyncTask task;
    ProgressDialog progressDialog;
    /**
     * Set from the intent in onCreate. "image" selects the image scan and shows the image files
     * themselves; any other value selects the video scan and stored video thumbnails.
     */
    String fileMode = "";
    String tag = "NAGridImageLoaderActivity";
    /**
     * Set to true once a scan posts its early update at 1000 items, so that post happens at most
     * once per activity.
     */
    boolean updatePosted = false;
    /**
     * Upper bound on selected items. It is replaced by the maxSelectCount intent extra, which
     * defaults to 10 when absent.
     */
    int maxSelectCount = 10;

    /**
     * Called from onPostExecute. Unless the activity is finishing, it hands the adapter a fresh
     * copy of images and closes the loading dialog if it is still showing.
     */
    static void updateUi(NAGridImageLoaderActivity activity) {
        if (!activity.isFinishing()) {
            Log.i(activity.tag, "updateUI()");
            activity.adapter.updateList(activity.images);
            ProgressDialog progressDialog = activity.progressDialog;
            if (progressDialog != null && progressDialog.isShowing()) {
                activity.progressDialog.dismiss();
            }
        }
    }

    /**
     * Counts selected items by walking the whole list, so each tap costs time in proportion to the
     * number of loaded media items.
     */
    public int countSelected() {
        int i = 0;
        for (int index = 0; index < this.images.size(); index++) {
            if (this.images.get(index).isSelected()) {
                i++;
            }
        }
        return i;
    }

    /**
     * Video counterpart of the image scan in LoadMediaTask. It reads video rows newest first by
     * date_added, looks up a thumbnail for each row's id, skips rows whose file no longer exists,
     * and appends the rest to images. Returns the number of items added; a null cursor or an empty
     * result returns 0.
     */
    static long findVideoList(NAGridImageLoaderActivity activity) {
        long count = 0;
        String[] projection = {"_id", "_data"};
        Cursor cursor = activity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, "date_added desc ");
        if (cursor != null && cursor.getCount() > 0) {
            cursor.getColumnIndex("_id");
            int dataColumn = cursor.getColumnIndex("_data");
            try {
                // The loop also stops when the cursor is closed or the activity starts finishing,
                // leaving the items found so far in the list.
                while (!cursor.isClosed() && cursor.moveToNext() && !activity.isFinishing()) {
                    media.MediaItem mediaItem = new media.MediaItem();
                    // Column 0 is _id, the first entry of the projection.
                    int i = cursor.getInt(0);
                    mediaItem.setPath(cursor.getString(dataColumn));
                    // This makes one extra media store query per video row, and it runs before the
                    // existence check, so rows for missing files still cost a lookup.
                    mediaItem.setThumbPath(activity.getVideoThumbnailPath(i));
                    File file = new File(mediaItem.getPath());
                    // A failing existence check skips only that row, while an exception elsewhere
                    // in the loop is caught below and ends the scan.
                    try {
                        if (!file.exists()) {
                            continue;
                        }
                    } catch (Exception e) {
                        Log.d(activity.tag, e.toString());
                        continue;
                    }
                    synchronized (activity.images) {
                        activity.images.add(mediaItem);
                    }
                    // Only existing files are counted: with 1200 rows of which 250 are missing,
                    // count ends at 950 and no early post is made.
                    count++;
                    // Show the first batch early instead of waiting for the whole scan
                    if (!activity.updatePosted && count >= 1000) {
                        activity.updatePosted = true;
                        activity.handler.post(new GridImageRefreshRunnable(activity));
                    }
                }
            } catch (Exception e) {
                Log.d(activity.tag, e.toString());
            }
        }
        // The cursor is closed after the loop, including when the loop ended through the caught
        // exception.
        if (cursor != null) {
            cursor.close();
        }
        return count;
    }

    /**
     * Looks up the mini-kind thumbnail for the video with the given id and returns its file path,
     * or null when the media store has no such thumbnail row.
     */
    private String getVideoThumbnailPath(int imageId) {
        Uri contentUri = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;
        String[] projection = {MediaStore.Video.Thumbnails.DATA, MediaStore.Video.Thumbnails.VIDEO_ID};
        String selection = MediaStore.Video.Thumbnails.VIDEO_ID + "=" + imageId + " AND " + MediaStore.Video.Thumbnails.KIND + "=" + MediaStore.Video.Thumbnails.MINI_KIND;
        String[] selectionArgs = null;
        Cursor cursor = context.getContentResolver().query(contentUri,
                projection, selection, selectionArgs, null);
        String thumbnailPath = null;
        if (cursor.moveToFirst()) {
            int thumbnailPathColumnIndex = cursor.getColumnIndex(projection[0]);
            thumbnailPath = cursor.getString(thumbnailPathColumnIndex);
        }
        cursor.close();
        return thumbnailPath;
    }

    /**
     * Back and Cancel just finish without setting a result; the menu button and any other view,
     * including mBtnMore, do nothing.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        String str = "value = ";
        if (id == R.id.btn_back) {
            finish();
        } else if (view.getId() != R.id.btn_menu) {
            if (view.getId() == R.id.btnSelectOk) {
                // Selection flags live on the MediaItem objects, which the adapter's copy shares
                // with images, so toggles made in the grid are seen here. Paths are collected in
                // scan order, newest first.
                ArrayList<String> arrayList = new ArrayList<>();
                for (int i = 0; i < this.images.size(); i++) {
                    if (this.images.get(i).isSelected()) {
                        arrayList.add(this.images.get(i).getPath());
                        Log.e(this.tag, str + this.images.get(i).getPath());
                    }
                }
                // The paths go back on the launching intent under "filenames", with result code
                // -1, which is Activity.RESULT_OK.
                Intent intent = getIntent();
                intent.putStringArrayListExtra("filenames", arrayList);
                setResult(-1, intent);
                finish();
            } else if (view.getId() == R.id.btnSelectCancel) {
                finish();
            }
        }
    }

    /**
     * Holds the views of one grid cell so recycled cells skip the findViewById lookups.
     */
    static class ThumbnailViewHolder {
        ImageView imageView;
        CheckBox checkBox;
        ProgressBar progressBar;
    }

    /**
     * Grid adapter over a private copy of the media list; updateList replaces the copy and
     * redraws. Each cell shows a thumbnail through ThumbnailLoader and a checkbox that mirrors the
     * item's selection.
     */
    private class ThumbnailAdapter extends BaseAdapter {
        private ArrayList<media.MediaItem> items;
        private final LayoutInflater inflater;
        private final int layoutResId;
        private loader.ThumbnailLoader imageLoader;

        public ThumbnailAdapter(Context context, int i, ArrayList<media.MediaItem> arrayList) {
            this.layoutResId = i;
            // The copy is taken under the list's lock because the scan may be appending to it; i
            // is the cell layout inflated in getView.
            synchronized (arrayList) {
                this.items = new ArrayList<>(arrayList);
            }
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.imageLoader = new loader.ThumbnailLoader(NAGridImageLoaderActivity.this.context);
            new loader.ImageCache(NAGridImageLoaderActivity.this.context);
        }

        /**
         * Clears the thumbnail loader's cache; onDestroy calls this.
         */
        public void release() {
            this.imageLoader.clearCache();
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int i) {
            return this.items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return (long) i;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ThumbnailViewHolder viewHolder;
            // Only the first use of a cell inflates it and builds the holder, and the progress bar
            // gets its custom drawable only then.
            if (view == null) {
                view = this.inflater.inflate(this.layoutResId, parent, false);
                viewHolder = new ThumbnailViewHolder();
                viewHolder.imageView = (ImageView) view.findViewById(R.id.ivImage);
                viewHolder.checkBox = (CheckBox) view.findViewById(R.id.chkImage);
                viewHolder.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
                viewHolder.progressBar.setProgressDrawable(NAGridImageLoaderActivity.this.getResources().getDrawable(R.drawable.progressbar_custom_01));
                view.setTag(viewHolder);
            } else {
                viewHolder = (ThumbnailViewHolder) view.getTag();
            }
            media.MediaItem item = this.items.get(position);
            viewHolder.checkBox.setChecked(item.isSelected());
            // The listener captures this holder and item and is replaced on every bind, so a
            // recycled cell always toggles the item it currently shows.
            ThumbnailViewHolder capturedHolder = viewHolder;
            capturedHolder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NAGridImageLoaderActivity imageGridActivity = NAGridImageLoaderActivity.this;
                    int selectedCount = imageGridActivity.countSelected();
                    // Only a new selection is limited; deselecting is always allowed
                    if (!item.isSelected() && selectedCount >= imageGridActivity.maxSelectCount) {
                        String message = String.format(imageGridActivity.getResources().getString(R.string.upload_error_max_count_over), Integer.valueOf(imageGridActivity.maxSelectCount));
                        imageGridActivity.showAlert(imageGridActivity.getResources().getString(R.string.Information), message);
                    } else {
                        // Toggling updates the item, the checkbox and the OK button label. For
                        // example, with the default limit of 10, a third pick makes the label read
                        // the Select string followed by (3/10).
                        boolean z = !item.isSelected();
                        item.setSelected(z);
                        capturedHolder.checkBox.setChecked(z);
                        int newCount = imageGridActivity.countSelected();
                        String string = String.format("%s(%d/%d)", imageGridActivity.getResources().getString(R.string.Select), Integer.valueOf(newCount), Integer.valueOf(imageGridActivity.maxSelectCount));
                        imageGridActivity.selectButton.setText(string);
                    }
                }
            });
            view.setBackgroundColor(-1250068);
            StringBuilder thumbnailPathBuilder = new StringBuilder();
            // Image mode shows the image file itself; video mode shows the thumbnail path found
            // during the scan.
            if (NAGridImageLoaderActivity.this.fileMode.equals("image")) {
                thumbnailPathBuilder.append(item.getPath());
            } else {
                thumbnailPathBuilder.append(item.getThumbPath());
            }
            // The tag holds the same string that is passed to the loader, so the view carries the
            // path it was last asked to show.
            viewHolder.imageView.setTag(thumbnailPathBuilder.toString());
            imageLoader.displayImage(thumbnailPathBuilder.toString(), NAGridImageLoaderActivity.this.context, viewHolder.imageView);
            return view;
        }

        /**
         * Takes a snapshot of the given list and redraws. The activity passes its own list, which
         * the loader keeps filling.
         */
        public void updateList(ArrayList<media.MediaItem> currentImages) {
            synchronized (currentImages) {
                Log.d(NAGridImageLoaderActivity.this.tag, "update() newList = " + currentImages.size());
                this.items = new ArrayList<>(currentImages);
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The language code defaults to "ko" and is applied before super.onCreate and
        // setContentView.
        String str = getIntent().getStringExtra("langCode");
        if (str == null) {
            str = "ko";
        }
        LanguageUtil.setLanguage(getApplicationContext(), str);
        super.onCreate(savedInstanceState);
        requestWindowFeature(1);
        setContentView(R.layout.org_ui_image_loader);
        this.handler = new Handler();
        this.images = new ArrayList<>();
        this.gridView = (GridView) findViewById(R.id.gvImageList);
        this.gridView.setOnScrollListener(this);
        this.gridView.setOnItemClickListener(this);
        this.selectButton = (Button) findViewById(R.id.btnSelectOk);
        findViewById(R.id.mBtnMore).setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_menu).setOnClickListener(this);
        findViewById(R.id.btnSelectOk).setOnClickListener(this);
        findViewById(R.id.btnSelectCancel).setOnClickListener(this);
        this.titleView = (TextView) findViewById(R.id.mTxtTitle);
        Intent intent = getIntent();
        // The launching intent must carry fileMode, since equals is called on it just below; any
        // value other than "image" gives video mode.
        this.fileMode = intent.getStringExtra("fileMode");
        this.maxSelectCount = intent.getIntExtra("maxSelectCount", 10);
        if (this.fileMode.equals("image")) {
            this.titleView.setText(getResources().getString(R.string.Upload_SelectImage));
        } else {
            this.titleView.setText(getResources().getString(R.string.Upload_SelectVideo));
        }
        // The adapter holds a snapshot of the list the loader fills, so items added in the
        // background appear on the next list update.
        this.adapter = new ThumbnailAdapter(this, R.layout.org_item_grid_image_cell, this.images);
        this.gridView.setAdapter(this.adapter);
        // The task starts while images is still empty. Its constructor argument is ignored, and
        // the returned task is kept so that onDestroy can cancel it.
        this.task = new LoadMediaTask((GridImageReloadRunnable) null).executeTask(new String[0]);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Every element is passed to requireNonNull, which throws NullPointerException on a null
        // entry, before the list is cleared.
        ArrayList<media.MediaItem> arrayList = this.images;
        if (arrayList != null) {
            for (media.MediaItem next : arrayList) {
                Objects.requireNonNull(next);
            }
            this.images.clear();
        }
        AsyncTask asyncTask = this.task;
        // cancel(true) asks the running scan to stop with interruption; separately, the scan loop
        // stops once the activity reports isFinishing.
        if (asyncTask != null && !asyncTask.isCancelled()) {
            this.task.cancel(true);
        }
        this.adapter.release();
    }

    /**
     * Left empty because selection is handled by the click listener that each cell sets on its
     * ImageView in getView.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onScroll(AbsListView absListView, int i, int i2, int i3) {
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
    }

    /**
     * The media scan started from onCreate. onPreExecute shows a cancelable loading dialog,
     * doInBackground fills images and returns the count boxed as a Long, and onPostExecute passes
     * the finished list to the adapter through updateUi.
     */
    private class LoadMediaTask extends ThreadedAsyncTask {
        /**
         * The argument is not used; onCreate passes null.
         */
        private LoadMediaTask(GridImageReloadRunnable gridReload) {
        }

        @Override
        protected Object doInBackground(Object[] x) {
            Log.d(NAGridImageLoaderActivity.this.tag, ">>>>>>>>>> doInBackground");
            long count;
            if (NAGridImageLoaderActivity.this.fileMode.equals("image")) {
                NAGridImageLoaderActivity imageGridActivity = NAGridImageLoaderActivity.this;
                Log.i(imageGridActivity.tag, "findImageThumbList()");
                String[] projection = {"_id", "_data"};
                // Only _id and _data are requested, newest rows first by date_added, and only
                // _data is used to build each item.
                Cursor cursor = imageGridActivity.getContentResolver()
                        .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                projection, null, null, "date_added desc ");
                Log.d(imageGridActivity.tag, ">>> projection : " + projection.length);
                Log.d(imageGridActivity.tag, ">>> imageCursor.getColumnCount() : " + cursor.getColumnCount());
                Log.d(imageGridActivity.tag, ">>> imageCursor.getCount() : " + cursor.getCount());
                count = 0;
                if (cursor.getCount() > 0) {
                    cursor.getColumnIndex("_id");
                    int dataColumn = cursor.getColumnIndex("_data");
                    try {
                        while (!cursor.isClosed() && cursor.moveToNext() &&
                                !imageGridActivity.isFinishing()) {
                            media.MediaItem mediaItem = new media.MediaItem();
                            // Image items get only a path, since the adapter shows the file
                            // itself, so no thumbnail lookup is made.
                            mediaItem.setPath(cursor.getString(dataColumn));
                            File file = new File(mediaItem.getPath());

                            try {
                                if (!file.exists()) {
                                    continue;
                                }
                            } catch (Exception e) {
                                Log.d(imageGridActivity.tag, e.toString());
                                continue;
                            }
                            synchronized (imageGridActivity.images) {
                                imageGridActivity.images.add(mediaItem);
                            }
                            count++;
                            // This is the same one-time early update as the video scan, but it
                            // posts GridImageReloadRunnable.
                            if (!imageGridActivity.updatePosted && count >= 1000) {
                                imageGridActivity.updatePosted = true;
                                imageGridActivity.handler.post(new GridImageReloadRunnable(imageGridActivity));
                            }
                        }
                    } catch (Exception e) {
                        Log.d(imageGridActivity.tag, e.toString());
                    }
                }
                cursor.close();
            } else {
                count = NAGridImageLoaderActivity.findVideoList(NAGridImageLoaderActivity.this);
            }
            return count;
        }

        @Override
        protected void onCancelled() {
            Log.d(NAGridImageLoaderActivity.this.tag, ">>>>>>>>>> onCancelled");
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Object l) {
            Log.d(NAGridImageLoaderActivity.this.tag, ">>>>>>>>>> onPostExecute");
            // Runs after the scan ends and copies the complete list, so the adapter ends up with
            // every item found, whether or not the early post happened.
            NAGridImageLoaderActivity.updateUi(NAGridImageLoaderActivity.this);
        }

        @Override
        protected void onPreExecute() {
            Log.d(NAGridImageLoaderActivity.this.tag, ">>>>>>>>>> onPreExecute");
            NAGridImageLoaderActivity imageGridActivity = NAGridImageLoaderActivity.this;
            // The dialog is indeterminate and cancelable and is shown before the scan starts;
            // updateUi closes it.
            imageGridActivity.progressDialog = ProgressDialog.show(imageGridActivity.context,
                    (CharSequence) null, NAGridImageLoaderActivity.this
                            .getResources().getString(R.string.Loading), true, true);
            super.onPreExecute();
        }
    }
}

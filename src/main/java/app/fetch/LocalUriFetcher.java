/*
 * Opens a content Uri through a subclass-supplied opener, passes the opened value to the callback,
 * and reports a missing file as a failure instead. The opened value is kept in a field so that
 * cleanup can later close it through the subclass's close. Cleanup closes only what a successful
 * loadData stored.
 */
package app.fetch;

import android.content.ContentResolver;
import android.net.Uri;
import android.util.Log;

import com.bumptech.glide.load.DataSource;

import m0.Priority;

import java.io.FileNotFoundException;
import java.io.IOException;

public abstract class LocalUriFetcher<T> implements DataFetcher<T> {
    private T data;
    private final ContentResolver resolver;
    private final Uri uri;

    protected abstract void close(T t) throws IOException;

    protected abstract T openData(Uri uri, ContentResolver contentResolver) throws FileNotFoundException;

    public LocalUriFetcher(ContentResolver contentResolver, Uri uri) {
        this.resolver = contentResolver;
        this.uri = uri;
    }

    @Override
    public final void loadData(Priority priority, DataCallback<? super T> dataCallback) {
        try {
            // Storing the value before the callback runs lets cleanup close it even if the
            // callback throws.
            this.data = openData(this.uri, this.resolver);
            dataCallback.onDataReady(this.data);
        } catch (FileNotFoundException e) {
            // Level 3 is Log.DEBUG, matching the Log.d call below.
            if (Log.isLoggable("LocalUriFetcher", 3)) {
                Log.d("LocalUriFetcher", "Failed to open Uri", e);
            }
            dataCallback.onLoadFailed(e);
        }
    }

    @Override
    public void cleanup() {
        T t = this.data;
        if (t != null) {
            try {
                // Close errors are swallowed so cleanup never throws.
                close(t);
            } catch (IOException unused) {
            }
        }
    }

    @Override
    public void cancel() {
    }

    @Override
    public DataSource getDataSource() {
        return DataSource.LOCAL;
    }
}

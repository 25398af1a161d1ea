/*
 * Drives a progress dialog owned by a ContactsLoadCallback while a download runs, then hands the
 * finished file to the system package installer. The download engine calls onStateChanged
 * repeatedly: progress updates go to holder.progressDialog, and on completion the dialog is
 * dismissed and cleared before an ACTION_VIEW intent is started for the first entry of
 * holder.downloadFiles. onItemDone also dismisses and clears the shared dialog and shows a failure
 * toast. Exceptions in either method are only logged.
 */
package app.plugin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.honorscredit.groupware.R;

import app.util3.FileLogger;
import download.DownloadListener2;
import download.FileRecord;

import java.io.File;

class ApkDownloadListener implements DownloadListener2
{
    final ContactsLoadCallback holder;
    final Activity activity;
    /**
     * Fallback progress used when the engine reports no percentage; it starts at 0.1 and grows by
     * 0.1 per such callback.
     */
    double progress;

    ApkDownloadListener(ContactsLoadCallback holder, Activity activity)
    {
        this.holder = holder;
        this.activity = activity;
        progress = 0.1;
    }

    @Override
    public void onStateChanged(int state, int fileCount, int percent)
    {
        try
        {
            // 3: 다운로드 완료
            if (state == 3)
            {
                holder.progressDialog.setProgress(100);
                holder.progressDialog.dismiss();
                holder.progressDialog = null;

                // Only the first record is opened; an empty list throws here, after the dialog is
                // already gone, and the exception is only logged.
                FileRecord record = holder.downloadFiles.get( 0);

                File file = new File( record.downloadPath + "/" + record.fileName );
                Uri apkUri;
                Intent intent = new Intent( Intent.ACTION_VIEW );
                intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );

                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N )
                {
                    apkUri = FileProvider.getUriForFile( activity, activity.getPackageName() + ".provider", file );
                    intent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
                }
                else
                    apkUri = Uri.fromFile( file );

                intent.setDataAndType( apkUri, "application/vnd.android.package-archive" );
                activity.startActivity( intent );
            }
            // 0: 다운로드 진행 중
            else if (state == 0)
            {
                // With percent 0 or below the bar creeps forward: ten such calls take progress
                // from 0.1 to about 1.1, shown as 1, and the value is capped at 100.
                if (percent <= 0)
                {
                    this.progress+=0.1;
                    int percentage = (int)Math.floor( this.progress );
                    if( percentage > 100 )
                    {
                        percentage = 100;
                    }
                    holder.progressDialog.setProgress( percentage );
                }
                else
                {
                    holder.progressDialog.setProgress( percent );
                }
            }
        }
        catch ( Exception e )
        {
            FileLogger.writeLog( 31, e.toString());
        }
    }

    /**
     * Dismisses the dialog and tells the user the download failed; with the dialog reference
     * cleared, any later progress call fails on the null dialog and is only logged.
     */
    @Override
    public void onItemDone(int itemId)
    {
        try {
            holder.progressDialog.dismiss();
            holder.progressDialog = null;
            Toast.makeText( activity, R.string.appstore_download_fail, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            FileLogger.writeLog( 31, e.toString());
        }
    }
}

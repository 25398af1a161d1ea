/*
 * Holds the details of one downloaded file (identifiers, URL, name and extension, local path,
 * size, outcome and content Uri) in public fields and lets it travel between Android components as
 * a Parcelable. writeToParcel and the Parcel constructor must handle the fields in the same order,
 * because a Parcel is read back in sequence. CREATOR is what Android uses to rebuild single
 * instances and arrays from a Parcel.
 */
package com.cyvotec.gwoneui.filedownload;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class FileDownloadItem implements Parcelable {
    public String fileId;
    public String fileUrl;
    public String fileName;
    public String extension;
    public String fileDownloadPath;
    public boolean downloadSuccess;
    public long fileSize;
    public Uri fileUri;

    public FileDownloadItem() {

    }

    @Override
    public String toString() {
        return "FileDownloadItem{" +
                "fileId='" + fileId + '\'' +
                ", fileUrl='" + fileUrl + '\'' +
                ", fileName='" + fileName + '\'' +
                ", extention='" + extension + '\'' +
                ", fileDownloadPath='" + fileDownloadPath + '\'' +
                ", isDownloadSuccess=" + downloadSuccess +
                ", fileSize=" + fileSize +
                ", fileUri=" + fileUri +
                '}';
    }

    protected FileDownloadItem(Parcel in) {
        fileId = in.readString();
        fileUrl = in.readString();
        fileName = in.readString();
        extension = in.readString();
        fileDownloadPath = in.readString();
        // The boolean crosses the Parcel as one byte: writeToParcel writes 1 for true and 0 for
        // false, and any nonzero byte reads back as true.
        downloadSuccess = in.readByte() != 0;
        fileSize = in.readLong();
        // The Uri is read with the class loader of Uri so that its Parcelable creator can be
        // found.
        fileUri = in.readParcelable(Uri.class.getClassLoader());
    }

    public static final Creator<FileDownloadItem> CREATOR = new Creator<FileDownloadItem>() {
        @Override
        public FileDownloadItem createFromParcel(Parcel in) {
            return new FileDownloadItem(in);
        }

        @Override
        public FileDownloadItem[] newArray(int size) {
            return new FileDownloadItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(fileId);
        parcel.writeString(fileUrl);
        parcel.writeString(fileName);
        parcel.writeString(extension);
        parcel.writeString(fileDownloadPath);
        parcel.writeByte((byte) (downloadSuccess ? 1 : 0));
        parcel.writeLong(fileSize);
        parcel.writeParcelable(fileUri, i);
    }
}

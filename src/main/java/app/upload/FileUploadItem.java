/*
 * Holds one upload entry's path, state and size as public mutable fields, plus an int counter that
 * both constructors start at zero and an optional extra string.
 */
package app.upload;

public class FileUploadItem {
    public String path;
    public Long size;
    public int perDownload;
    public String state;
    /**
     * Stays empty unless the four-argument constructor supplies a value.
     */
    public String extra = "";

    public FileUploadItem(String path, String state, Long size) {
        this.path = path;
        this.state = state;
        this.size = size;
        this.perDownload = 0;
    }

    public FileUploadItem(String path, String state, Long size, String extra) {
        this.path = path;
        this.state = state;
        this.size = size;
        this.perDownload = 0;
        this.extra = extra;
    }

    @Override
    public String toString() {
        // The extra field is not included in this text.
        return "FileUploadItem{" +
                "PATH='" + path + '\'' +
                ", STATE='" + state + '\'' +
                ", SIZE=" + size +
                ", PER_DOWNLOAD=" + perDownload +
                '}';
    }
}

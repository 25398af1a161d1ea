/*
 * Plain holder of five public, mutable string fields with no behaviour.
 */
package download;

public class FileRecord {
    public String fileName;
    public String fileSize;
    public String fileState;
    public String filePath;
    public String downloadPath;
}

package com.cyvotec.framework.activity.fileexplorer.filebrowser;

/**
 * [NAFileExplorerActivity] 파일 목록 데이터 객체
 */
public class FileItem {
    /**
     * One list row. size and lastModified come straight from File.length() and
     * File.lastModified().
     */
    long size;
    String name;
    String path;
    boolean selected;
    boolean directory;
    long lastModified;
}

package media;

/**
 * One image or video found in MediaStore by the grid picker: its file path, the thumbnail path
 * (videos) and whether the user has picked it.
 */
public class MediaItem {
    private String path;
    private String thumbPath;
    private boolean selected;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}

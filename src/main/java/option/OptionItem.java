package option;

import android.graphics.drawable.Drawable;

/**
 * One row of an OptionDialog: the id handed back to the listener, its title and its icon.
 */
public class OptionItem {
    private final int id;
    private final String title;
    private final Drawable icon;

    public OptionItem(int id, String title, Drawable icon) {
        this.id = id;
        this.title = title;
        this.icon = icon;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public Drawable getIcon() {
        return icon;
    }
}

/*
 * Builds the popup at show time from the items added so far. Each row has an optional icon and a
 * title, and the rows are stacked vertically or side by side inside a ScrollView. The row and
 * dismiss callbacks read the listener fields only when they fire, so listeners may be set before
 * or after show. A row tap calls the selected listener and then dismisses the popup, so the
 * dismiss listener fires after every selection as well as after a tap outside.
 */
package dialog;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import option.OptionItem;

/**
 * A popup list of options shown at an anchor view. A tap on a row reports the row's position and
 * item id and closes the popup; any close reports a dismiss.
 */
public class OptionDialog {
    public interface OnOptionSelectedListener {
        void onOptionSelected(OptionDialog source, int position, int itemId);
    }

    public interface OnOptionDismissListener {
        void onDismiss();
    }

    private final Activity activity;
    private final int orientation;
    private final ArrayList<OptionItem> items = new ArrayList<>();
    private OnOptionSelectedListener selectedListener;
    private OnOptionDismissListener dismissListener;
    /**
     * Zero, the default, shows every row; a positive value caps the popup height at that many
     * rows.
     */
    private int visibleCount;
    /**
     * Null until the first show; each show builds a new PopupWindow and replaces this one.
     */
    private PopupWindow popup;

    /** orientation 1 lays the rows out vertically, 0 horizontally. */
    public OptionDialog(Activity activity, int orientation) {
        this.activity = activity;
        this.orientation = orientation;
    }

    public void addItem(OptionItem item) {
        items.add(item);
    }

    public void setOnOptionSelectedListener(OnOptionSelectedListener listener) {
        this.selectedListener = listener;
    }

    public void setOnOptionDismissListener(OnOptionDismissListener listener) {
        this.dismissListener = listener;
    }

    /** At most this many rows are shown at once; the rest scroll. */
    public void setVisibleCount(int count) {
        this.visibleCount = count;
    }

    public PopupWindow getPopupWindow() {
        return popup;
    }

    public void show(View anchor) {
        float density = activity.getResources().getDisplayMetrics().density;
        // Rows are 48 dp tall, converted to pixels with the screen density; at density 2 a row is
        // 96 px.
        int rowHeight = (int) (48 * density);
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(orientation == 1 ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        list.setBackgroundColor(0xFFFFFFFF);
        for (int i = 0; i < items.size(); i++) {
            OptionItem item = items.get(i);
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding((int) (12 * density), 0, (int) (12 * density), 0);
            if (item.getIcon() != null) {
                ImageView icon = new ImageView(activity);
                icon.setImageDrawable(item.getIcon());
                row.addView(icon, new LinearLayout.LayoutParams((int) (32 * density), (int) (32 * density)));
            }
            TextView title = new TextView(activity);
            title.setText(item.getTitle());
            title.setTextColor(0xFF222222);
            title.setPadding((int) (8 * density), 0, 0, 0);
            row.addView(title);
            // Copied into a final local so the click lambda reports this row's own index rather
            // than the loop counter.
            final int position = i;
            row.setOnClickListener(v -> {
                if (selectedListener != null) {
                    selectedListener.onOptionSelected(this, position, item.getId());
                }
                popup.dismiss();
            });
            list.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, rowHeight));
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(list);
        // With 8 items and a visible count of 5, rows is 5, so a vertical popup at density 2 is
        // 480 px tall and the other three rows scroll; with a count of 0 or one above the item
        // count, all items set the height.
        int rows = visibleCount > 0 ? Math.min(visibleCount, items.size()) : items.size();
        // Side-by-side rows share one line, so a horizontal popup is one row tall whatever the
        // item count.
        int height = orientation == 1 ? rows * rowHeight : rowHeight;
        popup = new PopupWindow(scroll, ViewGroup.LayoutParams.WRAP_CONTENT, height, true);
        popup.setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
        // Together with the background drawable and the focusable flag passed above, this lets a
        // touch outside the popup close it, which also reaches the dismiss listener.
        popup.setOutsideTouchable(true);
        popup.setOnDismissListener(() -> {
            if (dismissListener != null) {
                dismissListener.onDismiss();
            }
        });
        popup.showAsDropDown(anchor);
    }
}

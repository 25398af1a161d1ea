package ui.sheet;

import android.os.Bundle;
import android.view.View;
import android.view.ViewParent;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

/**
 * Keeps the expanded state and the expanded component id hint of a view.
 * {@code restoreState} reads both from a Bundle and, if expanded, notifies the parent
 * {@link CoordinatorLayout} about the view.
 * {@code saveState} writes both fields to a Bundle.
 */
public final class ExpandableState {

    private final View view;
    private boolean expanded = false;
    private int expandedComponentIdHint = 0;

    public ExpandableState(final ExpandableHost host) {
        view = (View) host;
    }

    public int getExpandedComponentIdHint() {
        return expandedComponentIdHint;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void restoreState(final Bundle bundle) {
        expanded = bundle.getBoolean("expanded", false);
        expandedComponentIdHint = bundle.getInt("expandedComponentIdHint", 0);

        if (expanded) {
            final ViewParent parent = view.getParent();
            if (parent instanceof CoordinatorLayout coordinatorLayout) {
                coordinatorLayout.r(view);
            }
        }
    }

    public Bundle saveState() {
        final Bundle bundle = new Bundle();
        bundle.putBoolean("expanded", expanded);
        bundle.putInt("expandedComponentIdHint", expandedComponentIdHint);
        return bundle;
    }
}

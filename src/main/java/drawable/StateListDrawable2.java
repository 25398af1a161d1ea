/*
 * Drawable container that shows the child whose state set matches the drawable's current state,
 * falling back to a wildcard entry. The per-child state sets live in StateListState, and copies of
 * the drawable share them until mutate gives one instance its own arrays.
 */
package drawable;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.StateSet;

@SuppressLint("RestrictedAPI")
class StateListDrawable2 extends BaseDrawableContainer {
    private StateListState state;
    private boolean mutated;

    StateListDrawable2(StateListState source, Resources res) {
        setConstantState(new StateListState(source, this, res));
        // Picks the initial child straight away from the current state.
        onStateChange(getState());
    }

    @Override
    public void applyTheme(Resources.Theme theme) {
        super.applyTheme(theme);
        // A theme can change the children, so the child is picked again.
        onStateChange(getState());
    }

    @Override
    BaseDrawableContainer.ContainerState newConstantState() {
        return createConstantState();
    }

    @Override
    void setConstantState(BaseDrawableContainer.ContainerState state) {
        super.setConstantState(state);
        // Keeps a typed reference only for a StateListState; any other state leaves the field as
        // it was.
        if (state instanceof StateListState) {
            this.state = (StateListState) state;
        }
    }

    StateListState createConstantState() {
        return new StateListState(state, this, null);
    }

    @Override
    public Drawable mutate() {
        // Runs only once: the parent mutates the children, then the state sets are deep-copied so
        // later edits do not reach other drawables sharing the old state.
        if (!mutated) {
            super.mutate();
            state.copyStateSets();
            mutated = true;
        }
        return this;
    }

    @Override
    protected boolean onStateChange(int[] stateSet) {
        boolean changed = super.onStateChange(stateSet);
        int idx = state.indexOfStateSet(stateSet);
        // Fall back to the wildcard entry when no state set matches
        if (idx < 0) {
            idx = state.indexOfStateSet(StateSet.WILD_CARD);
        }
        // selectDrawable is evaluated first, so it always runs; the result is true when either the
        // selection or the parent's state changed.
        return selectDrawable(idx) || changed;
    }

    StateListDrawable2(StateListState source) {}

    @Override
    public boolean isStateful() {
        return true;
    }
    
    
    
    static class StateListState extends BaseDrawableContainer.ContainerState {
        int[][] stateSets;

        StateListState(StateListState orig, StateListDrawable2 owner, Resources res) {
            super(orig, owner, res);
            if (orig != null) {
                // Shares the original's arrays until copyStateSets separates them on mutate.
                stateSets = orig.stateSets;
            } else {
                stateSets = new int[children.length][];
            }
        }

        @Override
        void copyStateSets() {
            int [][] newStateSets = new int[stateSets.length][];
            for (int i = newStateSets.length - 1; i >= 0; --i) {
                newStateSets[i] = stateSets[i] != null ? stateSets[i].clone() : null;
            }
            stateSets = newStateSets;
        }

        int indexOfStateSet(int[] stateSet) {
            final int[][] stateSets = this.stateSets;
            // Only the first childCount entries are searched, and the first match wins. Example:
            // sets {pressed} and {} with current state {enabled} give index 1, since an empty set
            // matches any state.
            final int N = childCount;
            for (int i = 0; i < N; i++) {
                if (StateSet.stateSetMatches(stateSets[i], stateSet)) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public Drawable newDrawable() {
            return new StateListDrawable2(this, null);
        }

        @Override
        public Drawable newDrawable(Resources res) {
            return new StateListDrawable2(this, res);
        }
    }
}

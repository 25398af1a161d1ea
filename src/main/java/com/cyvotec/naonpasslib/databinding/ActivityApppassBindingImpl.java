/*
 * Concrete binding for activity_apppass. The public constructor has mapBindings collect the views
 * into a two-slot array: slot 0 holds the root FrameLayout and slot 1 the progress bar found by
 * R.id.main_progressBar. The private constructor hands these to the parent and marks everything
 * dirty. The layout declares no variables and no observed fields, so executeBindings only clears
 * the dirty flag.
 */
package com.cyvotec.naonpasslib.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

import com.cyvotec.naonpasslib.R;

public class ActivityApppassBindingImpl extends ActivityApppassBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        // Index 1 is the slot in the bindings array that receives the progress bar.
        sViewsWithIds.put(R.id.main_progressBar, 1);
    }
    // views
    private final android.widget.FrameLayout mboundView0;

    public ActivityApppassBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // Two slots: the root at index 0 plus the one view listed in sViewsWithIds.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }
    private ActivityApppassBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.ProgressBar) bindings[1]
            );
        this.mboundView0 = (android.widget.FrameLayout) bindings[0];
        // Clears the root's layout tag after mapBindings has used the view; setRootTag then
        // records this binding on the root.
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Sets the dirty flag to 1 and requests a rebind, so the first binding pass is scheduled.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        // Any variable id is accepted and true is returned, but nothing is stored because the
        // layout has no variables.
        boolean variableSet = true;
            return variableSet;
    }


    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffff;
}

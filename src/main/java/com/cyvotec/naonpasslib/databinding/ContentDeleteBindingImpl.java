/*
 * Concrete binding for content_delete. It maps only the root LinearLayout and accepts one
 * variable, the PagerViewModel, which it stores without marking anything dirty. executeBindings
 * just clears the flags, so the scheduled rebind updates no view.
 */
package com.cyvotec.naonpasslib.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.cyvotec.naonpasslib.BR;
import com.cyvotec.naonpasslib.fido.viewmodel.PagerViewModel;

public class ContentDeleteBindingImpl extends ContentDeleteBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = null;
    }
    private final LinearLayout mboundView0;
    /**
     * -1L sets every bit, so a pending binding is reported from construction until the first
     * executeBindings.
     */
    private long mDirtyFlags = -1L;

    public ContentDeleteBindingImpl(DataBindingComponent bindingComponent, View root) {
        // With no id map, mapBindings needs only one slot: index 0, for the root.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 1, sIncludes, sViewsWithIds));
    }

    private ContentDeleteBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        this.mboundView0 = (LinearLayout) bindings[0];
        // Clears the root's tag after mapping. setRootTag then records this binding on the root,
        // so a later lookup returns it.
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Exactly 2L (bit 1) replaces whatever flags were pending before the rebind is
            // requested.
            mDirtyFlags = 2L;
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
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        // Any id other than BR.viewmodel leaves the state alone and returns false.
        if (BR.viewmodel == variableId) {
            setViewmodel((com.cyvotec.naonpasslib.fido.viewmodel.PagerViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewmodel(PagerViewModel Viewmodel) {
        this.mViewmodel = Viewmodel;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
        }
        return false;
    }

    @Override
    protected void executeBindings() {
    synchronized(this) {
        mDirtyFlags = 0;
    }
    }
}

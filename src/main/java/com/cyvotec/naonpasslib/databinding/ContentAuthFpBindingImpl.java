/*
 * Concrete binding for content_auth_fp. Its public constructor has mapBindings put the root
 * LinearLayout in a one-slot array; the private constructor clears the root's layout tag,
 * registers the binding on the root and marks it dirty. The layout has no variables, so a binding
 * pass only resets the dirty flag to 0.
 */
package com.cyvotec.naonpasslib.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

public class ContentAuthFpBindingImpl extends ContentAuthFpBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // No view besides the root is bound, so no id table is needed.
        sViewsWithIds = null;
    }
    // views
    private final android.widget.LinearLayout mboundView0;

    public ContentAuthFpBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // Array size 1: the root at index 0 is the only entry.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 1, sIncludes, sViewsWithIds));
    }
    private ContentAuthFpBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        // Clears the layout tag that mapBindings has already consumed, before setRootTag stores
        // this binding on the root.
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Only bit 0 is used, since there are no variables to give their own bits.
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
        // Accepts every variable id and returns true without storing anything.
        boolean variableSet = true;
            return variableSet;
    }


    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // With a local field count of 0 there are no observed fields, so no change ever calls for
        // a rebind.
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

/*
 * Concrete binding for content_loading. It maps the root LinearLayout and the loading image into a
 * two-slot array and passes the image to the base class. It dispatches the fragment and viewmodel
 * variables by BR id to setters that only store the reference. Those setters mark no dirty bit and
 * executeBindings only clears the flags, so a rebind updates no view.
 */
package com.cyvotec.naonpasslib.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.cyvotec.naonpasslib.BR;
import com.cyvotec.naonpasslib.R;
import com.cyvotec.naonpasslib.fido.fragment.LoadingFragment;
import com.cyvotec.naonpasslib.fido.viewmodel.PagerViewModel;

public class ContentLoadingBindingImpl extends ContentLoadingBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // loading_image fills slot 1 and the root takes slot 0, which is why mapBindings is asked
        // for 2 slots.
        sViewsWithIds.put(R.id.loading_image, 1);
    }
    private final LinearLayout mboundView0;
    private long mDirtyFlags = -1L;

    public ContentLoadingBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }

    private ContentLoadingBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (ImageView) bindings[1]
            );
        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Stores exactly 4L (bit 2). mDirtyFlags then stays nonzero, and hasPendingBindings
            // returns true, until executeBindings resets it to 0.
            mDirtyFlags = 4L;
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
        boolean variableSet = true;
        // Tests the fragment id first, then the viewmodel id. Any other id returns false with
        // nothing stored. A value of the wrong class fails at the cast with ClassCastException.
        if (BR.fragment == variableId) {
            setFragment((com.cyvotec.naonpasslib.fido.fragment.LoadingFragment) variable);
        }
        else if (BR.viewmodel == variableId) {
            setViewmodel((com.cyvotec.naonpasslib.fido.viewmodel.PagerViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setFragment(LoadingFragment Fragment) {
        this.mFragment = Fragment;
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

/*
 * Concrete binding for content_complete. It maps the root RelativeLayout and the two id-bearing
 * views into slots and hands those views to the base constructor. It routes the fragment and
 * viewmodel variables by BR id to plain field setters. A rebind clears the dirty flags and updates
 * no view, and the setters set no flag, so assigning a variable schedules nothing.
 */
package com.cyvotec.naonpasslib.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.cyvotec.naonpasslib.BR;
import com.cyvotec.naonpasslib.R;
import com.cyvotec.naonpasslib.fido.fragment.CompleteFragment;
import com.cyvotec.naonpasslib.fido.viewmodel.PagerViewModel;

public class ContentCompleteBindingImpl extends ContentCompleteBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Maps each view id to its slot in the array that mapBindings fills. complete_top_title
        // goes to slot 1 and complete_image to slot 2, with slot 0 for the root, which gives the
        // size of 3 passed below.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.complete_top_title, 1);
        sViewsWithIds.put(R.id.complete_image, 2);
    }
    private final RelativeLayout mboundView0;
    private long mDirtyFlags = -1L;

    public ContentCompleteBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }

    private ContentCompleteBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slot order differs from parameter order: bindings[2] is the ImageView and bindings[1] is
        // the TextView, matching the ids put in sViewsWithIds.
        super(bindingComponent, root, 0
            , (ImageView) bindings[2]
            , (TextView) bindings[1]
            );
        this.mboundView0 = (RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Always stores exactly 4L, which is bit 2 (1 << 2), replacing any flags still
            // pending.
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
        // Checks the BR ids in order. An id matching neither leaves both variables untouched and
        // returns false. A value of the wrong type throws ClassCastException at the cast.
        if (BR.fragment == variableId) {
            setFragment((com.cyvotec.naonpasslib.fido.fragment.CompleteFragment) variable);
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
    public void setFragment(CompleteFragment Fragment) {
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

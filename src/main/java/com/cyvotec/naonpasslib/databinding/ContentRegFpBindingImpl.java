/*
 * Concrete binding for content_reg_fp. mapBindings places the root RelativeLayout and the four
 * id-bearing views into a five-slot array, and the constructor hands the four views to the base
 * class. setVariable routes the fragment and viewmodel by BR id to setters that only keep the
 * reference. No setter marks a dirty bit and executeBindings only resets the flags, so a rebind
 * changes no view.
 */
package com.cyvotec.naonpasslib.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.cyvotec.naonpasslib.BR;
import com.cyvotec.naonpasslib.R;
import com.cyvotec.naonpasslib.fido.fragment.FingerprintFragment;
import com.cyvotec.naonpasslib.fido.viewmodel.PagerViewModel;

public class ContentRegFpBindingImpl extends ContentRegFpBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Slots follow the ids put here: reg_fp_background 1, reg_fp_background_image 2,
        // reg_fp_background_title 3 and fp_progress 4. With the root at 0, this gives the count of
        // 5 below.
        sViewsWithIds.put(R.id.reg_fp_background, 1);
        sViewsWithIds.put(R.id.reg_fp_background_image, 2);
        sViewsWithIds.put(R.id.reg_fp_background_title, 3);
        sViewsWithIds.put(R.id.fp_progress, 4);
    }
    private final RelativeLayout mboundView0;
    private long mDirtyFlags = -1L;

    public ContentRegFpBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }

    private ContentRegFpBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The base constructor lists the progress bar first, so bindings[4] is passed before slots
        // 1 to 3.
        super(bindingComponent, root, 0
            , (ProgressBar) bindings[4]
            , (LinearLayout) bindings[1]
            , (ImageView) bindings[2]
            , (TextView) bindings[3]
            );
        this.mboundView0 = (RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Exactly 4L (bit 2) is stored before requestRebind schedules executeBindings.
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
        // Unknown ids return false and change nothing. A value of the wrong class throws
        // ClassCastException at the cast.
        if (BR.fragment == variableId) {
            setFragment((com.cyvotec.naonpasslib.fido.fragment.FingerprintFragment) variable);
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
    public void setFragment(FingerprintFragment Fragment) {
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

    /**
     * Only the flag reset runs. Holding the same lock as hasPendingBindings means that check never
     * sees a half-finished reset.
     */
    @Override
    protected void executeBindings() {
    synchronized(this) {
        mDirtyFlags = 0;
    }
    }
}

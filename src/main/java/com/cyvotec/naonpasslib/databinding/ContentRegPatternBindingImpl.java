/*
 * Connects the pattern registration layout to a PatternFragment, and the only binding it maintains
 * is the close button's click handler. setFragment sets bit 0x1 in mDirtyFlags and requests a
 * rebind, and invalidateAll sets 0x4. Later, executeBindings takes and clears the flags under the
 * object lock. If either bit is set, it attaches a cached listener that forwards clicks to the
 * fragment's onCancel. A null fragment leaves the close button with no listener.
 */
package com.cyvotec.naonpasslib.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.cyvotec.naonpasslib.BR;
import com.cyvotec.naonpasslib.R;
import com.cyvotec.naonpasslib.fido.fragment.PatternFragment;
import com.cyvotec.naonpasslib.fido.viewmodel.PagerViewModel;

public class ContentRegPatternBindingImpl extends ContentRegPatternBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Maps view ids to slots 2 to 9 of the bindings array. Slots 0 and 1, the root and the
        // close button, are not in this map and are found by their tags instead.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.reg_pattern_background, 2);
        sViewsWithIds.put(R.id.reg_pattern_background_image, 3);
        sViewsWithIds.put(R.id.reg_pattern_background_title, 4);
        sViewsWithIds.put(R.id.reg_pattern_foreground, 5);
        sViewsWithIds.put(R.id.pattern_title, 6);
        sViewsWithIds.put(R.id.pattern_message, 7);
        sViewsWithIds.put(R.id.patter_lock_view, 8);
        sViewsWithIds.put(R.id.pattern_progress, 9);
    }
    // views
    @NonNull
    private final RelativeLayout mboundView0;
    /**
     * Created on the first rebind that has a non-null fragment and reused after that; later passes
     * only change which fragment it targets.
     */
    @Nullable
    private OnClickListenerImpl mCancelClickListener;

    public ContentRegPatternBindingImpl(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // Allocates 10 slots, indexes 0 to 9, and fills them before the private constructor casts
        // each slot to its view type.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds));
    }
    private ContentRegPatternBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (com.cyvotec.naonpasslib.fido.pattern.PatternLockView) bindings[8]
            , (android.widget.TextView) bindings[7]
            , (android.widget.ProgressBar) bindings[9]
            , (android.widget.TextView) bindings[6]
            , (android.widget.ImageView) bindings[1]
            , (android.widget.LinearLayout) bindings[2]
            , (android.widget.ImageView) bindings[3]
            , (android.widget.TextView) bindings[4]
            , (android.widget.LinearLayout) bindings[5]
            );
        // The root has no public field, so it is kept here. Clearing the tags on the root and
        // close button removes the markers used while mapping.
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.patternTopClose.setTag(null);
        setRootTag(root);
        // Schedules the first executeBindings so the close button's listener matches mFragment
        // from the start.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs. 0x4 is the full-refresh bit, and the 0x5 mask in
                // executeBindings includes it.
                mDirtyFlags = 0x4L;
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

    /**
     * Routes a value by its BR id and returns false for any other id. A value of the wrong class
     * throws ClassCastException at the cast.
     */
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (BR.fragment == variableId) {
            setFragment((PatternFragment) variable);
        }
        else if (BR.viewmodel == variableId) {
            setViewmodel((PagerViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setFragment(@Nullable PatternFragment Fragment) {
        this.mFragment = Fragment;
        synchronized(this) {
            // Bit 0x1 records a fragment change. For example, flags at 0 become 0x1, and 0x1 & 0x5
            // is nonzero, so the next pass rebinds the listener.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.fragment);
        super.requestRebind();
    }
    public void setViewmodel(@Nullable PagerViewModel Viewmodel) {
        // Only stores the reference: no dirty bit is set and no rebind is requested.
        this.mViewmodel = Viewmodel;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are tracked, so no field change ever marks this binding dirty.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Reading and clearing under the lock means a setFragment that arrives during this pass
        // sets a fresh bit, and the next pass handles it instead of it being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        PatternFragment Fragment = mFragment;
        OnClickListenerImpl FragmentOnCancelAndroidViewViewAndroidViewViewOnClickViewCallBackListener = null;

        if ((dirtyFlags & 0x5L) != 0) {



                // With a null fragment the listener stays null, so the setOnClickListener call
                // below removes any earlier handler.
                if (Fragment != null) {
                    // read FragmentOnCancelAndroidViewViewAndroidViewViewOnClickViewCallBackListener
                    FragmentOnCancelAndroidViewViewAndroidViewViewOnClickViewCallBackListener = mCancelClickListener;
                    if (FragmentOnCancelAndroidViewViewAndroidViewViewOnClickViewCallBackListener == null) {
                        FragmentOnCancelAndroidViewViewAndroidViewViewOnClickViewCallBackListener = new OnClickListenerImpl();
                        mCancelClickListener = FragmentOnCancelAndroidViewViewAndroidViewViewOnClickViewCallBackListener;
                    }
                    // setValue returns the same cached object aimed at the new fragment, or null
                    // when the fragment is null.
                    FragmentOnCancelAndroidViewViewAndroidViewViewOnClickViewCallBackListener = FragmentOnCancelAndroidViewViewAndroidViewViewOnClickViewCallBackListener.setValue(Fragment);
                }
        }
        if ((dirtyFlags & 0x5L) != 0) {

            // Runs whenever either bit in 0x5 is set, even with a null fragment, so a stale
            // handler is always replaced or cleared.
            this.patternTopClose.setOnClickListener(FragmentOnCancelAndroidViewViewAndroidViewViewOnClickViewCallBackListener);
        }
    }
    // Listener Stub Implementations
    public static class OnClickListenerImpl implements android.view.View.OnClickListener{
        private PatternFragment value;
        /**
         * Retargets the shared listener. The null return lets the caller clear the view's handler
         * with a single call.
         */
        public OnClickListenerImpl setValue(PatternFragment value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            // This object is only handed to a view after setValue has received a non-null
            // fragment.
            this.value.onCancel(arg0); 
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}

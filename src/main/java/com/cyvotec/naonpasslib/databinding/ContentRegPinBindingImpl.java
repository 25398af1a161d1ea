/*
 * Connects the PIN registration layout to a PinFragment. setFragment sets bit 0x1 and requests a
 * rebind, and invalidateAll sets 0x4. executeBindings, run later, takes and clears those bits
 * under the object lock. If either bit is set, it gives eleven lockscreenNum images one shared
 * listener that calls the fragment's onClick, and gives the close button a second listener that
 * calls onCancel. Those eleven images also carry fixed string tags set once at construction. A
 * null fragment clears all twelve handlers.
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
import com.cyvotec.naonpasslib.fido.fragment.PinFragment;
import com.cyvotec.naonpasslib.fido.viewmodel.PagerViewModel;

public class ContentRegPinBindingImpl extends ContentRegPinBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Maps ids to slots 13 to 26. The root at slot 0 and slots 1 to 12 (eleven keys and the
        // close button) are not in this map and are found by tag. lockscreenNum10 sits at slot 25,
        // apart from the other keys.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.reg_pin_background, 13);
        sViewsWithIds.put(R.id.reg_pin_background_image, 14);
        sViewsWithIds.put(R.id.reg_pin_background_title, 15);
        sViewsWithIds.put(R.id.reg_pin_foreground, 16);
        sViewsWithIds.put(R.id.lockscreen_title, 17);
        sViewsWithIds.put(R.id.lockscreen_message, 18);
        sViewsWithIds.put(R.id.lockscreen_pass1, 19);
        sViewsWithIds.put(R.id.lockscreen_pass2, 20);
        sViewsWithIds.put(R.id.lockscreen_pass3, 21);
        sViewsWithIds.put(R.id.lockscreen_pass4, 22);
        sViewsWithIds.put(R.id.lockscreen_pass5, 23);
        sViewsWithIds.put(R.id.lockscreen_pass6, 24);
        sViewsWithIds.put(R.id.lockscreen_num10, 25);
        sViewsWithIds.put(R.id.pin_progress, 26);
    }
    // views
    @NonNull
    private final RelativeLayout mboundView0;
    // listeners
    @Nullable
    private OnClickListenerImpl mClickListener;
    /**
     * The two cached listeners exist because the keys and the close button call different fragment
     * methods. Each is built on the first rebind with a non-null fragment and only retargeted
     * after that.
     */
    @Nullable
    private OnClickListenerImpl1 mCancelClickListener;

    public ContentRegPinBindingImpl(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // 27 slots cover indexes 0 to 26.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 27, sIncludes, sViewsWithIds));
    }
    private ContentRegPinBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slots are listed in field order, not slot order. For example, the tenth key argument is
        // slot 25, while Num11 and Num12 come from slots 10 and 11.
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[18]
            , (android.widget.ImageView) bindings[1]
            , (android.widget.ImageView) bindings[2]
            , (android.widget.ImageView) bindings[3]
            , (android.widget.ImageView) bindings[4]
            , (android.widget.ImageView) bindings[5]
            , (android.widget.ImageView) bindings[6]
            , (android.widget.ImageView) bindings[7]
            , (android.widget.ImageView) bindings[8]
            , (android.widget.ImageView) bindings[9]
            , (android.widget.ImageView) bindings[25]
            , (android.widget.ImageView) bindings[10]
            , (android.widget.ImageView) bindings[11]
            , (android.widget.ImageView) bindings[19]
            , (android.widget.ImageView) bindings[20]
            , (android.widget.ImageView) bindings[21]
            , (android.widget.ImageView) bindings[22]
            , (android.widget.ImageView) bindings[23]
            , (android.widget.ImageView) bindings[24]
            , (android.widget.TextView) bindings[17]
            , (android.widget.ProgressBar) bindings[26]
            , (android.widget.ImageView) bindings[12]
            , (android.widget.LinearLayout) bindings[13]
            , (android.widget.ImageView) bindings[14]
            , (android.widget.TextView) bindings[15]
            , (android.widget.LinearLayout) bindings[16]
            );
        // These strings replace the mapping markers on the keys. Num01 to Num09 carry their own
        // number, while Num11 carries "0" and Num12 carries "12".
        this.lockscreenNum01.setTag("1");
        this.lockscreenNum02.setTag("2");
        this.lockscreenNum03.setTag("3");
        this.lockscreenNum04.setTag("4");
        this.lockscreenNum05.setTag("5");
        this.lockscreenNum06.setTag("6");
        this.lockscreenNum07.setTag("7");
        this.lockscreenNum08.setTag("8");
        this.lockscreenNum09.setTag("9");
        this.lockscreenNum11.setTag("0");
        this.lockscreenNum12.setTag("12");
        // Only the root and close button have their tags cleared; the keys keep the strings set
        // above.
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.pinTopClose.setTag(null);
        setRootTag(root);
        // Schedules the first executeBindings so every listener reflects mFragment from the start.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns 0x4, the full-refresh bit, which the 0x5 mask below includes.
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any bit still set means executeBindings has not yet consumed a change.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false for ids other than fragment and viewmodel. A value of the wrong class throws
     * ClassCastException at the cast.
     */
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (BR.fragment == variableId) {
            setFragment((PinFragment) variable);
        }
        else if (BR.viewmodel == variableId) {
            setViewmodel((PagerViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setFragment(@Nullable PinFragment Fragment) {
        this.mFragment = Fragment;
        synchronized(this) {
            // For example, once a pass has cleared the flags to 0, this makes them 0x1. Since 0x1
            // & 0x5 is nonzero, the next pass rewires every handler.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.fragment);
        super.requestRebind();
    }
    public void setViewmodel(@Nullable PagerViewModel Viewmodel) {
        // Only stores the reference; no dirty bit is set and no rebind follows.
        this.mViewmodel = Viewmodel;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are tracked, so this never marks the binding dirty.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Snapshot and clear under the lock, so a setFragment that races with this pass sets a new
        // bit for the following pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Read once, so both listeners in this pass target the same fragment.
        PinFragment Fragment = mFragment;
        OnClickListenerImpl FragmentOnClickAndroidViewViewAndroidViewViewOnClickViewCallBackListener = null;
        OnClickListenerImpl1 FragmentOnCancelAndroidViewViewAndroidViewViewOnClickViewCallBackListener = null;

        if ((dirtyFlags & 0x5L) != 0) {



                // With a null fragment both listeners stay null, and the calls below detach every
                // handler.
                if (Fragment != null) {
                    // read FragmentOnClickAndroidViewViewAndroidViewViewOnClickViewCallBackListener
                    FragmentOnClickAndroidViewViewAndroidViewViewOnClickViewCallBackListener = mClickListener;
                    if (FragmentOnClickAndroidViewViewAndroidViewViewOnClickViewCallBackListener == null) {
                        FragmentOnClickAndroidViewViewAndroidViewViewOnClickViewCallBackListener = new OnClickListenerImpl();
                        mClickListener = FragmentOnClickAndroidViewViewAndroidViewViewOnClickViewCallBackListener;
                    }
                    // setValue returns null for a null target; otherwise it returns the same
                    // cached object, now aimed at the new fragment.
                    FragmentOnClickAndroidViewViewAndroidViewViewOnClickViewCallBackListener = FragmentOnClickAndroidViewViewAndroidViewViewOnClickViewCallBackListener.setValue(Fragment);
                    // read FragmentOnCancelAndroidViewViewAndroidViewViewOnClickViewCallBackListener
                    FragmentOnCancelAndroidViewViewAndroidViewViewOnClickViewCallBackListener = mCancelClickListener;
                    if (FragmentOnCancelAndroidViewViewAndroidViewViewOnClickViewCallBackListener == null) {
                        FragmentOnCancelAndroidViewViewAndroidViewViewOnClickViewCallBackListener = new OnClickListenerImpl1();
                        mCancelClickListener = FragmentOnCancelAndroidViewViewAndroidViewViewOnClickViewCallBackListener;
                    }
                    FragmentOnCancelAndroidViewViewAndroidViewViewOnClickViewCallBackListener = FragmentOnCancelAndroidViewViewAndroidViewViewOnClickViewCallBackListener.setValue(Fragment);
                }
        }
        // Runs whenever the fragment bit or the full-refresh bit is set, even with a null
        // fragment, so stale handlers are always replaced or removed.
        if ((dirtyFlags & 0x5L) != 0) {

            // All eleven keys share one listener object, and the fragment's onClick receives
            // whichever view was tapped.
            this.lockscreenNum01.setOnClickListener(FragmentOnClickAndroidViewViewAndroidViewViewOnClickViewCallBackListener);
            this.lockscreenNum02.setOnClickListener(FragmentOnClickAndroidViewViewAndroidViewViewOnClickViewCallBackListener);
            this.lockscreenNum03.setOnClickListener(FragmentOnClickAndroidViewViewAndroidViewViewOnClickViewCallBackListener);
            this.lockscreenNum04.setOnClickListener(FragmentOnClickAndroidViewViewAndroidViewViewOnClickViewCallBackListener);
            this.lockscreenNum05.setOnClickListener(FragmentOnClickAndroidViewViewAndroidViewViewOnClickViewCallBackListener);
            this.lockscreenNum06.setOnClickListener(FragmentOnClickAndroidViewViewAndroidViewViewOnClickViewCallBackListener);
            this.lockscreenNum07.setOnClickListener(FragmentOnClickAndroidViewViewAndroidViewViewOnClickViewCallBackListener);
            this.lockscreenNum08.setOnClickListener(FragmentOnClickAndroidViewViewAndroidViewViewOnClickViewCallBackListener);
            this.lockscreenNum09.setOnClickListener(FragmentOnClickAndroidViewViewAndroidViewViewOnClickViewCallBackListener);
            // lockscreenNum10 is absent from this list and gets no handler.
            this.lockscreenNum11.setOnClickListener(FragmentOnClickAndroidViewViewAndroidViewViewOnClickViewCallBackListener);
            this.lockscreenNum12.setOnClickListener(FragmentOnClickAndroidViewViewAndroidViewViewOnClickViewCallBackListener);
            // The close button gets the separate listener that calls onCancel.
            this.pinTopClose.setOnClickListener(FragmentOnCancelAndroidViewViewAndroidViewViewOnClickViewCallBackListener);
        }
    }
    // Listener Stub Implementations
    public static class OnClickListenerImpl implements android.view.View.OnClickListener{
        private PinFragment value;
        /**
         * Returning null for a null fragment lets a single setOnClickListener call clear the view.
         */
        public OnClickListenerImpl setValue(PinFragment value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            // Passes the tapped key view to the fragment's onClick. This object is only attached
            // after setValue has received a non-null fragment.
            this.value.onClick(arg0); 
        }
    }
    public static class OnClickListenerImpl1 implements android.view.View.OnClickListener{
        private PinFragment value;
        /**
         * Follows the same retargeting rule as OnClickListenerImpl, but serves the close button.
         */
        public OnClickListenerImpl1 setValue(PinFragment value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            // Passes the close button view to the fragment's onCancel.
            this.value.onCancel(arg0); 
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}

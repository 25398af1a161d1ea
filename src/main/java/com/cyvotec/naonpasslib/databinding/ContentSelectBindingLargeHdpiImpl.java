/*
 * Binds the large-hdpi variant of content_select with the same five slots and listener wiring as
 * the default ContentSelectBindingImpl, so changes to one class need the same change in the other.
 * setFragment marks bit 0x1 and invalidateAll marks 0x4, and each asks for a rebind.
 * executeBindings consumes the bits under the lock and re-points the cached click listeners at the
 * current fragment. The stored view model plays no part in binding.
 */
package com.cyvotec.naonpasslib.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.cyvotec.naonpasslib.BR;
import com.cyvotec.naonpasslib.fido.fragment.SelectFragment;
import com.cyvotec.naonpasslib.fido.viewmodel.PagerViewModel;

/**
 * Binding of layout-large-hdpi/content_select. Slot 0 is the root, slots 1-3 the
 * authenticator buttons (click: onSelectAuthenticator) and slot 4 the cancel button (click:
 * onCancel), all found by their binding tags.
 */
public class ContentSelectBindingLargeHdpiImpl extends ContentSelectBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = null;
    // views
    @NonNull
    private final android.widget.Button mboundView1;
    @NonNull
    private final android.widget.Button mboundView2;
    @NonNull
    private final android.widget.Button mboundView3;
    @NonNull
    private final android.widget.Button mboundView4;
    // listeners
    @Nullable
    private OnClickListenerImpl mSelectClickListener;
    @Nullable
    private OnClickListenerImpl1 mCancelClickListener;

    public ContentSelectBindingLargeHdpiImpl(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // The inflated tree yields five tagged views in slot order, root first; no includes or
        // id-only views are mapped, since both tables are null.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private ContentSelectBindingLargeHdpiImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
            );
        // The binding tags have served their purpose once the views are held, so they are cleared.
        this.selectAuthenticatorRoot.setTag(null);
        this.mboundView1 = (android.widget.Button) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView2 = (android.widget.Button) bindings[2];
        this.mboundView2.setTag(null);
        this.mboundView3 = (android.widget.Button) bindings[3];
        this.mboundView3.setTag(null);
        this.mboundView4 = (android.widget.Button) bindings[4];
        this.mboundView4.setTag(null);
        // The binding is stored on the root view so it can be found again, and the first full pass
        // is queued so the buttons get listeners.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x4 means rebind everything and 0x1 means the fragment changed.
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // A nonzero mask means some change has not yet been consumed by executeBindings.
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * An unknown BR id returns false without touching anything; a wrongly typed value throws
     * ClassCastException at the cast.
     */
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (BR.fragment == variableId) {
            setFragment((SelectFragment) variable);
        }
        else if (BR.viewmodel == variableId) {
            setViewmodel((PagerViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * A null fragment here leaves all four buttons without click listeners after the next pass.
     */
    public void setFragment(@Nullable SelectFragment Fragment) {
        this.mFragment = Fragment;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.fragment);
        super.requestRebind();
    }
    /**
     * Stores the field only; with no dirty bit and no rebind request, the layout does not react to
     * it.
     */
    public void setViewmodel(@Nullable PagerViewModel Viewmodel) {
        this.mViewmodel = Viewmodel;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Taking and resetting the mask in one locked step keeps a concurrent setFragment from
            // being lost: it sets its bit again and requests a further pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        SelectFragment Fragment = mFragment;
        OnClickListenerImpl FragmentOnSelectAuthenticatorAndroidViewViewOnClickListener = null;
        OnClickListenerImpl1 FragmentOnCancelAndroidViewViewOnClickListener = null;

        // Runs when the fragment bit 0x1 or the full-rebind bit 0x4 is set. For example,
        // invalidateAll leaves 0x4, 0x4 & 0x5 = 0x4, so listeners are rebuilt for the current
        // fragment, or cleared if it is null.
        if ((dirtyFlags & 0x5L) != 0) {
                if (Fragment != null) {
                    FragmentOnSelectAuthenticatorAndroidViewViewOnClickListener = mSelectClickListener;
                    if (FragmentOnSelectAuthenticatorAndroidViewViewOnClickListener == null) {
                        FragmentOnSelectAuthenticatorAndroidViewViewOnClickListener = new OnClickListenerImpl();
                        mSelectClickListener = FragmentOnSelectAuthenticatorAndroidViewViewOnClickListener;
                    }
                    // The cached listener is reused; only the fragment it forwards to changes, and
                    // a null fragment would make setValue return null.
                    FragmentOnSelectAuthenticatorAndroidViewViewOnClickListener = FragmentOnSelectAuthenticatorAndroidViewViewOnClickListener.setValue(Fragment);
                    FragmentOnCancelAndroidViewViewOnClickListener = mCancelClickListener;
                    if (FragmentOnCancelAndroidViewViewOnClickListener == null) {
                        FragmentOnCancelAndroidViewViewOnClickListener = new OnClickListenerImpl1();
                        mCancelClickListener = FragmentOnCancelAndroidViewViewOnClickListener;
                    }
                    FragmentOnCancelAndroidViewViewOnClickListener = FragmentOnCancelAndroidViewViewOnClickListener.setValue(Fragment);
                }
        }
        if ((dirtyFlags & 0x5L) != 0) {
            // One shared select listener serves buttons 1 to 3; the fragment sees which was
            // pressed through the View argument.
            this.mboundView1.setOnClickListener(FragmentOnSelectAuthenticatorAndroidViewViewOnClickListener);
            this.mboundView2.setOnClickListener(FragmentOnSelectAuthenticatorAndroidViewViewOnClickListener);
            this.mboundView3.setOnClickListener(FragmentOnSelectAuthenticatorAndroidViewViewOnClickListener);
            this.mboundView4.setOnClickListener(FragmentOnCancelAndroidViewViewOnClickListener);
        }
    }
    // Listener Stub Implementations
    public static class OnClickListenerImpl implements android.view.View.OnClickListener{
        /**
         * Set by setValue before the listener is attached, so onClick forwards to the fragment of
         * the latest binding pass.
         */
        private SelectFragment value;
        public OnClickListenerImpl setValue(SelectFragment value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            this.value.onSelectAuthenticator(arg0);
        }
    }
    public static class OnClickListenerImpl1 implements android.view.View.OnClickListener{
        /**
         * Forwards to onCancel; like the select listener, it is reused across passes and only its
         * target changes.
         */
        private SelectFragment value;
        public OnClickListenerImpl1 setValue(SelectFragment value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            this.value.onCancel(arg0);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}

/*
 * Declares the typed view holder for the PIN registration layout. Each located view is a final
 * field: twelve lockscreenNum images, six lockscreenPass images, title and message texts, a
 * progress bar, a close button, and background and foreground containers. It keeps the current
 * PinFragment and PagerViewModel variables. Static factories inflate R.layout.content_reg_pin or
 * bind an existing view, and each returns the concrete subclass, so callers work only through this
 * type.
 */
package com.cyvotec.naonpasslib.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.cyvotec.naonpasslib.R;
import com.cyvotec.naonpasslib.fido.fragment.PinFragment;
import com.cyvotec.naonpasslib.fido.viewmodel.PagerViewModel;

public abstract class ContentRegPinBinding extends ViewDataBinding {
  @NonNull
  public final TextView lockscreenMessage;

  /**
   * Numbered 01 to 12. The subclass gives eleven of them a string tag and a shared click listener,
   * but lockscreenNum10 gets neither.
   */
  @NonNull
  public final ImageView lockscreenNum01;

  @NonNull
  public final ImageView lockscreenNum02;

  @NonNull
  public final ImageView lockscreenNum03;

  @NonNull
  public final ImageView lockscreenNum04;

  @NonNull
  public final ImageView lockscreenNum05;

  @NonNull
  public final ImageView lockscreenNum06;

  @NonNull
  public final ImageView lockscreenNum07;

  @NonNull
  public final ImageView lockscreenNum08;

  @NonNull
  public final ImageView lockscreenNum09;

  @NonNull
  public final ImageView lockscreenNum10;

  @NonNull
  public final ImageView lockscreenNum11;

  @NonNull
  public final ImageView lockscreenNum12;

  /**
   * The subclass attaches no listener or tag to these six lockscreenPass images.
   */
  @NonNull
  public final ImageView lockscreenPass1;

  @NonNull
  public final ImageView lockscreenPass2;

  @NonNull
  public final ImageView lockscreenPass3;

  @NonNull
  public final ImageView lockscreenPass4;

  @NonNull
  public final ImageView lockscreenPass5;

  @NonNull
  public final ImageView lockscreenPass6;

  /**
   * Located through the id map in the subclass, like the message text and the progress bar.
   */
  @NonNull
  public final TextView lockscreenTitle;

  @NonNull
  public final ProgressBar pinProgress;

  /**
   * The subclass routes clicks on this view to the fragment's onCancel.
   */
  @NonNull
  public final ImageView pinTopClose;

  @NonNull
  public final LinearLayout regPinBackground;

  @NonNull
  public final ImageView regPinBackgroundImage;

  @NonNull
  public final TextView regPinBackgroundTitle;

  @NonNull
  public final LinearLayout regPinForeground;

  /**
   * Set by the subclass setter and read when it builds the key and close listeners.
   */
  protected PinFragment mFragment;

  /**
   * Returned by getViewmodel; storing it does not schedule a rebind.
   */
  protected PagerViewModel mViewmodel;

  /**
   * The subclass passes views by slot index, so its call must list them in exactly this parameter
   * order. Swapping two parameters of the same type would still compile but would silently swap
   * the fields.
   */
  protected ContentRegPinBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView lockscreenMessage, ImageView lockscreenNum01, ImageView lockscreenNum02,
      ImageView lockscreenNum03, ImageView lockscreenNum04, ImageView lockscreenNum05,
      ImageView lockscreenNum06, ImageView lockscreenNum07, ImageView lockscreenNum08,
      ImageView lockscreenNum09, ImageView lockscreenNum10, ImageView lockscreenNum11,
      ImageView lockscreenNum12, ImageView lockscreenPass1, ImageView lockscreenPass2,
      ImageView lockscreenPass3, ImageView lockscreenPass4, ImageView lockscreenPass5,
      ImageView lockscreenPass6, TextView lockscreenTitle, ProgressBar pinProgress,
      ImageView pinTopClose, LinearLayout regPinBackground, ImageView regPinBackgroundImage,
      TextView regPinBackgroundTitle, LinearLayout regPinForeground) {
    // _localFieldCount is zero in the shown subclass, so the base class tracks no observable
    // fields.
    super(_bindingComponent, _root, _localFieldCount);
    this.lockscreenMessage = lockscreenMessage;
    this.lockscreenNum01 = lockscreenNum01;
    this.lockscreenNum02 = lockscreenNum02;
    this.lockscreenNum03 = lockscreenNum03;
    this.lockscreenNum04 = lockscreenNum04;
    this.lockscreenNum05 = lockscreenNum05;
    this.lockscreenNum06 = lockscreenNum06;
    this.lockscreenNum07 = lockscreenNum07;
    this.lockscreenNum08 = lockscreenNum08;
    this.lockscreenNum09 = lockscreenNum09;
    this.lockscreenNum10 = lockscreenNum10;
    this.lockscreenNum11 = lockscreenNum11;
    this.lockscreenNum12 = lockscreenNum12;
    this.lockscreenPass1 = lockscreenPass1;
    this.lockscreenPass2 = lockscreenPass2;
    this.lockscreenPass3 = lockscreenPass3;
    this.lockscreenPass4 = lockscreenPass4;
    this.lockscreenPass5 = lockscreenPass5;
    this.lockscreenPass6 = lockscreenPass6;
    this.lockscreenTitle = lockscreenTitle;
    this.pinProgress = pinProgress;
    this.pinTopClose = pinTopClose;
    this.regPinBackground = regPinBackground;
    this.regPinBackgroundImage = regPinBackgroundImage;
    this.regPinBackgroundTitle = regPinBackgroundTitle;
    this.regPinForeground = regPinForeground;
  }

  public abstract void setFragment(@Nullable PinFragment fragment);

  @Nullable
  public PinFragment getFragment() {
    return mFragment;
  }

  public abstract void setViewmodel(@Nullable PagerViewModel viewmodel);

  @Nullable
  public PagerViewModel getViewmodel() {
    return mViewmodel;
  }

  @NonNull
  public static ContentRegPinBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses a null component and no parent, so it ends in the deprecated two-argument overload.
    return inflate(inflater, null);
  }

  @NonNull
  public static ContentRegPinBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, null);
  }

  @NonNull
  @Deprecated
  public static ContentRegPinBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // attachToRoot true adds the inflated tree to root; false uses root only to build layout
    // parameters.
    return (ContentRegPinBinding) ViewDataBinding.inflateInternal(inflater, R.layout.content_reg_pin, root,
        attachToRoot, component);
  }

  @NonNull
  @Deprecated
  public static ContentRegPinBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent, so the layout parameters declared on the XML root are not resolved
    // against any container.
    return (ContentRegPinBinding) ViewDataBinding.inflateInternal(inflater, R.layout.content_reg_pin, null, false,
        component);
  }

  public static ContentRegPinBinding bind(@NonNull View view) {
    return bind(view, null);
  }

  @Deprecated
  public static ContentRegPinBinding bind(@NonNull View view, @Nullable Object component) {
    // Wraps an existing content_reg_pin hierarchy instead of inflating a new one.
    return (ContentRegPinBinding)ViewDataBinding.bind(component, view, R.layout.content_reg_pin);
  }
}

/*
 * Declares the typed view holder for the pattern registration layout. It exposes each located
 * child view as a final field and keeps the current PatternFragment and PagerViewModel variables.
 * Static factories inflate R.layout.content_reg_pattern or bind an existing view, and each returns
 * the concrete subclass the binding library builds, so callers work only through this abstract
 * type. The subclass decides what setting each variable does.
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
import com.cyvotec.naonpasslib.fido.fragment.PatternFragment;
import com.cyvotec.naonpasslib.fido.pattern.PatternLockView;
import com.cyvotec.naonpasslib.fido.viewmodel.PagerViewModel;

public abstract class ContentRegPatternBinding extends ViewDataBinding {
  @NonNull
  public final PatternLockView patterLockView;

  @NonNull
  public final TextView patternMessage;

  @NonNull
  public final ProgressBar patternProgress;

  @NonNull
  public final TextView patternTitle;

  @NonNull
  public final ImageView patternTopClose;

  @NonNull
  public final LinearLayout regPatternBackground;

  @NonNull
  public final ImageView regPatternBackgroundImage;

  @NonNull
  public final TextView regPatternBackgroundTitle;

  @NonNull
  public final LinearLayout regPatternForeground;

  /**
   * Last fragment given to setFragment; the subclass writes it and reads it back when it wires the
   * close button's click handler.
   */
  protected PatternFragment mFragment;

  /**
   * Only returned by getViewmodel; the concrete setter stores it without scheduling any rebind.
   */
  protected PagerViewModel mViewmodel;

  /**
   * Receives views the subclass has already located. _localFieldCount tells the base class how
   * many observable fields to track, and the shown subclass passes zero.
   */
  protected ContentRegPatternBinding(Object _bindingComponent, View _root, int _localFieldCount,
      PatternLockView patterLockView, TextView patternMessage, ProgressBar patternProgress,
      TextView patternTitle, ImageView patternTopClose, LinearLayout regPatternBackground,
      ImageView regPatternBackgroundImage, TextView regPatternBackgroundTitle,
      LinearLayout regPatternForeground) {
    super(_bindingComponent, _root, _localFieldCount);
    this.patterLockView = patterLockView;
    this.patternMessage = patternMessage;
    this.patternProgress = patternProgress;
    this.patternTitle = patternTitle;
    this.patternTopClose = patternTopClose;
    this.regPatternBackground = regPatternBackground;
    this.regPatternBackgroundImage = regPatternBackgroundImage;
    this.regPatternBackgroundTitle = regPatternBackgroundTitle;
    this.regPatternForeground = regPatternForeground;
  }

  public abstract void setFragment(@Nullable PatternFragment fragment);

  @Nullable
  public PatternFragment getFragment() {
    return mFragment;
  }

  public abstract void setViewmodel(@Nullable PagerViewModel viewmodel);

  @Nullable
  public PagerViewModel getViewmodel() {
    return mViewmodel;
  }

  @NonNull
  public static ContentRegPatternBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null component, so the call chains to the deprecated two-argument overload and
    // returns a tree that is not attached to any parent.
    return inflate(inflater, null);
  }

  @NonNull
  public static ContentRegPatternBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, null);
  }

  @NonNull
  @Deprecated
  public static ContentRegPatternBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Inflates content_reg_pattern and casts the binding the library creates. attachToRoot keeps
    // its usual LayoutInflater meaning: true adds the tree to root, false uses root only for
    // layout parameters.
    return (ContentRegPatternBinding) ViewDataBinding.inflateInternal(inflater, R.layout.content_reg_pattern, root,
        attachToRoot, component);
  }

  @NonNull
  @Deprecated
  public static ContentRegPatternBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return (ContentRegPatternBinding) ViewDataBinding.inflateInternal(inflater, R.layout.content_reg_pattern, null,
        false, component);
  }

  public static ContentRegPatternBinding bind(@NonNull View view) {
    return bind(view, null);
  }

  @Deprecated
  public static ContentRegPatternBinding bind(@NonNull View view, @Nullable Object component) {
    // Wraps a hierarchy that is already inflated from content_reg_pattern instead of inflating a
    // new one.
    return (ContentRegPatternBinding)ViewDataBinding.bind(component, view, R.layout.content_reg_pattern);
  }
}

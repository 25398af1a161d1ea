/*
 * Exposes four views of the content_reg_fp layout: a progress bar and a background container with
 * its image and title. It also holds a FingerprintFragment variable and a PagerViewModel variable,
 * and provides static bind and inflate helpers typed to this class. A subclass supplies the views
 * through the constructor in a fixed parameter order and implements both setters. The getters
 * return whatever was stored last, or null before that.
 */
package com.cyvotec.naonpasslib.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.cyvotec.naonpasslib.R;
import com.cyvotec.naonpasslib.fido.fragment.FingerprintFragment;
import com.cyvotec.naonpasslib.fido.viewmodel.PagerViewModel;

public abstract class ContentRegFpBinding extends ViewDataBinding {
  public final ProgressBar fpProgress;
  public final LinearLayout regFpBackground;
  public final ImageView regFpBackgroundImage;
  public final TextView regFpBackgroundTitle;
  /**
   * Only subclass setters assign these; the protected access is what allows that.
   */
  protected FingerprintFragment mFragment;
  protected PagerViewModel mViewmodel;


  /**
   * The four views must be passed in this order: progress bar first, then container, image and
   * title. The subclass picks each one from its mapped slot.
   */
  protected ContentRegFpBinding(Object bindingComponent, View root, int localFieldCount,
      ProgressBar fpProgress, LinearLayout regFpBackground, ImageView regFpBackgroundImage,
      TextView regFpBackgroundTitle) {
    super(bindingComponent, root, localFieldCount);
    this.fpProgress = fpProgress;
    this.regFpBackground = regFpBackground;
    this.regFpBackgroundImage = regFpBackgroundImage;
    this.regFpBackgroundTitle = regFpBackgroundTitle;
  }

  @Deprecated
  public static ContentRegFpBinding bind(View view, Object bindingComponent) {
    // Casts the binding that the ViewDataBinding helper builds for R.layout.content_reg_fp;
    // bind(view) supplies a null component.
    return (ContentRegFpBinding) bind(bindingComponent, view, R.layout.content_reg_fp);
  }

  public static ContentRegFpBinding bind(View view) {
    return bind(view, null);
  }

  public static ContentRegFpBinding inflate(LayoutInflater inflater, ViewGroup root,
      boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, null);
  }

  @Deprecated
  public static ContentRegFpBinding inflate(LayoutInflater inflater, ViewGroup root,
      boolean attachToRoot, Object bindingComponent) {
    return (ContentRegFpBinding) inflateInternal(inflater, R.layout.content_reg_fp, root, attachToRoot,
        bindingComponent);
  }

  public static ContentRegFpBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null);
  }

  @Deprecated
  public static ContentRegFpBinding inflate(LayoutInflater inflater, Object bindingComponent) {
    return (ContentRegFpBinding) inflateInternal(inflater, R.layout.content_reg_fp, null, false,
        bindingComponent);
  }

  public abstract void setFragment(FingerprintFragment fragment);

  public FingerprintFragment getFragment() {
    return mFragment;
  }

  public abstract void setViewmodel(PagerViewModel viewmodel);

  public PagerViewModel getViewmodel() {
    return mViewmodel;
  }
}

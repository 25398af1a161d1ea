/*
 * Exposes the loadingImage view of the content_loading layout, two variable slots (a
 * LoadingFragment and a PagerViewModel) and static bind and inflate helpers typed to this class. A
 * subclass passes the view in through the constructor and implements both setters. The getters
 * return the last stored values, or null before any set.
 */
package com.cyvotec.naonpasslib.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.databinding.ViewDataBinding;

import com.cyvotec.naonpasslib.R;
import com.cyvotec.naonpasslib.fido.fragment.LoadingFragment;
import com.cyvotec.naonpasslib.fido.viewmodel.PagerViewModel;

public abstract class ContentLoadingBinding extends ViewDataBinding {
  public final ImageView loadingImage;
  /**
   * Assigned only by subclass setters; the protected access is what lets them write it.
   */
  protected LoadingFragment mFragment;
  protected PagerViewModel mViewmodel;


  protected ContentLoadingBinding(Object bindingComponent, View root, int localFieldCount,
      ImageView loadingImage) {
    super(bindingComponent, root, localFieldCount);
    this.loadingImage = loadingImage;
  }

  @Deprecated
  public static ContentLoadingBinding bind(View view, Object bindingComponent) {
    // Casts the binding that the ViewDataBinding helper builds for R.layout.content_loading;
    // bind(view) passes a null component here.
    return (ContentLoadingBinding)bind(bindingComponent, view, R.layout.content_loading);
  }

  public static ContentLoadingBinding bind(View view) {
    return bind(view, null);
  }

  public static ContentLoadingBinding inflate(LayoutInflater inflater, ViewGroup root,
      boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, null);
  }

  @Deprecated
  public static ContentLoadingBinding inflate(LayoutInflater inflater, ViewGroup root,
      boolean attachToRoot, Object bindingComponent) {
    return (ContentLoadingBinding)inflateInternal(inflater, R.layout.content_loading, root, attachToRoot, bindingComponent);
  }

  /**
   * Inflates through the overloads with a null parent and attachToRoot false, so the returned root
   * is detached.
   */
  public static ContentLoadingBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null);
  }

  @Deprecated
  public static ContentLoadingBinding inflate(LayoutInflater inflater, Object bindingComponent) {
    return (ContentLoadingBinding)inflateInternal(inflater, R.layout.content_loading, null, false, bindingComponent);
  }

  public abstract void setFragment(LoadingFragment fragment);

  public LoadingFragment getFragment() {
    return mFragment;
  }

  public abstract void setViewmodel(PagerViewModel viewmodel);

  public PagerViewModel getViewmodel() {
    return mViewmodel;
  }
}

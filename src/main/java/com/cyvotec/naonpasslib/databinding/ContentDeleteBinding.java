/*
 * Offers bind and inflate helpers for the content_delete layout and holds a single PagerViewModel
 * variable; the layout exposes no view fields. Subclasses implement setViewmodel. getViewmodel
 * returns the last stored value, or null until one is set.
 */
package com.cyvotec.naonpasslib.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.ViewDataBinding;

import com.cyvotec.naonpasslib.R;
import com.cyvotec.naonpasslib.fido.viewmodel.PagerViewModel;

public abstract class ContentDeleteBinding extends ViewDataBinding {
  protected PagerViewModel mViewmodel;


  /**
   * localFieldCount is forwarded unchanged; the subclass passes 0.
   */
  protected ContentDeleteBinding(Object bindingComponent, View root, int localFieldCount) {
    super(bindingComponent, root, localFieldCount);
  }

  @Deprecated
  public static ContentDeleteBinding bind(View view, Object bindingComponent) {
    // Casts what the ViewDataBinding helper builds for R.layout.content_delete; bind(view) calls
    // this with a null component.
    return (ContentDeleteBinding)bind(bindingComponent, view, R.layout.content_delete);
  }

  public static ContentDeleteBinding bind(View view) {
    return bind(view, null);
  }

  public static ContentDeleteBinding inflate(LayoutInflater inflater, ViewGroup root,
      boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, null);
  }

  @Deprecated
  public static ContentDeleteBinding inflate(LayoutInflater inflater, ViewGroup root,
      boolean attachToRoot, Object bindingComponent) {
    return (ContentDeleteBinding)inflateInternal(inflater, R.layout.content_delete, root, attachToRoot, bindingComponent);
  }

  /**
   * Delegates with a null component, which in turn inflates with no parent and attachToRoot false.
   */
  public static ContentDeleteBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null);
  }

  @Deprecated
  public static ContentDeleteBinding inflate(LayoutInflater inflater, Object bindingComponent) {
    return (ContentDeleteBinding)inflateInternal(inflater, R.layout.content_delete, null, false, bindingComponent);
  }

  public abstract void setViewmodel(PagerViewModel viewmodel);

  public PagerViewModel getViewmodel() {
    return mViewmodel;
  }
}

/*
 * Abstract binding for the activity_apppass layout, exposing the layout's progress bar as a public
 * final field. Every static inflate overload ends in ViewDataBinding.inflateInternal with
 * R.layout.activity_apppass, and every bind overload ends in ViewDataBinding.bind with the same
 * id. A null component is passed whenever the caller gives none.
 */
package com.cyvotec.naonpasslib.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.databinding.ViewDataBinding;

import com.cyvotec.naonpasslib.R;

public abstract class ActivityApppassBinding extends ViewDataBinding {
  public final ProgressBar mainProgressBar;

  protected ActivityApppassBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ProgressBar mainProgressBar) {
    super(_bindingComponent, _root, _localFieldCount);
    this.mainProgressBar = mainProgressBar;
  }

  public static ActivityApppassBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot) {
    // Delegates to the four-argument overload with a null component.
    return inflate(inflater, root, attachToRoot, null);
  }

  public static ActivityApppassBinding inflate(LayoutInflater inflater) {
    // Resolves to the two-argument Object overload, so the layout is inflated with no parent and
    // is not attached.
    return inflate(inflater, null);
  }

  @Deprecated
  public static ActivityApppassBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot, Object component) {
    return ViewDataBinding.<ActivityApppassBinding>inflateInternal(inflater, R.layout.activity_apppass, root, attachToRoot, component);
  }

  @Deprecated
  public static ActivityApppassBinding inflate(LayoutInflater inflater,
      Object component) {
    return ViewDataBinding.<ActivityApppassBinding>inflateInternal(inflater, R.layout.activity_apppass, null, false, component);
  }

  public static ActivityApppassBinding bind(View view) {
    return bind(view, null);
  }

  @Deprecated
  public static ActivityApppassBinding bind(View view, Object component) {
    // The base bind call returns a general ViewDataBinding, so the result is cast to this layout's
    // type.
    return (ActivityApppassBinding)bind(component, view, R.layout.activity_apppass);
  }
}

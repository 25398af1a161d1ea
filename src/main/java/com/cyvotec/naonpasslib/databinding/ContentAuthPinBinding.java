/*
 * Provides static entry points that bind an existing view or inflate the content_auth_pin layout
 * and return it typed as this binding. The layout exposes no view fields and no variables. Each
 * overload without a binding component passes null and delegates to its deprecated twin, which
 * calls the ViewDataBinding helper with the layout id and casts the result.
 */
package com.cyvotec.naonpasslib.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.ViewDataBinding;

import com.cyvotec.naonpasslib.R;

public abstract class ContentAuthPinBinding extends ViewDataBinding {
  /**
   * Forwards the count of observed local fields unchanged to ViewDataBinding; the subclass
   * supplies the value.
   */
  protected ContentAuthPinBinding(Object bindingComponent, View root, int localFieldCount) {
    super(bindingComponent, root, localFieldCount);
  }

  @Deprecated
  public static ContentAuthPinBinding bind(View view, Object bindingComponent) {
    return (ContentAuthPinBinding)bind(bindingComponent, view, R.layout.content_auth_pin);
  }

  /**
   * Same as bind(view, null), so the default binding component is used.
   */
  public static ContentAuthPinBinding bind(View view) {
    return bind(view, null);
  }

  public static ContentAuthPinBinding inflate(LayoutInflater inflater, ViewGroup root,
      boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, null);
  }

  @Deprecated
  public static ContentAuthPinBinding inflate(LayoutInflater inflater, ViewGroup root,
      boolean attachToRoot, Object bindingComponent) {
    return (ContentAuthPinBinding)inflateInternal(inflater, R.layout.content_auth_pin, root, attachToRoot, bindingComponent);
  }

  /**
   * Ends in an inflate with no parent and attachToRoot false, so the root comes back detached and
   * gets no layout params from a parent.
   */
  public static ContentAuthPinBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null);
  }

  @Deprecated
  public static ContentAuthPinBinding inflate(LayoutInflater inflater, Object bindingComponent) {
    return (ContentAuthPinBinding)inflateInternal(inflater, R.layout.content_auth_pin, null, false, bindingComponent);
  }
}

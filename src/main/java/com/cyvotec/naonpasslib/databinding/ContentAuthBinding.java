/*
 * Abstract binding for the content_auth layout. It adds no view fields, so callers reach only the
 * root through the base class. Every inflate overload ends in ViewDataBinding.inflateInternal with
 * R.layout.content_auth, and bind ends in ViewDataBinding.bind with the same id; the component is
 * null unless one is given.
 */
package com.cyvotec.naonpasslib.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.ViewDataBinding;

import com.cyvotec.naonpasslib.R;

public abstract class ContentAuthBinding extends ViewDataBinding {
  protected ContentAuthBinding(Object _bindingComponent, View _root, int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }

  public static ContentAuthBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, null);
  }

  public static ContentAuthBinding inflate(LayoutInflater inflater) {
    // Goes to the deprecated Object overload with a null component, inflating without a parent.
    return inflate(inflater, null);
  }

  @Deprecated
  public static ContentAuthBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot, Object component) {
    return ViewDataBinding.<ContentAuthBinding>inflateInternal(inflater, R.layout.content_auth, root, attachToRoot, component);
  }

  @Deprecated
  public static ContentAuthBinding inflate(LayoutInflater inflater,
      Object component) {
    return ViewDataBinding.<ContentAuthBinding>inflateInternal(inflater, R.layout.content_auth, null, false, component);
  }

  public static ContentAuthBinding bind(View view) {
    return bind(view, null);
  }

  @Deprecated
  public static ContentAuthBinding bind(View view, Object component) {
    // Casts the general binding returned by the base bind to this layout's type.
    return (ContentAuthBinding)bind(component, view, R.layout.content_auth);
  }
}

/*
 * Abstract binding for the content_auth_pattern layout, exposing no views beyond the base class's
 * root. The static inflate overloads all end in ViewDataBinding.inflateInternal with
 * R.layout.content_auth_pattern, and the bind overloads end in ViewDataBinding.bind with the same
 * id. Overloads without a component pass null.
 */
package com.cyvotec.naonpasslib.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.ViewDataBinding;

import com.cyvotec.naonpasslib.R;

public abstract class ContentAuthPatternBinding extends ViewDataBinding {
  protected ContentAuthPatternBinding(Object _bindingComponent, View _root, int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }

  public static ContentAuthPatternBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot) {
    // Passes a null component to the four-argument overload.
    return inflate(inflater, root, attachToRoot, null);
  }

  public static ContentAuthPatternBinding inflate(LayoutInflater inflater) {
    // Resolves to the Object overload with a null component, inflating without a parent and
    // without attaching.
    return inflate(inflater, null);
  }

  @Deprecated
  public static ContentAuthPatternBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot, Object component) {
    return ViewDataBinding.<ContentAuthPatternBinding>inflateInternal(inflater, R.layout.content_auth_pattern, root, attachToRoot, component);
  }

  @Deprecated
  public static ContentAuthPatternBinding inflate(LayoutInflater inflater,
      Object component) {
    return ViewDataBinding.<ContentAuthPatternBinding>inflateInternal(inflater, R.layout.content_auth_pattern, null, false, component);
  }

  public static ContentAuthPatternBinding bind(View view) {
    return bind(view, null);
  }

  @Deprecated
  public static ContentAuthPatternBinding bind(View view, Object component) {
    // Casts the result of the base bind to this layout's binding type.
    return (ContentAuthPatternBinding)bind(component, view, R.layout.content_auth_pattern);
  }
}

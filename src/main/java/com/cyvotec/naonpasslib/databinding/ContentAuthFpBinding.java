/*
 * Abstract binding for the content_auth_fp layout, with no view fields of its own. Each inflate
 * overload reaches ViewDataBinding.inflateInternal with R.layout.content_auth_fp, and bind reaches
 * ViewDataBinding.bind with that id. The two-argument inflate and one-argument bind overloads
 * supply a null component.
 */
package com.cyvotec.naonpasslib.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.ViewDataBinding;

import com.cyvotec.naonpasslib.R;

public abstract class ContentAuthFpBinding extends ViewDataBinding {
  protected ContentAuthFpBinding(Object _bindingComponent, View _root, int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }

  public static ContentAuthFpBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot) {
    // Forwards to the deprecated four-argument overload with a null component.
    return inflate(inflater, root, attachToRoot, null);
  }

  public static ContentAuthFpBinding inflate(LayoutInflater inflater) {
    // Calls the Object overload with a null component, so the view is inflated without a parent.
    return inflate(inflater, null);
  }

  @Deprecated
  public static ContentAuthFpBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot, Object component) {
    return ViewDataBinding.<ContentAuthFpBinding>inflateInternal(inflater, R.layout.content_auth_fp, root, attachToRoot, component);
  }

  @Deprecated
  public static ContentAuthFpBinding inflate(LayoutInflater inflater,
      Object component) {
    return ViewDataBinding.<ContentAuthFpBinding>inflateInternal(inflater, R.layout.content_auth_fp, null, false, component);
  }

  public static ContentAuthFpBinding bind(View view) {
    return bind(view, null);
  }

  @Deprecated
  public static ContentAuthFpBinding bind(View view, Object component) {
    // The base bind returns a general ViewDataBinding, so it is cast to ContentAuthFpBinding.
    return (ContentAuthFpBinding)bind(component, view, R.layout.content_auth_fp);
  }
}

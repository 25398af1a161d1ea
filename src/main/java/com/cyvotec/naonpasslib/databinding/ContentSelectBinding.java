/*
 * Holds the view references and bound variables for the content_select layout and builds them
 * through the data-binding runtime. Every inflate overload funnels into
 * ViewDataBinding.inflateInternal with R.layout.content_select, and both bind overloads into
 * ViewDataBinding.bind. The result is cast to this type, so the object handed back is a subclass
 * that implements the abstract setters. The fragment and view model fields are protected so that
 * subclass can write them while the getters here read them back.
 */
package com.cyvotec.naonpasslib.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import com.cyvotec.naonpasslib.R;
import com.cyvotec.naonpasslib.fido.fragment.SelectFragment;
import com.cyvotec.naonpasslib.fido.viewmodel.PagerViewModel;

/**
 * Binding for the content_select layout: the authenticator buttons and a cancel button inside the
 * root ConstraintLayout.
 */
public abstract class ContentSelectBinding extends ViewDataBinding {
  /**
   * The root ConstraintLayout, passed in by the subclass constructor from its first mapped view.
   */
  @NonNull
  public final ConstraintLayout selectAuthenticatorRoot;

  protected SelectFragment mFragment;

  protected PagerViewModel mViewmodel;

  /**
   * _localFieldCount is the number of observable fields the subclass tracks; the subclasses shown
   * pass zero.
   */
  protected ContentSelectBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ConstraintLayout selectAuthenticatorRoot) {
    super(_bindingComponent, _root, _localFieldCount);
    this.selectAuthenticatorRoot = selectAuthenticatorRoot;
  }

  public abstract void setFragment(@Nullable SelectFragment fragment);

  @Nullable
  public SelectFragment getFragment() {
    return mFragment;
  }

  public abstract void setViewmodel(@Nullable PagerViewModel viewmodel);

  @Nullable
  public PagerViewModel getViewmodel() {
    return mViewmodel;
  }

  @NonNull
  public static ContentSelectBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null);
  }

  @NonNull
  public static ContentSelectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // attachToRoot is passed through unchanged; with a null root the inflated view comes back
    // unattached.
    return inflate(inflater, root, attachToRoot, null);
  }

  @NonNull
  @Deprecated
  public static ContentSelectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return (ContentSelectBinding) ViewDataBinding.inflateInternal(inflater, R.layout.content_select, root,
        attachToRoot, component);
  }

  @NonNull
  @Deprecated
  public static ContentSelectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return (ContentSelectBinding) ViewDataBinding.inflateInternal(inflater, R.layout.content_select, null,
        false, component);
  }

  public static ContentSelectBinding bind(@NonNull View view) {
    return bind(view, null);
  }

  @Deprecated
  public static ContentSelectBinding bind(@NonNull View view, @Nullable Object component) {
    return (ContentSelectBinding)ViewDataBinding.bind(component, view, R.layout.content_select);
  }
}

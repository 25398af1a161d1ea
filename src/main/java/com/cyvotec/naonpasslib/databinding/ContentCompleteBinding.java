/*
 * Exposes the completeImage and completeTopTitle views of the content_complete layout, plus two
 * variable slots: a CompleteFragment and a PagerViewModel. Static bind and inflate helpers return
 * the layout typed as this class. Subclasses fill the view fields through the constructor and
 * implement both setters. The getters return whatever was last stored, or null before any set.
 */
package com.cyvotec.naonpasslib.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.cyvotec.naonpasslib.R;
import com.cyvotec.naonpasslib.fido.fragment.CompleteFragment;
import com.cyvotec.naonpasslib.fido.viewmodel.PagerViewModel;

public abstract class ContentCompleteBinding extends ViewDataBinding {
  public final ImageView completeImage;
  public final TextView completeTopTitle;
  /**
   * Written only through the subclass's setFragment and setViewmodel; the protected access is what
   * lets those implementations assign these fields.
   */
  protected CompleteFragment mFragment;
  protected PagerViewModel mViewmodel;


  protected ContentCompleteBinding(Object bindingComponent, View root, int localFieldCount,
      ImageView completeImage, TextView completeTopTitle) {
    super(bindingComponent, root, localFieldCount);
    this.completeImage = completeImage;
    this.completeTopTitle = completeTopTitle;
  }

  @Deprecated
  public static ContentCompleteBinding bind(View view, Object bindingComponent) {
    // Casts the ViewDataBinding that the helper builds for R.layout.content_complete. The
    // component argument is deprecated, so bind(view) passes null here.
    return (ContentCompleteBinding)bind(bindingComponent, view, R.layout.content_complete);
  }

  public static ContentCompleteBinding bind(View view) {
    return bind(view, null);
  }

  public static ContentCompleteBinding inflate(LayoutInflater inflater, ViewGroup root,
      boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, null);
  }

  @Deprecated
  public static ContentCompleteBinding inflate(LayoutInflater inflater, ViewGroup root,
      boolean attachToRoot, Object bindingComponent) {
    return (ContentCompleteBinding)inflateInternal(inflater, R.layout.content_complete, root, attachToRoot, bindingComponent);
  }

  /**
   * Passes a null parent and attachToRoot false through the overloads, so the root comes back
   * detached.
   */
  public static ContentCompleteBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null);
  }

  @Deprecated
  public static ContentCompleteBinding inflate(LayoutInflater inflater, Object bindingComponent) {
    return (ContentCompleteBinding)inflateInternal(inflater, R.layout.content_complete, null, false, bindingComponent);
  }

  public abstract void setFragment(CompleteFragment fragment);

  public CompleteFragment getFragment() {
    return mFragment;
  }

  public abstract void setViewmodel(PagerViewModel viewmodel);

  public PagerViewModel getViewmodel() {
    return mViewmodel;
  }
}

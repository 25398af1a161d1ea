/*
 * Resolves Android data binding requests for this library's twelve layouts. getDataBinder first
 * turns an R.layout id into a local constant through INTERNAL_LAYOUT_ID_LOOKUP. It then reads the
 * root view's tag string to choose which binding class to construct, because content_reg_pin and
 * content_select each have a second, configuration-specific variant. getLayoutId does the reverse
 * lookup, from tag to R.layout id, through InnerLayoutIdLookup, and convertBrIdToString maps
 * binding variable ids to names through InnerBrLookup. collectDependencies supplies the data
 * binding library's base-adapters mapper as the one other mapper.
 */
package com.cyvotec.naonpasslib;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.cyvotec.naonpasslib.databinding.ActivityApppassBindingImpl;
import com.cyvotec.naonpasslib.databinding.ContentAuthBindingImpl;
import com.cyvotec.naonpasslib.databinding.ContentAuthFpBindingImpl;
import com.cyvotec.naonpasslib.databinding.ContentAuthPatternBindingImpl;
import com.cyvotec.naonpasslib.databinding.ContentAuthPinBindingImpl;
import com.cyvotec.naonpasslib.databinding.ContentCompleteBindingImpl;
import com.cyvotec.naonpasslib.databinding.ContentDeleteBindingImpl;
import com.cyvotec.naonpasslib.databinding.ContentLoadingBindingImpl;
import com.cyvotec.naonpasslib.databinding.ContentRegFpBindingImpl;
import com.cyvotec.naonpasslib.databinding.ContentRegPatternBindingImpl;
import com.cyvotec.naonpasslib.databinding.ContentRegPinBindingImpl;
import com.cyvotec.naonpasslib.databinding.ContentRegPinBindingLandImpl;
import com.cyvotec.naonpasslib.databinding.ContentSelectBindingImpl;
import com.cyvotec.naonpasslib.databinding.ContentSelectBindingLargeHdpiImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local layout constants run from 1 to 12 rather than from 0 because SparseIntArray.get returns
   * 0 for a missing key, which leaves 0 free to mean that a layout id does not belong to this
   * mapper.
   */
  private static final int LAYOUT_ACTIVITYAPPPASS = 1;

  private static final int LAYOUT_CONTENTAUTH = 2;

  private static final int LAYOUT_CONTENTAUTHFP = 3;

  private static final int LAYOUT_CONTENTAUTHPATTERN = 4;

  private static final int LAYOUT_CONTENTAUTHPIN = 5;

  private static final int LAYOUT_CONTENTCOMPLETE = 6;

  private static final int LAYOUT_CONTENTDELETE = 7;

  private static final int LAYOUT_CONTENTLOADING = 8;

  private static final int LAYOUT_CONTENTREGFP = 9;

  private static final int LAYOUT_CONTENTREGPATTERN = 10;

  private static final int LAYOUT_CONTENTREGPIN = 11;

  private static final int LAYOUT_CONTENTSELECT = 12;

  /**
   * Keyed by R.layout id, with the local constant as the value; the capacity of 12 matches the
   * twelve put calls below.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(12);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_apppass, LAYOUT_ACTIVITYAPPPASS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.content_auth, LAYOUT_CONTENTAUTH);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.content_auth_fp, LAYOUT_CONTENTAUTHFP);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.content_auth_pattern, LAYOUT_CONTENTAUTHPATTERN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.content_auth_pin, LAYOUT_CONTENTAUTHPIN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.content_complete, LAYOUT_CONTENTCOMPLETE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.content_delete, LAYOUT_CONTENTDELETE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.content_loading, LAYOUT_CONTENTLOADING);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.content_reg_fp, LAYOUT_CONTENTREGFP);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.content_reg_pattern, LAYOUT_CONTENTREGPATTERN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.content_reg_pin, LAYOUT_CONTENTREGPIN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.content_select, LAYOUT_CONTENTSELECT);
  }

  /**
   * Returns a new one-element list holding the base-adapters mapper from the androidx data binding
   * library, each time it is called.
   */
  @Override
  public List<DataBinderMapper> collectDependencies(
      ) {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * Builds the binding for a single inflated root view. For example, layoutId
   * R.layout.content_reg_pin with tag "layout-land/content_reg_pin_0" looks up 11 and enters the
   * LAYOUT_CONTENTREGPIN case. It fails the first tag check, passes the second and returns a
   * ContentRegPinBindingLandImpl.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // Ids not in the table look up as 0 and go straight to the null return without touching the
    // view.
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // A known layout whose root has no tag throws instead of returning null, because in this
      // method the tag is what selects between layout variants.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYAPPPASS: {
          if ("layout/activity_apppass_0".equals(tag)) {
            return new ActivityApppassBindingImpl(component, view);
          }
          // A tag naming a different layout or variant throws IllegalArgumentException with the
          // received tag in the message; every case below follows the same pattern.
          throw new IllegalArgumentException("The tag for activity_apppass is invalid. Received: " + tag);
        }
        case  LAYOUT_CONTENTAUTH: {
          if ("layout/content_auth_0".equals(tag)) {
            return new ContentAuthBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for content_auth is invalid. Received: " + tag);
        }
        case  LAYOUT_CONTENTAUTHFP: {
          if ("layout/content_auth_fp_0".equals(tag)) {
            return new ContentAuthFpBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for content_auth_fp is invalid. Received: " + tag);
        }
        case  LAYOUT_CONTENTAUTHPATTERN: {
          if ("layout/content_auth_pattern_0".equals(tag)) {
            return new ContentAuthPatternBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for content_auth_pattern is invalid. Received: " + tag);
        }
        case  LAYOUT_CONTENTAUTHPIN: {
          if ("layout/content_auth_pin_0".equals(tag)) {
            return new ContentAuthPinBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for content_auth_pin is invalid. Received: " + tag);
        }
        case  LAYOUT_CONTENTCOMPLETE: {
          if ("layout/content_complete_0".equals(tag)) {
            return new ContentCompleteBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for content_complete is invalid. Received: " + tag);
        }
        case  LAYOUT_CONTENTDELETE: {
          if ("layout/content_delete_0".equals(tag)) {
            return new ContentDeleteBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for content_delete is invalid. Received: " + tag);
        }
        case  LAYOUT_CONTENTLOADING: {
          if ("layout/content_loading_0".equals(tag)) {
            return new ContentLoadingBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for content_loading is invalid. Received: " + tag);
        }
        case  LAYOUT_CONTENTREGFP: {
          if ("layout/content_reg_fp_0".equals(tag)) {
            return new ContentRegFpBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for content_reg_fp is invalid. Received: " + tag);
        }
        case  LAYOUT_CONTENTREGPATTERN: {
          if ("layout/content_reg_pattern_0".equals(tag)) {
            return new ContentRegPatternBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for content_reg_pattern is invalid. Received: " + tag);
        }
        // Two tags are accepted here: the default folder tag maps to ContentRegPinBindingImpl and
        // the landscape tag maps to ContentRegPinBindingLandImpl. The order of the checks does not
        // matter because the strings are distinct.
        case  LAYOUT_CONTENTREGPIN: {
          if ("layout/content_reg_pin_0".equals(tag)) {
            return new ContentRegPinBindingImpl(component, view);
          }
          if ("layout-land/content_reg_pin_0".equals(tag)) {
            return new ContentRegPinBindingLandImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for content_reg_pin is invalid. Received: " + tag);
        }
        // Same two-variant choice for content_select, where the large-hdpi tag selects
        // ContentSelectBindingLargeHdpiImpl.
        case  LAYOUT_CONTENTSELECT: {
          if ("layout/content_select_0".equals(tag)) {
            return new ContentSelectBindingImpl(component, view);
          }
          if ("layout-large-hdpi/content_select_0".equals(tag)) {
            return new ContentSelectBindingLargeHdpiImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for content_select is invalid. Received: " + tag);
        }
      }
    }
    // Reached only when layoutId is not one of the twelve layouts, since every matched case either
    // returns or throws.
    return null;
  }

  /**
   * Maps a tag such as "layout-land/content_reg_pin_0" to its R.layout id. Both variant tags of a
   * layout yield the same id, and a null or unknown tag yields 0 rather than throwing.
   */
  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    // Only this method refers to InnerLayoutIdLookup, so its first call is what triggers that
    // nested class's static initializer and fills the map.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  /**
   * Multi-view overload that returns null for every input, because no case here constructs a
   * binding. A null or empty array returns before any lookup; for a known layout id it still
   * throws if views[0] has no tag.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // SparseArray.get returns null for any id outside 0 to 2; for example, 2 yields "viewmodel".
    return InnerBrLookup.sKeys.get(localId);
  }

  private static class InnerLayoutIdLookup {
    /**
     * Capacity 14 covers the twelve default tags plus the two extra variant tags.
     */
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(14);

    static {
      sKeys.put("layout/activity_apppass_0", R.layout.activity_apppass);
      sKeys.put("layout/content_auth_0", R.layout.content_auth);
      sKeys.put("layout/content_auth_fp_0", R.layout.content_auth_fp);
      sKeys.put("layout/content_auth_pattern_0", R.layout.content_auth_pattern);
      sKeys.put("layout/content_auth_pin_0", R.layout.content_auth_pin);
      sKeys.put("layout/content_complete_0", R.layout.content_complete);
      sKeys.put("layout/content_delete_0", R.layout.content_delete);
      sKeys.put("layout/content_loading_0", R.layout.content_loading);
      sKeys.put("layout/content_reg_fp_0", R.layout.content_reg_fp);
      sKeys.put("layout/content_reg_pattern_0", R.layout.content_reg_pattern);
      sKeys.put("layout/content_reg_pin_0", R.layout.content_reg_pin);
      // A second tag for the same layout id, so getLayoutId returns the same value for the
      // landscape and default variants.
      sKeys.put("layout-land/content_reg_pin_0", R.layout.content_reg_pin);
      sKeys.put("layout/content_select_0", R.layout.content_select);
      sKeys.put("layout-large-hdpi/content_select_0", R.layout.content_select);
    }
  }

  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(3);

    static {
      // Id 0 is named "_all"; ids 1 and 2 name the fragment and viewmodel variables.
      sKeys.put(0, "_all");
      sKeys.put(1, "fragment");
      sKeys.put(2, "viewmodel");
    }
  }
}

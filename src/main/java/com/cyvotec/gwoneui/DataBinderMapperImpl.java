/*
 * Maps layout ids, tags and binding variable ids for data binding, and passes lookups it cannot
 * answer to the mappers of two dependent modules. Both layout tables are created empty, so
 * layout-based lookups in this mapper find nothing, while the variable-name table holds three
 * entries.
 */
package com.cyvotec.gwoneui;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
    /**
     * This table is empty, and SparseIntArray.get returns 0 for an absent key, so the > 0 tests
     * below are false for every layout id.
     */
    private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(0);

    private static class LayoutIdMap {
        static final HashMap<String, Integer> layoutIds = new HashMap<String, Integer>(0);
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
            // With the lookup empty, this takes the else branch and returns null. A positive entry
            // would still require a tagged view and would then return null too.
            if (INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId) > 0) {
              if (view.getTag() == null) {
                  throw new RuntimeException("view must have a tag");
              }
            } else {
                return null;
            }
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // Guards the views[0] read below, so a null or zero-length array yields null.
        if(views == null || views.length == 0) {
            return null;
        }
        if (INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId) > 0) {
            if (views[0].getTag() == null) {
                throw new RuntimeException("view must have a tag");
            }
        } else {
            return null;
        }
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        if (tag == null) {
            return 0;
        }
        // A tag with no entry gives null here, which becomes 0. This is the same value returned
        // for a null tag.
        Integer tmpVal = LayoutIdMap.layoutIds.get(tag);
        int tmpId = tmpVal == null ? 0 : tmpVal;
        if (tmpId == 0) {
            return 0;
        }
        return tmpId;
    }

    @Override
    public String convertBrIdToString(int localId) {
        // SparseArray.get returns null for an id outside 0–2; for example, 2 yields "viewmodel".
        return BrIdMap.brIdNames.get(localId);
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        // Each call builds a new list with fresh mapper instances, one from the base adapters
        // library and one from the naonpasslib module.
        List<DataBinderMapper> result = new ArrayList<DataBinderMapper>(2);
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        result.add(new com.cyvotec.naonpasslib.DataBinderMapperImpl());
        return result;
    }
    private static class BrIdMap {
        static final SparseArray<String> brIdNames = new SparseArray<String>(3);
    
        static {
              brIdNames.put(0, "_all");
              brIdNames.put(1, "fragment");
              brIdNames.put(2, "viewmodel");
        }
    }
}

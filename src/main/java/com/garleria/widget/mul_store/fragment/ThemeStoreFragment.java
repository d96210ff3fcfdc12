/*
 * Builds theme store pages: newInstance puts storeType into the arguments bundle, and initAdapter
 * copies it back into the inherited storeType field.
 */
package com.garleria.widget.mul_store.fragment;

import android.os.Bundle;

/**
 * A theme store page for the storeType given to newInstance: 1 lists themes in three columns, 2
 * shows them in a grid of two.
 */
public class ThemeStoreFragment extends StoreBaseFragment {

    public static ThemeStoreFragment newInstance(int storeType) {
        ThemeStoreFragment fragment = new ThemeStoreFragment();
        Bundle args = new Bundle();
        args.putInt("storeType", storeType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void initAdapter() {
        // Needs the arguments bundle that newInstance sets; a fragment built any other way has
        // none to read here.
        storeType = getArguments().getInt("storeType");
    }
}

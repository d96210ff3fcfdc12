/*
 * Theme adapter that differs from ListStoreAdapter only in the item layout; storeType and
 * recyclerView are not passed on.
 */
package com.garleria.widget.mul_store.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.garleria.dreamstore.R;
import com.garleria.widget.mul_store.data.ThemeItem;

import java.util.List;

/** Large theme cells. */
public class GridStoreAdapter extends BaseStoreAdapter {

    public GridStoreAdapter(Context context, List<ThemeItem> list, int storeType, RecyclerView recyclerView) {
        super(context, list, R.layout.item_store_grid);
    }
}

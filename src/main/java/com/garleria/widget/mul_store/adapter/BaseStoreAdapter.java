/*
 * A RecyclerView adapter over a list of ThemeItem that binds each item's name and promotion image
 * into views of the layout id the subclass passes in. That layout must contain theme_name and
 * theme_image views.
 */
package com.garleria.widget.mul_store.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.garleria.dreamstore.R;
import com.garleria.dreamutils.PermissionUtils;
import com.garleria.widget.mul_store.data.ThemeItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Theme cells (promotion image and name) in the item layout a subclass gives; a tap opens the
 * theme's app page.
 */
public abstract class BaseStoreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    private final int itemLayout;
    private List<ThemeItem> items = new ArrayList<>();

    BaseStoreAdapter(Context context, List<ThemeItem> list, int itemLayout) {
        this.context = context;
        this.itemLayout = itemLayout;
        setData(list);
    }

    public void setData(List<ThemeItem> list) {
        // A null list becomes empty; the adapter is not notified here, so the rows shown change
        // only once the caller notifies it.
        items = list != null ? list : new ArrayList<ThemeItem>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // An empty anonymous subclass, since RecyclerView.ViewHolder is abstract.
        return new RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(itemLayout, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ThemeItem item = items.get(position);
        ((TextView) holder.itemView.findViewById(R.id.theme_name)).setText(item.getName());
        // The placeholder shows while the image loads.
        Glide.with(context).load(item.getPromotionImage()).placeholder(R.drawable.mul_store_load_fail)
                .into((ImageView) holder.itemView.findViewById(R.id.theme_image));
        // Set on every bind because holders are reused, so a tap goes to the item now shown; a
        // null url gives no web fallback.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PermissionUtils.openAppPage(context, item.getRealPackageName(), null);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}

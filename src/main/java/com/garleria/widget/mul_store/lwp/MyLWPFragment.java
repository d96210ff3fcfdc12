/*
 * Shows the downloaded wallpapers in a three-column grid, and the adapter reads the wallpapers
 * list directly. onCreateView refills that list from WallpaperUtils.getLocalWallpapers each time a
 * view is built, and onItemSelected appends items that are handed in later. Binding a cell loads
 * its preview file with Glide and sets a tap to post a choose-wallpaper event with that item's
 * localPaperPath.
 */
package com.garleria.widget.mul_store.lwp;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.garleria.dreamstore.R;
import com.garleria.dreamutils.base.BaseFragment;
import com.garleria.widget.mul_store.c.WallpaperUtils;
import com.garleria.widget.mul_store.data.network.WallpaperBean;

import java.io.File;
import java.util.ArrayList;

/**
 * The "My wallpapers" tab: the wallpapers already downloaded. A tap applies one.
 */
public class MyLWPFragment extends BaseFragment {
    /**
     * Shared by the adapter and onItemSelected; adapter positions index straight into it, so every
     * change is followed by notifyDataSetChanged.
     */
    private final ArrayList<WallpaperBean.ItemData> wallpapers = new ArrayList<>();
    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lwp_store, parent, false);
            // Cells reuse the store item layout, with its img_icon_gp view hidden.
            view.findViewById(R.id.img_icon_gp).setVisibility(View.GONE);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Final so the anonymous click listener can capture it; rebinding the holder to
            // another position sets a new listener for the new item.
            final WallpaperBean.ItemData item = wallpapers.get(position);
            Glide.with(MyLWPFragment.this).load(new File(item.localPreviewPath))
                    .into((ImageView) holder.itemView.findViewById(R.id.img_widget));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WallpaperUtils.postChooseWallpaperEvent(MyLWPFragment.this, item.localPaperPath);
                }
            });
        }

        @Override
        public int getItemCount() {
            return wallpapers.size();
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        RecyclerView recyclerView = new RecyclerView(getContext());
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        recyclerView.setAdapter(adapter);
        // Cleared first because the list field outlives the view, so a rebuilt view would
        // otherwise list the disk contents twice.
        wallpapers.clear();
        wallpapers.addAll(WallpaperUtils.getLocalWallpapers());
        adapter.notifyDataSetChanged();
        return recyclerView;
    }

    /** Adds a wallpaper that has just been downloaded, unless it is listed already. */
    public void onItemSelected(WallpaperBean.ItemData data) {
        // contains compares by ItemData.equals, so an item equal to one already listed is not
        // added again.
        if (!wallpapers.contains(data)) {
            wallpapers.add(data);
            adapter.notifyDataSetChanged();
        }
    }
}

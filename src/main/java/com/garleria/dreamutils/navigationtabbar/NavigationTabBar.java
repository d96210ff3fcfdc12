/*
 * A horizontal LinearLayout that makes one equal-width TextView tab per Model and links them to a
 * ViewPager both ways. Call setModels before setViewPager: click listeners go only on the tabs
 * existing then, and select reads each tab's colour from models by the same index, so tabs and
 * models must match one to one.
 */
package com.garleria.dreamutils.navigationtabbar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of tabs (icon over title) bound to a ViewPager: a tap shows that page, and the selected
 * tab, drawn in its model's colour, follows the pager.
 */
public class NavigationTabBar extends LinearLayout {
    private final List<Model> models = new ArrayList<>();
    private boolean showAd;
    private boolean adType;

    public NavigationTabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setModels(List<Model> list) {
        models.clear();
        models.addAll(list);
        // Rebuilding from scratch keeps the child views in step with models; a later setViewPager
        // is needed to wire the new tabs.
        removeAllViews();
        for (Model model : models) {
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setText(model.title);
            // The icon goes on top of the title; a null icon or title just leaves that part empty.
            tab.setCompoundDrawablesWithIntrinsicBounds(null, model.icon, null, null);
            // Width 0 with weight 1 splits the row evenly: four tabs each take a quarter.
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
    }

    public void setViewPager(final ViewPager pager, int index) {
        for (int i = 0; i < getChildCount(); i++) {
            final int position = i;
            getChildAt(i).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                select(position);
            }
        });
        // select is called directly because setting the page the pager already shows may not fire
        // onPageSelected.
        pager.setCurrentItem(index);
        select(index);
    }

    private void select(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            TextView tab = (TextView) getChildAt(i);
            tab.setSelected(i == position);
            // With position 1, tab 1 takes models.get(1).color and every other tab is gray.
            tab.setTextColor(i == position ? models.get(i).color : Color.GRAY);
        }
    }

    public void setShowAd(boolean showAd) {
        this.showAd = showAd;
    }

    public void setAdType(boolean adType) {
        this.adType = adType;
    }

    /**
     * Built only through Builder; the icon and colour are fixed, the title is optional.
     */
    public static class Model {
        private final Drawable icon;
        private final int color;
        private String title;

        private Model(Drawable icon, int color) {
            this.icon = icon;
            this.color = color;
        }

        public static class Builder {
            private final Model model;

            public Builder(Drawable icon, int color) {
                model = new Model(icon, color);
            }

            public Builder title(String title) {
                model.title = title;
                return this;
            }

            public Model build() {
                return model;
            }
        }
    }
}

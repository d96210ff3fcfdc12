/*
 * Builds three store tabs (online wallpapers, more apps and downloaded wallpapers) in a ViewPager
 * and ties them to a NavigationTabBar. Each page change logs an analytics event. The pager adapter
 * hands each tab it shows this fragment as listener. Item selections from the first two tabs then
 * reach the downloaded tab through onItemSelected, and content-ready signals go to whatever
 * listener setListener stored.
 */
package com.garleria.widget.mul_store.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garleria.dreamstore.R;
import com.garleria.dreamutils.Analytics;
import com.garleria.dreamutils.base.BaseFragment;
import com.garleria.dreamutils.navigationtabbar.NavigationTabBar;
import com.garleria.widget.mul_store.data.network.WallpaperBean;
import com.garleria.widget.mul_store.lwp.LwpFragment;
import com.garleria.widget.mul_store.lwp.MoreAppsFragment;
import com.garleria.widget.mul_store.lwp.MyLWPFragment;
import com.garleria.widget.mul_store.helper.StoreTabHelper;
import com.garleria.widget.mul_store.helper.StoreTabListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts three store tabs in a ViewPager and passes item selections from the online and more-apps
 * tabs to the downloaded tab.
 */
public class StoreFragment extends BaseFragment implements StoreTabListener.TabCallback, LwpFragment.ItemSelectListener, LwpFragment.ContentReadyListener,
        MoreAppsFragment.ItemSelectListener, MoreAppsFragment.ContentReadyListener {
    /**
     * Set in onAttach; used as the context for the page-change analytics events.
     */
    private Context context;
    private ViewPager viewPager;
    private NavigationTabBar tabBar;
    private LwpFragment lwpFragment;
    private MoreAppsFragment moreAppsFragment;
    private List<Fragment> fragments;
    private FragmentPagerAdapter pagerAdapter;
    /**
     * Replaced in instantiateItem by the instance the pager actually shows, which may be one
     * restored by the fragment manager.
     */
    private MyLWPFragment myLwpFragment;
    /**
     * External receiver for onContentReady; null until setListener is called, and signals are
     * dropped while it is null.
     */
    private LwpFragment.ContentReadyListener listener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.store_fragment_layout, null);
        initViews(contentView);
        // The helper gets this fragment as its TabCallback, which declares showAd.
        new StoreTabHelper(getContext(), this).init();
        return contentView;
    }

    private void initViews(View contentView) {
        viewPager = (ViewPager) contentView.findViewById(R.id.vp_store);
        // The list order fixes each tab's position: 0 online, 1 more apps, 2 downloaded, which
        // matches the analytics positions and the tab models below.
        fragments = new ArrayList<>();

        lwpFragment = new LwpFragment();
        moreAppsFragment = new MoreAppsFragment();
        // Only the first tab gets its listeners here; instantiateItem sets them again for it and
        // sets them for the more-apps tab.
        lwpFragment.setItemListener(this);
        lwpFragment.setListener(this);
        myLwpFragment = new MyLWPFragment();

        fragments.add(lwpFragment);
        fragments.add(moreAppsFragment);
        fragments.add(myLwpFragment);

        // Without being added there is no child fragment manager to use, so the pager, tab bar and
        // analytics listener are not set up.
        if (!isAdded()) {
            return;
        }

        // getItem hands back the pre-built instances. FragmentPagerAdapter calls it only when no
        // fragment with the position's tag already exists, so instantiateItem hands the tab it
        // shows, built above or restored, its listeners.
        pagerAdapter = new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The superclass returns the fragment already stored under this position's tag
                // when there is one, and calls getItem only otherwise.
                Fragment fragment = (Fragment) super.instantiateItem(container, position);
                if (fragment instanceof LwpFragment) {
                    ((LwpFragment) fragment).setItemListener(StoreFragment.this);
                    ((LwpFragment) fragment).setListener(StoreFragment.this);
                } else if (fragment instanceof MoreAppsFragment) {
                    ((MoreAppsFragment) fragment).setItemListener(StoreFragment.this);
                    ((MoreAppsFragment) fragment).setListener(StoreFragment.this);
                } else if (fragment instanceof MyLWPFragment) {
                    // Keeps onItemSelected pointed at the downloaded tab that is really on screen.
                    myLwpFragment = (MyLWPFragment) fragment;
                }
                return fragment;
            }

            @Override
            public int getCount() {
                // Fixed at three, the size of the list built above.
                return fragments.size();
            }
        };

        viewPager.setAdapter(pagerAdapter);
        // With a limit of 3 and only three pages, every tab stays created while the user switches
        // between them.
        viewPager.setOffscreenPageLimit(3);//固定添加的fragment页数
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Positions 0 to 2 follow the order of the fragments list.
                if (position == 0) {
                    Analytics.logEvent(context, "tab_online_paper");
                } else if (position == 1) {
                    Analytics.logEvent(context, "tab_more_apps");
                } else if (position == 2) {
                    Analytics.logEvent(context, "tab_mypaper");
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        tabBar = (NavigationTabBar) contentView.findViewById(R.id.ntb_horizontal);
        tabBar.setShowAd(false);
        final ArrayList<NavigationTabBar.Model> models = new ArrayList<>();
        // The three models are added in the same order as the fragments, so each title sits over
        // its page.
        models.add(new NavigationTabBar.Model.Builder(getResources().getDrawable(R.drawable.touch), getResources().getColor(R.color.store_tab_selected))
                .title(getString(R.string.tab_title_LWP))

                .build());
        models.add(new NavigationTabBar.Model.Builder(getResources().getDrawable(R.drawable.shop), getResources().getColor(R.color.store_tab_selected))
                .title(getString(R.string.tab_title_more_app))
                .build());
        models.add(new NavigationTabBar.Model.Builder(getResources().getDrawable(R.drawable.dowanloaded), getResources().getColor(R.color.store_tab_selected))
                .title(getString(R.string.download_activity))
                .build());


        tabBar.setModels(models);


        // Binds the tab bar to the pager and starts on tab 0.
        tabBar.setViewPager(viewPager, 0);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void showAd() {
        // Does nothing if the view has not been built yet.
        if (tabBar != null) {
            tabBar.setAdType(true);
        }
    }

    @Override
    public void onItemSelected(WallpaperBean.ItemData data) {
        // Selections that arrive before the downloaded tab exists are dropped.
        if (myLwpFragment != null) {
            myLwpFragment.onItemSelected(data);
        }
    }

    @Override
    public void onContentReady() {
        // Forwards the signal from a tab to the outside listener, if one is set.
        if (listener != null) {
            listener.onContentReady();
        }
    }

    public void setListener(LwpFragment.ContentReadyListener listener) {
        this.listener = listener;
    }
}

package com.siemens.configapp.activity.details.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.siemens.configapp.activity.details.fragments.BaseSettingsFragment;
import com.siemens.configapp.activity.details.fragments.LogFragment;
import com.siemens.configapp.activity.details.fragments.LoginFragment;
import com.siemens.configapp.activity.details.fragments.SmafuFragment;
import com.siemens.configapp.activity.details.fragments.SystemSettingsFragment;
import com.siemens.lib_ble_v2.BleDevice;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * The tabs of DetailActivity. At the top are the functions, settings, logs and login pages. A
 * page with sub pages (settings, logs) is replaced by its sub pages when its tab is chosen
 * (showSubItems); the page list it came from is kept and comes back with isInSubPage(). Page
 * titles come from each page class's static getTitle(Context).
 */
public class DetailPagerAdapter extends FragmentStatePagerAdapter {

    private final Context context;
    private List<Class> pageClasses;
    private final Deque<List<Class>> parentPages = new ArrayDeque<>();
    private final SparseArray<BaseSettingsFragment> pages = new SparseArray<>();

    public DetailPagerAdapter(Context context, FragmentManager fm, BleDevice device, ViewPager viewPager) {
        super(fm, BEHAVIOR_SET_USER_VISIBLE_HINT);
        this.context = context;
        reset();
    }

    /**
     * Back to the top-level pages.
     */
    public void reset() {
        parentPages.clear();
        pageClasses = new ArrayList<>();
        pageClasses.add(SmafuFragment.class);
        pageClasses.add(SystemSettingsFragment.class);
        pageClasses.add(LogFragment.class);
        pageClasses.add(LoginFragment.class);
        notifyDataSetChanged();
    }

    public void showSubItems(List subItems) {
        parentPages.push(pageClasses);
        pageClasses = new ArrayList<Class>(subItems);
        notifyDataSetChanged();
    }

    /**
     * Leaves the sub pages shown for the page list they were opened from, and tells whether sub
     * pages were shown. The caller sets the adapter on the pager again to show the result.
     */
    public boolean isInSubPage() {
        if (parentPages.isEmpty()) {
            return false;
        }
        pageClasses = parentPages.pop();
        notifyDataSetChanged();
        return true;
    }

    /**
     * True while the top-level pages are shown.
     */
    public boolean isSubPageRoot() {
        return parentPages.isEmpty();
    }

    /**
     * The page at position: the one shown, or a new one of its class when it is not shown.
     */
    public BaseSettingsFragment getPage(int position) {
        BaseSettingsFragment page = pages.get(position);
        if (page == null || page.getClass() != pageClasses.get(position)) {
            page = (BaseSettingsFragment) getItem(position);
        }
        return page;
    }

    @Override
    public Fragment getItem(int position) {
        try {
            return (Fragment) pageClasses.get(position).newInstance();
        } catch (IllegalAccessException | InstantiationException e) {
            throw new IllegalStateException("cannot create page " + pageClasses.get(position), e);
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object item = super.instantiateItem(container, position);
        pages.put(position, (BaseSettingsFragment) item);
        return item;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (pages.get(position) == object) {
            pages.remove(position);
        }
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        return pageClasses.size();
    }

    /**
     * The page list can change as a whole, so every page is built again on a change.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        try {
            return (CharSequence) pageClasses.get(position).getMethod("getTitle", Context.class).invoke(null, context);
        } catch (Exception e) {
            return pageClasses.get(position).getSimpleName();
        }
    }
}

/*
 * Keeps page fragments and tab titles in two parallel lists that are added to and cleared
 * together, so index i of each belongs to the same page. Each change calls notifyDataSetChanged,
 * and the pager reads pages and titles by position from these lists.
 */
package com.garmeria.map.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of a map dialog, each with its tab title.
 */
public class MapDialogAdapter extends FragmentPagerAdapter {

    protected List<Fragment> fragments = new ArrayList<>();
    protected List<String> titles = new ArrayList<>();

    public MapDialogAdapter(FragmentManager fm) {
        super(fm);
    }

    public void clearFragments() {
        fragments.clear();
        titles.clear();
        notifyDataSetChanged();
    }

    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Depends on titles staying the same length as fragments.
        return titles.get(position);
    }
}

/*
 * Feeds the ViewPager a list of fragments and titles added in order through addItem. It records
 * the tags the fragment manager gives the first four pages as they are instantiated.
 */
package com.talnonix.infea;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MyPageAdapter extends FragmentPagerAdapter {
    // the tags the fragment manager gives the tabs' fragments, kept by onSaveInstanceState
    public String Tag0, Tag1, Tag2, Tag3;
    private List<String> titles = new ArrayList<>();
    private List<Fragment> fragments = new ArrayList<>();

    public MyPageAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Titles and fragments are kept in two parallel lists, so a position's title and fragment come
     * from the same addItem call.
     */
    public void addItem(String title, Fragment fragment) {
        titles.add(title);
        fragments.add(fragment);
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
        return titles.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // super.instantiateItem can return a fragment the manager kept from an earlier instance
        // instead of the one added, so the tag is read from what it returns. Positions above 3
        // keep no tag.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        switch (position) {
            case 0: Tag0 = fragment.getTag(); break;
            case 1: Tag1 = fragment.getTag(); break;
            case 2: Tag2 = fragment.getTag(); break;
            case 3: Tag3 = fragment.getTag(); break;
        }
        return fragment;
    }
}

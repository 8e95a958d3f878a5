/*
 * Backs a pager with a list of thumbnail fragments supplied by the caller; getItem and getCount
 * read straight from that list, and addItem appends to the same list object, which the caller
 * still holds.
 */
package com.fendavio.funnypics;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

/**
 * Pages of profile thumbnails. More pages are appended with addItem as further batches load.
 */
public class UserProfileImageThumbnailsPagerAdapter extends FragmentStatePagerAdapter {

    private List<Fragment> fragments;

    public UserProfileImageThumbnailsPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return this.fragments.get(position);
    }

    @Override
    public int getCount() {
        return this.fragments.size();
    }

    public void addItem(Fragment fragment) {
        // The pager shows the new page only after notifyDataSetChanged is called on this adapter.
        this.fragments.add(fragment);
    }
}

package com.fendavio.funnypics;

import android.os.Parcelable;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

/**
 * Pages of the thumbnail grid. A refresh sets a new adapter, so pages are removed rather than
 * detached. No state is saved: MainActivity rebuilds the pages from the cache file.
 */
public class ThumbnailViewPagerAdapter extends FragmentStatePagerAdapter {

    private List<ThumbnailImagePageFragment> fragments;

    public ThumbnailViewPagerAdapter(FragmentManager fm, List<ThumbnailImagePageFragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    public void appendFragmentList(List<ThumbnailImagePageFragment> fragmentList) {
        fragments.addAll(fragmentList);
    }

    @Override
    public Parcelable saveState() {
        return null;
    }
}

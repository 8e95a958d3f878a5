package com.fendavio.funnypics;

import androidx.fragment.app.FragmentManager;

/**
 * The follower screen's tabs page the same way as the news and history tabs.
 */
public class FollowerViewPagerAdapter extends NewsHistoryViewPagerAdapter {

    public FollowerViewPagerAdapter(FragmentManager fm) {
        super(fm);
    }
}

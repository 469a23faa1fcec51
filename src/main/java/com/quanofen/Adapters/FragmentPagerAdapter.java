/*
 * Supplies a view pager with four fixed fragments that the constructor builds once and keeps in a
 * list, so each page request returns the same instance for that position. The public ID constants
 * serve as both list indices and page positions.
 */
package com.quanofen.Adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.quanofen.Activities.PagerActivity;
import com.quanofen.Fragments.OnboardingFragment;
import com.quanofen.Fragments.PlaylistsFragment;
import com.quanofen.Fragments.QuanofenFragment;
import com.quanofen.Fragments.SateliteFragment;

import java.util.ArrayList;

public class FragmentPagerAdapter extends FragmentStatePagerAdapter {

    public static final int PLAYER_FRAG_ID = 0;
    public static final int PLAYLISTS_FRAG_ID = 1;
    public static final int SATELLITE_FRAG_ID = 2;
    public static final int HOME_FRAGMENT = 3;

    Context context;
    ArrayList<Fragment> fragments;

    /**
     * ArrayList.add(index, element) needs the index to be no greater than the current size, so the
     * adds must run in ascending ID order from 0 to 3; reordering them would throw.
     */
    public FragmentPagerAdapter(PagerActivity context, FragmentManager fm) {
        super(fm);
        this.context = context;

        fragments = new ArrayList<>(4);
        fragments.add(PLAYER_FRAG_ID, new QuanofenFragment());
        fragments.add(PLAYLISTS_FRAG_ID, new PlaylistsFragment());
        fragments.add(SATELLITE_FRAG_ID, new SateliteFragment());
        fragments.add(HOME_FRAGMENT, new OnboardingFragment());
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    /**
     * Every page gets an empty title.
     */
    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }

}

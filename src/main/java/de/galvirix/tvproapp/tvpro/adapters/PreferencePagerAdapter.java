/*
 * Serves view-pager pages from a list of preference list fragments that callers fill through
 * getFragments, with page n being element n.
 */
package de.galvirix.tvproapp.tvpro.adapters;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import de.galvirix.tvproapp.tvpro.fragments.settings.PreferenceListFragment;

import java.util.ArrayList;

public class PreferencePagerAdapter extends FragmentPagerAdapter {
    ArrayList<PreferenceListFragment> fragments = new ArrayList<PreferenceListFragment>();

    public PreferencePagerAdapter(FragmentManager fm, Context context) {
        super(fm);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    /**
     * Returns the list itself, so fragments added to it are what getCount and getItem serve.
     */
    public ArrayList<PreferenceListFragment> getFragments() {
        return fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

}

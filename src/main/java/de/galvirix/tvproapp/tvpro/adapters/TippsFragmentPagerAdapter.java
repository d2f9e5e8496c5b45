/*
 * Pages through one TVShowDetailFragment per show in a list that callers fill through getAllShows;
 * the list starts empty, and the activity argument is not used.
 */
package de.galvirix.tvproapp.tvpro.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import de.galvirix.tvproapp.tvpro.fragments.TVShowDetailFragment;
import de.galvirix.tvproapp.tvpro.model.TVShowToday;

import java.util.ArrayList;

public class TippsFragmentPagerAdapter extends FragmentStatePagerAdapter {

    private ArrayList<TVShowToday> allShow;

    public TippsFragmentPagerAdapter(FragmentManager fm, FragmentActivity activity) {
        super(fm);
        allShow = new ArrayList<TVShowToday>();
    }

    /**
     * Returns the adapter's own list, so callers change the pages by editing it and then calling
     * notifyDataSetChanged.
     */
    public ArrayList<TVShowToday> getAllShows() {
        return allShow;
    }

    @Override
    public int getCount() {
        if(allShow != null) {
            return allShow.size();
        }
        return -1;
    }

    @Override
    public Fragment getItem(int position) {
        // Each page's fragment is built from the show at that position and may be destroyed and
        // rebuilt as the pager scrolls.
        return TVShowDetailFragment.newInstance(allShow.get(position));
    }

}

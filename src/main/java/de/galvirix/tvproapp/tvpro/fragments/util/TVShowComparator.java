/*
 * Orders TVShowToday items by show status first, then puts day tips before everything else and pro
 * tips before plain shows. Ties within the same tier are broken by where each show's channel sits
 * in the channel list. That list is fetched once, when the comparator is constructed, so later
 * changes in channel order affect only new comparators.
 */
package de.galvirix.tvproapp.tvpro.fragments.util;

import androidx.fragment.app.FragmentActivity;

import de.galvirix.tvproapp.tvpro.communication.thread.FetchTodaysShowThread;
import de.galvirix.tvproapp.tvpro.items.Channel;
import de.galvirix.tvproapp.tvpro.model.TVShowToday;

import java.util.Comparator;
import java.util.List;

public class TVShowComparator implements Comparator<TVShowToday> {
    /**
     * Ordering source for checkSorted: a show whose channel appears earlier here ranks first.
     */
    private final List<Channel> channels;

    public TVShowComparator(FragmentActivity activity) {
        this.channels = FetchTodaysShowThread.getChannelsPlus(activity);
    }

    /**
     * Returns -1 or 1 for whichever show's channel comes first in the list, and 0 if neither is
     * found or both are on the same channel. Null shows, null providers and ID -1 never match.
     * Example: channels [7, 3], o1 on 3,
     * o2 on 7 gives 1.
     */
    public int checkSorted(TVShowToday o1, TVShowToday o2) {
        for (Channel channel : this.channels) {
            if (o1 == null || o1.getShowProvider() == null || o1.getShowProvider().getProviderServerID() == -1 || channel.getID() != o1.getShowProvider().getProviderServerID()) {
                if (o2 != null && o2.getShowProvider() != null && o2.getShowProvider().getProviderServerID() != -1 && channel.getID() == o2.getShowProvider().getProviderServerID()) {
                    return 1;
                }
            } else {
                // o1's channel was reached first. The result is 0 when o2 sits on that same
                // channel, otherwise o1 ranks first.
                return (o2 != null && o2.getShowProvider() != null && o2.getShowProvider().getProviderServerID() != -1 && channel.getID() == o2.getShowProvider().getProviderServerID()) ? 0 : -1;
            }
        }
        return 0;
    }

    @Override // java.util.Comparator
    public int compare(TVShowToday o1, TVShowToday o2) {
        // Status dominates: a difference here decides the order before tip flags are looked at.
        int statusComparison = o1.getShowStatus().compareTo(o2.getShowStatus());
        if (statusComparison != 0) {
            return statusComparison;
        }
        // From this point the two statuses are equal. Example: o1 is a pro tip and o2 a plain
        // show, neither a day tip, so the check further down returns -1.
        if (o1.isTagesTipp() && !o2.isTagesTipp()) {
            return -1;
        }
        if (o1.isTagesTipp() && o2.isTagesTipp()) {
            return checkSorted(o1, o2);
        }
        if (!o1.isTagesTipp() && o2.isTagesTipp()) {
            return 1;
        }
        if (!o1.isTagesTipp() && !o2.isTagesTipp() && o1.isProTipp() && !o2.isProTipp()) {
            return -1;
        }
        if (!o1.isTagesTipp() && !o2.isTagesTipp() && !o1.isProTipp() && o2.isProTipp()) {
            return 1;
        }
        if (!o1.isTagesTipp() && !o2.isTagesTipp() && o1.isProTipp() && o2.isProTipp()) {
            return checkSorted(o1, o2);
        }
        if (o1.isTagesTipp() || o2.isTagesTipp() || o1.isProTipp() || o2.isProTipp()) {
            return statusComparison;
        }
        // Both shows are neither day tips nor pro tips, so only their channel position decides.
        return checkSorted(o1, o2);
    }
}

package de.galvirix.tvproapp.tvpro.adapters;

import android.content.Context;
import android.util.DisplayMetrics;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import de.galvirix.tvproapp.tvpro.customviews.ListImageView;
import de.galvirix.tvproapp.tvpro.items.SimpleMainListItem;
import de.galvirix.tvproapp.tvpro.model.TVShowBase;
import de.galvirix.tvproapp.tvpro.model.TVShowToday;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Base adapter for show lists with sticky start time headers.
 */
public abstract class TVProStickyListAdapterBase extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer {

    protected ArrayList<SimpleMainListItem> mContent;
    private int activateShowID;
    protected String[] sectionsLetters;
    protected int[] sectionIndices;


    public int primePosition = -1;

    /**
     * 24-hour clock in the default locale, giving labels like "20:15".
     */
    protected SimpleDateFormat targetFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

    protected Context context;

    protected int activated;
    protected String header = "";
    protected boolean logoOnly;
    protected boolean flingDetected;

    protected boolean isTablet;
    protected boolean networkAvailable;

    protected DisplayMetrics displayMetrics;


    /**
     * Computes the progress of a show relative to the highest watch list count in the list.
     *
     * @param userWatchListEP Point for each show
     * @return Procent
     */
    protected int calculateProgress(int userWatchListEP) {

        // The percentage is relative to the highest watch list count in the list. For example, a
        // highest count of 80 and an input of 20 gives 25. Every item's show must be a TVShowToday
        // or the cast throws.
        if (!getmContent().isEmpty()) {
            int highestWatchListForCompilation = ((TVShowToday) (getmContent().get(0)).getTvShow()).getWatchListCount();
            for (SimpleMainListItem mainListItem : getmContent()) {
                if (((TVShowToday) mainListItem.getTvShow()).getWatchListCount() > highestWatchListForCompilation) {
                    highestWatchListForCompilation = ((TVShowToday) mainListItem.getTvShow()).getWatchListCount();
                }
            }
            // Returns 0 when the highest count or the input is 0, which avoids dividing by zero.
            if (highestWatchListForCompilation != 0 && userWatchListEP != 0) {
                return Math.round(((float) userWatchListEP / (float) highestWatchListForCompilation) * 100);

            } else {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Returns the selected item  from the list
     *
     * @return selected item
     */
    public int getActivatedIndex() {
        return activated;
    }

    /**
     * Sets the selected item
     *
     * @param activatedIndex Index of the item clicked
     */
    public void setActivatedIndex(int activatedIndex) {
        this.activated = activatedIndex;
    }

    /**
     * Returns the id of the activated show
     *
     * @return activated show id
     */
    public int getActivateShowID() {
        return activateShowID;
    }


    /**
     * Returns the size of the list
     *
     * @return Size of the list items
     */
    @Override
    public int getCount() {
        if (mContent != null) {
            return mContent.size();
        } else {
            return 0;
        }
    }

    /**
     * @param position Position of the item
     * @return list item or null
     */
    @Override
    public SimpleMainListItem getItem(int position) {
        // Positions past the end return null instead of throwing. Negative positions still throw.
        if (mContent.size() > position) {
            return mContent.get(position);
        } else {
            return null;
        }

    }


    /**
     * @return Header string
     */
    public String getHeader() {
        return header;
    }


    /**
     * Finds the section for the prime time header and stores the list position of its first row.
     *
     * @param isProTipp 1 to find a 20:15 section, 2 to find any section between 20 and 23 o'clock
     * @return whether a prime time section was found
     */
    private boolean getHeaderPosition(int isProTipp) {
        // Writes primePosition only while it is still -1. Mode 1 takes the first section starting
        // exactly at 20:15. Mode 2 takes the first section starting between 20:00 and 23:59. The
        // hours come from the Date in the default time zone.
        boolean headerFound = false;

        for (int i = 0; i < sectionIndices.length; i++) {
            Date startTime = getmContent().get(sectionIndices[i]).getTvShow().getShowStatus();

            if (isProTipp == 1 && startTime.getHours() == 20 && startTime.getMinutes() == 15 && primePosition == -1) {
                primePosition = sectionIndices[i];
                headerFound = true;
                break;
            } else if (isProTipp == 2 && primePosition == -1 && (startTime.getHours() == 20 || startTime.getHours() == 21 || startTime.getHours() == 22 || startTime.getHours() == 23)) {
                primePosition = sectionIndices[i];
                headerFound = true;
                break;
            }
        }
        return headerFound;
    }

    /**
     * @return list items
     */
    public ArrayList<SimpleMainListItem> getmContent() {
        if (mContent == null) {
            mContent = new ArrayList<SimpleMainListItem>();
        }
        return mContent;
    }

    /**
     * Add to the array the start position of different startdates and set the starting letter
     */
    public void getSectionHeaderInit() {
        // Reset first, because getHeaderPosition only fills primePosition while it is -1.
        primePosition = -1;
        if (!getmContent().isEmpty()) {
            ArrayList<Integer> sectionIndices = new ArrayList<Integer>();
            Date startPosition = getmContent().get(0).getTvShow().getShowStatus();
            sectionIndices.add(0);

            for (int i = 1; i < getmContent().size(); i++) {


                if (!(getmContent().get(i).getTvShow().getShowStatus().equals(startPosition))) {
                    startPosition = getmContent().get(i).getTvShow().getShowStatus();
                    sectionIndices.add(i);
                }

            }

            int[] sections = new int[sectionIndices.size()];
            for (int i = 0; i < sectionIndices.size(); i++) {
                sections[i] = sectionIndices.get(i);
            }
            this.sectionIndices = sections;
            getStartingLetters();

            // An exact 20:15 start is preferred over any evening hour. If neither is found,
            // primePosition stays -1.
            boolean headerSet = getHeaderPosition(1);
            if (!headerSet) {
                headerSet = getHeaderPosition(2);
            }

        } else {
            this.sectionIndices = new int[0];
            sectionsLetters = new String[0];
        }
    }


    /**
     * @return List of section labels
     */
    public Object[] getSections() {
        return sectionsLetters;
    }

    /**
     * @param sectionIndex the position of the section
     * @return the section start at the selected index
     */
    public int getPositionForSection(int sectionIndex) {
        if (sectionIndex >= sectionIndices.length) {
            sectionIndex = sectionIndices.length - 1;
        } else if (sectionIndex < 0) {
            sectionIndex = 0;
        }
        return sectionIndices[sectionIndex];

    }

    /**
     * Loop through the array sectionIndices till the section is smaller and subtract this section by one
     *
     * @param itemPosition the position of the item to search
     * @return the position of the whole section till
     */
    public int getSectionForPosition(int itemPosition) {
        // Returns the last section starting at or before itemPosition. With indices [0,3,7],
        // position 5 gives 1.
        for (int i = 0; i < sectionIndices.length; i++) {
            if (itemPosition < sectionIndices[i]) {
                return i - 1;
            }
        }
        return sectionIndices.length - 1;
    }

    /**
     * Builds the section labels from the start times of the sections
     */
    protected void getStartingLetters() {

        String[] sections = new String[sectionIndices.length];

        for (int i = 0; i < sectionIndices.length; i++) {
            Date firstLetter = getmContent().get(sectionIndices[i]).getTvShow().getShowStatus();
            // Each label is the start time of the section's first item.
            sections[i] = targetFormat.format(firstLetter);

        }
        sectionsLetters = sections;
    }


    public void setActivatedShowID(int lastActivatedShowID) {
        this.activateShowID = lastActivatedShowID;

    }

    /**
     * @param show        the current Show in list
     * @param channelView The holder for view
     */
    protected void setDescription(TVShowBase show, TVProViewHolder channelView) {

        channelView.contentShortDesc.setText(show.getShowDescription());

    }

    public void setFlingDetected(boolean flingDetected) {
        this.flingDetected = flingDetected;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public static class TVProViewHolder {
        public ListImageView imageView;
        public ListImageView imageViewAlternate;
        public String imageURL;
        public TextView contentShortDesc;


    }

    static class HeaderViewHolder {
        TextView headerTitle;
    }
}

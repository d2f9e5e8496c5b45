/*
 * Feeds a sticky-header list of search terms. Rows come from mContent and are grouped by their
 * sectionPosition: section 0 holds tip entries drawn as images, and other sections hold user terms
 * drawn as text that may be shortened. Callers fill the list through getmContent and then call
 * getSectionHeaderInit, which builds sectionIndices and sectionsLetters for the SectionIndexer
 * methods. Each row has a recommend switch that updates the item, plays a sound, mirrors the
 * choice into the recommend list of a matching show of today, and logs analytics. In edit mode,
 * user rows show a remove button instead, and toggleSearchEdit updates the registered fragment's
 * options menu as the list shrinks.
 */
package de.galvirix.tvproapp.tvpro.adapters;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.firebase.analytics.FirebaseAnalytics;

import de.galvirix.tvproapp.tvpro.R;
import de.galvirix.tvproapp.tvpro.TVProBaseActivity;
import de.galvirix.tvproapp.tvpro.fragments.SearchFragment;
import de.galvirix.tvproapp.tvpro.fragments.TVShowDetailFragment;
import de.galvirix.tvproapp.tvpro.fragments.settings.util.TVProPreferenceUtil;
import de.galvirix.tvproapp.tvpro.fragments.util.TVProFragmentsUtil;
import de.galvirix.tvproapp.tvpro.fragments.util.TVProSharedDataHolder;
import de.galvirix.tvproapp.tvpro.items.SimpleSearchItems;
import de.galvirix.tvproapp.tvpro.model.TVShowToday;
import de.galvirix.tvproapp.tvpro.utils.TVProMiscUtil;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * The header id of each row is its sectionPosition, so StickyListHeaders shows one header per run
 * of equal values. The same runs are recorded by getSectionHeaderInit for fast scrolling.
 */
public class TVProSearchStickyListAdapter extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer {
    private ArrayList<SimpleSearchItems> mContent;
    private Context context;
    private int resourceID;
    /**
     * Section labels that getSections returns; each is the sectionPosition of a section's first
     * row written as a number.
     */
    private String[] sectionsLetters;
    /**
     * List position of the first row of each section, in ascending order; filled by
     * getSectionHeaderInit.
     */
    private int[] sectionIndices;
    /**
     * When true, rows outside section 0 show the remove button in place of the recommend switch.
     */
    private boolean editEnabled;
    private SearchFragment searchFrag;
    /**
     * Last toast shown, kept so that showToast can cancel it before showing the next one.
     */
    private Toast toast;
    //Firebase Analytics
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Reset to -1 by getSectionHeaderInit; this class does not set it to any other value.
     */
    public int primePosition = -1;

    public TVProSearchStickyListAdapter(Context context, int resource) {
        super();
        this.init(context, resource);
    }

    /**
     * Leaves edit mode and redraws every row so that the recommend switches come back.
     */
    public void disableEdit() {
        editEnabled = false;
        this.notifyDataSetChanged();
    }

    public void enableEdit() {
        editEnabled = true;
        this.notifyDataSetChanged();
    }

    /**
     * Cancels any toast still on screen first, so that quick repeated clicks show only the newest
     * message instead of queuing them.
     */
    public void showToast(String message) {

        if (toast != null) {
            toast.cancel();
        }

        toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.show();

    }

    /**
     * Returns the size of the Searchlist
     *
     * @return Size of the search items
     */
    @Override
    public int getCount() {
        // While mContent is null the list sees zero rows, so getItem, which reads mContent
        // directly, is not reached.
        if (mContent != null) {
            return mContent.size();
        } else {
            return 0;
        }
    }

    /**
     * @param position Position of the item
     * @return Simple search item
     */
    @Override
    public SimpleSearchItems getItem(int position) {
        return mContent.get(position);
    }

    /**
     * @param position Position of the item
     * @return item id
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Builds the row view for a search item
     *
     * @param position
     * @param view
     * @param listContainer
     * @return converted View
     */
    @Override
    public View getView(final int position, View view, ViewGroup listContainer) {
        final ViewHolder holder;
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // The row layout given to the constructor must contain all four ids looked up below;
            // the holder caches them so that recycled rows skip findViewById.
            view = inflater.inflate(resourceID, null);
            holder = new ViewHolder();
            holder.searchText = (TextView) view.findViewById(R.id.search_items_text);
            holder.searchTipps = (ImageView) view.findViewById(R.id.search_tipps_item_image);
            holder.recommendToggle = (Switch) view.findViewById(R.id.search_item_recommend_toggle);
            holder.enableEdit = (ImageButton) view.findViewById(R.id.search_item_remove_button);
            view.setTag(holder);

        } else {
            holder = (ViewHolder) view.getTag();
        }
        SimpleSearchItems tempNetworks = getItem(position);
        String queryTerm = tempNetworks.queryTerm;


        // Tip entries are marked by a fixed queryTerm and are drawn as an image only when they sit
        // in section 0; the same word in a user section falls through to plain text.
        if (queryTerm.equalsIgnoreCase("isProTipp") && tempNetworks.sectionPosition == 0) {

            if (holder.searchText != null) {
                holder.searchText.setVisibility(View.GONE);
            }
            if (holder.searchTipps != null) {
                holder.searchTipps.setImageResource(R.drawable.protipp_details);
                holder.searchTipps.setVisibility(View.VISIBLE);

            }

        } else if (queryTerm.equalsIgnoreCase("isTagesTipp") && tempNetworks.sectionPosition == 0) {

            if (holder.searchText != null) {
                holder.searchText.setVisibility(View.GONE);
            }
            if (holder.searchTipps != null) {
                holder.searchTipps.setImageResource(R.drawable.tagestipp_details);
                holder.searchTipps.setVisibility(View.VISIBLE);
            }
        } else {
            // A recycled row may have shown a tip image before, so both visibilities are set again
            // here.
            holder.searchTipps.setVisibility(View.GONE);
            holder.searchText.setVisibility(View.VISIBLE);
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            CharSequence subtring;
            // Converts the density scale factor to dpi, where 1.0 is 160; for example, a scale of
            // 1.5 gives 240 and a scale of 3.0 gives 480.
            int densityDpi = (int) (displayMetrics.density * 160f);
            //shrink text if necessary
            if (tempNetworks.queryTerm != null) {
                // Phones shorten terms longer than 28 characters. For a 40-character term, a 480
                // dpi screen shows the first 32 characters and a 240 dpi screen shows the first
                // 24, each followed by "...".
                if (tempNetworks.queryTerm.length() > 28 && !TVProMiscUtil.isTablet(context)) {

                    if (densityDpi > 240) {
                        if (tempNetworks.queryTerm.length() > 35) {
                            subtring = tempNetworks.queryTerm.subSequence(0, 32);
                        } else {
                            // Terms of 29 to 35 characters on screens above 240 dpi keep 28
                            // characters. This drops only the part of the term that goes past 28.
                            subtring = tempNetworks.queryTerm.subSequence(0, 28);
                        }
                    } else
                    {
                        if (densityDpi <= 240) {
                            subtring = tempNetworks.queryTerm.subSequence(0, 24);
                        } else {
                            subtring = null;
                        }
                    }
                    holder.searchText.setText(subtring + "...");

                } else {
                    // Tablets allow longer text, and only terms over 45 characters are cut to 42
                    // characters plus "...".
                    if (tempNetworks.queryTerm.length() > 45 && TVProMiscUtil.isTablet(context)) {
                        subtring = tempNetworks.queryTerm.subSequence(0, 42);
                        holder.searchText.setText(subtring + "...");
                    } else {
                        holder.searchText.setText(tempNetworks.queryTerm);
                    }
                }
            }


        }

        // Tip rows in section 0 can never be removed, because the remove button appears only for
        // user sections.
        if (this.editEnabled && tempNetworks.sectionPosition != 0) {

            holder.enableEdit.setVisibility(View.VISIBLE);
            holder.recommendToggle.setVisibility(View.GONE);
        } else {
            holder.enableEdit.setVisibility(View.GONE);
            holder.recommendToggle.setVisibility(View.VISIBLE);

        }

        //adapt edit on click
        //delete item from adapter and update the search fragment menu
        holder.enableEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Removes the item at the position this row was bound to. toggleSearchEdit then
                // checks the new size, and notifyDataSetChanged rebinds the rows so that later
                // positions shift down.
                getmContent().remove(position);
                toggleSearchEdit();
                notifyDataSetChanged();
            }
        });

        // Sets the switch from the item before the listener is attached, so that a recycled row
        // shows this item's state.
        holder.recommendToggle.setChecked(tempNetworks.toRecommend);
        holder.recommendToggle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (context != null) {
                    // The analytics instance is looked up on each click. If context is null it
                    // stays as before and may be null, which is why the logging calls below check
                    // it.
                    firebaseAnalytics = FirebaseAnalytics.getInstance(context);
                }
                Bundle params = new Bundle();
                // The switch has already flipped when the click arrives, so isChecked gives the
                // new state that is written into the item.
                if (((Switch) v).isChecked()) {
                    getmContent().get(position).toRecommend = true;
                    playMedia(true);
                    updateLocal(true, position);
                    if (firebaseAnalytics != null) {
                        firebaseAnalytics.logEvent("recommendations_add", params);
                    }
                    showToast(context.getResources().getString(R.string.recommendations_add));
                    //track recommend action
                    if (TVProBaseActivity.dev_tracking != null) {
                        // The screen name embeds the term itself, so each term is tracked as its
                        // own path under start/search/toRecommend.
                        TVProBaseActivity.dev_tracking.setScreenName("start/search/toRecommend/" + getmContent().get(position).queryTerm);
                        // Send a screen view.
                        TVProBaseActivity.dev_tracking.send(new HitBuilders.AppViewBuilder().build());
                    }

                } else {
                    getmContent().get(position).toRecommend = false;
                    playMedia(false);
                    updateLocal(false, position);
                    if (firebaseAnalytics != null)
                        firebaseAnalytics.logEvent("recommendations_remove", params);
                    showToast(context.getResources().getString(R.string.recommendations_remove));
                }
            }

            // Plays the same switch sound for both states, and only when the sounds preference is
            // on; that preference defaults to on.
            private void playMedia(boolean toRecommend) {
                if (TVProPreferenceUtil.getSharedPreference("APPEARANCE_SOUND_SOUNDS", context, true)) {

                    MediaPlayer mp = new MediaPlayer();
                    Uri notification = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.switchon);
                    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    audioManager.setMode(AudioManager.MODE_NORMAL);

                    try {
                        mp.setDataSource(context, notification);
                        // Stream type is set before prepare because MediaPlayer applies it when
                        // preparing.
                        mp.setAudioStreamType(AudioManager.STREAM_SYSTEM);
                        mp.prepare();
                        mp.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The completion listener releases the player after the sound ends. A player
                    // whose start failed in the catch above never completes and so is not released
                    // here.
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            mediaPlayer.release();
                        }
                    });
                }
            }
        });

        return view;
    }


    /**
     * @param singleSelectedPos Position of the item
     * @return header view for the item's section
     */
    @Override
    public View getHeaderView(int singleSelectedPos, View convertView, final ViewGroup parent) {
        HeaderViewHolder holder;

        if (convertView == null) {
            holder = new HeaderViewHolder();
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.tvpro_sticky_list_header, parent, false);
            holder.headerTitle = (TextView) convertView.findViewById(R.id.list_sticky_header);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        SimpleSearchItems sectionItem = getItem(singleSelectedPos);
        // Section 0 gets the tips title, and every other section shares the user terms title.
        if (sectionItem.sectionPosition == 0) {
            holder.headerTitle.setText(context.getResources().getString(R.string.search_list_header_tipps));
        } else {
            holder.headerTitle.setText(context.getResources().getString(R.string.search_list_header_userterm));
        }
        return convertView;
    }

    /**
     * @param singleSelectedPos the position of the item
     * @return the section ID
     */
    @Override
    public long getHeaderId(int singleSelectedPos) {
        SimpleSearchItems sectionItem = getItem(singleSelectedPos);
        return sectionItem.sectionPosition;
    }


    /**
     * @return Simple search items
     */
    public ArrayList<SimpleSearchItems> getmContent() {
        // Creates the list on first access so that callers can add items before any content is
        // set.
        if (mContent == null) {
            mContent = new ArrayList<SimpleSearchItems>();
        }
        return mContent;
    }

    /**
     * Records the index of the first item of each run of equal sectionPosition. For example,
     * [0,0,1,1,1] gives indices [0,2] and labels "0","1". Items must be grouped: a value that
     * repeats after another value starts a new section. An empty list gives empty arrays.
     */
    public void getSectionHeaderInit() {
        // Runs only after mContent is filled or changed; the SectionIndexer methods below read the
        // arrays built here.
        primePosition = -1;
        if (!getmContent().isEmpty()) {
            ArrayList<Integer> sectionIndices = new ArrayList<Integer>();
            int startPosition = getmContent().get(0).sectionPosition;
            sectionIndices.add(0);

            for (int i = 1; i < getmContent().size(); i++) {


                if (!(getmContent().get(i).sectionPosition == startPosition)) {
                    startPosition = getmContent().get(i).sectionPosition;
                    sectionIndices.add(i);
                }

            }

            int[] sections = new int[sectionIndices.size()];
            for (int i = 0; i < sectionIndices.size(); i++) {
                sections[i] = sectionIndices.get(i);
            }
            this.sectionIndices = sections;
            getStartingLetters();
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
        // Clamps out-of-range requests. With indices [0,2], section 5 becomes 1 and returns
        // position 2, and section -3 becomes 0 and returns 0.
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
        // Finds the first section that starts after the position and steps back one. With indices
        // [0,2], position 1 stops at i=1 and gives 0, and position 4 runs past the end and gives
        // 1.
        for (int i = 0; i < sectionIndices.length; i++) {
            if (itemPosition < sectionIndices[i]) {
                return i - 1;
            }
        }
        return sectionIndices.length - 1;
    }

    /**
     * Builds the section labels from the section positions
     */
    private void getStartingLetters() {
        String[] sections = new String[sectionIndices.length];

        for (int i = 0; i < sectionIndices.length; i++) {
            // Labels are the sectionPosition values as text, so sections 0 and 1 are labelled "0"
            // and "1".
            String firstLetter = Integer.toString(getmContent().get(sectionIndices[i]).sectionPosition);
            sections[i] = firstLetter;

        }
        sectionsLetters = sections;
    }

    /**
     * Stores the context and the row layout
     *
     * @param context
     * @param resourceID
     */
    private void init(Context context, int resourceID) {
        this.context = context;
        this.resourceID = resourceID;

    }

    public void registerSearchFrag(SearchFragment searchFrag) {
        this.searchFrag = searchFrag;
    }

    public void toggleSearchEdit() {
        // With more than two items the fragment keeps its edit menu. When exactly two remain, edit
        // mode ends and the menu is hidden; smaller sizes and an unregistered fragment change
        // nothing.
        if (getmContent().size() > 2 && searchFrag != null) {
            searchFrag.setHasOptionsMenu(true);

        } else if (getmContent().size() == 2 && searchFrag != null) {
            disableEdit();
            searchFrag.setHasOptionsMenu(false);
        }
    }

    /**
     * Acts only for items whose extra is non-zero, matching it against the server id of today's
     * shows. For the first match it flips that show's membership in the recommend list, deciding
     * the direction from whether the show is already listed rather than from the recommend
     * argument. The context must be an Activity for the casts.
     */
    protected void updateLocal(boolean recommend, int position) {
        if (getmContent().get(position).extra != 0) {
            for (TVShowToday currentShow : TVProSharedDataHolder.getInstance().getTodaysShow()) {
                if (currentShow.getShowServerID() == getmContent().get(position).extra) {
                    //If Todays is in RecommendList - remove
                    if (TVProFragmentsUtil.isToRecommend((Activity) context, currentShow.getShowName())) {
                        TVShowDetailFragment.updateRecommendList(false, (Activity) context, currentShow.getShowName(), null);
                    }
                    //otherwise add
                    else {
                        TVShowDetailFragment.updateRecommendList(true, (Activity) context, currentShow.getShowName(), null);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Caches the title view of a recycled header, keyed through the view tag.
     */
    static class HeaderViewHolder {
        TextView headerTitle;
    }

    /**
     * Caches the four row views, keyed through the view tag. getView uses it to swap between tip
     * image and text and between remove button and switch.
     */
    static class ViewHolder {
        public TextView searchText;
        public ImageView searchTipps;
        public Switch recommendToggle;
        public ImageButton enableEdit;
    }

}

/*
 * Settings screen where the user picks TV channels in an "All" tab and orders and numbers them in
 * a "My" tab, with both tabs drawn by one adapter type over lists the fragment owns. Ticking a
 * checkbox in either tab edits _userPreferredChannels and persists it right away through
 * Channel.setChannels. Switching tabs copies that list into _myChannels, or copies the My order
 * back into it. onCreateView must load the channel lists before it builds the adapters, because
 * each adapter copies its backing list into a filtered list when it is constructed. When the view
 * is destroyed, channels ticked during the session get their shows loaded and the channel mapping
 * is fetched in the background.
 */
package de.galvirix.tvproapp.tvpro.fragments.settings;

import android.app.AlertDialog;
import android.app.backup.BackupManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.SectionIndexer;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.CompoundButtonCompat;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.mobeta.android.dslv.DragSortListView;

import de.galvirix.subscription.SubscriptionActivity;
import de.galvirix.subscription.SubscriptionManager;
import de.galvirix.tv.control.Manager;
import de.galvirix.tvproapp.Settings;
import de.galvirix.tvproapp.tvpro.R;
import de.galvirix.tvproapp.tvpro.TVProBaseActivity;
import de.galvirix.tvproapp.tvpro.TVProMainActivity;
import de.galvirix.tvproapp.tvpro.asynctasks.AsyncFetchChannelMapping;
import de.galvirix.tvproapp.tvpro.communication.FetchSendersInfo;
import de.galvirix.tvproapp.tvpro.fragments.util.TVProSharedDataHolder;
import de.galvirix.tvproapp.tvpro.items.Channel;
import de.galvirix.tvproapp.tvpro.model.ShowProvider;
import de.galvirix.tvproapp.tvpro.persistency.TVProDBUtil;
import de.galvirix.tvproapp.tvpro.utils.TVProMiscUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Shared state for both tabs: the adapters hold references to _allChannels and _myChannels, so any
 * change to those lists must be followed by updateChannelList on the matching adapter before the
 * list view reads it again.
 */
public class AddChannelsFragment extends Fragment {
    // widgets used inside this fragment
    private SearchView _searchChannelsTextField;
    private StickyListHeadersListView _allChannelsList;
    private Button _autoRenumberButton;
    private DragSortListView _myChannelsList;

    // channels that are shown in the 'My Channels' tab
    ArrayList<Channel> _myChannels = new ArrayList<Channel>();

    // channels that are shown in the 'All Channels' tab
    ArrayList<Channel> _allChannels = new ArrayList<Channel>();

    // channels added by the user while this fragment is shown; shows are
    // loaded for them when the view is destroyed
    SparseArray<Channel> _newChannels = new SparseArray<Channel>();

    // for a channel ID, this is a data structure containing the same data
    // as _allChannels.
    SparseArray<Channel> _allChannelsLookup = new SparseArray<Channel>();
    /**
     * The list that is persisted as the user's channel selection. It is filled with the Channel
     * objects taken from _allChannels, so a channel ticked in the All tab is the same object that
     * sits here.
     */
    ArrayList<Channel> _userPreferredChannels = new ArrayList<Channel>();

    /**
     * Indices into _listAdapters; slot 0 is filled by setupAllChannelsTab and slot 1 by
     * setupMyChannelsTab, so code that loops over both adapters may only run after onCreateView
     * has called both.
     */
    static final int IDX_ALL_CHANNELS_ADAPTER = 0;
    static final int IDX_MY_CHANNELS_ADAPTER = 1;
    ChannelListAdapter[] _listAdapters = new ChannelListAdapter[2];

    private MenuItem item;

    /**
     * Redraws both tabs without rebuilding their filtered lists; used after a channel's state
     * changes (ticked, numbered) but the list membership does not.
     */
    private void informObserversOfAllAdapters() {
        for (ChannelListAdapter adapter : _listAdapters) {
            adapter.informObservers();
        }
    }

    /**
     * Runs when the user leaves the My tab: it rebuilds the preferred list in My-tab order and
     * keeps only channels still ticked. For example, if My holds A, B, C and B was unticked there,
     * the preferred list becomes A, C and the My list is reloaded to A, C.
     */
    private void updatePreferredChannelsFromMyChannels() {
        _userPreferredChannels.clear();
        boolean haschanged = false;

        // copy preferred channels, and set haschanged to true if any
        // channel is not preferred.
        for (Channel chan : _myChannels) {
            if (chan.isPreferred()) {
                _userPreferredChannels.add(chan);
            } else {
                haschanged = true;
            }
        }

        // Persisting here, before the empty check, stores the My-tab order; the fallback list
        // added below is not written back by this method.
        writeUserPreferredChannels();

        // With nothing ticked, the lists are refilled from whatever Channel.getChannels now
        // returns, and the My list is reloaded from it.
        if (_userPreferredChannels.size() == 0) {
            // if none of the channels is preferred, fall back to the
            // stored channel list
            _userPreferredChannels.addAll(Channel.getChannels(getActivity()));
            haschanged = true;
        }

        // update list of myChannels
        if (haschanged) {
            _myChannels.clear();
            _myChannels.addAll(_userPreferredChannels);
            _listAdapters[IDX_MY_CHANNELS_ADAPTER].updateChannelList();
        }
    }

    /**
     * Runs when the user opens the My tab; channels ticked in the All tab were appended to the
     * preferred list, so they show up at the end of the My list.
     */
    private void updateMyChannelsFromPreferredChannels() {
        _myChannels.clear();
        _myChannels.addAll(_userPreferredChannels);
        _listAdapters[IDX_MY_CHANNELS_ADAPTER].updateChannelList();
    }

    /**
     * Called from onCreateView: loads every non-virtual channel, indexes it by ID, sorts it by
     * Channel's natural ordering, and then seeds the preferred and My lists from the stored
     * selection.
     */
    private void updateAllChannels() {
        // called once on initialization
        _allChannels.clear();
        _allChannelsLookup.clear();

        ArrayList<Channel> all_channels = new ArrayList<Channel>(Channel.getAllNonVirtualChannels(getActivity()));
        _allChannels.addAll(all_channels);

        // index channels by their ID
        for (Channel chan : all_channels) {
            _allChannelsLookup.put(chan.getID(), chan);
        }
        // The lookup is keyed by ID, so sorting after filling it does not affect it.
        Collections.sort(_allChannels);

        _userPreferredChannels.clear();

        List<Channel> pref_channels = Channel.getChannels(getActivity());

        // do always initialize _userPreferredChannels, with reference
        // to _allChannels.
        for (Channel chan : pref_channels) {
            // Stored channels are mapped by ID to the All-tab objects; a stored channel with no
            // match among the non-virtual channels is left out of the preferred list.
            Channel all_chan = _allChannelsLookup.get(chan.getID());
            if (all_chan != null) {
                _userPreferredChannels.add(all_chan);
            }
        }
        // now keep the order of the preferred channels, _myChannels is independent
        _myChannels.clear();
        // _myChannels gets the stored objects themselves in their stored order, so until the first
        // tab switch it may hold other Channel instances than _userPreferredChannels.
        _myChannels.addAll(pref_channels);

        // Reports the size of the full list, e.g. ".../count/250" for 250 channels.
        TVProBaseActivity.trackScreen("start/prefs/addChannels/count/" + _allChannels.size());
    }

    private void writeUserPreferredChannels() {
        // persist the user preferred channels
        Channel.setChannels(getActivity(), _userPreferredChannels);
    }

    /**
     * The tab IDs "ALL" and "MY" are the strings the change listener compares against; any tab
     * other than "MY" is treated as the All tab.
     */
    private void setupTabs(TabHost host) {
        TabHost.TabSpec spec = host.newTabSpec("ALL");
        spec.setContent(R.id.AllChannelsTab);
        spec.setIndicator(host.getContext().getString(R.string.SettingsAllChannelsTabTitle));
        host.addTab(spec);
        spec = host.newTabSpec("MY");
        spec.setContent(R.id.MyChannelsTab);
        spec.setIndicator(host.getContext().getString(R.string.SettingsMyChannelsTabTitle));
        host.addTab(spec);
        host.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                if (tabId.equals("MY")) {
                    updateMyChannelsFromPreferredChannels();
                    _listAdapters[IDX_MY_CHANNELS_ADAPTER].informObservers();
                } else {
                    updatePreferredChannelsFromMyChannels();
                    _listAdapters[IDX_ALL_CHANNELS_ADAPTER].informObservers();
                }
            }
        });
    }

    /**
     * Each keystroke in the search field re-filters the All list at once through
     * setChannelNameFilter.
     */
    private void setupAllChannelsTab(TabHost host) {
        _searchChannelsTextField = (SearchView) host.findViewById(R.id.SearchChannelsTextfield);
        _allChannelsList = (StickyListHeadersListView) host.findViewById(R.id.AllChannelsList);
        final ChannelListAdapter adapter = new ChannelListAdapter(_allChannels);
        _listAdapters[IDX_ALL_CHANNELS_ADAPTER] = adapter;
        _allChannelsList.setAdapter(adapter);
        _searchChannelsTextField.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                adapter.setChannelNameFilter(newText);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves the submit action to the SearchView's default handling.
                return false;
            }
        });
    }

    /**
     * The My list allows dragging and always shows number fields; its adapter never gets a name
     * filter, so its filtered positions match indices in _myChannels.
     */
    private void setupMyChannelsTab(TabHost host) {
        _autoRenumberButton = (Button) host.findViewById(R.id.AutoRenumberButton);
        _myChannelsList = (DragSortListView) host.findViewById(R.id.MyChannelsList);
        final ChannelListAdapter adapter = new ChannelListAdapter(_myChannels);
        adapter.setDraggingIsAllowed(true);
        adapter.setAlwaysShowNumbers(true);
        _listAdapters[IDX_MY_CHANNELS_ADAPTER] = adapter;
        _myChannelsList.setAdapter(adapter);
        _myChannelsList.setDropListener(new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                Channel channel = _myChannels.remove(from);
                _myChannels.add(to, channel);
                adapter.updateChannelList();
                // Only ticked channels are stored, in the new dragged order.
                ArrayList<Channel> preferred = new ArrayList<Channel>();
                for (Channel c : _myChannels) {
                    if (c.isPreferred()) {
                        preferred.add(c);
                    }
                }
                Channel.setChannels(AddChannelsFragment.this.getActivity(), preferred);
            }
        });
        // The renumber dialog is built once here and shown again on each button press.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.SettingsRenumberChannelsDialogTitle);
        builder.setMessage(R.string.SettingsRenumberChannelsDialogDescription);
        builder.setPositiveButton(R.string.SettingsRenumberChannelsDialogButtonOK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Numbers channels 1..n in the current My order, e.g. three channels get 1, 2, 3;
                // both adapters are redrawn so the new numbers appear in both tabs.
                int i = 1;
                for (Channel channel : _myChannels) {
                    channel.setNumber(i);
                    i += 1;
                }
                informObserversOfAllAdapters();
            }
        });
        builder.setNegativeButton(R.string.SettingsRenumberChannelsDialogButtonCancel, null);

        // only show this button if we don't have a maintv defined.
        final AlertDialog dialog = builder.create();
        _autoRenumberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.show();
            }
        });
    }

    // Firebase - Analytics
    private FirebaseAnalytics firebaseAnalytics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Order matters: the analytics instance is fetched first (it stays null when there is no
     * context), the lists are loaded before the adapters copy them, and TabHost.setup() has to run
     * before tabs are added to a TabHost inflated from a layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        if (getContext() != null) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        }

        TVProBaseActivity.trackScreen("start/prefs/addChannels/selectNewChannels");

        updateAllChannels();
        TabHost root = (TabHost) inflater.inflate(R.layout.settings_add_channels, container, false);
        root.setup();
        setupTabs(root);
        setupAllChannelsTab(root);
        setupMyChannelsTab(root);


        return root;
    }

    /**
     * Set to true in onResume when the main TV device is found; getView reads it to lock the
     * number fields. Nothing in this class sets it back to false.
     */
    private boolean tvConfigured = false;

    /**
     * Checks on every resume whether the device stored as main TV is known to the Manager; only
     * when it is not are renumbering and the options menu enabled.
     */
    @Override
    public void onResume() {
        super.onResume();

        // do not allow the user to edit channel numbers if a mainTV has
        // been configured (only view is enabled)
        String tvUUID = Settings.getSharedInstance(null).getMainTVUUID();
        if (Manager.getSharedInstance().getDevice(tvUUID) == null) {
            _autoRenumberButton.setVisibility(View.VISIBLE);
            // get the menu
            this.setHasOptionsMenu(true);
            // invalidateOptionsMenu makes the activity rebuild its menu now, so the change to
            // setHasOptionsMenu takes effect at once.
            getActivity().invalidateOptionsMenu();
        } else {
            // hide autorenumber, mainTV is configured
            tvConfigured = true;
            _autoRenumberButton.setVisibility(View.GONE);
            this.setHasOptionsMenu(false);
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Asks for a backup each time the fragment stops, so edits made on this screen are
        // included.
        SubscriptionManager.requestBackup(this.getContext());
    }

    /**
     * _newChannels holds the channels ticked in this view's lifetime and not unticked again, keyed
     * by ID. For those, shows are refreshed, the cached magazine data is cleared so it gets
     * rebuilt, the backup manager is told the data changed, and the channel mapping is fetched
     * asynchronously.
     */
    @Override
    public void onDestroyView() {
        int n = _newChannels.size();
        if (n > 0) {
            ArrayList<Channel> chanList = new ArrayList<Channel>(n);
            for (int i = 0; i < n; i++) {
                chanList.add(_newChannels.valueAt(i));
            }
            Toast.makeText(getActivity(), R.string.loading_shows_for_new_channel, Toast.LENGTH_LONG).show();
            TVProBaseActivity.trackScreen("start/prefs/addChannels/selectNewChannels/count/" + n);
            if (chanList.size() > 0) {
                TVProMainActivity.refreshUpdateShows(chanList);
                TVProSharedDataHolder.getInstance().getMagazineData().clear();

                // inform backup manager that we changed the database
                BackupManager backupmanager = new BackupManager(getActivity());
                backupmanager.dataChanged();

                AsyncFetchChannelMapping asycMappingTask = new AsyncFetchChannelMapping(getActivity());
                asycMappingTask.execute();
            }
        }

        super.onDestroyView();
    }

    /**
     * Adds a menu item that removes the numbers of all channels in the 'My Channels' list.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        // Clearing first leaves this entry as the only item the fragment adds to the menu.
        menu.clear();
        item = menu.add(R.string.SettingsRemoveAllChannelNumberMenuItem);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.SettingsRemoveChannelNumbersTitle);
                builder.setMessage(R.string.SettingsRemoveChannelNumbersDescription);
                builder.setPositiveButton(R.string.SettingsRemoveChannelNumbersButtonOK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // -1 is the "no number" value: getView shows a number only when it is 0 or
                        // more, so these fields become empty.
                        for (Channel channel : _myChannels) {
                            channel.setNumber(-1);
                        }
                        Bundle bundleRemoveChannelNumbers = new Bundle();
                        firebaseAnalytics.logEvent("channels_auto_renumbered", bundleRemoveChannelNumbers);
                        informObserversOfAllAdapters();
                    }
                });
                builder.setNegativeButton(R.string.SettingsRemoveChannelNumbersDialogButtonCancel, null);
                final AlertDialog dialog = builder.create();
                dialog.show();
                return true;
            }
        });
    }

    /**
     * Keeps its own observer set instead of BaseAdapter's, so every redraw goes through
     * informObservers. It holds the fragment's list by reference plus a filtered copy, and
     * getCount, getView and the headers all read the filtered copy.
     */
    private final class ChannelListAdapter extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer {
        private final Set<DataSetObserver> _observers = new HashSet<DataSetObserver>(2);
        private final ArrayList<Channel> _channelList;
        private final ArrayList<Channel> _filteredChannelList;
        private boolean _allowDragging;
        private boolean _alwaysShowNumbers;
        private String _channelNameFilter;
        /**
         * Section data is computed once in the constructor from the filtered list at that moment;
         * both arrays stay null when that list is empty.
         */
        protected String[] sectionsLetters;
        protected int[] sectionIndices;
        /**
         * Primary colour when checked and the default unchecked colour otherwise; non-gold rows
         * use it to undo a gold tint left on a recycled row.
         */
        private ColorStateList defaultCheckboxColours = new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_checked},
                new int[]{-android.R.attr.state_checked}
        }, new int[]{
                getResources().getColor(R.color.l_color_primary),
                getResources().getColor(R.color.checkbox_unchecked_default)
        });

        /**
         * The filter is still null here, so the filtered list starts as a full copy, and the
         * sections are derived from that full list.
         */
        public ChannelListAdapter(ArrayList<Channel> channelList) {
            _channelList = channelList;
            _filteredChannelList = new ArrayList<Channel>(_channelList.size());
            // update _filteredChannelList, based on channellist and
            // channelNameFilter, which currently is null
            filterWasUpdated();
            getSectionHeaderInit();
        }

        /**
         * A null or empty filter shows every channel again.
         */
        public void setChannelNameFilter(String filter) {
            _channelNameFilter = filter;
            filterWasUpdated();
        }

        public void setDraggingIsAllowed(boolean allowDragging) {
            _allowDragging = allowDragging;
            informObservers();
        }

        public void setAlwaysShowNumbers(boolean alwaysShowNumbers) {
            _alwaysShowNumbers = alwaysShowNumbers;
            informObservers();
        }

        /**
         * Case-insensitive substring match: the filter is lowercased with the default locale and
         * looked for in each channel's getNameLowerCase, so "Sport" matches any name whose
         * lowercase form contains "sport".
         */
        private void updateFilteredChannelList() {
            // update _filteredChannelList, based on _channelList
            // and the channel name filter
            _filteredChannelList.clear();
            if (_channelNameFilter == null || _channelNameFilter.length() == 0) {
                _filteredChannelList.addAll(_channelList);
            } else {
                final String channelNameFilter = _channelNameFilter.toLowerCase(Locale.getDefault());
                for (Channel c : _channelList) {
                    if (c.getNameLowerCase().contains(channelNameFilter)) {
                        _filteredChannelList.add(c);
                    }
                }
            }

        }

        private void filterWasUpdated() {
            // this will inform the observers
            updateFilteredChannelList();
            informObservers();
        }

        @Override
        public int getCount() {
            return _filteredChannelList.size();
        }

        @Override
        public Object getItem(int position) {
            return _filteredChannelList.get(position);
        }

        /**
         * Channel IDs serve as item IDs, which is what hasStableIds below relies on.
         */
        @Override
        public long getItemId(int position) {
            return _filteredChannelList.get(position).getID();
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        /**
         * Rows are recycled, so every property set for one branch (listeners, visibility, tint,
         * enabled state) is also reset in the other branch; otherwise a reused row would keep
         * another channel's state.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View root = convertView;
            if (root == null) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                root = inflater.inflate(R.layout.settings_add_channels_channel, parent, false);
            }
            CheckBox checkbox = (CheckBox) root.findViewById(R.id.Checkbox);
            ImageView logoView = (ImageView) root.findViewById(R.id.Logo);
            TextView channelNameView = (TextView) root.findViewById(R.id.Name);
            TextView tvForAndroidView = (TextView) root.findViewById(R.id.TVProForAndroid);
            final EditText channelNumberView = (EditText) root.findViewById(R.id.Number);
            ImageView draggerView = (ImageView) root.findViewById(R.id.Dragger);

            Channel channel = _filteredChannelList.get(position);
            Bitmap logo = channel.getLogo(getActivity());
            // first remove listener, to avoid unnecessary calls when recycling the view
            checkbox.setOnCheckedChangeListener(null);

            checkbox.setChecked(channel.isPreferred());

            // The checkbox and number listeners are shared by all rows and find their channel only
            // through the view tag, so the tag must be reset on each binding.
            checkbox.setTag(channel);
            // listen to changes to update the preferred channels
            checkbox.setOnCheckedChangeListener(_checkboxListener);
            draggerView.setVisibility(_allowDragging ? View.VISIBLE : View.GONE);
            // In the All tab a number field shows only for ticked channels; the My adapter always
            // shows it.
            channelNumberView.setVisibility(_alwaysShowNumbers || channel.isPreferred() ? View.VISIBLE : View.GONE);

            channelNumberView.setTag(channel);
            channelNumberView.setOnFocusChangeListener(_numberListener);
            // Any negative number shows as an empty field.
            channelNumberView.setText(channel.getNumber() >= 0 ? Integer.toString(channel.getNumber()) : "");

            // if the main tv is set, we don't allow the user to edit channel numbers
            if (tvConfigured) {
                channelNumberView.setEnabled(false);
                channelNumberView.setFocusable(false);
                channelNumberView.setFocusableInTouchMode(false);
                // Removing the focus listener means a locked field can never write a number back
                // to its channel.
                channelNumberView.setOnFocusChangeListener(null);
            } else {
                channelNumberView.setEnabled(true);
                channelNumberView.setFocusable(true);
                channelNumberView.setFocusableInTouchMode(true);
            }

            draggerView.setVisibility(_allowDragging == true ? View.VISIBLE : View.GONE);
            channelNameView.setText(channel.getName());
            // Channels without a logo bitmap get a placeholder image.
            if (logo != null) {
                logoView.setImageBitmap(logo);
            } else {
                logoView.setImageBitmap(channel.getLogoPlaceholder(getActivity()));
            }

            // Only channels of type "gold" get the special tint and the extra label; everything
            // else goes through the default branch.
            if (channel.getType() != null && channel.getType().equals("gold")) {
                // in case of a tvpro gold channel, set hue of checkbox
                // to something different and add the tvpro for android text to the ui
                CompoundButtonCompat.setButtonTintList(checkbox, ColorStateList.valueOf(getResources().getColor(R.color.tvpro_for_android)));
                tvForAndroidView.setVisibility(View.VISIBLE);

                // without an active subscription, open the subscription screen on click
                if (!SubscriptionManager.getInstance().isGoldActive()) {
                    tvForAndroidView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(getActivity(), SubscriptionActivity.class);
                            // The extra "LaunchFrom" is added only when no gold subscription is
                            // active and the device is not a Kindle Fire.
                            intent.putExtra("PREF_FRAG_SCREEN_ID", 115);
                            if (!SubscriptionManager.getInstance().isGoldActive() && !TVProMiscUtil.isKindleFire()) {
                                intent.putExtra("LaunchFrom", 99999);
                            }
                            startActivity(intent);
                        }
                    });
                }
            } else {
                // set hue of checkboxes to default
                CompoundButtonCompat.setButtonTintList(checkbox, defaultCheckboxColours);
                tvForAndroidView.setVisibility(View.GONE);
            }

            return root;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isEmpty() {
            return getCount() == 0;
        }

        /**
         * Observers sit in a set, so registering the same observer twice still gives one onChanged
         * call per notification.
         */
        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            _observers.add(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            _observers.remove(observer);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        /**
         * Only notifies; it does not rebuild the filtered list, so changes in list membership need
         * updateChannelList.
         */
        public void informObservers() {
            for (DataSetObserver observer : _observers) {
                observer.onChanged();
            }
        }

        /**
         * Use this after the backing list itself has been changed (reload, drag), so the filtered
         * copy follows it before the observers redraw.
         */
        public void updateChannelList() {
            // this will inform the observers
            updateFilteredChannelList();
            informObservers();
        }

        @Override
        public Object[] getSections() {
            return sectionsLetters;
        }

        /**
         * Out-of-range sections are clamped. With starts [0, 5, 9], section 7 maps to the last
         * section and returns 9, and section -1 returns 0.
         */
        @Override
        public int getPositionForSection(int section) {
            if (section >= sectionIndices.length) {
                section = sectionIndices.length - 1;
            } else if (section < 0) {
                section = 0;
            }
            return sectionIndices[section];

        }

        /**
         * Finds the first section that starts after the position and returns the section before
         * it. With starts [0, 5, 9]: position 0 gives 0, position 6 stops at 9 and gives 1, and
         * position 12 matches none and gives 2.
         */
        @Override
        public int getSectionForPosition(int position) {
            for (int i = 0; i < sectionIndices.length; i++) {
                if (position < sectionIndices[i]) {
                    return i - 1;
                }
            }
            return sectionIndices.length - 1;
        }

        /**
         * Records where each run of equal group IDs starts. Group IDs [1, 1, 2, 2, 2, 1] give
         * starts [0, 2, 5], so a group that comes back later in the list becomes a separate
         * section.
         */
        public void getSectionHeaderInit() {
            List<Integer> temporaryIndexerItems = new ArrayList<Integer>();
            if (!_filteredChannelList.isEmpty()) {
                int currentGroupID = _filteredChannelList.get(0).getGroupID();
                temporaryIndexerItems.add(0);
                for (int i = 1; i < _filteredChannelList.size(); i++) {
                    if (_filteredChannelList.get(i).getGroupID() != currentGroupID) {
                        currentGroupID = _filteredChannelList.get(i).getGroupID();
                        temporaryIndexerItems.add(i);
                    }
                }
                sectionIndices = new int[temporaryIndexerItems.size()];
                for (int i = 0; i < temporaryIndexerItems.size(); i++) {
                    sectionIndices[i] = temporaryIndexerItems.get(i);
                }
                getStartingLetters();
            }
        }

        /**
         * Section labels are the group IDs as decimal text, one per section start; the example
         * above gives "1", "2", "1".
         */
        private void getStartingLetters() {
            String[] temporarySectionsItems = new String[sectionIndices.length];
            for (int i = 0; i < sectionIndices.length; i++) {
                temporarySectionsItems[i] = Integer.toString(_filteredChannelList.get(sectionIndices[i]).getGroupID());
            }
            sectionsLetters = temporarySectionsItems;
        }

        /**
         * The header title comes from the channel's group title. When that title is missing, a
         * background thread looks up the channel's show provider, has FetchSendersInfo fill in the
         * title, and posts the result back to the header.
         */
        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            HeaderViewHolder holder;
            if (convertView == null) {
                holder = new HeaderViewHolder();
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                convertView = inflater.inflate(R.layout.tvpro_sticky_list_header, parent, false);
                holder.headerTitle = (TextView) convertView.findViewById(R.id.list_sticky_header);
                convertView.setTag(holder);
            } else {
                holder = (HeaderViewHolder) convertView.getTag();
            }

            final Channel channel = _filteredChannelList.get(position);
            if (channel != null) {
                // The channel is stored on the title view so the later background result can check
                // that the recycled header still belongs to this channel.
                holder.headerTitle.setTag(R.id.list_sticky_header, channel);
                if (channel.get_groupTitle() != null && !channel.get_groupTitle().isEmpty()) {
                    holder.headerTitle.setText(channel.get_groupTitle());
                } else {
                    holder.headerTitle.setText("");
                    final TextView headerTitle = holder.headerTitle;
                    // look up the group title in the background
                    Thread getSenderGroupThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Runs off the main thread, since it does a database lookup and then
                            // fetches the group title.
                            ShowProvider showProvider = TVProDBUtil.findShowProviderByID(getActivity(), channel.getID());
                            if (showProvider != null) {
                                FetchSendersInfo.getInstance().getSenderGroupTitle(showProvider, getActivity(), channel);
                                // post runs the update on the view's UI thread; the tag check
                                // drops the result if the header was rebound to another channel in
                                // the meantime.
                                headerTitle.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        String title = channel.get_groupTitle();
                                        if (headerTitle.getTag(R.id.list_sticky_header) == channel && title != null && !title.isEmpty()) {
                                            headerTitle.setText(title);
                                        }
                                    }
                                });
                            }
                        }
                    });
                    getSenderGroupThread.start();

                }
            }
            return convertView;
        }

        /**
         * The group ID is the header key; adjacent rows with the same ID share one sticky header.
         */
        @Override
        public long getHeaderId(int position) {
            return _filteredChannelList.get(position).getGroupID();
        }

        /**
         * Gold channels without an active subscription open the subscription screen and are
         * unticked again. Any other change is logged, updates the preferred list and _newChannels,
         * and is persisted before both tabs are redrawn, so number visibility and checkbox state
         * stay in step across the tabs.
         */
        private CompoundButton.OnCheckedChangeListener _checkboxListener = new CompoundButton.OnCheckedChangeListener() {
            /* Monitor the checkbox for changes (to refresh channels) */
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // mark channels as added/removed and update our local copy of
                // preferred channels.

                // gold channels without an active subscription open the subscription screen
                final Channel channel = (Channel) buttonView.getTag();
                if (channel.getType() != null && channel.getType().equals("gold") && !SubscriptionManager.getInstance().isGoldActive()) {
                    Intent intent = new Intent(getActivity(), SubscriptionActivity.class);
                    intent.putExtra("PREF_FRAG_SCREEN_ID", 115);
                    if (!SubscriptionManager.getInstance().isGoldActive() && !TVProMiscUtil.isKindleFire()) {
                        intent.putExtra("LaunchFrom", 99999);
                    }
                    startActivity(intent);
                    buttonView.setChecked(false);
                } else {
                    // add to event bundle for firebase
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, channel.getName());
                    if (isChecked) {
                        // firebase
                        if (firebaseAnalytics != null) {
                            firebaseAnalytics.logEvent("channel_add", bundle);
                        }
                        // Appending puts a newly ticked channel at the end of the My list the next
                        // time that tab opens.
                        _userPreferredChannels.add(channel);
                        // Keyed by ID, so ticking the same channel again keeps one entry, and
                        // unticking removes it, so onDestroyView loads shows only for channels
                        // still ticked.
                        _newChannels.put(channel.getID(), channel);
                    } else {
                        // firebase
                        if (firebaseAnalytics != null) {
                            firebaseAnalytics.logEvent("channel_remove", bundle);
                        }
                        _userPreferredChannels.remove(channel);
                        _newChannels.remove(channel.getID());
                    }
                    // write and inform, in that order
                    writeUserPreferredChannels();
                    informObserversOfAllAdapters();
                }
            }
        };

        /**
         * Acts when a number field loses focus. "12" sets 12 and logs a renumber event, an empty
         * field sets -1 so the number is cleared, and text that cannot be parsed also sets -1 but
         * returns without logging.
         */
        private View.OnFocusChangeListener _numberListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    return;
                }
                TextView numberField = (TextView) view;
                Channel channel = (Channel) view.getTag();
                // -1 means "no number", which is also what getView treats as empty.
                final int MNONSENSE = -1;

                CharSequence text = numberField.getText();
                int number = MNONSENSE;
                if (text.length() > 0) {
                    try {
                        number = Integer.parseInt(text.toString());
                    } catch (NumberFormatException ex) {
                        channel.setNumber(MNONSENSE);
                        return;
                    }

                    // log the renumbering for firebase
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, channel.getName());
                    firebaseAnalytics.logEvent("channel_renumbered", bundle);
                }

                channel.setNumber(number);
            }
        };
    }

    /**
     * Caches the header's title view in the convertView tag, so recycled headers skip
     * findViewById.
     */
    private final class HeaderViewHolder {
        public TextView headerTitle;
    }
}

/*
 * Lets the user switch TV discovery on or off, shows the TVs currently found on the network, and
 * keeps a second list of the user's own TVs. Discovered devices come from Manager into
 * DeviceListAdapter. Each refresh moves any device whose UUID is in Settings' my-devices set over
 * to InternalDeviceListAdapter. Tapping a found TV checks its authorization on a background
 * thread, and on success stores it in Settings and requests a backup. Manager calls back here
 * while the fragment is resumed, for PIN prompts, status messages and channel data. onCreateView
 * must run first, because it creates the handler and views every other method relies on.
 */
package de.galvirix.tvproapp.tvpro.fragments.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.galvirix.ssdp.Service;
import de.galvirix.subscription.SubscriptionManager;
import de.galvirix.tv.control.DeviceDriver;
import de.galvirix.tv.control.Manager;
import de.galvirix.tv.control.SSDPDeviceDriver;
import de.galvirix.tvproapp.Settings;
import de.galvirix.tvproapp.tvpro.R;
import de.galvirix.tvproapp.tvpro.TVProBaseActivity;
import de.galvirix.tvproapp.tvpro.TVProMainActivity;
import de.galvirix.tvproapp.tvpro.TVProPrefFragActivity;
import de.galvirix.tvproapp.tvpro.TVProPreferenceActivity;
import de.galvirix.tvproapp.tvpro.customviews.dialog.CustomPairTVDialog;
import de.galvirix.tvproapp.tvpro.items.Channel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class SelectTVFragment extends Fragment implements Manager.Callback {

    /**
     * Holds at most one PIN dialog. openPinPrompt dismisses the current one before creating
     * another and clears the field on close.
     */
    private CustomPairTVDialog pairDialog;

    private Switch uiMainSwitch;
    private TextView uiDescriptionText;

    private LinearLayout uiSearchingSubview;
    private ListView uiFoundDevicesList;
    private ListView myDevicesList;

    /**
     * Created in onCreateView with the no-argument constructor, so it is bound to the thread that
     * ran onCreateView. Background threads post all view and dialog work through it, and it is
     * null before onCreateView.
     */
    private Handler mainThreadHandler;

    private DeviceListAdapter tvListAdapter;
    private InternalDeviceListAdapter myListAdapter;

    /**
     * The device last tapped in the found list. openPinPrompt and dataAvailable act on it, so it
     * stays null until the first tap.
     */
    private DeviceDriver deviceDriver;

    /**
     * The pending delayed activation from turnSearchOn, kept so turnSearchOff can cancel it if the
     * switch goes off within the delay.
     */
    private Runnable searchActivation;

    /**
     * Builds the click handler for the found-devices list. A row's tag decides the action: a
     * DeviceDriver starts an authorization check, a Runnable is run in place, and no tag does
     * nothing. Each tapped row is highlighted for 500 ms, and the unhighlight is posted through
     * the handler.
     */
    public AdapterView.OnItemClickListener getListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, final View view, int i, long l) {
                view.setSelected(true);
                mainThreadHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.setSelected(false);
                    }
                }, 500);

                Object tagObject = view.getTag();
                if (tagObject == null) {
                    return;
                }

                if (tagObject instanceof DeviceDriver) {
                    final DeviceDriver device = (DeviceDriver) tagObject;
                    // The field is set before the check starts, so Manager callbacks such as
                    // openPinPrompt, which may fire during pairing, refer to this device.
                    deviceDriver = device;

                    Runnable authCheck = new Runnable() {
                        @Override
                        public void run() {
                            // getAuthStatus can throw IOException, which is why this runs on its
                            // own thread. Both an exception and a null status show the same I/O
                            // error dialog, through showDialog, which posts to the main thread.
                            try {
                                // Reads the local device captured above, not the field.
                                DeviceDriver.AuthStatus authStatus = device.getAuthStatus();
                                if (authStatus == null) {
                                    showDialog(R.string.SettingsZapWithTVProIOErrorTitle, R.string.SettingsZapWithTVProIOErrorDesc);
                                    return;
                                }
                                switch (authStatus) {
                                    case Granted:
                                        // Only Granted persists the device. Asked, Denied and
                                        // Undecided just show a dialog explaining the state.
                                        updateSelectedDevice(device);
                                        break;
                                    case Asked:
                                        showDialog(R.string.SettingsZapWithTVProAuthNeededTitle, R.string.SettingsZapWithTVProAutNeedeDesc);
                                        break;
                                    case Denied:
                                        showDialog(R.string.SettingsZapWithTVProAuthDeniedTitle, R.string.SettingsZapWithTVProAuthDeniedDesc);
                                        break;
                                    case Undecided:
                                        showDialog(R.string.SettingsZapWithTVProAuthFailedTitle, R.string.SettingsZapWithTVProAuthFailedDesc);
                                        break;
                                }
                            } catch (IOException e) {
                                showDialog(R.string.SettingsZapWithTVProIOErrorTitle, R.string.SettingsZapWithTVProIOErrorDesc);
                            }
                        }
                    };

                    // Für diesen Auth Check starte einen Async Thread
                    new Thread(authCheck).start();
                } else if (tagObject instanceof Runnable) {
                    // The click listener runs on the UI thread, so a Runnable tag also runs there.
                    Runnable run = (Runnable) tagObject;
                    run.run();
                }
            }
        };
    }

    /**
     * Builds the click handler for the my-devices list, with the work posted to the main thread.
     * If a main TV UUID is stored and differs from the tapped device, the tapped one becomes the
     * selected TV. Otherwise the channel configuration screen opens for it. Example: main is A,
     * tapping B selects B; tapping A, or tapping anything when no main is stored, opens
     * ConfiTVChannelsFragment with "uuid" set to that device's UUID.
     */
    public AdapterView.OnItemClickListener getDeviceClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, final View view, int i, long l) {
                final Object tagObject = view.getTag();

                if (tagObject == null) {
                    return;
                }

                if (tagObject instanceof DeviceDriver) {
                    SelectTVFragment.this.mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (tagObject instanceof SSDPDeviceDriver) {
                                if(Settings.getSharedInstance(null).getMainTVUUID() != null && !Settings.getSharedInstance(null).getMainTVUUID().equals(((SSDPDeviceDriver) tagObject).getUUID())) {
                                    Settings.getSharedInstance(null).setSelectedTVuuid(((SSDPDeviceDriver) tagObject).getUUID());
                                    SubscriptionManager.requestBackup(TVProMainActivity.context);
                                    myListAdapter.notifyDataSetChanged();
                                }
                                else {
                                    // Go to Channel Selection
                                    Bundle bundle = new Bundle();
                                    bundle.putString("uuid",((SSDPDeviceDriver) tagObject).getUUID());
                                    ConfiTVChannelsFragment fragment = new ConfiTVChannelsFragment();
                                    fragment.setArguments(bundle);
                                    // The two host activity types navigate differently. Under any
                                    // other activity the tap opens nothing.
                                    if(getActivity() instanceof TVProPrefFragActivity )
                                        ((TVProPrefFragActivity)getActivity()).replaceContentFortransaction(fragment, 0,0);
                                    else if(getActivity() instanceof TVProPreferenceActivity )
                                        ((TVProPreferenceActivity)getActivity()).setTVFrag(fragment);
                                }
                            }
                            // Runs for every DeviceDriver tag, whichever branch ran above, so
                            // my-devices are moved out of the found list again and the list
                            // redraws.
                            tvListAdapter.informObservers();
                        }
                    });
                }
            }
        };
    }


    /**
     * Maps Manager status codes 1 to 6 to explanatory dialogs, and ignores any other code. Codes 3
     * and 4 share a title but differ in message: 4 reports a failed command.
     */
    @Override
    public void messageDispatch(int dispatchtype) {
        if (dispatchtype == 1) {
            showDialog(R.string.SettingsZapWithTVProAuthDeniedTitle, R.string.SettingsZapWithTVProAuthDeniedDesc);
        } else if (dispatchtype == 2) {
            showDialog(R.string.SettingsZapWithTVProAuthNeededTitle, R.string.SettingsZapWithTVProAutNeedeDesc);
        } else if (dispatchtype == 3) {
            showDialog(R.string.SettingsZapWithTVProAuthFailedTitle, R.string.SettingsZapWithTVProAuthFailedDesc);
        } else if (dispatchtype == 4) {
            showDialog(R.string.SettingsZapWithTVProAuthFailedTitle, R.string.SettingsZapWithTVProCommandFail);
        } else if (dispatchtype == 5) {
            showDialog(R.string.SettingsZapWithTVProTVNoChannel, R.string.SettingsZapWithTVProNOTVChannel);
        } else if (dispatchtype == 6) {
            showDialog(R.string.SettingsZapWithTVProIOErrorTitle, R.string.SettingsZapWithTVProIOErrorDesc);
        }
    }

    ;

    /**
     * With open true, any existing PIN dialog is replaced by a new one for the last tapped device.
     * Nothing is shown if no device was tapped yet. With open false, the device is persisted
     * through updateSelectedDevice, as a granted check would, before the dialog is dismissed.
     */
    @Override
    public void openPinPrompt(boolean open) {
        if (open) {
            if (pairDialog != null) {
                pairDialog.dismiss();
                pairDialog = null;
            }

            if (deviceDriver != null) {
                this.pairDialog = new CustomPairTVDialog();
                this.pairDialog.show(getFragmentManager(), "");
                // The device callback is attached after show, so the dialog receives the same
                // driver the fragment holds.
                this.pairDialog.setDeviceCallBack(deviceDriver);
            }
        } else if (!open) {
            updateSelectedDevice(this.deviceDriver);

            if (pairDialog != null) {
                pairDialog.dismiss();
                pairDialog = null;
            }
        }
    }

    /**
     * Reads the app's non-virtual channels and asks the last tapped device to map them to its own
     * channel numbers. The result goes into the shared static Channel.mapping and is saved under
     * the device UUID. A null or empty result is saved as null, and a backup is requested either
     * way. If the driver throws, the exception is only printed, and neither Channel.mapping nor
     * Settings is changed.
     */
    @Override
    public void dataAvailable() {

        List<Channel> aggregatedChannels = Channel.getAllNonVirtualChannels(getActivity());

        // try to map the channels to the TV
        try {
            Channel.mapping = this.deviceDriver.mapChannelNumbers(aggregatedChannels);
            if (Channel.mapping != null && !Channel.mapping.isEmpty()) {
                Settings.getSharedInstance(null).saveChannelMapping(deviceDriver.getUUID(),Channel.mapping);
                SubscriptionManager.requestBackup(TVProMainActivity.context);

            }
            else {
                if( Channel.mapping == null || Channel.mapping.isEmpty()) {
                    Settings.getSharedInstance(null).saveChannelMapping(deviceDriver.getUUID(), null);
                    SubscriptionManager.requestBackup(TVProMainActivity.context);
                }
            }

        } catch (DeviceDriver.NotAuthorizedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows the searching view and hides the found list at once, and only starts discovery and
     * stores the enabled flag a second later. DeviceListAdapter.updateUI later swaps the views
     * when devices exist.
     */
    private void turnSearchOn() {
        this.uiSearchingSubview.setVisibility(View.VISIBLE);
        this.uiFoundDevicesList.setVisibility(View.GONE);

        // Führe dies nach 1 Sekunde aus
        final Handler h = mainThreadHandler;
        searchActivation = new Runnable() {
            public void run() {
                Manager.getSharedInstance().setActive(true);
                Settings.getSharedInstance(null).setTVFeatureEnabled(true);
            }
        };
        h.postDelayed(searchActivation, 1000);
    }

    /**
     * Cancels a still-pending activation before turning discovery off, so a quick on-then-off does
     * not leave the Manager active. The my-devices list is not hidden here.
     */
    private void turnSearchOff() {
        mainThreadHandler.removeCallbacks(searchActivation);
        Manager.getSharedInstance().setActive(false);
        Settings.getSharedInstance(null).setTVFeatureEnabled(false);
        this.uiSearchingSubview.setVisibility(View.GONE);
        this.uiFoundDevicesList.setVisibility(View.GONE);
    }

    /**
     * May be called from the auth thread or from a Manager callback. All Settings writes and list
     * updates are posted to the main thread. For SSDP devices it records the UUID in my-devices,
     * plus its location URL and service type, marks it selected and requests a backup.
     * informObservers then moves the device from the found list into the my-devices list.
     */
    private void updateSelectedDevice(final DeviceDriver device) {

        final Settings settings = Settings.getSharedInstance(null);
        SelectTVFragment.this.mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // Speichere UUID, Geräte-URL und Service-Typ des ausgewählten Geräts
                if (device instanceof SSDPDeviceDriver) {
                    Service service = ((SSDPDeviceDriver) device).getService();
                    settings.addToMyDevice(device.getUUID());
                    settings.setTVDeviceURL(device.getUUID(), service.getLocation().toString());
                    settings.setTVServiceType(device.getUUID(), service.getServiceTypeURI());
                    settings.setSelectedTVuuid(device.getUUID());
                    SubscriptionManager.requestBackup(TVProMainActivity.context);
                }
                tvListAdapter.informObservers();

                if (device.canMapChannelNumbers()) {
                    // Fetching the channel mapping talks to the device, so it runs on a new thread
                    // rather than the main thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            device.fetchChannelMapping();
                        }
                    }).start();
                }
            }
        });
    }

    /**
     * Can be called from any thread. The builder is prepared on the caller's thread, and only
     * create and show are posted to the main thread. It returns quietly once the fragment has no
     * activity, for example when an auth thread finishes after the user has left.
     */
    private void showDialog(int title, int message) {
        if (getActivity() == null) {
            return;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.SettingsZapWithTVProDialogButtonOK, null);
        this.mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                builder.create().show();
            }
        });
    }

    /**
     * Order matters here. The handler and views are assigned before the switch is set, because
     * setting it can run turnSearchOn. Both adapter constructors read uiMainSwitch.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        TVProBaseActivity.trackScreen("start/prefs/addChannels/selectSelectTV");

        this.mainThreadHandler = new Handler();

        View view = inflater.inflate(R.layout.settings_select_tv, container, false);

        this.uiMainSwitch = (Switch) view.findViewById(R.id.MainSwitch);
        this.uiDescriptionText = (TextView) view.findViewById(R.id.DescriptionText);
        this.uiSearchingSubview = (LinearLayout) view.findViewById(R.id.SearchingSubView);
        this.uiFoundDevicesList = (ListView) view.findViewById(R.id.foundDeviceList);
        this.myDevicesList = (ListView) view.findViewById(R.id.myDeviceList);

        this.uiSearchingSubview.setVisibility(View.GONE);
        this.uiFoundDevicesList.setVisibility(View.GONE);
        this.myDevicesList.setVisibility(View.GONE);

        this.uiDescriptionText.setText(R.string.SettingsZapWithTVProDescription);
        this.uiMainSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    turnSearchOn();
                } else {
                    turnSearchOff();
                }
            }
        });
        this.uiMainSwitch.setEnabled(true);
        // If this changes the switch's checked state, the listener above runs immediately, which
        // is why it is registered first.
        this.uiMainSwitch.setChecked(Settings.getSharedInstance(null).tvFeatureIsEnabled());

        // Mache zur Fertigstellung die Liste klickbar
        this.uiFoundDevicesList.setOnItemClickListener(getListener());
        this.myDevicesList.setOnItemClickListener(getDeviceClickListener());

        // myListAdapter must exist before DeviceListAdapter is constructed, because that
        // constructor calls informObservers, which adds matching devices to myListAdapter.
        this.myListAdapter = new InternalDeviceListAdapter();
        this.tvListAdapter = new DeviceListAdapter();
        this.uiFoundDevicesList.setAdapter(this.tvListAdapter);
        this.myDevicesList.setAdapter(this.myListAdapter);

        // Subscribes the found-devices adapter to availability changes. onDestroyView removes it,
        // so the adapter does not outlive its views.
        Manager.getSharedInstance().addEventListener(this.tvListAdapter);
        return view;
    }

    @Override
    public void onResume() {
        // This fragment is Manager's callback only between onResume and onPause. PIN prompts and
        // messages from other times are not routed here.
        Manager.getSharedInstance().setCallBack(this);
        super.onResume();
    }

    @Override
    public void onPause() {
        Manager.getSharedInstance().setCallBack(null);
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Requests a backup each time the fragment stops, which catches selection changes made on
        // this screen.
        SubscriptionManager.requestBackup(getContext());
    }

    @Override
    public void onDestroyView() {
        Manager.getSharedInstance().removeEventListener(this.tvListAdapter);
        super.onDestroyView();
    }


    /**
     * Compares the channel count reported by the TV with the app's local channel list, and offers
     * to open AddChannelsFragment if the TV has more. Example: channels = 120 with 100 local
     * channels formats the message with "20". A count equal to or below the local size shows
     * nothing. runOnUiThread lets this be called from a background thread.
     */
    public void channelsFound(int channels) {
        final List<Channel> chanlist = Channel.getChannels(getActivity());
        if (channels > chanlist.size()) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(
                    getActivity());
            builder.setTitle(R.string.SettingsZapWithTVProMoreTVChannels);
            builder.setMessage(String.format(getResources().getString(R.string.SettingsZapWithTVProMoreChannels), Integer.toString(channels - chanlist.size())));
            builder.setNegativeButton(R.string.SettingsRemoveChannelNumbersDialogButtonCancel,
                    null);
            builder.setPositiveButton(R.string.JumpShowNotFoundAlertOKButton,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if(getActivity() instanceof TVProPrefFragActivity)
                                ((TVProPrefFragActivity) getActivity()).replaceContentFortransaction(new AddChannelsFragment(), 0, 0);
                            else if(getActivity()instanceof TVProPreferenceActivity )
                                ((TVProPreferenceActivity) getActivity()).setTVFrag(new AddChannelsFragment());
                        }
                    });
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    builder.create().show();
                }
            });
        }
    }


    /**
     * A ListAdapter written by hand over Manager's available devices, which also listens for
     * Manager's availability events. Its list is taken when the adapter is created and replaced on
     * each change event. ListView observers are kept in a set, and informObservers notifies them
     * directly.
     */
    private final class DeviceListAdapter implements ListAdapter, Manager.EventListener {
        private final Set<DataSetObserver> observers = new HashSet<DataSetObserver>(4);
        private List<DeviceDriver> devices = Manager.getSharedInstance().getAvailableDevices();


        public DeviceListAdapter() {
            LayoutInflater inflater = LayoutInflater.from(SelectTVFragment.this.getActivity());
            View dummyView = inflater.inflate(R.layout.settings_select_tv_tv, null);
            TextView dummyText = (TextView) dummyView.findViewById(R.id.DeviceName);

            this.updateUI();
            this.informObservers();
        }

        /**
         * Does nothing while the switch is off, so the hidden state set by turnSearchOff stays.
         * Otherwise the found list is shown when it has entries, and the searching view is shown
         * when it is empty.
         */
        public void updateUI() {
            if (!SelectTVFragment.this.uiMainSwitch.isChecked()) {
                return;
            }

            if (devices.size() > 0) {
                SelectTVFragment.this.uiSearchingSubview.setVisibility(View.GONE);
                SelectTVFragment.this.uiFoundDevicesList.setVisibility(View.VISIBLE);
            } else {
                SelectTVFragment.this.uiSearchingSubview.setVisibility(View.VISIBLE);
                SelectTVFragment.this.uiFoundDevicesList.setVisibility(View.GONE);
            }
        }

        /**
         * Moves my-devices out of the found list before notifying, so the ListView never draws a
         * device that belongs in the other list.
         */
        public void informObservers() {
            this.updateNotifyInternal();
            for (DataSetObserver observer : this.observers) {
                observer.onChanged();
            }
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            this.observers.add(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            this.observers.remove(observer);
        }

        @Override
        public int getCount() {
            return this.devices.size();
        }

        @Override
        public Object getItem(int i) {
            return this.devices.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = LayoutInflater.from(SelectTVFragment.this.getActivity()).inflate(R.layout.settings_select_tv_tv, viewGroup, false);
            }

            TextView textField = (TextView) view.findViewById(R.id.DeviceName);
            ImageView imageCheckMark = (ImageView) view.findViewById(R.id.CheckMark);
            TextView textField2 = (TextView) view.findViewById(R.id.DeviceMore);
            DeviceDriver device = this.devices.get(i);
            // The model name comes from the SSDP service description, so each entry is cast to
            // SSDPDeviceDriver.
            String deviceModelName = ((SSDPDeviceDriver) device).getService().getDescription().getModelName();
            String deviceName = device.getDisplayName();
            // Fixed at false, so the check mark stays invisible in the found list. Selection is
            // only marked in the my-devices list.
            boolean isSelected = false;

            textField.setText(deviceName);
            textField2.setText(deviceModelName);
            imageCheckMark.setVisibility((isSelected) ? View.VISIBLE : View.INVISIBLE);

            // getListener reads this tag to find the tapped device.
            view.setTag(device);
            return view;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int i) {
            return 0;
        }

        @Override
        public boolean isEmpty() {
            return this.getCount() == 0;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int i) {
            return true;
        }

        /**
         * Posts to the main thread, so replacing the list and changing view visibility happen on
         * the thread that owns the views.
         */
        @Override
        public void avaiableTVDevicesDidChange() {
            SelectTVFragment.this.mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    DeviceListAdapter.this.devices = Manager.getSharedInstance().getAvailableDevices();

                    DeviceListAdapter.this.updateUI();
                    DeviceListAdapter.this.informObservers();
                }
            });
        }

        /**
         * Iterates over a copy because matching drivers are removed from devices inside the loop.
         * Example: found [A, B, C] with my-devices {B}: B is offered to myListAdapter and removed,
         * leaving [A, C]. myListAdapter is notified only when B was newly added, not when its UUID
         * was already listed.
         */
        private void updateNotifyInternal() {
            Set<String> localMyDevices = Settings.getSharedInstance(null).getMyDevices();

            CopyOnWriteArrayList<DeviceDriver> list = new CopyOnWriteArrayList<DeviceDriver>();
            list.addAll(devices);
            for (DeviceDriver driver : list)
                for (String uuid : localMyDevices) {
                    if (uuid.equals(driver.getUUID())) {
                        boolean isAdded = myListAdapter.add(driver);
                        devices.remove(driver);
                        if (isAdded)
                            myListAdapter.notifyDataSetChanged();
                    }
                }
        }
    }

    /**
     * Holds the user's own devices, which updateNotifyInternal adds one at a time, with UUIDs kept
     * unique by add.
     */
    private final class InternalDeviceListAdapter extends BaseAdapter {

        private final Set<DataSetObserver> observers = new HashSet<DataSetObserver>(4);
        private ArrayList<DeviceDriver> devices = new ArrayList<>();

        public InternalDeviceListAdapter() {
            this.updateUI();
        }

        /**
         * Like the found-list version, this is a no-op while the switch is off. Otherwise the list
         * is visible only when it has at least one device.
         */
        public void updateUI() {
            if (!SelectTVFragment.this.uiMainSwitch.isChecked()) {
                return;
            }

            if (devices.size() > 0) {
                SelectTVFragment.this.myDevicesList.setVisibility(View.VISIBLE);
            } else {
                SelectTVFragment.this.myDevicesList.setVisibility(View.GONE);
            }
        }

        /**
         * Refreshes the list's visibility before the base class notifies the ListView, so a newly
         * added first device also makes the list appear.
         */
        @Override
        public void notifyDataSetChanged() {
            this.updateUI();
            super.notifyDataSetChanged();
        }

        public ArrayList<DeviceDriver> getDevices() {
            return devices;
        }

        /**
         * Scans every entry and refuses a driver whose UUID is already present, so the return
         * value reports whether the list actually grew. It is synchronized so concurrent adds
         * cannot both pass the scan and insert the same UUID twice.
         */
        public synchronized boolean add(DeviceDriver deviceDriver) {
            boolean added = true;
            for (DeviceDriver driver : this.devices)
                if (driver.getUUID().equals(deviceDriver.getUUID()))
                    added = false;
            if (added) {
                this.devices.add(deviceDriver);
                return true;
            } else {
                return false;
            }
        }

        @Override
        public int getCount() {
            return this.devices.size();
        }

        @Override
        public Object getItem(int i) {
            return this.devices.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = LayoutInflater.from(SelectTVFragment.this.getActivity()).inflate(R.layout.settings_selected_tv_tv, viewGroup, false);
            }

            TextView textField = (TextView) view.findViewById(R.id.DeviceName);
            ImageView imageCheckMark = (ImageView) view.findViewById(R.id.CheckMark);
            TextView textField2 = (TextView) view.findViewById(R.id.DeviceMore);
            DeviceDriver device = this.devices.get(i);
            String deviceModelName = ((SSDPDeviceDriver) device).getService().getDescription().getModelName();
            String deviceName = device.getDisplayName();
            String deviceUDID = device.getUUID();
            boolean isSelected = false;
            // The check mark shows only on the device whose UUID equals the stored main TV UUID. A
            // null or empty main UUID marks no row.
            String mainSettingsUUID = Settings.getSharedInstance(null).getMainTVUUID();
            if (mainSettingsUUID != null && !mainSettingsUUID.isEmpty() &&
                    deviceUDID.equals(mainSettingsUUID))
                isSelected = true;

            textField.setText(deviceName);
            textField2.setText(deviceModelName);
            imageCheckMark.setVisibility((isSelected) ? View.VISIBLE : View.INVISIBLE);

            // getDeviceClickListener reads this tag to find the tapped device.
            view.setTag(device);
            return view;
        }
    }
}

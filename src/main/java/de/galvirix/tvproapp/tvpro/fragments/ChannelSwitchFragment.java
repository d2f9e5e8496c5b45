/*
 * Shows a list with one row for each configured channel that has a current show, pairing that show
 * with the next one, and lets a tapped row switch the main TV to that channel while three buttons
 * send volume commands. onResume registers the fragment as the Manager callback, fills the list
 * through refreshLists and starts a timer that repeats refreshLists on the main thread every five
 * seconds, and onPause cancels that timer. Channel switches run in AsyncChannelSwitch and volume
 * commands run on a plain thread, and both look up the device by the main TV UUID stored in
 * Settings. Both actions require an active gold subscription and open the subscription screen
 * otherwise. Device messages arrive through messageDispatch and are shown one dialog at a time.
 */
package de.galvirix.tvproapp.tvpro.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.firebase.analytics.FirebaseAnalytics;

import de.galvirix.subscription.SubscriptionActivity;
import de.galvirix.subscription.SubscriptionManager;
import de.galvirix.tv.control.DeviceDriver;
import de.galvirix.tv.control.Manager;
import de.galvirix.tv.control.util.TVChannel;
import de.galvirix.tvproapp.Settings;
import de.galvirix.tvproapp.tvpro.R;
import de.galvirix.tvproapp.tvpro.TVProBaseActivity;
import de.galvirix.tvproapp.tvpro.TVProMainActivity;
import de.galvirix.tvproapp.tvpro.TVProPrefFragActivity;
import de.galvirix.tvproapp.tvpro.adapters.LiveRatingAdapter;
import de.galvirix.tvproapp.tvpro.contracts.OnFragmentAttachedListenerInt;
import de.galvirix.tvproapp.tvpro.fragments.util.TVProFragmentsUtil;
import de.galvirix.tvproapp.tvpro.fragments.util.TVProSharedDataHolder;
import de.galvirix.tvproapp.tvpro.items.Channel;
import de.galvirix.tvproapp.tvpro.items.SimpleRatingListItem;
import de.galvirix.tvproapp.tvpro.model.TVShowToday;
import de.galvirix.tvproapp.tvpro.utils.TVProMiscUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class ChannelSwitchFragment extends Fragment implements
		AdapterView.OnItemClickListener, View.OnClickListener, Manager.Callback {

    /**
     * Set in onCreateView only when a context exists, so it can stay null and every use checks it
     * first.
     */
    private FirebaseAnalytics firebaseAnalytics;
	/**
	 * A new timer is created by callRefreshListTask, and onPause cancels it and nulls the field.
	 */
	protected Timer refreshTimer;

	/**
	 * The Handler is created on the calling thread, which is the main thread when called from
	 * onResume, so each timer tick posts refreshLists back to that thread. The first run comes
	 * after 5000 ms and then one runs every 5000 ms.
	 */
	public void callRefreshListTask() {
		final Handler handler = new Handler();
		refreshTimer = new Timer();
		TimerTask doAsynchronousTask = new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						refreshLists();
					}
				});
			}
		};
		refreshTimer.schedule(doAsynchronousTask, 5 * 1000, 5 * 1000);
	}

	/**
	 * Holds the most recent channel switch, and onItemClick ignores taps until it reports
	 * finished.
	 */
	private AsyncChannelSwitch aTask; 
	
	/**
	 * Holds the single message dialog from showDialog, and a new message dismisses the one still
	 * showing.
	 */
	private AlertDialog dialog; 

	private ImageButton volUP;
	private ImageButton volDown;
	private ImageButton volMute;
	/**
	 * Parent of the three volume buttons, hidden at creation and made visible by refreshLists only
	 * when the main device can change volume.
	 */
	private View volumeControlsHolder;
	
	private ArrayList<Channel> channels;

	private LiveRatingAdapter mAdapter;

	// Defines a Handler object that's attached to the UI thread
	private Handler mainThreadHandler;

	private TVShowDetailFragment detailsFrag;

	private ListView mListView;

	/**
	 * Hosting activity callback.
	 */
    private OnFragmentAttachedListenerInt attachCallback;

	/**
	 * Set true in onSaveInstanceState and false in onActivityCreated, so that onStop skips
	 * removing detailsFrag once the state has been saved.
	 */
	private boolean instanceSaved;

	private View view;

	public LiveRatingAdapter getAdapter() {
		return mAdapter;
	}	
	
	/**
	 * Keeps the shared shows of today whose provider short name matches streamProvider, ignoring
	 * case, and skips shows that have no provider. It always returns a new list, which is empty
	 * when nothing matches.
	 */
	public ArrayList<TVShowToday> getChannelData(String streamProvider) {
		ArrayList<TVShowToday> showArr = TVProSharedDataHolder.getInstance()
				.getTodaysShow();
		// iterate over a copy of the shared list
		CopyOnWriteArrayList<TVShowToday> copyOnWriteArrayList = new CopyOnWriteArrayList<TVShowToday>();
		// The loop runs over this snapshot, so changes to the shared list during iteration do not
		// affect it.
		copyOnWriteArrayList.addAll(showArr);

		ArrayList<TVShowToday> returnedShows = new ArrayList<TVShowToday>();

		for (TVShowToday show : copyOnWriteArrayList) {
			if (show.getShowProvider() != null
					&& show.getShowProvider().getStreamProviderShort()
							.equalsIgnoreCase(streamProvider)) {
				returnedShows.add(show);
			}
		}
		return returnedShows;
	}
	
	/**
	 * Get the callback to inform the hosting activity.
	 */
    public OnFragmentAttachedListenerInt getFragmentAttachedCallback() {
		return attachCallback;
	}

	/**
	 * Set the callback to indicate the hosting activity.
	 * 
	 */
    public void setFragmentAttachedCallback(OnFragmentAttachedListenerInt fragmentAttachedCallback) {
		attachCallback = fragmentAttachedCallback;
	}	
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		view = inflater.inflate(R.layout.tvpro_switch_channel_layout, container,
				false);

        if (getContext() != null)
        {
            firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        }

		mainThreadHandler = new Handler();

		mListView = (ListView) view.findViewById(R.id.list);
		mListView.setOnItemClickListener(this);

        // The adapter is created only while mAdapter is null, so a recreated view keeps the same
        // adapter and its rows.
        initializeViews(view);

		volumeControlsHolder = view.findViewById(R.id.volController);
		volUP = (ImageButton) volumeControlsHolder.findViewById(R.id.volUp);
		volDown = (ImageButton) volumeControlsHolder
				.findViewById(R.id.volDown);
		volMute = (ImageButton) volumeControlsHolder
				.findViewById(R.id.VolMute);

		// Kept hidden until refreshLists has checked what the main device can do.
		volumeControlsHolder.setVisibility(View.INVISIBLE);

		volUP.setOnClickListener(this);
		volDown.setOnClickListener(this);
		volMute.setOnClickListener(this);

		// Adds 200 px of left and right padding in landscape, and onConfigurationChanged applies
		// the same rule when the orientation changes.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			int offset = 200;
			view.setPadding(offset, 0, offset, 0);
		}

		return view;

	}

    private void initializeViews(View layout)
    {
        if(mAdapter == null) {
            mAdapter = new LiveRatingAdapter(getActivity(),
                    R.layout.channel_switch_row_content);
            mAdapter.setShowGoldBanner(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu is called, and that method empties the menu.
        setHasOptionsMenu(true);

        if (TVProBaseActivity.dev_tracking != null) {
            TVProBaseActivity.dev_tracking.setScreenName("start/channel");
            TVProBaseActivity.dev_tracking.send(new HitBuilders.AppViewBuilder().build());
        }
    }

    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Reset so that onStop removes the details fragment again after an earlier state save.
		instanceSaved = false;

		((AppCompatActivity) getActivity()).getSupportActionBar().show();
		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(
				R.string.side_nav_item_switch_channel);

		TVProBaseActivity.mTitle = getResources().getString(
				R.string.side_nav_item_switch_channel);

		TVProMainActivity.mDrawerToggle.setDrawerIndicatorEnabled(true);

		// The adapter is attached here, after onCreateView has created both the list and the
		// adapter.
		if (mListView != null) {
			mListView.setAdapter(mAdapter);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registering here routes device messages to messageDispatch while this fragment is
		// resumed.
		Manager.getSharedInstance().setCallBack(this);
		TVProMainActivity.shutdownImageTaskPool();
		
		mListView.setVisibility(View.VISIBLE);
		
		// Refreshes right away, because the timer's first tick comes only after five seconds.
		refreshLists();
		
		callRefreshListTask();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		instanceSaved = true;
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {

		// An orientation that is neither landscape nor portrait leaves the padding unchanged.
		if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			int offset = 200;
			view.setPadding(offset, 0, offset, 0);
		}

		if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
			view.setPadding(0, 0, 0, 0);
		}

		super.onConfigurationChanged(configuration);
	}

	

	/**
	 * Sorts the provider's shows by their natural order and finds an index whose server ID equals
	 * the current show's while the following entry has a different ID, then returns that following
	 * entry. With IDs [3,7,7,9] and a current ID of 7, index 1 is skipped because the next entry
	 * is also 7, and index 2 returns the show with ID 9. It returns null when the current show is
	 * last, is not found, or the provider has no shows.
	 */
	private TVShowToday getNextShow(String streamProvider, TVShowToday tvshow,
			int position)
	{
		final ArrayList<TVShowToday> liveRatingData = getChannelData(streamProvider);
		if (liveRatingData != null && !liveRatingData.isEmpty())
		{
			Collections.sort(liveRatingData);
			
			for(int i = 0; i < liveRatingData.size(); i++)
			{
				TVShowToday item = liveRatingData.get(i);
				
				if(item.getShowServerID() == tvshow.getShowServerID() && (i + 1 < liveRatingData.size()) && (liveRatingData.get(i + 1).getShowServerID() != tvshow.getShowServerID()))
				{
					return liveRatingData.get(i + 1);					
				}
			}
		}
		return null;
	}
	

	@Override
	public void onPause() {

		// Drops the host activity callback so the paused fragment no longer notifies it.
		if (getFragmentAttachedCallback() != null) {
			setFragmentAttachedCallback(null);
		}

		// Stops the periodic refresh while paused, and nulling the field lets onResume start a
		// fresh timer.
		if (refreshTimer != null)
		{
			refreshTimer.cancel();
			refreshTimer = null;			
		}
		super.onPause();
	}
	

	@Override
	public void onStop() {

		super.onStop();

		// commitAllowingStateLoss is used, and the removal is skipped entirely after
		// onSaveInstanceState.
		if (getActivity() != null && detailsFrag != null && !instanceSaved) {
			getActivity().getSupportFragmentManager().beginTransaction()
					.remove(detailsFrag).commitAllowingStateLoss();
		}
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {

		// Removes every item already in the menu, so this screen shows no options.
		menu.clear();
		super.onCreateOptionsMenu(menu, inflater);
	} 

	
	public void refreshLists() {

		// Timer ticks can arrive after the fragment has detached, and then there is no activity to
		// load channels from.
		if(getActivity() == null)
			return;

		channels = Channel.getChannels(getActivity());

		// When there are no channels, the previous rows stay in the adapter untouched.
		if (channels == null || channels.isEmpty()) {
			return;
		} else {

			// Rebuilds the rows from scratch. A channel without a current show gets no row, and
			// row.nextShow stays unset when getNextShow finds nothing.
			mAdapter.getmContent().clear();

			for (int i = 0; i < channels.size(); i++) {

				TVShowToday show = TVProFragmentsUtil
						.getCurrentShow(channels.get(i).getName(), getActivity());

				if (show != null) {
					SimpleRatingListItem row = new SimpleRatingListItem();

					row.tvShow = show;
					row.channel = channels.get(i);
					TVShowToday nextShow = getNextShow(channels.get(i).getName(),
							show, i);
					if (nextShow != null) {
						row.nextShow = nextShow;
					}
					mAdapter.getmContent().add(row);
				}
			}
			
			mAdapter.notifyDataSetChanged();

			final String uuid = Settings.getSharedInstance(null).getMainTVUUID();
			final DeviceDriver device = Manager.getSharedInstance().getDevice(uuid);
	
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // GONE removes the controls from the layout when there is no main device or
                    // the device cannot change volume.
                    if (device == null || !device.canChangeVolume()) {
                        volumeControlsHolder.setVisibility(View.GONE);
                    } else {
                        volumeControlsHolder.setVisibility(View.VISIBLE);
                    }
                }

            });
			
			if(device == null || !device.canChangeVolume()) {
				volumeControlsHolder.setVisibility(View.GONE);
			} else {
				volumeControlsHolder.setVisibility(View.VISIBLE);
			}
			
			// Reloads the channel-to-TVChannel mapping on a separate thread and falls back to the
			// last mapping stored in Settings when the device returns null. The result replaces
			// the static Channel.mapping, and the rows are redrawn on the UI thread only if the
			// fragment is still attached.
			if(device != null) {
				final ArrayList<Channel> channelList = channels;
				new Thread(new Runnable() {
					@Override
					public void run() {
						Map<Channel,TVChannel> mapping = device.reloadLastMapping(channelList);
						if(mapping == null) {
							Channel.mapping = Settings.getSharedInstance(null).getLastMapping(uuid, channelList);
						} else {
							Channel.mapping = mapping;
						}
						FragmentActivity activity = getActivity();
						if (activity != null) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mAdapter.notifyDataSetChanged();
								}
							});
						}
					}
				}).start();
			}
		}
		
	}
	
	@Override
	public void onClick(View paramView) {

		// Maps the clicked button to a volume command, and any other view id leaves vol null so
		// nothing happens.
		DeviceDriver.VolumeCommandEnum vol = null;

		if (paramView.getId() == R.id.volUp) {
			vol = DeviceDriver.VolumeCommandEnum.VolumeUp;
		} else if (paramView.getId() == R.id.volDown) {
			vol = DeviceDriver.VolumeCommandEnum.VolumeDown;
		} else if (paramView.getId() == R.id.VolMute) {
			vol = DeviceDriver.VolumeCommandEnum.VolumeMute;
		}

		if (vol != null)
		{
			// Without gold, opens the subscription screen instead, adds the LaunchFrom extra
			// except on Kindle Fire, records the gold_banner_remote event and purchase tracker,
			// and sends no command.
			if(!SubscriptionManager.getInstance().isGoldActive())
			{
				Intent intent = new Intent(getActivity(), SubscriptionActivity.class);
				if(!TVProMiscUtil.isKindleFire())
					intent.putExtra("LaunchFrom", 99999);

				startActivity(intent);

				if (getContext() != null)
				{
					FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
					final Bundle params = new Bundle();
					firebaseAnalytics.logEvent("gold_banner_remote", params);
					SubscriptionManager.getInstance().getSubscriptionConfiguration().setPurchaseEventTracker("gold_banner_remote");
				}

				return;
			}
			
			final DeviceDriver.VolumeCommandEnum finalVolEnum = vol;

			// Each click starts its own thread, which looks up the main device again at send time.
			// Failures are only printed, and the analytics event is logged only after changeVolume
			// returns.
			new Thread(new Runnable() {
				@Override
				public void run() {

					String uuid = Settings.getSharedInstance(null).getMainTVUUID();

					DeviceDriver dev = Manager.getSharedInstance().getDevice(
							uuid);
					
					if (dev != null)
					{
						try
						{
							dev.changeVolume(finalVolEnum);
							
							final Bundle params = new Bundle();
							if(firebaseAnalytics != null) {
								firebaseAnalytics.logEvent("volume_controller_used", params);
							}
						}
						catch (DeviceDriver.NotAuthorizedException e)
						{
							e.printStackTrace();
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
					}
				}

			}).start();
		}
		

	}
    
    @Override
    public void onItemClick(AdapterView<?> l, View v, int position,
            long id) {

        // Clicks are ignored until the adapter exists.
        if(mAdapter == null) return;
        
        SimpleRatingListItem item = mAdapter
                .getItem(position);
        
        if(item != null && item instanceof SimpleRatingListItem)
        {
            SimpleRatingListItem listItemItem = (SimpleRatingListItem) item;
    
            if (item != null
                    && item.channel != null) {
    
                // Applies the same gold gate as the volume buttons, so without gold no dialog
                // appears and no switch is attempted.
                if(!SubscriptionManager.getInstance().isGoldActive())
    			{
    				Intent intent = new Intent(getActivity(), SubscriptionActivity.class);
    				if(!TVProMiscUtil.isKindleFire())
    					intent.putExtra("LaunchFrom", 99999);
    
    				startActivity(intent);
    
    				if (getContext() != null)
    				{
    					FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
    					final Bundle params = new Bundle();
    					firebaseAnalytics.logEvent("gold_banner_remote", params);
    					SubscriptionManager.getInstance().getSubscriptionConfiguration().setPurchaseEventTracker("gold_banner_remote");
    				}
    
    				return;
    			}
    			
    			// The feature is disabled or we haven't selected a TV yet so display dialog!
    			if (!Settings.getSharedInstance(null).tvFeatureIsEnabled() || Settings.getSharedInstance(null).getMainTVUUID()==null) {
    				// user needs to activate option 
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.SettingsZapWithTVProNOTV);
                    builder.setMessage(R.string.SettingsZapWithTVProDesc);
                    builder.setNegativeButton(R.string.SettingsZapWithTVProDontGoPrefButton, null);
                    builder.setPositiveButton(R.string.SettingsZapWithTVProGoPrefButton, new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int which) {
    						//Open Settings
    						Intent intent = new Intent(getActivity(), TVProPrefFragActivity.class);
    		        		intent.putExtra("PREF_FRAG_SCREEN_ID", 116);
    						startActivity(intent);
    					}
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();

    			} else if (item.channel.getNumber() == -1)
                {
                    // The channel doesn't have a number assigned
                	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.ChannelHasNoNumberDialogTitle);
                    builder.setMessage(R.string.ChannelHasNoNumberDialogMessage);
                    builder.setNegativeButton(R.string.ChannelHasNoNumberDialogButtonOK, null);
                    builder.setPositiveButton(R.string.ChannelHasNoNumberDialogButtonGoPrefs, new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int which) {
    						//Open Settings
    						Intent intent = new Intent(getActivity(), TVProPrefFragActivity.class);
    						intent.putExtra("PREF_FRAG_SCREEN_ID", 116);
    						startActivity(intent);
    					}
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
    			} else { // switch to the wanted channel!
	        		
    				// Taps are ignored while a previous switch is still running, and a new task is
    				// built each time because an AsyncTask runs only once.
    				if (aTask != null && !aTask.isFinished()) {
    					return;
    				}
    				
    				aTask = new AsyncChannelSwitch(getActivity(), item.channel);
    	
    				aTask.execute();
    				
    				// The channel_switched event is logged when the switch starts, before its
    				// outcome is known.
    				final Bundle params = new Bundle();
    				params.putString(FirebaseAnalytics.Param.ITEM_NAME, item.channel.getName());
					if(firebaseAnalytics != null) {
						firebaseAnalytics.logEvent("channel_switched", params);
					}

				}
    
            }
        }
    }
   
	/**
	 * Nothing to do here, because the list is refreshed by the timer instead.
	 */
	@Override
	public void dataAvailable() {
	}

	@Override
	public void openPinPrompt(boolean forControl) {
		// no PIN prompt
	}

	/**
	 * Codes 1 to 6 each select a title and description pair, with 3 and 4 sharing a title, and any
	 * other code shows nothing.
	 */
	@Override
	public void messageDispatch(int text) {

		if (text == 1) {
			showDialog(R.string.SettingsZapWithTVProAuthDeniedTitle,
					R.string.SettingsZapWithTVProAuthDeniedDesc);
		} else if (text == 2) {
			showDialog(R.string.SettingsZapWithTVProAuthNeededTitle,
					R.string.SettingsZapWithTVProAutNeedeDesc);
		} else if (text == 3) {
			showDialog(R.string.SettingsZapWithTVProAuthFailedTitle,
					R.string.SettingsZapWithTVProAuthFailedDesc);
		} else if (text == 4) {
			showDialog(R.string.SettingsZapWithTVProAuthFailedTitle,
					R.string.SettingsZapWithTVProCommandFail);
		} else if (text == 5) {
			showDialog(R.string.SettingsZapWithTVProTVNoChannel,
					R.string.SettingsZapWithTVProNOTVChannel);
		} else if (text == 6) {
			showDialog(R.string.SettingsZapWithTVProIOErrorTitle,
					R.string.SettingsZapWithTVProIOErrorDesc);
		}
		
	}
	
	
	/**
	 * The builder is prepared on the calling thread, while create and show are posted to
	 * mainThreadHandler, so device callbacks from background threads can use this method. Nothing
	 * is shown if the fragment is detached when the method is called.
	 */
	private void showDialog(
			final int messageID,
			final int descriptionID)
	{
		if (getActivity() != null)
		{
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(messageID);
            builder.setMessage(descriptionID);
            builder.setPositiveButton(R.string.SettingsZapWithTVProDialogButtonOK, null);

            mainThreadHandler.post(new Runnable()
            {			
				@Override
				public void run() {
					if (dialog != null && dialog.isShowing())
					{
						dialog.dismiss();
					}
					
					dialog = builder.create();
					dialog.show();
				}
			});
		}
	}
	
	/**
	 * Shows a progress dialog in onPreExecute, switches the main device to the channel in
	 * doInBackground, then dismisses the dialog and marks itself finished in onPostExecute.
	 * isFinished stays false until onPostExecute has run.
	 */
	private class AsyncChannelSwitch extends AsyncTask<Void, Void, Void>
	{
		private boolean _finished;
		
		private final Channel _channel;
		
		private final FragmentActivity _activity; 
		
		private final ProgressDialog _dialog;

		public AsyncChannelSwitch(FragmentActivity activity, Channel channel) {

			_activity = activity;			
			_dialog = new ProgressDialog(activity);
			_channel = channel;
		}
		
		public boolean isFinished()
		{
			return _finished;
		}

		@Override
		protected Void doInBackground(Void... channel) {

			String uuid = Settings.getSharedInstance(null).getMainTVUUID();
			
			DeviceDriver dev = Manager.getSharedInstance().getDevice(uuid);
			
			if(dev != null)
			{
				try 
				{
					// If the device is not authorized, its auth status is read and the dialog text
					// update is posted to the main thread, and a dismissal is scheduled five
					// seconds later. IOExceptions are only printed.
					dev.switchToChannel(_channel);
				} 
				catch (DeviceDriver.NotAuthorizedException e) 
				{
					try {
						final DeviceDriver.AuthStatus status = dev.getAuthStatus();
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								updateDialogMessage(status);
							}
						});
					} catch (IOException e1) {
						e1.printStackTrace();
					}	
					
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable() 
					{
						@Override
						public void run() {
							_dialog.dismiss();
						}
						
					},5 * 1000);
					e.printStackTrace();
				}
				catch (IOException e) 
				{
					e.printStackTrace();
				}				
			}			

			return null;
		}

		@Override
		protected void onPreExecute() {

			// Uses the fragment's resources, so the fragment must be attached when the task
			// starts.
			_dialog.setMessage(getResources().getString(
					R.string.Switch_channel_progress));
			_dialog.show();
		}

		@Override
		protected void onPostExecute(Void result) {

			if (_dialog.isShowing()) {
				_dialog.dismiss();
			}
			_finished = true;
		}
		
		/**
		 * Replaces the progress text for the Denied, Asked and Undecided states, and any other
		 * state keeps the current text.
		 */
		private void updateDialogMessage(DeviceDriver.AuthStatus state)
		{
			switch (state) {
			
			case Denied:
				_dialog.setMessage(_activity.getResources().getString(R.string.SettingsZapWithTVProAuthDeniedDesc));
				break;
				
			case Asked:
				_dialog.setMessage(_activity.getResources().getString(R.string.SettingsZapWithTVProAutNeedeDesc));
				break;
				
			case Undecided:
				_dialog.setMessage(_activity.getResources().getString(R.string.SettingsZapWithTVProAuthFailedDesc));
				break;
			
			default:
				break;
			}			
		}
	}
	
}

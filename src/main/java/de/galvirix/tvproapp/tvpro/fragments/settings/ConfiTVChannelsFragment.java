/*
 * Shows and edits how one TV's channels map to channel numbers, plus its auto-connect switch, for
 * the device whose id arrives in the "uuid" argument. onCreateView gets the driver from Manager
 * and builds the channel lists from Channel. It then picks one of two adapters: ChannelListAdapter
 * when the driver can map numbers itself, or StaticChannelListAdapter with editable number fields
 * otherwise. Both paths write the result into the static Channel.mapping and save it per uuid
 * through Settings. The fragment is Manager's callback only between onResume and onPause. Footer
 * buttons delete the device, reset the numbering or open a help page chosen by driver class.
 */
package de.galvirix.tvproapp.tvpro.fragments.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.galvirix.subscription.SubscriptionManager;
import de.galvirix.tv.control.DeviceDriver;
import de.galvirix.tv.control.Manager;
import de.galvirix.tv.control.devices.LGNetCastDevice;
import de.galvirix.tv.control.devices.LGWebOSDevice;
import de.galvirix.tv.control.devices.Panasonic;
import de.galvirix.tv.control.devices.Samsung2009;
import de.galvirix.tv.control.devices.Samsung2013;
import de.galvirix.tv.control.devices.SamsungTizen;
import de.galvirix.tv.control.devices.SonyIRCCDevice;
import de.galvirix.tv.control.devices.SonyScalarDevice;
import de.galvirix.tv.control.util.TVChannel;
import de.galvirix.tvproapp.Settings;
import de.galvirix.tvproapp.tvpro.R;
import de.galvirix.tvproapp.tvpro.TVProMainActivity;
import de.galvirix.tvproapp.tvpro.customviews.dialog.CustomResetTVChannelDialog;
import de.galvirix.tvproapp.tvpro.items.Channel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfiTVChannelsFragment extends Fragment implements Manager.Callback
{
	/**
	 * Every non-virtual channel, sorted by Channel's natural order; passed to the driver's
	 * reloadLastMapping.
	 */
	ArrayList<Channel> allChannels = new ArrayList<>();
	/**
	 * Channels keyed by ID, used to turn the user's channel entries into the objects held in
	 * allChannels.
	 */
	SparseArray<Channel> allChannelsLookup = new SparseArray<>();
	/**
	 * The user's channels in the order Channel.getChannels returns them, limited to those found in
	 * the lookup; both adapters, auto-numbering, reset and createMapping all work on this same
	 * list.
	 */
	private ArrayList<Channel> myChannels = new ArrayList<>();
	private ListView myChannelsList;

	private Switch autoConnect;
	private Button tvResetmap;
	private Button tvFAQ;
	private Button tvDelete;
	private Button tvAutoChannelMap;

	/**
	 * The per-channel dialog currently open, if any; it is dismissed before a new one opens and on
	 * resume.
	 */
	private CustomResetTVChannelDialog manualChannelDialog;
	private ChannelListAdapter chanAdapter;

	private StaticChannelListAdapter statAdapter;
	private DeviceDriver deviceDriver;

	private String uuid;
    /**
     * Created in onCreateView, so showDialog's posted runnables run on the thread that created the
     * view, whatever thread calls showDialog.
     */
    private Handler mainThreadHandler;

	/**
	 * Help page addresses; setupFaqButton picks one by driver class, and the general one is the
	 * fallback.
	 */
	public static final String TVRDeviceFAQsURL_LG = "http://tvremote.example/goto/tvremote/faq/lg";
	public static final String TVRDeviceFAQsURL_LG_2013 = "http://tvremote.example/goto/tvremote/faq/lg/2013";
	public static final String TVRDeviceFAQsURL_LG_2015 = "http://tvremote.example/goto/tvremote/faq/lg/2015";
	public static final String TVRDeviceFAQsURL_Panasonic = "http://tvremote.example/goto/tvremote/faq/panasonic";
	public static final String TVRDeviceFAQsURL_Panasonic_2014 = "http://tvremote.example/goto/tvremote/faq/panasonic/2014";
	public static final String TVRDeviceFAQsURL_Sony = "http://tvremote.example/goto/tvremote/faq/sony";
	public static final String TVRDeviceFAQsURL_Samsung = "http://tvremote.example/goto/tvremote/faq/samsung";
	public static final String TVRDeviceFAQsURL_Samsung_2009 = "http://tvremote.example/goto/tvremote/faq/samsung/2009";
	public static final String TVRDeviceFAQsURL_Samsung_2013 = "http://tvremote.example/goto/tvremote/faq/samsung/2013";
	public static final String TVRDeviceFAQsURL = "http://tvremote.example/goto/tvremote/faq";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.settings_config_tv_channels, container, false);

		this.mainThreadHandler = new Handler();

		myChannelsList = view.findViewById(R.id.listView);
		autoConnect = view.findViewById(R.id.tvAutoConnect);
		tvAutoChannelMap = view.findViewById(R.id.tvAutoChannelMap);

		LayoutInflater inflat = (LayoutInflater) TVProMainActivity.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The footer holds the delete, reset and help buttons and is added with addFooterView, so
		// it scrolls below the last channel row.
		View footerView = inflat.inflate(R.layout.settings_config_tv_channel_footer, null, false);

		tvResetmap = footerView.findViewById(R.id.tvnumberingReset);
		tvDelete = footerView.findViewById(R.id.tvdelete);
		tvFAQ = footerView.findViewById(R.id.tvfaq);

		myChannelsList.addFooterView(footerView);

		uuid = getArguments().getString("uuid");

		// Without an id there is no device to configure, so the fragment removes itself from the
		// back stack.
		if(uuid == null)
		{
			this.getActivity().getSupportFragmentManager().popBackStack();
		}

		// The driver may be null; setupMyChannelsTab then sets no adapter, and setupFaqButton
		// falls back to the general help page.
		deviceDriver = Manager.getSharedInstance().getDevice(uuid);

		// The listener is attached before the stored state is applied, so restoring the switch can
		// write the same value straight back to Settings.
		autoConnect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b)
			{
				Settings.getSharedInstance(null).setTVAutoConnect(uuid, b);
			}
		});

		autoConnect.setChecked(Settings.getSharedInstance(null).getTVAutoConnect(uuid));

		// Needs deviceDriver from above, because the adapter and mapping source depend on the
		// driver's capability.
		setupMyChannelsTab();

		tvDelete.setOnClickListener(getTVDeleteListener());
		tvResetmap.setOnClickListener(getTVResetListener());

		setupFaqButton(tvFAQ);

		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Registers for driver messages and dataAvailable; onPause unregisters, so nothing reaches
		// this fragment while it is paused.
		Manager.getSharedInstance().setCallBack(this);

		// A per-channel dialog left open is closed and forgotten, and the rows are redrawn from
		// the current Channel.mapping.
		if(manualChannelDialog != null && manualChannelDialog.isVisible())
			{
				manualChannelDialog.dismiss();
				manualChannelDialog = null;
			}

		if(chanAdapter != null) chanAdapter.notifyDataSetChanged();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		Manager.getSharedInstance().setCallBack(null);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// A backup is requested each time the screen stops, so settings changed here are included.
		SubscriptionManager.requestBackup(getContext());
	}

	/**
	 * Rebuilds all three collections from scratch, so repeated calls never duplicate entries. It
	 * then chooses the adapter, the top button's action and the mapping source by whether the
	 * driver can map channel numbers.
	 */
	private void setupMyChannelsTab()
	{
		myChannels.clear();
		allChannels.clear();
		allChannelsLookup.clear();

		ArrayList<Channel> allSubscribedChannels = new ArrayList<Channel>(Channel.getAllNonVirtualChannels(getActivity()));

		allChannels.addAll(allSubscribedChannels);

		for (Channel c : allSubscribedChannels)
		{
			allChannelsLookup.put(c.getID(), c);
		}

		// Sorting reorders only allChannels; the lookup and myChannels hold the same objects.
		Collections.sort(allChannels);

		// Example: if getChannels yields IDs 7, 3 and 9 and only 7 and 3 are subscribed,
		// myChannels becomes 7 then 3, keeping the user's order and dropping 9.
		for(Channel c : Channel.getChannels(getActivity()))
		{
			Channel lookedUpChannel = allChannelsLookup.get(c.getID());

			if (lookedUpChannel != null)
			{
				myChannels.add(lookedUpChannel);
			}
		}

		if (deviceDriver != null)
		{
			if(deviceDriver.canMapChannelNumbers())
			{
				// The driver's own stored mapping wins; when it returns null, the mapping saved in
				// Settings for this uuid is loaded against all subscribed channels.
				Map<Channel, TVChannel> map = deviceDriver.reloadLastMapping(allChannels);

				if(map == null)
				{
					Channel.mapping = Settings.getSharedInstance(null).getLastMapping(uuid, allSubscribedChannels);
				}

				else
				{
					Channel.mapping = map;
				}

				// Mapping-capable drivers get rows showing the TV channel name; tapping a row
				// opens the per-channel dialog, and the top button fetches a mapping from the TV.
				chanAdapter = new ChannelListAdapter(myChannels);
				myChannelsList.setAdapter(chanAdapter);
				myChannelsList.setOnItemClickListener(getItemListener());
				tvAutoChannelMap.setOnClickListener(getClickListener());
			}

			else if(!deviceDriver.canMapChannelNumbers())
			{
				// Otherwise each row has an editable number, the saved mapping is loaded against
				// myChannels only, and the top button turns into auto-renumbering.
				statAdapter = new StaticChannelListAdapter(myChannels);
				Channel.mapping = Settings.getSharedInstance(null).getLastMapping(uuid, myChannels);
				myChannelsList.setAdapter(statAdapter);
				tvAutoChannelMap.setText(R.string.SettingsAutoRenumberChannelsButton);
				tvAutoChannelMap.setOnClickListener(getAutoNumberListener());
			}
		}
	}

	/**
	 * For LGWebOSDevice the driver's fetch is started directly. For other drivers a background
	 * thread checks authorization and, only when it is granted, calls dataAvailable, which does
	 * the mapping on the UI thread.
	 */
	public View.OnClickListener getClickListener()
	{
		View.OnClickListener l = new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (deviceDriver instanceof LGWebOSDevice)
				{
					deviceDriver.fetchChannelMapping();
				}

				else
				{
					// getAuthStatus can throw IOException, so it runs off the UI thread; a failure
					// is only logged and no mapping is attempted.
					Thread authThread = new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								if (deviceDriver.getAuthStatus() == DeviceDriver.AuthStatus.Granted)
								{
									dataAvailable();
								}
							}
							catch (IOException e)
							{
								e.printStackTrace();
							}
						}
					});

					authThread.start();
				}

			}
		};

		return l;
	}

	/**
	 * The confirmation dialog is built once, when the listener is created, and each click shows
	 * that same dialog; cancelling changes nothing.
	 */
	public View.OnClickListener getAutoNumberListener()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.SettingsRenumberChannelsDialogTitle);
		builder.setMessage(R.string.SettingsRenumberChannelsDialogDescription);
		builder.setPositiveButton(R.string.SettingsRenumberChannelsDialogButtonOK, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
				// Numbers myChannels from 1 in list order, e.g. three channels get 1, 2 and 3,
				// overwriting any manual numbers.
				int counter = 1;

				for (Channel c : myChannels)
				{
					c.setNumber(counter);
					counter++;
				}

				if (statAdapter != null)
				{
					getActivity().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							statAdapter.notifyDataSetChanged();
							// The mapping is rebuilt from the new numbers and saved only when the
							// static adapter exists.
							Channel.mapping = createMapping(myChannels);
							Settings.getSharedInstance(null).saveChannelMapping(uuid, Channel.mapping);
						}
					});
				}
			}
		});
		builder.setNegativeButton(R.string.SettingsRenumberChannelsDialogButtonCancel, null);

		final AlertDialog dialog = builder.create();


		View.OnClickListener l = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.show();
			}
		};

		return l;
	}

	/**
	 * Each channel maps to a new TVChannel that carries only its number as majorNumber, e.g. a
	 * channel numbered 5 gives majorNumber 5. A cleared number of -1 is copied as is.
	 */
	private Map<Channel, TVChannel> createMapping(ArrayList<Channel> channel)
	{
		Map<Channel, TVChannel> map = new HashMap<Channel, TVChannel>();

		for(Channel c : channel)
		{
			TVChannel ourChannel = new TVChannel();

			ourChannel.majorNumber = c.getNumber();

			map.put(c, ourChannel);
		}
		return map;
	}

	public AdapterView.OnItemClickListener getItemListener()
	{
		return new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Only one per-channel dialog is kept; any earlier one is closed first.
				if (manualChannelDialog != null)
				{
					manualChannelDialog.dismiss();
				}

				// The tag is the Channel set in ChannelListAdapter.getView; a view without a
				// Channel tag opens nothing.
				Object o = view.getTag();

				if (o != null && o instanceof Channel)
				{
					manualChannelDialog = new CustomResetTVChannelDialog();

					manualChannelDialog.setTVProChannel(((Channel) o));
					manualChannelDialog.setUUID(uuid);

					manualChannelDialog.show(getFragmentManager(), "channelDialog");
					// The adapter is handed to the dialog only after show has been called.
					manualChannelDialog.callBack(chanAdapter);
				}
			}
		};
	}

	@Override
	public void messageDispatch(int messageType)
	{
		// Codes 1 to 6 each pick a title and message pair, and codes 3 and 4 share a title; any
		// other code shows nothing.
		if(messageType == 1)
		{
			showDialog(R.string.SettingsZapWithTVProAuthDeniedTitle, R.string.SettingsZapWithTVProAuthDeniedDesc);
		}

		else if(messageType == 2)
		{
			showDialog(R.string.SettingsZapWithTVProAuthNeededTitle, R.string.SettingsZapWithTVProAutNeedeDesc);
		}

		else if(messageType == 3)
		{
			showDialog(R.string.SettingsZapWithTVProAuthFailedTitle, R.string.SettingsZapWithTVProAuthFailedDesc);
		}

		else if(messageType == 4)
		{
			showDialog(R.string.SettingsZapWithTVProAuthFailedTitle, R.string.SettingsZapWithTVProCommandFail);
		}

		else if(messageType == 5)
		{
			showDialog(R.string.SettingsZapWithTVProTVNoChannel, R.string.SettingsZapWithTVProNOTVChannel);
		}
		else if (messageType == 6)
		{
			showDialog(R.string.SettingsZapWithTVProIOErrorTitle, R.string.SettingsZapWithTVProIOErrorDesc);
		}
	}

	@Override
	public void dataAvailable()
	{
		// The driver maps all non-virtual channels and the result replaces Channel.mapping. A
		// non-empty result is saved and the list redrawn only when chanAdapter exists. A null or
		// empty result clears the saved mapping for this uuid. Any exception is logged.
		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try {
					List<Channel> allChannels = Channel.getAllNonVirtualChannels(getActivity());

						Channel.mapping = deviceDriver.mapChannelNumbers(allChannels);

						if (Channel.mapping != null && !Channel.mapping.isEmpty() && chanAdapter != null) {
							Settings.getSharedInstance(null).saveChannelMapping(uuid, Channel.mapping);
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									chanAdapter.notifyDataSetChanged();
								}
							});
						} else if (Channel.mapping == null || Channel.mapping.isEmpty()) {
							Settings.getSharedInstance(null).saveChannelMapping(uuid, null);
						}
					} catch(Exception ex){
						ex.printStackTrace();
					}
				}

		});
	}

	@Override
	public void openPinPrompt(boolean fromThread)
	{

	}

	private void showDialog(int titleID, int messageID)
	{
		// Nothing is shown when the fragment is not attached to an activity. Otherwise the dialog
		// is created and shown through the main-thread handler.
		if (getActivity() != null)
		{
			final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(titleID);
			builder.setMessage(messageID);
			builder.setPositiveButton(R.string.SettingsZapWithTVProDialogButtonOK, null);

			mainThreadHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					builder.create().show();
				}
			});
		}
	}

	/**
	 * Wraps myChannels itself, so changes to that list appear after notifyDataSetChanged; item IDs
	 * are plain positions.
	 */
	public class ChannelListAdapter extends BaseAdapter
	{

		private final ArrayList<Channel> channelList;

		public ChannelListAdapter(ArrayList<Channel> list)
		{
			this.channelList = list;
		}

		@Override
		public int getCount()
		{
			return channelList.size();
		}

		@Override
		public Object getItem(int position) {
			return channelList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(getActivity());
				convertView = inflater.inflate(R.layout.settings_config_tv_channels_channel, parent, false);
			}

			ImageView logo = (ImageView) convertView.findViewById(R.id.Logo);
			TextView text = (TextView) convertView.findViewById(R.id.senderName);
			TextView extraText = (TextView) convertView.findViewById(R.id.extraContent);

			Channel c = channelList.get(position);
			Bitmap bmp = c.getLogo(getActivity());
			text.setText(c.getName());
			// The default text is set first, so a recycled row never keeps another channel's TV
			// name when this channel has no mapping entry.
			extraText.setText(R.string.text_channel_noname);
			// Read back by the item click listener to learn which channel was tapped.
			convertView.setTag(c);

			if (Channel.mapping != null && !Channel.mapping.isEmpty())
			{
				TVChannel tvChannel = Channel.mapping.get(c);
				if (tvChannel != null)
				{
					extraText.setText(tvChannel.channelName);
				}
			}
			// Channels without a logo bitmap get a placeholder, so a recycled row never shows the
			// previous channel's logo.
			if (bmp != null)
			{
				logo.setImageBitmap(bmp);
			}
			else
			{
				logo.setImageBitmap(c.getLogoPlaceholder(getActivity()));
			}

			return convertView;
		}
	}

	/**
	 * Row adapter for drivers that cannot map numbers; each row's number field edits the Channel
	 * directly.
	 */
	private class StaticChannelListAdapter extends BaseAdapter
	{
		private final ArrayList<Channel> channelList;

		public StaticChannelListAdapter(ArrayList<Channel> list)
		{
			this.channelList = list;
		}

		@Override
		public int getCount()
		{
			return channelList.size();
		}

		@Override
		public Object getItem(int position) {
			return channelList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(getActivity());
				convertView = inflater.inflate(R.layout.settings_manual_channel_number, parent, false);
			}

			ImageView logo = (ImageView) convertView.findViewById(R.id.Logo);
			TextView text = (TextView) convertView.findViewById(R.id.Name);
			EditText num = (EditText) convertView.findViewById(R.id.Number);

			Channel c = channelList.get(position);
			Bitmap bmp = c.getLogo(getActivity());

			// The shared listener is detached while the recycled field is rebound to this row's
			// channel, then attached again.
			num.setOnFocusChangeListener(null);
			num.setVisibility(View.VISIBLE);
			num.setTag(c);
			num.setOnFocusChangeListener(_numberListener);
			text.setText(c.getName());
			// A negative number means unassigned and shows as empty, e.g. -1 gives "".
			num.setText(c.getNumber() >= 0 ? Integer.toString(c.getNumber()) : "");

			if (bmp != null)
			{
				logo.setImageBitmap(bmp);
			}
			else
			{
				logo.setImageBitmap(c.getLogoPlaceholder(getActivity()));
			}

			return convertView;
		}

		// Stores the edited number and saves the new mapping once the field loses focus
		View.OnFocusChangeListener _numberListener = new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				// Acts only when focus leaves the field, so typing does not save after every key.
				if (hasFocus)
				{
					return;
				}

				TextView num = (TextView)v;
				Channel c = (Channel)v.getTag();
				CharSequence number = num.getText();
				// An empty field stores -1, matching the empty display in getView. The whole
				// mapping is then rebuilt from myChannels and saved on each edit.
				c.setNumber(number.length() > 0 ? Integer.parseInt(number.toString()) : -1);
				Channel.mapping = createMapping(myChannels);
				Settings.getSharedInstance(null).saveChannelMapping(uuid, Channel.mapping);
			}
		};
	}

	public View.OnClickListener getTVDeleteListener()
	{
		// Clears every stored setting for this uuid, resets the driver and selects another saved
		// device if one exists. It then leaves the screen and requests a backup.
		View.OnClickListener l =  new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				// Delete UUID, url, service type as well as channel mapping from settings
				Settings.getSharedInstance(null).saveChannelMapping(uuid, null);
				Settings.getSharedInstance(null).removeFromMyDevice(uuid);
				Settings.getSharedInstance(null).setTVDeviceURL(uuid, null);
				Settings.getSharedInstance(null).setTVServiceType(uuid, null);
				Settings.getSharedInstance(null).setTVFeatureSelectedDeviceClientKey(uuid, null);
				Settings.getSharedInstance(null).setTVAutoConnect(uuid, false);
				Channel.mapping = null;

				// Reset deviceDriver back to base values
				deviceDriver = Manager.getSharedInstance().getDevice(uuid);

				if (deviceDriver != null)
				{
					deviceDriver.reset();
				}

				// Search for other available TVs
				Set<String> devices = Settings.getSharedInstance(null).getMyDevices();

				// If other available devices found make that TV current device
				if (devices != null && !devices.isEmpty())
				{
					// The next device is the first in the set's iteration order.
					String nextUUID = devices.iterator().next();
					Settings.getSharedInstance(null).setSelectedTVuuid(nextUUID);

					if(getActivity() != null) {
						getActivity().getSupportFragmentManager().popBackStack();
					}
				}
				// There is no other available device
				else
				{
					Settings.getSharedInstance(null).setSelectedTVuuid(null);
					if(getActivity() != null) {
						getActivity().getSupportFragmentManager().popBackStack();
					}
				}
				// The backup is requested immediately rather than waiting for onStop.
				SubscriptionManager.requestBackup(getContext());
			}
		};

		return l;
	}

	public View.OnClickListener getTVResetListener()
	{
		// Clears the saved and in-memory mapping and sets every channel to -1, which shows as an
		// empty number. It then redraws whichever adapter this screen uses.
		View.OnClickListener l =  new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				Settings.getSharedInstance(null).saveChannelMapping(uuid, null);
				Channel.mapping = null;

				for (Channel c : myChannels)
				{
					c.setNumber(-1);
				}

				Channel.mapping = null;
				if (statAdapter != null)
				{
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							statAdapter.notifyDataSetChanged();
						}
					});
				}
				if(chanAdapter != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							chanAdapter.notifyDataSetChanged();
						}
					});
				}
			}
		};

		return l;
	}

	/**
	 * The label starts as "FAQs " and gets a suffix per driver class, and the first matching class
	 * wins. A null or unknown driver keeps the bare label and the general page. Every branch
	 * assigns faqUrl exactly once, so the click listener can capture it.
	 */
	public void setupFaqButton(Button faqButton)
	{
		String faqUrl;
		String faqText = "FAQs ";
		if (deviceDriver instanceof SamsungTizen)
		{
			faqText = faqText + "Samsung" + " Tizen";
			faqUrl = TVRDeviceFAQsURL_Samsung;
		}
		else if (deviceDriver instanceof Samsung2009)
		{
			faqText = faqText + "Samsung" + " 2009";
			faqUrl = TVRDeviceFAQsURL_Samsung_2009;
		}
		else if (deviceDriver instanceof Samsung2013)
		{
			faqText = faqText + "Samsung" + " 2013";
			faqUrl = TVRDeviceFAQsURL_Samsung_2013;
		}
		else if (deviceDriver instanceof Panasonic)
		{
			faqText = faqText + "Panasonic" + " 2014";
			faqUrl = TVRDeviceFAQsURL_Panasonic_2014;
		}
		else if (deviceDriver instanceof SonyIRCCDevice)
		{
			faqText = faqText + "Sony" + " IRCC";
			faqUrl = TVRDeviceFAQsURL_Sony;
		}
		else if (deviceDriver instanceof SonyScalarDevice)
		{
			faqText = faqText + "Sony" + " 2015";
			faqUrl = TVRDeviceFAQsURL_Sony;
		}
		else if (deviceDriver instanceof LGWebOSDevice)
		{
			faqText = faqText + "LG" + " 2015";
			faqUrl = TVRDeviceFAQsURL_LG_2015;
		}
		else if (deviceDriver instanceof LGNetCastDevice)
		{
			faqText = faqText + "LG" + " 2013";
			faqUrl = TVRDeviceFAQsURL_LG_2013;
		}
		else
		{
			faqUrl = TVRDeviceFAQsURL;
		}

		faqButton.setText(faqText);
		faqButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Intent faqIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(faqUrl));
				startActivity(faqIntent);
			}
		});
	}
}

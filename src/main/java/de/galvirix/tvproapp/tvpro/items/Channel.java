/*
 * Wraps a show provider row as a channel and keeps shared static state for all channels: the
 * user's ordered preferred list with an id lookup, channel numbers, a logo cache and a
 * channel-to-TV mapping. The public static methods first call init, directly or through
 * getChannels. On first use, init stores the application context, loads the preferred channels
 * from the database in the stored order, then loads numbers from the main TV's mapping or from
 * preferences. setChannels and setNumber write their changes back to preferences. Equality and
 * hashing use the provider id only, while ordering uses the group id.
 */
package de.galvirix.tvproapp.tvpro.items;

import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.util.SparseIntArray;

import de.galvirix.subscription.SubscriptionManager;
import de.galvirix.tv.control.DeviceDriver;
import de.galvirix.tv.control.Manager;
import de.galvirix.tv.control.util.TVChannel;
import de.galvirix.tvproapp.Settings;
import de.galvirix.tvproapp.tvpro.R;
import de.galvirix.tvproapp.tvpro.fragments.settings.util.TVProPreferenceUtil;
import de.galvirix.tvproapp.tvpro.model.ShowProvider;
import de.galvirix.tvproapp.tvpro.model.migrator.TVProModelMigratorHolder;
import de.galvirix.tvproapp.tvpro.multimedia.MultiMediaUtil;
import de.galvirix.tvproapp.tvpro.persistency.ORMLiteDBHelper;
import de.galvirix.tvproapp.tvpro.persistency.TVProDBUtil;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("boxing")
public class Channel implements Comparable<Channel> {

	/**
	 * Bitmaps keyed by channel id; the low-memory callback registered in init empties it.
	 */
	private static final SparseArray<Bitmap> LogoCache = new SparseArray<Bitmap>();

	// TODO Use row id instead
	private static final int EMPTY_FILLER_CHAN_ID = 1;

	/**
	 * The user's preferred channels in display order; every add or clear is paired with Lookup so
	 * both hold the same channels.
	 */
	private static final ArrayList<Channel> Preferred = new ArrayList<Channel>();
	private static final SparseArray<Channel> Lookup = new SparseArray<Channel>();

	/**
	 * Maps channel id to number; it is persisted as "id=number;" pairs under CHANNEL_NUMBERS.
	 */
	private static final SparseIntArray NumberLookup = new SparseIntArray();

	/**
	 * Application context; safe to hold, as it lives as long as the application
	 */
	private static Context AppContext = null;
	/**
	 * Set by initChannelNumbers; the constructor reads it, so channels built before it is set keep
	 * tvChannelNumber at -1.
	 */
	public static Map<Channel, TVChannel> mapping;
	/**
	 * Snapshot of the preferred list taken by initChannelNumbers; the mapping is only reloaded
	 * while it is null or empty.
	 */
	private static ArrayList<Channel> allChannels;
	private int tvChannelNumber = -1;// channel number from the last TV mapping
										// or setNumber, -1 if none (not
										// necessarily equal to NumberLookup)
	private final int _id;
	private final int _groupID;
	private String _groupTitle;
	private final String _name; // ShortName
	private final String _longName;
	private final boolean _isVirtual;
	private final String _type;

	/**
	 * Computed once from getName, so it is the long name lowercased when the short name is null.
	 */
	private final String _lcName; // lowercase
	private static Channel EmptyListFiller = null;

	public Channel(ShowProvider provider) {
		this._id = provider.getProviderServerID();
		this._groupID = provider.getGroupID();
		this._groupTitle = provider.getGroupTitle();
		this._name = provider.getStreamProviderShort();
		this._longName = provider.getStreamPoviderName();
		this._isVirtual = provider.isVirtual();
		this._type = provider.getType();
		this._lcName = getName() == null ? null : getName().toLowerCase(Locale.getDefault());

		if (Channel.mapping != null && !Channel.mapping.isEmpty()) {
			tvChannelNumber = getTVChannel(Channel.mapping, this._id);
		}

	}

	/**
	 * Serialises the map in ascending key order, since SparseIntArray keeps keys sorted, e.g.
	 * {5→12, 9→3} becomes "5=12;9=3;". The lock is reentrant, so setNumber can call this while
	 * already holding it.
	 */
	private static void writeChannelNumbers() {
		synchronized (Channel.NumberLookup) {
			int n = Channel.NumberLookup.size();
			StringBuilder b = new StringBuilder(n * 8);

			for (int i = 0; i < n; ++i) {
				int k = Channel.NumberLookup.keyAt(i);
				int v = Channel.NumberLookup.valueAt(i);
				b.append(k).append("=").append(v).append(";");
			}

			TVProPreferenceUtil.storeStringPrefByKey("CHANNEL_NUMBERS", b.toString(), Channel.AppContext);
		}
	}

	/**
	 * A missing preference yields the default ranking resource, and an empty string yields only
	 * the filler id. Otherwise "3;7;" splits to ["3","7"] because trailing empty tokens are
	 * dropped, giving [3, 7]. A non-numeric token throws NumberFormatException.
	 */
	private static int[] getUserPreferredChannelIDs() {
		String s = TVProPreferenceUtil.getStringPrefByKey("SORTED_CHANNELS", Channel.AppContext);

		// no stored order yet: fall back to the default ranking
		if (s == null) {
			return Channel.AppContext.getResources().getIntArray(R.array.channels_by_ranking);
		}

		if (s.length() == 0) {
			return new int[] { EMPTY_FILLER_CHAN_ID };
		}

		String[] idStrings = s.split(";");
		int[] result = new int[idStrings.length];

		int j = 0;
		for (String idStr : idStrings) {
			result[j++] = Integer.parseInt(idStr);
		}

		return result;
	}

	/**
	 * Returns null when the query fails with an SQL or I/O error; callers treat null as an empty
	 * list.
	 */
	private static List<ShowProvider> getShowProviders() {

		ORMLiteDBHelper dbHelper;
		List<ShowProvider> sendersList = null;
		try {
			dbHelper = TVProDBUtil.getDBHelper(Channel.AppContext);
			sendersList = dbHelper.getSendersDAO().queryForAll();
			dbHelper.getSendersDAO().getWrappedIterable().close();

			return sendersList;
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;

	}

	private static void writeUserPreferredChannelIDs() {
		StringBuilder b = new StringBuilder(4 * Channel.Preferred.size());

		for (Channel c : Channel.Preferred) {
			b.append(c._id).append(";");
		}

		TVProPreferenceUtil.storeStringPrefByKey("SORTED_CHANNELS", b.toString(), Channel.AppContext);
	}

	/**
	 * When the database has no providers, it asks the migrator to refresh and leaves Preferred
	 * empty. Otherwise it indexes providers by id and walks the stored id order, so Preferred
	 * follows the user's order. Ids without a provider are skipped.
	 */
	private static void initPreferred() {
		Channel.Preferred.clear();
		Channel.Lookup.clear();

		// load all providers, then keep the user's preferred ones for quick
		// access and lookups
		List<ShowProvider> sendersList = getShowProviders();
		if (sendersList == null || sendersList.isEmpty()) {
			TVProModelMigratorHolder.getInstance().refreshSendersList(Channel.AppContext, null);
			return;
		}

		SparseArray<ShowProvider> cmap = new SparseArray<ShowProvider>(sendersList.size());
		for (ShowProvider p : sendersList) {

			int pid = p.getProviderServerID();
			// The provider with the filler id becomes the placeholder that setChannels inserts
			// when given an empty list.
			if (pid == EMPTY_FILLER_CHAN_ID) {
				EmptyListFiller = new Channel(p);
			}

			cmap.put(pid, p);
		}

		int[] preferredChannelIDs = getUserPreferredChannelIDs();
		for (int cid : preferredChannelIDs) {
			ShowProvider p = cmap.get(cid);
			if (p != null) {
				Channel c = new Channel(p);
				Channel.Preferred.add(c);
				Channel.Lookup.put(c.getID(), c);
			}
		}
	}

	/**
	 * Only the first call does any work, because AppContext stays non-null once set.
	 */
	private static synchronized void init(Context ctx) {
		if (Channel.AppContext != null) {
			return;
		}

		Channel.AppContext = ctx.getApplicationContext();
		Channel.AppContext.registerComponentCallbacks(new ComponentCallbacks() {
			@Override
			public void onLowMemory() {
				synchronized (Channel.LogoCache) {
					Channel.LogoCache.clear();
				}
			}

			@Override
			public void onConfigurationChanged(Configuration config) {
				// NOOP
			}
		});
		// AppContext is assigned before these calls because both read it. initChannelNumbers calls
		// getChannels, which re-enters init and returns at once because AppContext is already
		// non-null.
		initPreferred();
		initChannelNumbers(ctx);
	}

	/**
	 * The mapping source depends on whether a main TV device is found. With a device, its reloaded
	 * mapping is used, or Settings' last mapping if that is null. Without a device, NumberLookup
	 * is filled from the stored string instead.
	 */
	private static void initChannelNumbers(Context context) {

		Channel.NumberLookup.clear();
		Map<Channel, TVChannel> devicePreviousMap = null;
		String mainTVUUID = Settings.getSharedInstance(context).getMainTVUUID();
		DeviceDriver device = Manager.getSharedInstance().getDevice(mainTVUUID);

		if (Channel.allChannels == null || Channel.allChannels.isEmpty()) {

			Channel.allChannels =getChannels(context);
			if (device != null) {
				devicePreviousMap = device.reloadLastMapping(Channel.allChannels);
				if (devicePreviousMap == null) {
					Channel.mapping = Settings.getSharedInstance(context).getLastMapping(mainTVUUID,
							Channel.allChannels);
				} else {
					Channel.mapping = devicePreviousMap;
				}
			} else {

				String s = TVProPreferenceUtil.getStringPrefByKey("CHANNEL_NUMBERS",
						AppContext);
				if (s == null) {
					return;
				}
				// "5=12;9=3;" splits on either separator to ["5","12","9","3"], which are read as
				// key/value pairs.
				String tokens[] = s.split("[;=]");
				for (int i = 0; i < tokens.length; i += 2) {
					int k = Integer.parseInt(tokens[i]);
					int v = Integer.parseInt(tokens[i + 1]);
					Channel.NumberLookup.put(k, v);
				}
			}

		}

	}

	/**
	 * Returns a copy taken under the lock, so callers may change it without touching Preferred.
	 */
	public static ArrayList<Channel> getChannels(Context ctx) {
		Channel.init(ctx);

		synchronized (Channel.Preferred) {
			return new ArrayList<Channel>(Channel.Preferred);
		}
	}

	/**
	 * Covers every provider, not just preferred ones, and builds new Channel objects on each call.
	 * A database failure gives an empty list.
	 */
	public static List<Channel> getAllChannels(Context ctx) {
		Channel.init(ctx);
		List<Channel> allChannel;

		List<ShowProvider> allShowProviders = getShowProviders();
		if (allShowProviders == null) {
			allShowProviders = new ArrayList<ShowProvider>();
		}

		allChannel = new ArrayList<Channel>(allShowProviders.size());
		for (ShowProvider showProvider : allShowProviders) {
			allChannel.add(new Channel(showProvider));
		}

		return allChannel;
	}

	/**
	 * Same as getAllChannels, but providers flagged virtual are skipped.
	 */
	public static List<Channel> getAllNonVirtualChannels(Context ctx) {
		Channel.init(ctx);
		List<Channel> allNonVirtualChannels;
		List<ShowProvider> allShowProviders = getShowProviders();

		if (allShowProviders == null) {
			allShowProviders = new ArrayList<ShowProvider>();
		}
		allNonVirtualChannels = new ArrayList<Channel>(allShowProviders.size());
		for (ShowProvider showProvider : allShowProviders) {
			if (!showProvider.isVirtual()) {
				allNonVirtualChannels.add(new Channel(showProvider));
			}
		}

		return allNonVirtualChannels;
	}

	/**
	 * Replaces both Preferred and Lookup and then persists the ids. With an empty input and a
	 * known filler, the stored string becomes "1;". With no filler it is "", which
	 * getUserPreferredChannelIDs later reads as the filler id.
	 */
	public static void setChannels(Context ctx, List<Channel> channels) {
		Channel.init(ctx);

		synchronized (Channel.Preferred) {
			Channel.Preferred.clear();
			Channel.Lookup.clear();

			if (channels.size() > 0) {
				Channel.Preferred.addAll(channels);

				for (Channel c : channels) {
					Channel.Lookup.put(c.getID(), c);
				}
			} else {
				// Insert placeholder ("Empty Channel List") item so the list
				// is not empty
				if(EmptyListFiller != null){
					Channel.Preferred.add(EmptyListFiller);
					Channel.Lookup.put(EmptyListFiller.getID(), EmptyListFiller);
				}
			}

			Channel.writeUserPreferredChannelIDs();
		}
	}

	/**
	 * Drops "gold" channels while the gold subscription is inactive. It checks the given providers
	 * that are currently in Lookup, and also the current channels' own type. Duplicate entries in
	 * removalList do no harm to removeAll, which matches by id through equals.
	 */
	public static void updatePreferredChannels(Context context,
			List<ShowProvider> listShowProviderOfAllChannel) {

		SubscriptionManager subscriptionManager;
		List<Channel> activeChannels;
		activeChannels = getChannels(context);

		List<Channel> removalList = new ArrayList<Channel>();

		if (listShowProviderOfAllChannel != null) {
			for (ShowProvider showProvider : listShowProviderOfAllChannel) {
				Channel c = Channel.Lookup.get(showProvider.getProviderServerID(), null);
				if (c != null && showProvider.getType().equals("gold")) {
					subscriptionManager = SubscriptionManager.getInstance();
					if (!subscriptionManager.isGoldActive()) {
						removalList.add(c);
						continue;
					}
				}
			}
		}

		for (Channel c : activeChannels) {
			if (c.getType() != null && c.getType().equals("gold")) {
				subscriptionManager = SubscriptionManager.getInstance();
				if (!subscriptionManager.isGoldActive()) {
					removalList.add(c);
					continue;
				}
			}
		}
		activeChannels.removeAll(removalList);
		setChannels(context, activeChannels);
	}

	public int getID() {
		return _id;
	}

	public String get_groupTitle() {
		return _groupTitle;
	}

	public void set_groupTitle(String _groupTitle) {
		this._groupTitle = _groupTitle;
	}

	/**
	 * Falls back to the long name when the short name is null.
	 */
	public String getName() {
		if (_name == null) {
			return _longName;
		}

		return _name;
	}

	public String getLongName() {
		return _longName;
	}

	public String getNameLowerCase() {
		return _lcName;
	}

	public String getType() {
		return _type;
	}

	public int getGroupID() {
		return _groupID;
	}

	public boolean isVirtual() {
		return _isVirtual;
	}

	public boolean isPreferred() {
		synchronized (Channel.Lookup) {
			return Channel.Lookup.get(_id) != null;
		}
	}

	/**
	 * The number from the TV mapping or setNumber takes precedence; otherwise NumberLookup is
	 * used, and -1 is returned when neither has a value.
	 */
	public int getNumber() {
		synchronized (Channel.NumberLookup) {
			if (tvChannelNumber != -1) {
				return tvChannelNumber;
			}
			return Channel.NumberLookup.get(_id, -1);
		}
	}

	/**
	 * Writes the whole number map to preferences on every call.
	 */
	public void setNumber(int n) {
		synchronized (Channel.NumberLookup) {
			Channel.NumberLookup.put(_id, n);
			tvChannelNumber = n;
			Channel.writeChannelNumbers();
		}
	}

	/**
	 * On a cache miss, the logo is read from the asset named by the channel id.
	 */
	public Bitmap getLogo(Context ctx) {
		Bitmap bm;

		bm = Channel.LogoCache.get(_id);
		if (bm != null) {
			return bm;
		}

		bm = MultiMediaUtil.readSendersPNGFromAsset(_id, ctx);
		return bm;
	}

	public Bitmap getLogoPlaceholder(Context ctx) {
		return MultiMediaUtil.textAsBitmap(getName(), R.color.channel_name_draw);
	}

	/**
	 * Scans the keys for a matching id and stops at the first match. It returns that entry's
	 * majorNumber, or -1 when there is no match or the match maps to null.
	 */
	private int getTVChannel(Map<Channel, TVChannel> tvMap, int mChannelId) {
		Set<Channel> channels = tvMap.keySet();
		Iterator<Channel> iterator = channels.iterator();
		while (iterator.hasNext()) {
			Channel channel = iterator.next();
			if (channel.getID() == mChannelId) {
				if (tvMap.get(channel) != null) {
					return tvMap.get(channel).majorNumber;
				}
				break;
			}
		}

		return -1;
	}

	/**
	 * Based on the id alone, so Channel objects built separately from the same provider are equal
	 * and find each other in maps and in removeAll.
	 */
	@Override
	public int hashCode() {
		return _id;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}

		if (!(o instanceof Channel)) {
			return false;
		}

		return _id == ((Channel) o)._id;
	}

	/**
	 * Orders by group id only, so two different channels in the same group compare as 0.
	 */
	@Override
	public int compareTo(Channel other) {
		return ((Integer) this._groupID).compareTo(other._groupID);
	}
}

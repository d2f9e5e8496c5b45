/*
 * Keeps the app's TV-control preferences in one private SharedPreferences file named "settings",
 * reached through a single lazily created process-wide instance. Paired devices are stored as one
 * delimited string. Each per-device value sits under a key built from a fixed prefix or suffix
 * plus the device uuid, such as "URL" + uuid, "ClientKey" + uuid or uuid + "URLMapping". Several
 * setters turn an empty string into null, which SharedPreferences treats as removing the key, and
 * getters return null or a default when nothing is stored. Channel mappings are saved as Gson JSON
 * and rebuilt against a channel list the caller supplies.
 */
package de.galvirix.tvproapp;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.galvirix.tv.control.util.TVChannel;
import de.galvirix.tvproapp.tvpro.items.Channel;

import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Settings {
    /**
     * Key holding the uuid of the selected main TV; written and cleared by setSelectedTVuuid.
     */
    private static final String TV_EXISTING_MAIN = "PairedTVMain";
    /**
     * Key for the paired-device set, stored as one string in which each uuid is followed by
     * "##%%".
     */
    static final String TV_EXISTING = "PairedTVs";

    /**
     * Key for the TV feature switch; it is read with default true, so the feature is on until it
     * is turned off.
     */
    static final String TV_ENABLE_KEY = "TVEnabled";

    /**
     * The one shared instance, created by initialize or getSharedInstance and reused for the rest
     * of the process.
     */
    private static Settings Settings;

    private final SharedPreferences _prefs;

    /**
     * Class-level lock; only the first call creates the instance, and later calls keep it even
     * when they pass another context.
     */
    public static synchronized void initialize(Context context) {
        if (Settings == null) {
            Settings = new Settings(context);
        }
    }

    /**
     * Creates the instance from a non-null context when none exists yet, and throws only when
     * there is no instance and the context is null.
     */
    public static Settings getSharedInstance(Context context) {
        if (Settings == null) {
            if (context != null) {
                Settings = new Settings(context);
            } else {
                throw new IllegalStateException("`initialize` has never been called!");
            }
        }

        return Settings;
    }


    private Settings(Context context) {
        // The application context is used so that the static instance never holds on to a
        // shorter-lived context passed in by the caller.
        Context appicationContext = context.getApplicationContext();

        _prefs = appicationContext.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }


    public synchronized boolean tvFeatureIsEnabled() {
        return _prefs.getBoolean(TV_ENABLE_KEY, true);
    }

    public synchronized void setTVFeatureEnabled(boolean enabled) {
        SharedPreferences.Editor editor = _prefs.edit();
        editor.putBoolean(TV_ENABLE_KEY, enabled);
        editor.apply();
    }

    /**
     * Read-modify-rewrite: loads the current set, adds the uuid and writes the whole string again.
     * The set makes a repeated uuid a no-op, and HashSet iteration decides the stored order. A
     * null or empty uuid writes nothing.
     */
    public void addToMyDevice(String uuid) {
        SharedPreferences.Editor editor = _prefs.edit();

        if (uuid != null && !uuid.isEmpty()) {
            Set<String> myDevices = getMyDevices();

            myDevices.add(uuid);

            StringBuilder builder = new StringBuilder();

            for (String s : myDevices) {
                builder.append(s + "##%%");
            }

            editor.putString(TV_EXISTING, builder.toString());
            editor.apply();
        }
    }

    /**
     * Same rewrite as addToMyDevice; removing a uuid that is not present writes the same content
     * back.
     */
    public void removeFromMyDevice(String uuid) {
        SharedPreferences.Editor editor = _prefs.edit();

        if (uuid != null && !uuid.isEmpty()) {
            Set<String> myDevices = getMyDevices();

            myDevices.remove(uuid);

            StringBuilder builder = new StringBuilder();

            for (String s : myDevices) {
                builder.append(s + "##%%");
            }

            editor.putString(TV_EXISTING, builder.toString());
            editor.apply();
        }
    }

    public synchronized Set<String> getMyDevices() {
        Set<String> colors = new HashSet<>();

        String uuid = _prefs.getString(TV_EXISTING, null);
        if (uuid != null && !uuid.isEmpty()) {
            // String.split drops trailing empty pieces, so "a##%%b##%%" gives {"a", "b"} with no
            // empty entry.
            String[] farbArray = uuid.split("##%%");
            if (farbArray.length > 0) {
                for (int i = 0; i < farbArray.length; i++) {
                    colors.add(farbArray[i]);
                }
            }
        }

        return colors;
    }

    public synchronized void setTVServiceType(String uuid, String name) {
        SharedPreferences.Editor editor = _prefs.edit();

        // putString with null removes the key, so an empty name clears the stored service type.
        if (name != null && name.isEmpty()) {
            name = null;
        }
        editor.putString("Service" + uuid, name);
        editor.apply();
    }
    public synchronized String getTVServiceType(String uuid) {

        return _prefs.getString("Service" + uuid, null);
    }

    public synchronized void setTVDeviceURL(String uuid, String url) {
        SharedPreferences.Editor editor = _prefs.edit();

        if (url != null && url.isEmpty()) {
            url = null;
        }
        editor.putString("URL" + uuid, url);
        editor.apply();
    }

    public synchronized String getTVFeatureSelectedDeviceClientKey(String uuid) {

        return _prefs.getString("ClientKey" + uuid, null);
    }

    public synchronized void setTVFeatureSelectedDeviceClientKey(String uuid, String key) {
        //saves the client key of the device
        SharedPreferences.Editor editor = _prefs.edit();

        if (key != null && key.isEmpty()) {
            key = null;
        }
        editor.putString("ClientKey" + uuid, key);
        editor.apply();
    }

    /**
     * Returns null both when no URL is stored and when the stored text is not a valid URL; the
     * parse error is only printed.
     */
    public synchronized URL getTVDeviceURL(String uuid) {

        String url = _prefs.getString("URL" + uuid, null);
        if (url != null) {
            try {
                return new URL(url);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Null until setSelectedTVuuid has stored a uuid.
     */
    public String getMainTVUUID() {
        return _prefs.getString(TV_EXISTING_MAIN, null);
    }

    public synchronized void setSelectedTVuuid(String uuid) {
        SharedPreferences.Editor editor = _prefs.edit();

        // A null or empty uuid removes the main-TV key instead of storing an empty value.
        if (uuid != null && !uuid.isEmpty()) {
            editor.putString(TV_EXISTING_MAIN, uuid);
            editor.apply();
        } else {
            editor.remove(TV_EXISTING_MAIN);
            editor.apply();
        }

    }

    public void setTVAutoConnect(String uuid, boolean onOrOff) {
        SharedPreferences.Editor editor = _prefs.edit();

        if (uuid != null && uuid.isEmpty()) {
            uuid = null;
        }

        editor.putBoolean("AutoC" + uuid, onOrOff);
        editor.apply();
    }

    /**
     * Defaults to false for devices that were never set.
     */
    public synchronized boolean getTVAutoConnect(String uuid) {

        return _prefs.getBoolean("AutoC" + uuid, false);
    }


    /**
     * Only each Channel's id is kept, next to the whole TVChannel serialised by Gson. A null or
     * empty mapping deletes the stored JSON instead.
     */
    public void saveChannelMapping(String uuid, Map<Channel, TVChannel> mapping) {
        SharedPreferences.Editor editor = _prefs.edit();
        Gson gson = new Gson();

        if (mapping != null && !mapping.isEmpty()) {

            List<MappingClass> storedEntries = new ArrayList<>();

            Set<Map.Entry<Channel, TVChannel>> entries = mapping.entrySet();

            for (Map.Entry<Channel, TVChannel> entrie : entries) {
                MappingClass entry = new MappingClass(entrie.getKey().getID(), entrie.getValue());
                storedEntries.add(entry);
            }

            String mappingJson = gson.toJson(storedEntries);

            editor.putString("Map" + uuid, mappingJson);
            // commit writes synchronously before returning, unlike the apply calls used elsewhere
            // in this class.
            editor.commit();
        } else {
            editor.remove("Map" + uuid);
            editor.apply();
        }
    }

    /**
     * Rebuilds the map by matching each stored id to a Channel in allChannels. Entries whose id is
     * not found or whose TVChannel is null are dropped. Matched Channel objects in allChannels are
     * changed in place: their number is set to the TV channel's majorNumber.
     */
    public Map<Channel, TVChannel> getLastMapping(String uuid, ArrayList<Channel> allChannels) {
        Gson gson = new Gson();

        // With no stored mapping the default "" is parsed; Gson returns null for empty input, so
        // the loop is skipped and an empty map is returned.
        String mappingJson = _prefs.getString("Map" + uuid, "");

        Type entryListType = new TypeToken<List<MappingClass>>() {
        }.getType();

        List<MappingClass> storedEntries = gson.fromJson(mappingJson, entryListType);

        Map<Channel, TVChannel> mapping = new HashMap<>();

        if (storedEntries != null) {

            for (MappingClass mappingClass : storedEntries) {

                //This should get the channel from the channel list
                Channel channel = getChannelById(mappingClass.tvProChannelID, allChannels);

                if (channel != null && mappingClass.tvChannel != null) {
                    channel.setNumber(mappingClass.tvChannel.majorNumber);
                    mapping.put(channel, mappingClass.tvChannel);
                }
            }

        }
        return mapping;
    }

    /**
     * Linear search that returns the first channel with a matching id, or null.
     */
    private Channel getChannelById(int id, ArrayList<Channel> allChannels) {
        for (Channel allChannel : allChannels) {
            if (allChannel.getID() == id) {
                return allChannel;
            }
        }
        return null;
    }

    public void removeTVFeatureSelectedDeviceClientKey(String uuid) {
        _prefs.edit().remove("ClientKey" + uuid).apply();
    }


    public void saveUrls(String uuid, ArrayList<TVChannel> tvChannelList) {

        SharedPreferences.Editor editor = _prefs.edit();

        if(tvChannelList != null && !tvChannelList.isEmpty()) {

            StringBuilder builder = new StringBuilder();
            for (TVChannel tvChannel : tvChannelList) {
                builder.append(tvChannel.majorNumber + "#@" + tvChannel.urlMain + "#@"+ tvChannel.urlSec + "---");
            }

            editor.putString(uuid + "URLMapping", builder.toString());
            editor.apply();

        } else {
            editor.remove(uuid + "URLMapping");
            editor.apply();
        }
    }


    /**
     * Returns null when nothing is stored; otherwise returns a map from majorNumber to that
     * channel's URLs.
     */
    public Map<Integer, URLPair> loadURLs(String uuid) {
        String loadedItem = _prefs.getString(uuid + "URLMapping", null);

        if (loadedItem != null && !loadedItem.isEmpty()) {
            Map<Integer, URLPair> map = new HashMap<>();

            String[] farbArray = loadedItem.split("---");
            if (farbArray.length > 0) {
                for (int i = 0; i < farbArray.length; i++) {
                    String[] splittedEntry = farbArray[i].split("#@");

                    // split drops trailing empty pieces, so "5#@u1#@" gives two parts and a
                    // URLPair whose urlSec keeps its "" default. Entries with any other part count
                    // are skipped.
                    if (splittedEntry.length == 2) {
                        // A non-numeric first part makes Integer.parseInt throw
                        // NumberFormatException, which reaches the caller.
                        map.put(Integer.parseInt(splittedEntry[0]), new URLPair(splittedEntry[1]));
                    } else if (splittedEntry.length == 3) {
                        map.put(Integer.parseInt(splittedEntry[0]), new URLPair(splittedEntry[1], splittedEntry[2]));
                    }
                }
            }

            return map;

        } else {
            return null;
        }
    }


    /**
     * Gson shape of one stored mapping entry: the app channel id paired with its TV channel.
     */
    class MappingClass {
        int tvProChannelID;
        TVChannel tvChannel;

        public MappingClass(int id, TVChannel tvChannel) {
            this.tvProChannelID = id;
            this.tvChannel = tvChannel;
        }
    }

    /**
     * Main and secondary URL of one TV channel as read back by loadURLs; urlSec stays "" when the
     * one-argument constructor is used.
     */
    public class URLPair {
        public String urlMain;
        public String urlSec = "";

        public URLPair(String main, String sec) {
            this.urlMain = main;
            this.urlSec = sec;
        }

        public URLPair(String main) {
            this.urlMain = main;
        }
    }
}

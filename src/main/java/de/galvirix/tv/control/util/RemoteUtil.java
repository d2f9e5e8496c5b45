/*
 * Static helpers for the TV drivers. The smaller helpers join URLs, build a device name from
 * android.os.Build, serialise a DOM to text, extract a tag by plain string search and fill a byte
 * buffer from a stream. The larger part matches the app's channels to channels reported by a TV
 * using NGram.distance, where a smaller value counts as a closer match. mapChannelNumbers picks
 * one remote channel for each local channel and writes its major number back into that Channel.
 * getSortedKeys scores every remote channel of one driver against a single Channel as TempItem
 * pairs.
 */
package de.galvirix.tv.control.util;

import android.os.Build;

import de.galvirix.ssdp.rest.NGram;
import de.galvirix.tv.control.DeviceDriver;
import de.galvirix.tv.control.Manager;
import de.galvirix.tvproapp.tvpro.items.Channel;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public final class RemoteUtil {

    public static URL combineURLs(URL baseURL, String relativeURI) throws SAXException {

        if (baseURL == null) return null;
        if (relativeURI == null) return null;
        if (relativeURI.length() == 0) return null;

        URL url;
        try {
            url = new URL(baseURL, relativeURI);
        } catch (MalformedURLException e) {
            throw new SAXException("Cannot combine " + baseURL + " + " + relativeURI + " to a valid URL!");
        }
        return url;
    }

    /**
     * Upper-cases only the first character and throws on an empty string because of charAt(0).
     */
    private static String capitalize(String s) {
        char first = s.charAt(0);

        if (Character.isUpperCase(first)) {
            return s;
        }

        return Character.toUpperCase(first) + s.substring(1);
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The prefix test is case-sensitive: manufacturer "maker" with model "maker M1" gives
        // "Maker M1", while model "M1" gives "Maker M1" by joining both parts.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * An identity Transformer writes the whole document to text, and null is returned if the
     * transform fails.
     */
    public static String getStringFromDocument(Document doc) {
        try {
            DOMSource domSource = new DOMSource(doc);
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            transformer.transform(domSource, result);
            return writer.toString();
        } catch (TransformerException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public static String getDeviceUUID() {

        final String fallback = "android_id";

        String serial = Build.SERIAL;

        // Falls back to a fixed constant whenever Build.SERIAL is null or empty.
        if (serial == null || serial.length() == 0) {
            return fallback;
        }
        return serial;

    }

    /**
     * Finds only the first exact "<tag>" and the first "</tag>", so an opening tag with attributes
     * is not found. For "<a><b>x</b></a>" and tag "b" the result is "x", and the +2 skips the
     * angle brackets.
     */
    public static String getXMLTagValue(String xml, String tagName) {
        int indexOpeningTag = xml.indexOf("<" + tagName + ">");
        if (indexOpeningTag == -1) {
            return null;
        }
        int indexClosingTag = xml.indexOf("</" + tagName + ">");

        if (indexClosingTag == -1) {
            return null;
        }

        return xml.substring(indexOpeningTag + tagName.length() + 2, indexClosingTag);

    }

    /**
     * A null stream returns silently and leaves data untouched. Otherwise the loop keeps reading
     * until exactly length bytes fill data from offset, and a premature end of stream raises
     * IOException.
     */
    public static void readAll(InputStream stream, byte[] data, int offset, int length) throws IOException {
        if (stream == null) {
            return;
        }

        while (length > 0) {
            int rc = stream.read(data, offset, length);
            if (rc < 0) {
                throw new IOException("End of stream reached early!");
            }
            offset += rc;
            length -= rc;
        }
    }

    public static Map<Channel, TVChannel> mapChannelNumbers(
            List<Channel> iChannels,
            Map<String, TVChannel> mappedChannels) {

        // With no remote channels, the result is empty and no local Channel number is touched.
        if (mappedChannels.isEmpty()) {
            return new HashMap<Channel, TVChannel>();
        }

        Map<Channel, TVChannel> result = new HashMap<Channel, TVChannel>();

        for (Channel channel : iChannels) {

            // The first two passes append " hd" to the lower-cased name so that they score against
            // remote names that carry that suffix.
            String channelLongName = channel.getName().toLowerCase(Locale.getDefault()) + " hd";

            String bestChannelName = null;
            double bestDist = 1.0;
            double dist = 0;

            Set<String> names = mappedChannels.keySet();

            for (String remoteName : names) {

                dist = NGram.distance(channelLongName, remoteName);

                // The first remote name always seeds the best match, so every channel gets some
                // match as long as the map is non-empty.
                if (bestChannelName == null) {
                    bestChannelName = remoteName;
                    bestDist = dist;
                }

                if (dist < bestDist) {
                    bestDist = dist;
                    bestChannelName = remoteName;
                }

            }

            // The long name can only replace the match with a strictly smaller distance.
            channelLongName = channel.getLongName().toLowerCase(Locale.getDefault()) + " hd";
            for (String remoteName : names) {

                dist = NGram.distance(channelLongName, remoteName);

                if (dist < bestDist) {
                    bestDist = dist;
                    bestChannelName = remoteName;
                }

            }

            // The bare short name without " hd" is tried only when no earlier candidate came
            // within 0.2.
            if (bestDist > 0.2) {
                String strippedChannelName = channel.getName().toLowerCase(Locale.getDefault());
                for (String remoteName : names) {

                    dist = NGram.distance(strippedChannelName, remoteName);

                    if (dist < bestDist) {
                        bestDist = dist;
                        bestChannelName = remoteName;
                    }
                }
            }

            // As a last resort, the first remote name that contains the local name is taken in the
            // key set's iteration order, and bestDist is left unchanged.
            if (bestDist > 0.2) {
                for (String remoteName : names) {
                    if (remoteName.toLowerCase().contains(channel.getName().toLowerCase())) {
                        bestChannelName = remoteName;
                        break;
                    }
                }
            }

            if (bestChannelName != null) {
                TVChannel tvChannel = mappedChannels.get(bestChannelName);

                result.put(channel, tvChannel);

                // A matched key with a null value stores -1, which switchToChannel treats as
                // nothing to switch.
                if (tvChannel == null) {
                    channel.setNumber(-1);
                } else {
                    channel.setNumber(tvChannel.majorNumber);
                }
            }
        }

        return result;
    }

    /**
     * Returns an empty list when Channel.mapping is null, the device id is null or the Manager
     * knows no such driver. Otherwise there is one TempItem per distinct major number, in
     * ascending major-number order, and callers can sort by distance through TempItem.compareTo.
     */
    public static ArrayList<TempItem> getSortedKeys(Channel channel, String device){
        ArrayList<TempItem> sortedChannels = new ArrayList<TempItem>();
        if (Channel.mapping == null)
            return new ArrayList<TempItem>();

        if (device == null)
            return sortedChannels;

        DeviceDriver tv = Manager.getSharedInstance().getDevice(device);

        if (tv == null)
            return sortedChannels;

        ArrayList<TVChannel> tvChannels = new ArrayList<TVChannel>(tv.getRawChannels().values());

        Channel testChannel = channel;

        double bestDist = 1;

        for (Object curRemote : removeDuplicates(tvChannels)) {

            // The score is the smaller of the short-name and long-name distances with " hd"
            // appended, capped at 1.
            bestDist = 1;
            TVChannel curCha = (TVChannel) curRemote;
            String curName = curCha.channelName;
            String testName1 = testChannel.getName()+" hd";
            double dist = NGram.distance(testName1, curName);
            if (dist < bestDist)
                bestDist = dist;

            testName1 = testChannel.getLongName()+" hd";
            dist = NGram.distance(testName1, curName);
            if (dist < bestDist)
                bestDist = dist;

            sortedChannels.add(new TempItem(bestDist, curCha));

        }

        return sortedChannels;
    }

    /**
     * The TreeSet compares only majorNumber, so channels sharing a major number collapse to the
     * first one added, and the output is ascending: majors 5, 3, 5 give [3, 5], keeping the first
     * 5.
     */
    private static List<Object> removeDuplicates(ArrayList<TVChannel> list) {

        ArrayList<TVChannel> tempList = new ArrayList<TVChannel>();
        tempList.addAll(list);
        TreeSet<TVChannel> uniqueSet = new TreeSet<TVChannel>(
                new Comparator<TVChannel>() {
                    @Override
                    public int compare(TVChannel o1, TVChannel o2) {
                        Integer one = Integer.valueOf(o1.majorNumber);
                        Integer two = Integer.valueOf(o2.majorNumber);
                        return one.compareTo(two);
                    }
                });
        uniqueSet.addAll(tempList);
        return Arrays.asList(uniqueSet.toArray());
    }
}

package de.galvirix.tv.control.util;

/**
 * Mutable holder for a channel as reported by the TV, and majorNumber drives switching and
 * deduplication.
 */
public class TVChannel {

    public String urlSec = "";
    public String urlMain = "";
    public int majorNumber;
    public int minorNumber;
    public int ptc;
    public String channelId;
    public String channelName;
    public String channelType;
    public int programNumber;

}

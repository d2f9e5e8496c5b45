package de.galvirix.tvproapp.tvpro.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

import de.galvirix.tvproapp.tvpro.items.magazine.MagazineSecBlock;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The object stores the TVShow with all informations it has.
 *
 * @see com.j256.ormlite.table.DatabaseTable
 * @see ShowProvider
 * @see com.fasterxml.jackson.annotation.JsonIgnoreProperties
 **/

@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class TVShowBase implements Comparable<TVShowBase> {

    /**
     * Each value must match the columnName of its field, so renaming a column means updating the
     * matching constant here.
     */
    public static final String TO_WATCHLIST = "toWatch";
    public static final String IS_PROTIPP = "isProTipp";
    public static final String IS_TAGESTIPP = "isTagesTipp";
    public static final String SERVER_ID = "showServerID";
    public static final String SHOW_NAME = "showName";
    public static final String SHOW_TYPE = "showType";
    public static final String SHOW_GENRE = "genre";
    /**
     * SHOW_TIME refers to the showStatus column, which holds the start time.
     */
    public static final String SHOW_TIME = "showStatus";
    // Fields
    @DatabaseField(columnName = "showServerID", unique = true, index = true)
    @JsonProperty("Id")
    protected int showServerID = -1;
    @JsonProperty("Titel")
    @DatabaseField(columnName = "showName")
    protected String showName;

    @JsonProperty("Typ")
    @DatabaseField(columnName = "showType", index = true)
    protected String showType;

    @JsonProperty("ShowType")
    @DatabaseField(columnName = "showTypeOther")
    protected String showTypeOther;

    @JsonProperty("Originaltitel")
    @DatabaseField(columnName = "originalTitle")
    protected String originalTitle;

    @JsonProperty("Untertitel")
    @DatabaseField(columnName = "otherTitle")
    protected String otherTitle;
    @DatabaseField(columnName = "showHinterGrund")
    protected String showHinterGrund;
    @DatabaseField(columnName = "showDescription")
    protected String showDescription;
    @DatabaseField(columnName = "showExtraDescription")
    protected String showExtraDescription;
    @JsonProperty("Land")
    @DatabaseField(columnName = "showLand")
    protected String showLand;
    /**
     * This field is filled from JSON but has no column, so a show loaded from the database always
     * has senderID 0.
     */
    @JsonProperty("Sender")
    protected int senderID;
    /**
     * The provider is refreshed automatically whenever a show is loaded.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, index = true)
    protected ShowProvider showProvider;
    /**
     * The value is stored as epoch milliseconds (DATE_LONG).
     */
    @JsonProperty("Zeit")
    @DatabaseField(columnName = "showStatus", index = true, dataType = DataType.DATE_LONG)
    protected Date showStatus;
    @JsonProperty("Bild")
    @DatabaseField(columnName = "teaserURL")
    protected String teaserURL = null;
    @JsonProperty("FolgeNr")
    @DatabaseField(columnName = "folgeNr")
    protected String folgeNr;
    @JsonProperty("FolgenAnzahl")
    @DatabaseField(columnName = "folgenAnzahl")
    protected String folgenAnzahl;

    @JsonProperty("StaffelNr")
    @DatabaseField(columnName = "staffelNr")
    protected String staffelNr;
    @JsonProperty("FSK")
    @DatabaseField(columnName = "fsk")
    protected String fsk;
    @JsonProperty("Genre")
    @DatabaseField(columnName = "genre", index = true)
    protected String genre;

    /**
     * These raw values are read from JSON and never stored. Only their setters turn them into the
     * persisted isProTipp and isTagesTipp flags.
     */
    @JsonProperty("Tipp")
    protected String tempProTipp;
    @JsonProperty("TagesTipp")
    protected String tempTaggesTip;

    @JsonProperty("Jahr")
    @DatabaseField(columnName = "contentReleaseYear")
    protected String contentReleaseYear;

    @JsonProperty("Originallaenge")
    @DatabaseField(columnName = "originalLength")
    protected String showOriginalLength;

    @JsonProperty("Dauer")
    @DatabaseField(columnName = "duration")
    protected int duration;

    @DatabaseField(columnName = "bannerURL")
    protected String bannerURL;

    @DatabaseField(columnName = "bannerText")
    protected String bannerText;

    @DatabaseField(columnName = "isInfoAvail")
    protected boolean isAllInfoAvailable;

    @JsonProperty("Modified")
    @DatabaseField(columnName = "lastUpdated", index = true, dataType = DataType.DATE_LONG)
    protected Date lastUpdated;

    /**
     * These flags exist only in the database and are never read from JSON, so local state survives
     * a server refresh only if the stored row is kept.
     */
    @DatabaseField(columnName = "isProTipp")
    protected boolean isProTipp;

    @DatabaseField(columnName = "isTagesTipp")
    protected boolean isTagesTipp;

    @DatabaseField(columnName = "toWatch")
    protected boolean toWatch;

    @DatabaseField(columnName = "serverWatchListUpdated")
    protected boolean serverWatchListUpdated;

    /**
     * Eager collections are loaded with every query for a show. On a show built from JSON or with
     * new they are null until a getter replaces them.
     */
    @ForeignCollectionField(eager = true)
    private Collection<Rating> ratings;

    @ForeignCollectionField(eager = true)
    protected Collection<Menschen> menschen;


    @ForeignCollectionField(eager = true)
    protected Collection<Image> tvShowImages;

    @ForeignCollectionField(eager = true)
    protected Collection<Flag> flags;


    /**
     * Neither field is mapped to JSON or to the database, so both are lost when a show is
     * reloaded.
     */
    private String recommendAssociation;

    private MagazineSecBlock magazineBlock;

    /**
     * Compares two TVShow by Date.
     *
     * @param other a TVShow to compare
     * @return 0 if the TVShow is not set else the result of a Date.compareTo()
     * @see Date
     */
    @Override
    public int compareTo(TVShowBase other) {
        // A show without a start time compares equal to every other show, so lists that mix timed
        // and untimed shows do not sort into a single consistent order.
        if (this.getShowStatus() != null && other.getShowStatus() != null)
            return this.getShowStatus().compareTo(other.getShowStatus());
        else
            return 0;
    }

    /**
     * Gets the summery text from a banner.
     * <p>
     * Used for inline content.
     *
     * @return bannerText as a string
     */
    public String getBannerText() {
        return bannerText;
    }

    /**
     * Sets the banner text.
     * <p>
     * May be used to inline content.
     *
     * @param bannerText as a String
     */
    public void setBannerText(String bannerText) {
        this.bannerText = bannerText;
    }

    /**
     * Gets the url from the banner image.
     *
     * @return bannerURL as a string
     */
    public String getBannerURL() {
        return bannerURL;
    }

    /**
     * Sets the bannerURL.
     *
     * @param bannerURL a URL string to the image
     */
    public void setBannerURL(String bannerURL) {
        this.bannerURL = bannerURL;
    }

    /**
     * Gets the duration of the show.
     *
     * @return duration in minutes
     */
    public int getDuration() {
        return duration;
    }

    /**
     * Sets the duration of the show.
     *
     * @param duration the duration
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * All flags for the current show.
     *
     * @return the flags, never null
     */
    public Collection<Flag> getFlags() {
        // The fallback is a plain ArrayList, not tied to the database, so items added to it are
        // not stored by the list itself.
        if (flags == null)
            flags = new ArrayList<Flag>();
        return flags;
    }

    /**
     * Gets the number of episodes.
     *
     * @return number of episodes as string or null
     */
    public String getFolgenAnzahl() {
        return folgenAnzahl;
    }

    /**
     * Sets the number of episodes.
     *
     * @param folgenAnzahl number of episodes
     */
    public void setFolgenAnzahl(String folgenAnzahl) {
        this.folgenAnzahl = folgenAnzahl;
    }

    /**
     * Gets the TVShow episode number.
     *
     * @return episode number or null
     */
    public String getFolgeNr() {
        return folgeNr;
    }

    /**
     * Sets the show episode number.
     *
     * @param folgeNr number of the episode
     */
    public void setFolgeNr(String folgeNr) {
        this.folgeNr = folgeNr;
    }

    /**
     * Gets the age rating for a TVShow.
     * <p>
     * FSK or similar rating system
     *
     * @return age as a string or null
     */
    public String getFsk() {
        return fsk;
    }

    /**
     * Sets age rating for a TVShow.
     * <p>
     * FSK or similar rating system
     *
     * @param fsk a string containing a age rating
     */
    public void setFsk(String fsk) {
        this.fsk = fsk;
    }

    /**
     * Gets the type of a TVShow.
     *
     * @return genre as string
     */
    public String getGenre() {
        return genre;
    }

    /**
     * Sets the programm genre.
     *
     * @param genre a programm genre
     */
    public void setGenre(String genre) {
        this.genre = genre;
    }

    /**
     * Gets the country where the show takes place.
     *
     * @return country as a string
     */
    public String getLand() {
        return showLand;
    }

    /**
     * Sets the country where the show takes place.
     *
     * @param showLand a country name as a string
     */
    public void setLand(String showLand) {
        this.showLand = showLand;
    }

    /**
     * With this property the user can see if the list is up to date.
     *
     * @return date when this show has changed
     */
    public Date getLastUpdated() {
        return lastUpdated;
    }

    /**
     * Set the last update
     *
     * @param lastUpdated date as "yyyy-MM-dd HH:mm:ss"; null is stored if it can't be parsed
     */
    public void setLastUpdated(String lastUpdated) {
        Date date = null;

        try {
            // A new formatter is built on each call because SimpleDateFormat keeps parse state and
            // cannot be shared between threads. It parses in the default time zone and is lenient,
            // so an out-of-range month rolls into the next year instead of failing. A null
            // argument makes parse throw NullPointerException, which this catch does not handle.
            date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMANY).parse(lastUpdated);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // After a ParseException the previous value is overwritten with null, not kept.
        this.lastUpdated = date;
    }


    public MagazineSecBlock getMagazineBlock() {
        return magazineBlock;
    }

    public void setMagazineBlock(MagazineSecBlock magazineBlock) {
        this.magazineBlock = magazineBlock;
    }

    /**
     * A ForeignCollection for all persons to this TVShow.
     *
     * @return all persons as a Collections<Menschen>
     */
    public Collection<Menschen> getMenschen() {
        // This uses the same lazy fallback as getFlags, so the result is never null.
        if (menschen == null)
            menschen = new ArrayList<Menschen>();
        return menschen;
    }

    /**
     * Gets the original length of the show.
     *
     * @return length as a string
     */
    public String getOriginalLength() {
        return showOriginalLength;
    }

    /**
     * Sets the original length for a complete TVShow.
     *
     * @param showOriginalLength as a String
     */
    public void setOriginalLength(String showOriginalLength) {
        this.showOriginalLength = showOriginalLength;
    }

    /**
     * Gets the original title for a show.
     *
     * @return titel as a string
     */
    public String getOriginalTitle() {
        return originalTitle;
    }

    /**
     * Sets the original title of a show.
     *
     * @param originalTitle the original title of a TVShow.
     */
    public void setOriginalTitle(String originalTitle) {
        this.originalTitle = originalTitle;
    }

    /**
     * Gets the other title for a show.
     *
     * @return String otherTitle
     */
    public String getOtherTitle() {
        return otherTitle;
    }

    /**
     * Sets the other title for a show.
     *
     * @param otherTitle The title for a show.
     */
    public void setOtherTitle(String otherTitle) {
        this.otherTitle = otherTitle;
    }

    /**
     * All ratings for this show.
     *
     * @return all ratings
     */
    public Collection<Rating> getRatings() {
        // This uses the same lazy fallback as getFlags, so the result is never null.
        if (ratings == null)
            ratings = new ArrayList<Rating>();
        return ratings;
    }

    /**
     * Gets the release year for the show.
     *
     * @return release year as a string
     */
    public String getReleaseYear() {
        return contentReleaseYear;
    }

    /**
     * Sets the release year for the content.
     *
     * @param contentReleaseYear a year as a string
     */
    public void setReleaseYear(String contentReleaseYear) {
        this.contentReleaseYear = contentReleaseYear;
    }

    /**
     * Gets the senderID of the show.
     *
     * @return senderID show is broadcast from
     */
    public int getSenderID() {
        return senderID;
    }

    /**
     * Sets the senderID for a show.
     *
     * @param senderID use senderID to broadcast a show from
     */
    public void setSenderID(int senderID) {
        this.senderID = senderID;
    }

    /**
     * Gets the description.
     *
     * @return description of a show as a string
     */
    public String getShowDescription() {
        return showDescription;
    }

    /**
     * Sets the description for a show.
     *
     * @param showDescription a description for a show
     */
    public void setShowDescription(String showDescription) {
        this.showDescription = showDescription;
    }

    /**
     * Gets the extra description.
     *
     * @return extra description as a string
     */
    public String getShowExtraDescription() {
        return showExtraDescription;
    }

    /**
     * Sets a extra description for a show.
     *
     * @param showExtraDescription extra description as a string
     */
    public void setShowExtraDescription(String showExtraDescription) {
        this.showExtraDescription = showExtraDescription;
    }

    /**
     * Gets the background description.
     *
     * @return show description as a string
     */
    public String getShowHinterGrund() {
        return showHinterGrund;
    }

    /**
     * Sets the background description for a show.
     *
     * @param showHinterGrund extra background description as a string
     */
    public void setShowHinterGrund(String showHinterGrund) {
        this.showHinterGrund = showHinterGrund;
    }

    /**
     * Gets the show name.
     *
     * @return show name as a string
     */
    public String getShowName() {
        return showName;
    }

    /**
     * Sets the show name
     *
     * @param showName a string to show name
     */
    public void setShowName(String showName) {
        this.showName = showName;
    }

    /**
     * Every show is assigned to a show provider.
     *
     * @return ShowProvider provides at least one of the shows
     * @see ShowProvider
     */
    public ShowProvider getShowProvider() {
        return showProvider;
    }

    /**
     * Sets the ShowProvider.
     *
     * @param showProvider the ShowProvider
     * @see ShowProvider
     */
    public void setShowProvider(ShowProvider showProvider) {
        this.showProvider = showProvider;
    }

    /**
     * Gets the showServerID.
     *
     * @return showServerID id for a TVShow
     */
    public int getShowServerID() {
        return showServerID;
    }

    /**
     * Sets the showServerID.
     *
     * @param showServerID the is of the show
     */
    public void setShowServerID(int showServerID) {
        // The column is unique, so storing a second show with the same id fails. The id stays -1
        // until it is set.
        this.showServerID = showServerID;
    }

    /**
     * Gets the date the show will start.
     *
     * @return showStatus date the show starts
     */
    public Date getShowStatus() {
        return showStatus;
    }

    /**
     * Sets the show starttime.
     *
     * @param showStatus date of start time
     */
    public void setShowStatus(String showStatus) {
        Date date = null;

        try {
            // This follows the same rules as setLastUpdated: a fresh formatter each call, the
            // default time zone, lenient parsing, null stored when parsing fails, and a null
            // argument is not caught.
            date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMANY).parse(showStatus);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Text that cannot be parsed leaves the start time null, and compareTo then treats the
        // show as equal to any other.
        this.showStatus = date;
    }

    /**
     * Gets the show broadcast type.
     *
     * @return broadcast type as a string
     */
    public String getShowType() {
        return showType;
    }

    /**
     * Sets show type.
     *
     * @param showType the broadcast type
     */
    public void setShowType(String showType) {
        this.showType = showType;
    }

    /**
     * If type is not predefined.
     *
     * @return show type as a string
     */
    public String getShowTypeOther() {
        return showTypeOther;
    }

    /**
     * Sets an extra show type.
     *
     * @param showTypeOther as a string
     */
    public void setShowTypeOther(String showTypeOther) {
        this.showTypeOther = showTypeOther;
    }

    /**
     * Gets the staffylNr for a TVShow.
     *
     * @return staffelNr as a string or null
     */
    public String getStaffelNr() {
        return staffelNr;
    }

    /**
     * The property sets the an id for a staffel.
     *
     * @param staffelNr as an string
     */
    public void setStaffelNr(String staffelNr) {
        this.staffelNr = staffelNr;
    }

    /**
     * Gets a teaser image URL if a teaser image exists.
     *
     * @return URL to a teaser image or null
     */
    public String getTeaserURL() {
        return teaserURL;
    }

    /**
     * Sets the URL of a teater image.
     *
     * @param teaserURL the image url
     */
    public void setTeaserURL(String teaserURL) {
        this.teaserURL = teaserURL;
    }

    /**
     * This reads and writes recommendAssociation, which is not stored.
     */
    public String getTerm() {
        return recommendAssociation;
    }

    public void setTerm(String term) {
        this.recommendAssociation = term;
    }

    /**
     * The images URLs for different sizes.
     *
     * @return a Collections<Image> of Images where the urls are stored
     */
    public Collection<Image> getTvShowImages() {
        // This uses the same lazy fallback as getFlags, so the result is never null.
        if (tvShowImages == null)
            tvShowImages = new ArrayList<Image>();
        return tvShowImages;
    }

    /**
     * Shows information is available.
     *
     * @return true if all informations are available or false
     */
    public boolean isInfo() {
        return isAllInfoAvailable;
    }

    /**
     * Sets all informations available for the show.
     *
     * @param isAllInfoAvailabe set to true if all data is present
     */
    public void setInfo(boolean isAllInfoAvailabe) {
        this.isAllInfoAvailable = isAllInfoAvailabe;
    }

    /**
     * Defines if the show holds a provider tipp.
     *
     * @return true if set to proTipp or false
     */
    public boolean isProTipp() {
        return isProTipp;
    }

    /**
     * Set a show to proTipp.
     *
     * @param isProTipp true will set this show to a proTipp
     */
    public void setProTipp(boolean isProTipp) {
        this.isProTipp = isProTipp;
    }

    /**
     * True when the watchlist update was successful.
     *
     * @return true if the server watchlist is updated
     */
    public boolean isServerWatchListUpdated() {
        // This flag is persisted, so it survives a restart.
        return serverWatchListUpdated;
    }

    public void setServerWatchListUpdated(boolean serverWatchListUpdated) {
        this.serverWatchListUpdated = serverWatchListUpdated;
    }

    /**
     * Defines if the show is a tagesTipp.
     *
     * @return true or false
     */
    public boolean isTagesTipp() {
        return isTagesTipp;
    }

    /**
     * Sets whether the show is a tagesTipp.
     *
     * @param isTagesTipp true for tagesTipp
     */
    public void setTagesTipp(boolean isTagesTipp) {
        this.isTagesTipp = isTagesTipp;
    }

    /**
     * Defines if the show will be watched by a user.
     *
     * @return true will be watched
     */
    public boolean isToWatch() {
        return toWatch;
    }

    public void setTempProTipp(String tempProTipp) {
        // Only "ja", ignoring case, sets the flag. Null or any other value clears it, so each
        // incoming value overwrites a flag set earlier.
        if (tempProTipp != null && tempProTipp.equalsIgnoreCase("ja"))
            setProTipp(true);
        else
            setProTipp(false);
        this.tempProTipp = tempProTipp;
    }

    public void setTempTaggesTip(String tempTaggesTip) {
        // This works the same as setTempProTipp: only "ja", ignoring case, marks a tagesTipp.
        if (tempTaggesTip != null && tempTaggesTip.equalsIgnoreCase("ja"))
            setTagesTipp(true);
        else
            setTagesTipp(false);
        this.tempTaggesTip = tempTaggesTip;
    }

    /**
     * Sets whether the show will be watched by the user.
     *
     * @param toWatch true to watch
     */
    public void setWatch(boolean toWatch) {
        this.toWatch = toWatch;
    }

    /**
     * Toggles the status of the watch property.
     */
    public void toggleWatch() {
        // The value is flipped in memory only. Nothing is written to the database here.
        if (toWatch) {
            toWatch = false;
        } else {
            toWatch = true;
        }
    }

    /**
     * Get the main cast: the first actor, else the first moderator.
     *
     * @return a Menschen or null
     * @see Menschen
     */
    public Menschen getMainCast() {
        // The loop runs over a snapshot, so changes made to the show's collection while it runs do
        // not affect it.
        CopyOnWriteArrayList<Menschen> tmpMenschen = new CopyOnWriteArrayList<Menschen>();
        tmpMenschen.addAll(getMenschen());

        Menschen menschen = null;

        // The first actor wins at once. A moderator is only a fallback, and the earliest one is
        // kept. For example, [moderator A, moderator B] gives A, and [moderator A, actor C] gives
        // C.
        for (Menschen mensch : tmpMenschen) {
            if (mensch.isActor())
                return mensch;
            else if (menschen == null && mensch.isModerator())
                menschen = mensch;
        }
        return menschen;
    }

    /**
     * This stores a Date that has already been parsed, bypassing the string format that
     * setShowStatus requires.
     */
    public void setShowStat(Date showStatus) {
        this.showStatus = showStatus;
    }
}

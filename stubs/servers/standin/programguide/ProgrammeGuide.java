// Stand-in for the programme-guide server's data (the server itself can't be had): channels,
// the programme of any TV day, show details, magazine layout, watch-list counts and live
// audience ratings, all computed from programguide.json beside this file. ProgrammeGuideServer
// serves it over HTTP; tests read the same objects to compare screens against it.
package standin.programguide;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProgrammeGuide {

    /** A channel (sender) as the data file gives it; data holds its Plan and Quote. */
    public record Channel(int id, String shortName, String longName, int groupId, String group,
                          String availability, boolean virtual, boolean liveTv, JsonNode data) {
        public boolean gold() {
            return "gold".equals(availability);
        }
    }

    /** One show on one TV day; data is its entry in the file's "shows". */
    public record Show(int id, Channel channel, LocalDateTime start, int duration, String title,
                       boolean tagesTipp, LocalDateTime modified, JsonNode data) {
        public String typ() {
            return data.path("Typ").asText(null);
        }

        public String genre() {
            return data.path("Genre").asText(null);
        }

        /** The ShowType of an editorial (virtual) show, else null. */
        public String showType() {
            return data.path("ShowType").asText(null);
        }

        public boolean tipp() {
            return "ja".equals(data.path("Tipp").asText());
        }

        public LocalDateTime end() {
            return start.plusMinutes(duration);
        }

        /** Image path ("Bild"): k 0 is the teaser, 1..4 the gallery. */
        public String image(int k) {
            return id + "-" + k + ".png";
        }
    }

    static final ObjectMapper JSON = new ObjectMapper();
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter MAGAZINE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");
    // Magazine block types (width x height in grid columns), used in turn; "ada" is the ad tile.
    static final String[] BLOCKS = {"2x2b", "1x1a", "1x2a", "3x2a", "1x2b", "2x2d", "1x2c", "1x4a",
            "2x4b", "1x2d", "3x4b", "1x4b", "2x4c", "3x4c", "3x5a", "3x5d", "3x6a", "3x6c", "3x6d"};
    static final String[] LIST_KEYS = {"Typ", "ShowType", "Originaltitel", "Land", "Jahr", "FSK",
            "Genre", "StaffelNr", "Originallaenge", "HashTag"};

    final JsonNode data;
    final List<Channel> channels = new ArrayList<>();
    private final Map<Integer, Integer> watchCounts = new ConcurrentHashMap<>();
    private final Map<Integer, String> changedTitles = new ConcurrentHashMap<>();
    private final Map<Integer, LocalDateTime> changedModified = new ConcurrentHashMap<>();
    private final List<String> userIds = new CopyOnWriteArrayList<>();

    ProgrammeGuide() throws IOException {
        try (InputStream in = ProgrammeGuide.class.getResourceAsStream("programguide.json")) {
            data = JSON.readTree(in);
        }
        for (JsonNode c : data.get("channels")) {
            int group = c.path("GruppeID").asInt(-1);
            channels.add(new Channel(c.get("Id").asInt(), c.get("SenderKurz").asText(),
                    c.get("SenderLang").asText(), group, data.get("groups").path("" + group).asText(null),
                    c.get("Verfuegbar").asText(), c.path("Virtual").asBoolean(), c.path("Live").asBoolean(), c));
        }
    }

    // ---- what tests read ----

    public List<Channel> channels() {
        return channels;
    }

    public Channel channel(int id) {
        return channels.stream().filter(c -> c.id() == id).findFirst().orElse(null);
    }

    /** The TV day a time belongs to: it runs from 05:00 to 05:00. */
    public static LocalDate tvDay(LocalDateTime time) {
        return time.minusHours(5).toLocalDate();
    }

    public static LocalDate today() {
        return tvDay(LocalDateTime.now());
    }

    /** Every channel's shows of a TV day, channel by channel in the file's order. */
    public List<Show> shows(LocalDate day) {
        List<Show> all = new ArrayList<>();
        for (Channel c : channels) {
            all.addAll(shows(day, c.id()));
        }
        return all;
    }

    /** One channel's shows of a TV day, or an empty list for a channel it doesn't have. */
    public List<Show> shows(LocalDate day, int channelId) {
        int ci = channels.indexOf(channel(channelId));
        List<Show> shows = new ArrayList<>();
        if (ci < 0) {
            return shows;
        }
        Show tipp = channels.get(ci).virtual() ? tagesTipp(day) : null;
        int tippId = tipp != null ? tipp.id() : tagesTippId(day);
        JsonNode plan = channels.get(ci).data().get("Plan");
        for (int slot = 0; slot < plan.size(); slot++) {
            shows.add(show(day, ci, slot, tippId, tipp));
        }
        return shows;
    }

    /** The show with this id (ids are day * 10000 + channel index * 100 + slot), or null. */
    public Show show(int id) {
        LocalDate day = LocalDate.ofEpochDay(id / 10000);
        int ci = id % 10000 / 100;
        int slot = id % 100;
        if (id < 0 || ci >= channels.size() || slot >= channels.get(ci).data().get("Plan").size()) {
            return null;
        }
        return shows(day, channels.get(ci).id()).get(slot);
    }

    /** The day's TagesTipp: the first show marked TagesTipp in the file, else the first Tipp at 20:00-21:00. */
    public Show tagesTipp(LocalDate day) {
        int id = tagesTippId(day);
        return id < 0 ? null : show(id);
    }

    public int watchCount(int showId) {
        return watchCounts.getOrDefault(showId, 0);
    }

    /** The shows of a TV day with counted watch-list marks, most marks first (the user tips). */
    public List<Show> userTips(LocalDate day) {
        List<Show> tips = new ArrayList<>();
        for (Show s : shows(day)) {
            if (watchCount(s.id()) > 0) {
                tips.add(s);
            }
        }
        tips.sort(Comparator.comparingInt((Show s) -> -watchCount(s.id())).thenComparing(Show::start));
        return tips.size() > 30 ? tips.subList(0, 30) : tips;
    }

    /** Changes a show's title and moves its Modified to now, as an editor's update would. */
    public Show changeShow(int id, String title) {
        Show s = show(id);
        if (s == null) {
            return null;
        }
        changedTitles.put(id, title);
        LocalDateTime now = LocalDateTime.now().withNano(0);
        changedModified.put(id, now.isAfter(s.modified()) ? now : s.modified().plusSeconds(1));
        return show(id);
    }

    /** A channel's live audience share in % at a time: its share for the part of the day, more while a Tipp runs. */
    public int rating(int channelId, LocalDateTime at) {
        Channel c = channel(channelId);
        JsonNode quote = c == null ? null : c.data().get("Quote");
        if (quote == null) {
            return 0;
        }
        int hour = at.getHour();
        int part = hour >= 6 && hour < 12 ? 0 : hour >= 12 && hour < 17 ? 1 : hour >= 17 && hour < 20 ? 2
                : hour >= 20 && hour < 22 ? 3 : 4;
        int share = quote.get(part).asInt() + (at.getMinute() / 20 + channelId) % 3 - 1;
        for (Show s : shows(tvDay(at), channelId)) {
            if (!s.start().isAfter(at) && s.end().isAfter(at) && s.tipp()) {
                share += 2;
            }
        }
        return Math.max(1, share);
    }

    /** The user ids handed out so far. */
    public List<String> userIds() {
        return userIds;
    }

    /** Forgets counted marks, changed shows and handed-out user ids. */
    public void reset() {
        watchCounts.clear();
        changedTitles.clear();
        changedModified.clear();
        userIds.clear();
    }

    // ---- what the server does ----

    int countWatchMark(int showId) {
        return watchCounts.merge(showId, 1, Integer::sum);
    }

    String newUserId() {
        String id = java.util.UUID.randomUUID().toString();
        userIds.add(id);
        return id;
    }

    private static LocalDateTime at(LocalDate day, String hhmm) {
        LocalTime t = LocalTime.of(Integer.parseInt(hhmm.substring(0, 2)), Integer.parseInt(hhmm.substring(2, 4)));
        return (t.getHour() < 5 ? day.plusDays(1) : day).atTime(t);
    }

    private JsonNode entry(LocalDate day, int ci, int slot) {
        String[] alternatives = channels.get(ci).data().get("Plan").get(slot).asText().substring(5).split("/");
        return data.get("shows").get(alternatives[(day.getDayOfWeek().getValue() - 1) % alternatives.length]);
    }

    private int tagesTippId(LocalDate day) {
        int fallback = -1;
        for (int ci = 0; ci < channels.size(); ci++) {
            JsonNode plan = channels.get(ci).data().get("Plan");
            for (int slot = 0; slot < plan.size() && !channels.get(ci).virtual(); slot++) {
                JsonNode e = entry(day, ci, slot);
                int id = (int) (day.toEpochDay() * 10000 + ci * 100 + slot);
                if ("ja".equals(e.path("TagesTipp").asText())) {
                    return id;
                }
                int hour = at(day, plan.get(slot).asText()).getHour();
                if (fallback < 0 && "ja".equals(e.path("Tipp").asText()) && hour == 20) {
                    fallback = id;
                }
            }
        }
        return fallback;
    }

    private Show show(LocalDate day, int ci, int slot, int tippId, Show tipp) {
        JsonNode plan = channels.get(ci).data().get("Plan");
        JsonNode e = entry(day, ci, slot);
        LocalDateTime start = at(day, plan.get(slot).asText());
        LocalDateTime next = slot + 1 < plan.size() ? at(day, plan.get(slot + 1).asText()) : day.plusDays(1).atTime(5, 0);
        int duration = e.has("Dauer") ? e.get("Dauer").asInt() : (int) Duration.between(start, next).toMinutes();
        int id = (int) (day.toEpochDay() * 10000 + ci * 100 + slot);
        ObjectNode entry = e.deepCopy();
        if (tipp != null) { // editorial texts name the day's TagesTipp
            entry.fields().forEachRemaining(f -> {
                if (f.getValue().isTextual()) {
                    f.setValue(entry.textNode(f.getValue().asText().replace("{tagestippTitel}", tipp.title())
                            .replace("{tagestipp}", "" + tipp.id())));
                }
            });
        }
        return new Show(id, channels.get(ci), start, duration, changedTitles.getOrDefault(id, entry.get("Titel").asText()),
                id == tippId, changedModified.getOrDefault(id, day.minusDays(1).atTime(12, 0)), entry);
    }

    // ---- JSON as the app reads it ----

    ArrayNode sendersJson() {
        ArrayNode senders = JSON.createArrayNode();
        for (Channel c : channels) {
            ObjectNode s = senders.addObject().put("Id", c.id()).put("Virtual", c.virtual())
                    .put("SenderLang", c.longName()).put("SenderKurz", c.shortName());
            if (!c.virtual()) { // virtual channels leave their group to the sender info
                s.put("GruppeID", c.groupId());
            }
            ObjectNode media = s.putObject("Medien");
            if (c.data().has("Twitter")) {
                media.putArray("Twitter Sender").addObject().put("Inhalt", c.data().get("Twitter").asText());
            }
            media.putArray("Channel Availability").addObject().put("Inhalt", c.availability());
            if (c.liveTv()) {
                media.putArray("M3U8").addObject().put("Inhalt", "https://live.example/" + c.id() + ".m3u8");
            }
        }
        return senders;
    }

    ObjectNode showJson(Show s) {
        ObjectNode j = JSON.createObjectNode().put("Id", s.id()).put("Titel", s.title());
        for (String key : LIST_KEYS) {
            if (s.data().has(key)) {
                j.put(key, s.data().get(key).asText());
            }
        }
        if (s.data().has("StaffelNr")) {
            int folge = (int) (s.start().toLocalDate().toEpochDay() % 24) + 1;
            j.put("FolgeNr", "" + folge).put("Untertitel", "Folge " + folge);
        }
        if (s.data().has("Untertitel")) {
            j.put("Untertitel", s.data().get("Untertitel").asText());
        }
        return j.put("Sender", s.channel().id()).put("Zeit", TIME.format(s.start())).put("Dauer", s.duration())
                .put("Bild", s.image(0)).put("Tipp", s.tipp() ? "ja" : "nein").put("TagesTipp", s.tagesTipp() ? "ja" : "nein")
                .put("Modified", TIME.format(s.modified())).put("WatchlistCount", watchCount(s.id()));
    }

    ArrayNode showsJson(Collection<Show> shows) {
        ArrayNode a = JSON.createArrayNode();
        shows.forEach(s -> a.add(showJson(s)));
        return a;
    }

    ObjectNode detailsJson(Show s) {
        ObjectNode j = showJson(s);
        JsonNode e = s.data();
        ArrayNode images = j.putArray("Bilder");
        for (int k = 1; k <= 4; k++) {
            images.addObject().put("ID", imageId(s, k)).put("Bild", s.image(k)).put("BildUnterschrift", s.title().replace("##", "") + " (" + k + "/4)");
        }
        ArrayNode flags = j.putArray("Flags");
        for (JsonNode f : e.path("Flags")) {
            flags.addObject().put("ID", f.asInt()).put("Flag", data.get("flags").get(f.asText()).asText());
        }
        if (!s.channel().gold() && !s.channel().virtual()) {
            flags.addObject().put("ID", 9).put("Flag", data.get("flags").get("9").asText());
        }
        ArrayNode people = j.putArray("Menschen");
        for (JsonNode m : e.path("Menschen")) {
            String[] p = m.asText().split("\\|", -1);
            people.addObject().put("ID", Math.abs((p[1] + p[2]).hashCode() % 100000)).put("Name", p[2]).put("Vorname", p[1])
                    .put("Kategorie", p[0]).put("Rollenname", p[3]);
        }
        ArrayNode ratings = j.putArray("Bewertungen");
        String marks = e.path("Bewertung").asText("");
        for (int i = 0; i < marks.length(); i++) {
            ratings.addObject().put("ID", i + 1).put("Kategorie", data.get("ratings").get("" + (i + 1)).asText())
                    .put("Wertung", marks.charAt(i) - '0');
        }
        ArrayNode texts = j.putArray("Texte");
        texts.addObject().put("Kategorie", "Beschreibung").put("Text", e.path("Beschreibung").asText(s.title() + "."));
        if (e.has("Kurzkritik")) {
            texts.addObject().put("Kategorie", "Kurzkritik").put("Text", e.get("Kurzkritik").asText());
        }
        if (e.has("URL") || e.has("Info")) {
            ObjectNode v2 = j.putObject("TexteV2");
            for (String key : new String[] {"URL", "URL_Text", "Info"}) {
                if (e.has(key)) {
                    v2.putObject(key).put("Text", e.get(key).asText());
                }
            }
        }
        return j;
    }

    private static int imageId(Show s, int k) {
        return s.id() % 100000 * 10 + k;
    }

    /** The magazine of a TV day over the given channels, laid out for one orientation and column count. */
    ObjectNode magazineJson(LocalDate day, Set<Integer> senders, String orientation, int columns) {
        ObjectNode magazine = JSON.createObjectNode();
        ArrayNode pages = magazine.putArray("pages");
        int turn = 0;
        for (JsonNode def : data.get("magazine")) {
            List<String> types = new ArrayList<>();
            def.path("Typen").forEach(t -> types.add(t.asText()));
            List<Show> picked = new ArrayList<>();
            List<Show> ads = new ArrayList<>();
            for (Show s : shows(day)) {
                if (!senders.isEmpty() && !senders.contains(s.channel().id())) {
                    continue;
                }
                if (s.showType() == null && (def.path("Tipp").asBoolean() ? s.tipp() : types.contains(s.typ()))) {
                    picked.add(s);
                } else if (def.path("Anzeige").asBoolean() && "Android Magazine Ad (2x2)".equals(s.showType())) {
                    ads.add(s);
                }
            }
            picked.sort(Comparator.comparing(Show::start));
            ObjectNode page = pages.addObject().put("title", def.get("title").asText())
                    .put("text_color", def.get("text_color").asText()).put("background_color", def.get("background_color").asText())
                    .put("free", def.get("free").asBoolean());
            ObjectNode section = page.putObject("orientation").putObject(orientation).putArray("sections").addObject()
                    .put("columns", columns);
            ArrayNode blocks = section.putArray("blocks");
            int[] heights = new int[columns];
            for (Show ad : ads) {
                place(blocks, heights, ad, "ada", 2, 2);
            }
            for (Show s : picked.subList(0, Math.min(8, picked.size()))) {
                String type;
                do {
                    type = BLOCKS[turn++ % BLOCKS.length];
                } while (type.charAt(0) - '0' > columns);
                place(blocks, heights, s, type, type.charAt(0) - '0', type.charAt(2) - '0');
            }
        }
        return magazine;
    }

    /** Puts a block where the grid is lowest (leftmost on ties) and raises those columns. */
    private void place(ArrayNode blocks, int[] heights, Show s, String type, int width, int height) {
        width = Math.min(width, heights.length);
        int bestX = 0, bestY = Integer.MAX_VALUE;
        for (int x = 0; x + width <= heights.length; x++) {
            int y = 0;
            for (int i = x; i < x + width; i++) {
                y = Math.max(y, heights[i]);
            }
            if (y < bestY) {
                bestX = x;
                bestY = y;
            }
        }
        for (int i = bestX; i < bestX + width; i++) {
            heights[i] = bestY + height;
        }
        ObjectNode block = blocks.addObject().put("type", type).put("sendung_id", s.id())
                .put("modified", MAGAZINE_TIME.format(s.modified()));
        block.putObject("rectangle").put("x", bestX).put("y", bestY).put("width", width).put("height", height);
        ArrayNode images = block.putArray("images");
        for (int k = 1; k <= 2; k++) {
            images.addObject().put("id", imageId(s, k)).putArray("dom_colors").add(String.format("#%06X", colour(s.image(k))));
        }
    }

    /** The solid colour of the placeholder image at this path. */
    static int colour(String path) {
        return (path.hashCode() * 0x9E3779B1 >>> 8) & 0x9F9F9F | 0x202020;
    }

    ObjectNode senderInfoJson(Channel c, String self) {
        ObjectNode j = JSON.createObjectNode().put("id", c.id()).put("group_id", c.groupId()).put("short_name", c.shortName())
                .put("long_name", c.longName()).put("virtual", c.virtual());
        j.putObject("_links").putObject("self").put("href", self);
        return j;
    }

    ObjectNode groupJson(int id, String self) {
        ObjectNode j = JSON.createObjectNode().put("id", id).put("name", data.get("groups").get("" + id).asText());
        j.putObject("_links").putObject("self").put("href", self);
        return j;
    }

    /** ChannelMap entries for the channel short names (SenderKurz) that have ratings. */
    ArrayNode channelMapJson(Iterable<JsonNode> names, LocalDateTime now) {
        ArrayNode a = JSON.createArrayNode();
        for (JsonNode name : names) {
            for (Channel c : channels) {
                if (c.shortName().equalsIgnoreCase(name.asText()) && c.data().has("Quote")) {
                    a.addObject().put("channel_id", c.id()).put("channel", c.shortName())
                            .put("rating", rating(c.id(), now)).put("country_code", "DE");
                }
            }
        }
        return a;
    }

    ArrayNode ratingsJson(LocalDateTime now) {
        ArrayNode a = JSON.createArrayNode();
        for (Channel c : channels) {
            if (c.data().has("Quote")) {
                a.addObject().put("channel_id", c.id()).put("rating", rating(c.id(), now));
            }
        }
        return a;
    }
}

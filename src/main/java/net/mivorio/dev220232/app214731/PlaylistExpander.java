/*
 * Collects a board's parallel track arrays and playlist settings through chained setters. build
 * then walks the arrays in order: each non-podcast entry becomes one AudioItem, and each podcast
 * entry becomes the file items read from its RSS feed. A volatile state moves from PENDING to
 * RUNNING, then to FINISHED or FAILED. cancel may come from any thread and sets CANCELLED, which
 * build and the feed loop check between entries and between parser events. A feed that cannot be
 * read makes build return null, never a partial playlist.
 */
package net.mivorio.dev220232.app214731;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Builds a Playlist from a board's four track arrays (files, titles, descriptions, types). A
 * board builds its plain playlists with it on the main thread; the playlist manager runs it as a
 * task on its worker thread, where each podcast track is fetched and replaced by one file track
 * per episode of its RSS feed.
 */
public final class PlaylistExpander {
    /**
     * Takes the first standalone run of exactly four digits in a pubDate. A two-digit day or a
     * time such as 04:00:00 cannot match, and a date with no such run gives a null year.
     */
    private static final Pattern YEAR = Pattern.compile("\\b(\\d{4})\\b");

    private String id;
    private String name;
    /**
     * The empty defaults let build run before setTracks and return a playlist with no tracks.
     */
    private String[] files = {};
    private String[] titles = {};
    private String[] descriptions = {};
    private String[] types = {};
    private ExpandMode expandMode = ExpandMode.MANUAL;
    private PlayOrder shuffleMode = PlayOrder.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private String owner;
    /**
     * volatile, so a cancel from another thread is seen by the running build loop and the feed
     * loop.
     */
    private volatile TaskState state = TaskState.PENDING;

    /** A builder for a board, which names the playlist with setId. */
    public PlaylistExpander(Context context) {
    }

    /** A task for the playlist manager, expanding the playlist with this id and name. */
    public PlaylistExpander(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * A board's playlist uses its id as its name too.
     */
    public PlaylistExpander setId(String id) {
        this.id = id;
        this.name = id;
        return this;
    }

    public PlaylistExpander setTracks(Context context, int filesRes, int titlesRes,
            int descriptionsRes, int typesRes) {
        Resources res = context.getResources();
        return setTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
    }

    public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions,
            String[] types) {
        // The arrays are used as given and read at the same index. files sets the count, so
        // titles, descriptions and types must be at least as long.
        this.files = files;
        this.titles = titles;
        this.descriptions = descriptions;
        this.types = types;
        return this;
    }

    public PlaylistExpander setExpandMode(ExpandMode expandMode) {
        this.expandMode = expandMode;
        return this;
    }

    public PlaylistExpander setShuffleMode(PlayOrder shuffleMode) {
        this.shuffleMode = shuffleMode;
        return this;
    }

    public PlaylistExpander setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        return this;
    }

    public PlaylistExpander setOwner(String owner) {
        this.owner = owner;
        return this;
    }

    /**
     * Returns the playlist, or null when a feed could not be read or the task was cancelled.
     * Only podcast tracks reach the network.
     */
    public Playlist build() {
        // A task cancelled before it starts never runs.
        if (state == TaskState.CANCELLED) {
            return null;
        }
        state = TaskState.RUNNING;
        List<AudioItem> items = new ArrayList<>();
        // The state check between entries lets a cancel stop the loop before the next entry.
        for (int i = 0; i < files.length && state != TaskState.CANCELLED; i++) {
            // Type names match the enum in any case, such as "podcast" or "Podcast". Locale.US
            // keeps upper-casing independent of the device locale, and an unknown name throws
            // IllegalArgumentException out of build.
            PlayerType type = PlayerType.valueOf(types[i].toUpperCase(Locale.US));
            if (type == PlayerType.PODCAST) {
                try {
                    // A podcast entry's own title and description are dropped, and only its
                    // episodes' fields are kept.
                    items.addAll(readFeed(files[i]));
                } catch (IOException | XmlPullParserException e) {
                    e.printStackTrace();
                    // FAILED tells this null apart from a cancel.
                    state = TaskState.FAILED;
                    return null;
                }
            } else {
                // Plain tracks carry no author, album or year.
                items.add(new AudioItem(files[i], titles[i], descriptions[i], null, null, null, type));
            }
        }
        // A cancel during the last entry or its feed is caught here, so a cancelled build never
        // returns a playlist, even when the loop ran to its end.
        if (state == TaskState.CANCELLED) {
            return null;
        }
        state = TaskState.FINISHED;
        return new Playlist(id, name, items, expandMode, shuffleMode, repeatMode, owner);
    }

    /** One file track per RSS item that has an enclosure; the channel's title is its album. */
    private List<AudioItem> readFeed(String feedUrl) throws IOException, XmlPullParserException {
        HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
        connection.setInstanceFollowRedirects(true);
        try {
            // Any status outside 200 to 299 is an error; the second getResponseCode call returns
            // the code already received.
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
            }
            List<AudioItem> episodes = new ArrayList<>();
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take it from the XML declaration or the byte
                // order mark.
                parser.setInput(in, null);
                String channel = null;
                String title = null;
                String description = null;
                String author = null;
                String year = null;
                String url = null;
                // inItem tells an episode's title from the channel's title; this assumes items are
                // not nested.
                boolean inItem = false;
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT
                        && state != TaskState.CANCELLED; event = parser.next()) {
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                        inItem = true;
                        // Resetting at each item keeps one episode's fields from leaking into the
                        // next.
                        title = description = author = year = url = null;
                    } else if (event == XmlPullParser.START_TAG && "title".equals(tag)) {
                        if (inItem) {
                            title = XmlUtils.readText(parser);
                        } else if (channel == null) {
                            channel = XmlUtils.readText(parser);
                        }
                    } else if (event == XmlPullParser.START_TAG && inItem) {
                        if ("description".equals(tag)) {
                            description = XmlUtils.readText(parser);
                        } else if ("author".equals(tag) || "itunes:author".equals(tag)) {
                            author = XmlUtils.readText(parser);
                        } else if ("pubDate".equals(tag)) {
                            Matcher matcher = YEAR.matcher(XmlUtils.readText(parser));
                            year = matcher.find() ? matcher.group(1) : null;
                        } else if ("enclosure".equals(tag)) {
                            url = XmlUtils.readAttribute(parser, "url");
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        inItem = false;
                        if (url != null && url.length() > 0) {
                            episodes.add(new AudioItem(url, title, description, author, channel, year,
                                    PlayerType.FILE));
                        }
                    }
                }
            }
            // After a cancel this returns the episodes read so far, and build discards them
            // through its own cancel check.
            return episodes;
        } finally {
            // Runs on every path, including an HTTP error or a parse exception.
            connection.disconnect();
        }
    }

    public boolean isPending() {
        return state == TaskState.PENDING;
    }

    public boolean isRunning() {
        return state == TaskState.RUNNING;
    }

    public boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }

    /**
     * This can be called from any thread at any time. It does not undo a build that has already
     * returned, but the state then reads as cancelled.
     */
    public void cancel() {
        state = TaskState.CANCELLED;
    }
}

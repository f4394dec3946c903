/*
 * Shows a full-screen, remote-friendly guide of today's fixtures for one sport, limited to events
 * that can be watched on channels in the user's live playlist. A load reads a per-day preference
 * cache or fetches the day's events and TV schedule from TheSportsDB in parallel, merges them with
 * parseGuide, and then matchDay turns the playlist into PlaylistEntry records in UI-thread
 * batches. resolveDay then matches fixtures to channels on a background pool. More matches arrive
 * later from per-event broadcaster lookups and from the provider's per-channel programme table;
 * each is pushed into the shared events list and redrawn through debounced UI posts. Every async
 * step carries the request token and drops its result once a newer load or onDestroy has
 * incremented request. The static text helpers decide whether a channel name, category and
 * broadcaster label describe the same fixture, and the search screen reuses them to limit its
 * channel list.
 */
package com.braveren.player.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds all guide state as plain fields that are read and replaced on the UI thread. The worker
 * pools only compute new lists and hand them back through runOnUiThread or posts on the cards
 * view.
 */
public class Sports extends Activity {
    /**
     * Used when no "key" preference exists and by the settings "Use app key" button. The key is
     * placed in every TheSportsDB URL path, and its hashCode is part of cacheKey, so each key
     * keeps its own day caches.
     */
    static final String DEFAULT_KEY = "YOUR_SPORTSDB_KEY";
    /**
     * SPORTS (display labels) and API_SPORTS (the s= query value) are parallel arrays indexed by
     * sportIndex. listingSport also returns these same indexes (0 football … 7 golf), so the order
     * must stay aligned across all three.
     */
    static final String[] SPORTS = {"Football", "Cricket", "Rugby", "Tennis", "Motorsport", "American football", "Ice hockey", "Golf"};
    static final String[] API_SPORTS = {"Soccer", "Cricket", "Rugby", "Tennis", "Motorsport", "American Football", "Ice Hockey", "Golf"};

    /**
     * ARGB colours for the dark theme; ACCENT marks the selected sport, the focus stroke, live
     * badges and channel counts.
     */
    static final int BG = 0xff08090b;
    static final int SURFACE = 0xff17191e;
    static final int TEXT = 0xfff5f5f6;
    static final int MUTED = 0xff9a9da5;
    static final int ACCENT = 0xffe23b3b;

    /**
     * FOOTBALL_IDS maps a league id to a display label, and FOOTBALL_NAMES maps a simplified
     * league name to the same labels. FOOTBALL_LABELS fixes the order of the competition dialog
     * and is the set that render accepts as a chosen competition.
     */
    static final Map<String, String> FOOTBALL_IDS = new LinkedHashMap<>();
    static final Map<String, String> FOOTBALL_NAMES = new LinkedHashMap<>();
    static final List<String> FOOTBALL_LABELS = Arrays.asList("Premier League", "Championship", "League 1", "League 2",
            "La Liga", "Ligue 1", "Serie A", "Bundesliga", "Scottish Premiership", "MLS", "World Cup", "Europa League",
            "Champions League", "Conference League", "Euros", "UEFA Nations League", "EFL Cup", "FA Cup",
            "International Friendlies");
    static {
        // Several ids and names map to one label, so that qualifiers and finals of the same
        // tournament fall under a single competition tile. Every label used here must also appear
        // in FOOTBALL_LABELS, or render resets a chosen competition to "".
        FOOTBALL_IDS.put("4328", "Premier League"); FOOTBALL_NAMES.put(simpleLeagueName("English Premier League"), "Premier League");
        FOOTBALL_IDS.put("4329", "Championship"); FOOTBALL_NAMES.put(simpleLeagueName("English League Championship"), "Championship");
        FOOTBALL_IDS.put("4396", "League 1"); FOOTBALL_NAMES.put(simpleLeagueName("English League 1"), "League 1");
        FOOTBALL_IDS.put("4397", "League 2"); FOOTBALL_NAMES.put(simpleLeagueName("English League 2"), "League 2");
        FOOTBALL_IDS.put("4335", "La Liga"); FOOTBALL_NAMES.put(simpleLeagueName("Spanish La Liga"), "La Liga");
        FOOTBALL_IDS.put("4334", "Ligue 1"); FOOTBALL_NAMES.put(simpleLeagueName("French Ligue 1"), "Ligue 1");
        FOOTBALL_IDS.put("4332", "Serie A"); FOOTBALL_NAMES.put(simpleLeagueName("Italian Serie A"), "Serie A");
        FOOTBALL_IDS.put("4331", "Bundesliga"); FOOTBALL_NAMES.put(simpleLeagueName("German Bundesliga"), "Bundesliga");
        FOOTBALL_IDS.put("4330", "Scottish Premiership"); FOOTBALL_NAMES.put(simpleLeagueName("Scottish Premier League"), "Scottish Premiership");
        FOOTBALL_IDS.put("4346", "MLS"); FOOTBALL_NAMES.put(simpleLeagueName("American Major League Soccer"), "MLS");
        FOOTBALL_IDS.put("4429", "World Cup"); FOOTBALL_NAMES.put(simpleLeagueName("FIFA World Cup"), "World Cup");
        FOOTBALL_IDS.put("5513", "World Cup"); FOOTBALL_NAMES.put(simpleLeagueName("World Cup Qualifying AFC"), "World Cup");
        FOOTBALL_IDS.put("5514", "World Cup"); FOOTBALL_NAMES.put(simpleLeagueName("World Cup Qualifying CAF"), "World Cup");
        FOOTBALL_IDS.put("5515", "World Cup"); FOOTBALL_NAMES.put(simpleLeagueName("World Cup Qualifying CONMEBOL"), "World Cup");
        FOOTBALL_IDS.put("5516", "World Cup"); FOOTBALL_NAMES.put(simpleLeagueName("World Cup Qualifying CONCACAF"), "World Cup");
        FOOTBALL_IDS.put("5517", "World Cup"); FOOTBALL_NAMES.put(simpleLeagueName("World Cup Qualifying OFC"), "World Cup");
        FOOTBALL_IDS.put("5518", "World Cup"); FOOTBALL_NAMES.put(simpleLeagueName("World Cup Qualifying UEFA"), "World Cup");
        FOOTBALL_IDS.put("5850", "World Cup"); FOOTBALL_NAMES.put(simpleLeagueName("World Cup Qualifying Inter-Confederation Play-offs"), "World Cup");
        FOOTBALL_IDS.put("4481", "Europa League"); FOOTBALL_NAMES.put(simpleLeagueName("UEFA Europa League"), "Europa League");
        FOOTBALL_IDS.put("4480", "Champions League"); FOOTBALL_NAMES.put(simpleLeagueName("UEFA Champions League"), "Champions League");
        FOOTBALL_IDS.put("5071", "Conference League"); FOOTBALL_NAMES.put(simpleLeagueName("UEFA Conference League"), "Conference League");
        FOOTBALL_IDS.put("4502", "Euros"); FOOTBALL_NAMES.put(simpleLeagueName("UEFA European Championships"), "Euros");
        FOOTBALL_IDS.put("5519", "Euros"); FOOTBALL_NAMES.put(simpleLeagueName("UEFA European Championships Qualifying"), "Euros");
        FOOTBALL_IDS.put("4490", "UEFA Nations League"); FOOTBALL_NAMES.put(simpleLeagueName("UEFA Nations League"), "UEFA Nations League");
        FOOTBALL_IDS.put("4570", "EFL Cup"); FOOTBALL_NAMES.put(simpleLeagueName("EFL Cup"), "EFL Cup");
        FOOTBALL_IDS.put("4482", "FA Cup"); FOOTBALL_NAMES.put(simpleLeagueName("FA Cup"), "FA Cup");
        FOOTBALL_IDS.put("4562", "International Friendlies"); FOOTBALL_NAMES.put(simpleLeagueName("International Friendlies"), "International Friendlies");
        // Also registers each short label as a name key, so an event whose strLeague is already
        // "Serie A" or "MLS" resolves without a known id. Re-putting an existing key only writes
        // the same label again.
        for (String label : FOOTBALL_LABELS) FOOTBALL_NAMES.put(simpleLeagueName(label), label);
    }
    /**
     * Matches a playlist listing such as "A v B @ <Mon> <d> 7:30 PM". Group 1 is the title before
     * the @, group 2 the month abbreviation, group 3 the day, groups 4 and 5 the hour and minute,
     * and group 6 the optional AM/PM. The match is case-insensitive and only anchored at the
     * start.
     */
    static final Pattern LISTING_DATE = Pattern.compile("(?i)^(.+?)\\s*@\\s*(Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec)\\s+(\\d{1,2})\\s+(\\d{1,2}):(\\d{2})(?:\\s*(AM|PM))?");
    /**
     * norm uses MARKS to drop combining accents after NFD decomposition and WORDS to turn every
     * run of non-letter, non-digit characters into one space.
     */
    static final Pattern MARKS = Pattern.compile("\\p{M}+");
    static final Pattern WORDS = Pattern.compile("[^\\p{L}\\p{N}]+");
    /**
     * Run against normalized names. A whole-word vs, versus or v marks a channel named for one
     * specific fixture rather than a general channel.
     */
    static final Pattern ASSIGNED_PATTERN = Pattern.compile("\\b(?:vs|versus|v)\\b");
    static final Pattern DIGIT_PATTERN = Pattern.compile("[0-9]");
    /**
     * Finds one of a fixed set of service names followed by a region token; group 1 is the region,
     * which explicitRegion maps through countryCode.
     */
    static final Pattern SERVICE_REGION_PATTERN = Pattern.compile("\\b(?:dazn|stan|tudn|sky|tsn) (uk|us|usa|ca|can|au|aus)\\b");
    /**
     * These memo caches are static and concurrent because pool threads and the UI thread call
     * norm, teamAliases, broadcasterKey and explicitRegion together. Each is cleared wholesale
     * once it passes its size limit rather than evicting entries one by one.
     */
    static final Map<String, Set<String>> TEAM_CACHE = new ConcurrentHashMap<>();
    static final Map<String, String> NORMAL_CACHE = new ConcurrentHashMap<>();
    static final Map<String, String> KEY_CACHE = new ConcurrentHashMap<>();
    static final Map<String, String> REGION_CACHE = new ConcurrentHashMap<>();

    /**
     * Tries the id first and the simplified name second, returning "" for anything not listed.
     * When football is selected, callers use that "" to drop the event entirely. Example: id
     * "4329" gives "Championship"; an unknown id with name "English League 1" simplifies to
     * "english league 1" and gives "League 1".
     */
    public static String footballCompetition(String leagueId, String leagueName) {
        String label = FOOTBALL_IDS.get(leagueId);
        if (label == null) label = FOOTBALL_NAMES.get(simpleLeagueName(leagueName));
        return label == null ? "" : label;
    }

    /**
     * Null becomes "". The name is lower-cased with the ROOT locale, every run outside a-z and 0-9
     * becomes a space, and the result is trimmed. Example: " UEFA Europa-League " gives "uefa
     * europa league". Accented letters become spaces here, unlike in norm.
     */
    static String simpleLeagueName(String leagueName) {
        return (leagueName == null ? "" : leagueName).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", " ").trim();
    }

    SharedPreferences prefs;
    LinearLayout root;
    LinearLayout daybar;
    LinearLayout sportsbar;
    LinearLayout cards;
    TextView summary;
    TextView notice;
    EditText filter;
    Button competitionButton;
    Spinner sportPicker;
    /**
     * The local yyyy-MM-dd day being shown; load and drawDays reset it to today() each time.
     */
    String date;
    /**
     * "" shows the competition tiles for football; any FOOTBALL_LABELS entry shows that
     * competition's cards.
     */
    String competition = "";
    /**
     * Replaced with a new list whenever new results arrive. applyBroadcastLookup and
     * attachProgrammeChannels can still add channels to the Event objects it already holds.
     */
    List<Event> events = new ArrayList<>();
    int sportIndex = 0;
    int mode = 0;
    /**
     * Load token. Each load and onDestroy increment it, and every background callback compares its
     * captured token with it before touching UI state.
     */
    volatile int request = 0;
    /**
     * Status suffixes such as " · Checking playlist channels…" are appended here and later removed
     * with String.replace, so the appended and replaced texts must stay identical.
     */
    String loadNote = "";
    boolean loading = false;

    /**
     * One fixture or synthetic listing. matched stays null until matching assigns it, and render
     * skips events whose matched is null or empty.
     */
    public static class Event {
        public String id, title, league, leagueId, status;
        public String score, date, time, home, away;
        public long start;
        public boolean finished;
        public boolean live;
        /**
         * playlistListing events come from dated playlist channel names (ids "playlist_…"), and
         * programmeListing events come from provider programme data (ids "epg_…"). Neither is sent
         * to broadcaster lookups.
         */
        public boolean playlistListing;
        public boolean programmeListing;
        public List<String> broadcasters = new ArrayList<>();
        List<PlaylistEntry> matched;
    }

    /**
     * One playlist channel. Throughout this class its identity is name + "\n" + category; streamId
     * is "" when unknown and can be the text "null" when the model returned null.
     */
    static final class PlaylistEntry {
        final String name, category, streamId;
        PlaylistEntry(String name, String category) { this(name, category, ""); }
        PlaylistEntry(String name, String category, String streamId) {
            this.name = name; this.category = category; this.streamId = streamId;
        }
    }

    /**
     * A filtered lookuptv result and the time it was made; scheduleBroadcastLookups reuses it for
     * 300,000 ms. The names are copied into an unmodifiable list because the entry is read from
     * several pool threads.
     */
    static final class BroadcastLookup {
        final long time = System.currentTimeMillis();
        final List<String> names;
        BroadcastLookup(List<String> names) {
            this.names = Collections.unmodifiableList(new ArrayList<>(names));
        }
    }

    /**
     * Four fixed threads with a queue of 24. Further submissions are rejected, and submitWork
     * turns that into a null Future. Keep-alive 0 has no effect here because core threads do not
     * time out by default.
     */
    final ThreadPoolExecutor network = new ThreadPoolExecutor(
            4, 4, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(24));
    /**
     * fixtureJob runs on network and blocks on these futures, so the two feed requests run on
     * their own pool instead of competing for network's threads. epgNetwork and broadcastNetwork
     * likewise keep provider-table fetches and event lookups from filling network's bounded queue.
     */
    final ExecutorService feedNetwork = Executors.newFixedThreadPool(2);
    final ExecutorService epgNetwork = Executors.newFixedThreadPool(4);
    final ExecutorService broadcastNetwork = Executors.newFixedThreadPool(3);
    /**
     * Every open HttpURLConnection, so onDestroy can disconnect them and unblock reads that
     * interruption alone would not stop.
     */
    final Set<HttpURLConnection> connections = Collections.newSetFromMap(new ConcurrentHashMap<>());
    volatile boolean stopped = false;
    List<PlaylistEntry> playlistCache;
    AlertDialog slotDialog;
    /**
     * Insertion-ordered map of event id to broadcaster labels that drops the oldest insert once it
     * holds more than 32 entries. It is not synchronized and is only read and written from
     * UI-thread callbacks.
     */
    final Map<String, List<String>> broadcastCache = new LinkedHashMap<String, List<String>>() {
        @Override protected boolean removeEldestEntry(Map.Entry<String, List<String>> eldest) {
            return size() > 32;
        }
    };
    /**
     * coverageRenderLock guards pendingCoverage, pendingCoverageToken and coverageRenderQueued,
     * which provider threads write and the UI thread drains. renderDebounceLock guards
     * renderDebounceQueued.
     */
    final Object coverageRenderLock = new Object();
    final Object renderDebounceLock = new Object();
    List<Event> pendingCoverage;
    int pendingCoverageToken = -1;
    boolean coverageRenderQueued = false;
    boolean renderDebounceQueued = false;
    /**
     * These record which load token has hit the 10-second timeout or has finished, so later
     * coverage previews for that token do not turn the loading indicator back on.
     */
    volatile int coverageTimedOutRequest = -1;
    volatile int coverageCompletedRequest = -1;
    final Map<String, BroadcastLookup> broadcastLookupCache = new ConcurrentHashMap<>();
    final Set<Future<?>> broadcastLookupJobs = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Kept so that load, cancelDetailsWork and onDestroy can interrupt the jobs.
     */
    Future<?> fixtureJob, broadcastJob, teamJob, broadcastMatchJob, coverageJob;
    /**
     * fixtureConnection holds the connection of the current fixture fetch. broadcastConnection
     * holds the most recent connection opened with fixture=false; cancelDetailsWork disconnects
     * it.
     */
    volatile HttpURLConnection fixtureConnection, broadcastConnection;
    /**
     * The details dialog currently shown. detailAlive compares by identity, so work finishing for
     * an older dialog is ignored.
     */
    DetailsState currentDetails;
    /**
     * View id of the card that had focus before render rebuilt the cards, so that
     * restoreSportsFocus can return focus to it.
     */
    int focusRestoreId;

    /**
     * Raw provider programme table text plus the time it was fetched.
     */
    static final class EpgCache {
        String body;
        long time = System.currentTimeMillis();
        EpgCache(String body) { this.body = body; }
    }
    /**
     * Keyed by country|broadcasterKey|streamId, reused for 300,000 ms, and cleared completely when
     * it reaches 96 entries.
     */
    final Map<String, EpgCache> providerCache = new ConcurrentHashMap<>();

    /**
     * False once onDestroy has set stopped or the activity is finishing or destroyed. Every UI
     * callback checks it before touching views.
     */
    boolean alive() {
        return !stopped && !isFinishing() && !isDestroyed();
    }

    /**
     * purge drops cancelled tasks still waiting in the bounded queue so they do not take up its 24
     * slots. Returning null on shutdown or rejection is harmless because cancel(null) does
     * nothing.
     */
    Future<?> submitWork(Runnable job) {
        if (!alive() || network.isShutdown()) return null;
        network.purge();
        try { return network.submit(job); }
        catch (RejectedExecutionException ignored) { return null; }
    }

    /**
     * Cancels with interruption; fetch checks the interrupt flag before connecting and between
     * read chunks.
     */
    static void cancel(Future<?> job) {
        if (job != null) job.cancel(true);
    }

    /**
     * Interrupts every outstanding broadcaster lookup and forgets them; a running job still sees
     * the token change.
     */
    void cancelBroadcastLookups() {
        for (Future<?> lookup : broadcastLookupJobs) lookup.cancel(true);
        broadcastLookupJobs.clear();
    }

    /**
     * Disconnecting from another thread makes a blocked connect or read fail, which ends a fetch
     * that interruption alone cannot stop.
     */
    static void disconnect(HttpURLConnection connection) {
        if (connection != null) try { connection.disconnect(); } catch (Exception ignored) {}
    }

    /**
     * Stops the details dialog's lookup and matching jobs and drops any of them still queued.
     */
    void cancelDetailsWork() {
        cancel(broadcastJob);
        cancel(teamJob);
        cancel(broadcastMatchJob);
        disconnect(broadcastConnection);
        network.purge();
    }

    /**
     * Work for a dialog counts only while the activity is alive, the dialog has not been
     * dismissed, it is still currentDetails and it is showing.
     */
    boolean detailAlive(DetailsState d) {
        return alive() && d.active && currentDetails == d && d.dialog.isShowing();
    }

    /**
     * State for one details dialog. teamResolved and broadcastResolved make each matching job
     * start once even though resolveDetails is called from several callbacks. shown stops one
     * channel from appearing in both the team and the broadcaster sections.
     */
    static final class DetailsState {
        Event event;
        List<PlaylistEntry> channels;
        List<String> broadcasts;
        AlertDialog dialog;
        LinearLayout stations, teams;
        TextView status;
        boolean active = true;
        boolean teamResolved = false;
        boolean broadcastResolved = false;
        String error = "";
        final Set<String> shown = new HashSet<>();
    }

    /**
     * optString gives "" for a missing key and the text "null" for a JSON null; both become "",
     * and any other value is trimmed.
     */
    static String value(JSONObject o, String key) {
        String v = o.optString(key, "");
        return v.equals("null") ? "" : v.trim();
    }

    /**
     * Throws when the "events" key is missing so callers treat the body as a failure; a null
     * events array gives an empty list. Entries without an id, with an empty title or with a
     * repeated id are skipped. The title falls back to "home v away", the score needs both sides,
     * and the start time comes from strTimestamp or date+"T"+time as UTC, 0 if neither parses. The
     * result is ordered live first, then upcoming, then finished, each by start.
     */
    public static List<Event> parse(String body) throws Exception {
        JSONObject root = new JSONObject(body);
        if (!root.has("events")) throw new IOException("Unexpected fixture response");
        JSONArray array = root.optJSONArray("events");
        ArrayList<Event> out = new ArrayList<>();
        HashSet<String> ids = new HashSet<>();
        if (array == null) return out;
        for (int i = 0; i < array.length(); i++) {
            JSONObject raw = array.getJSONObject(i);
            Event e = new Event();
            e.id = value(raw, "idEvent");
            e.home = value(raw, "strHomeTeam");
            e.away = value(raw, "strAwayTeam");
            e.title = value(raw, "strEvent");
            if (e.title.isEmpty()) e.title = e.home + " v " + e.away;
            // ids.add runs last in this condition, so only entries that passed the other checks
            // reserve their id; a later duplicate of a kept id is dropped.
            if (e.id.isEmpty() || e.title.trim().isEmpty() || !ids.add(e.id)) continue;
            e.league = value(raw, "strLeague");
            e.leagueId = value(raw, "idLeague");
            // Replaces the feed's league name with the stable short label when the league is
            // listed, so that render groups and filters on FOOTBALL_LABELS names.
            String stableLeague = footballCompetition(e.leagueId, e.league);
            if (!stableLeague.isEmpty()) e.league = stableLeague;
            e.status = value(raw, "strStatus");
            e.date = value(raw, "dateEvent");
            e.time = value(raw, "strTime");
            String h = value(raw, "intHomeScore");
            String a = value(raw, "intAwayScore");
            e.score = h.isEmpty() || a.isEmpty() ? "" : h + " – " + a;
            String status = e.status.toLowerCase(Locale.ROOT);
            // Status codes are compared in lower case; a status in neither list leaves the event
            // as upcoming.
            e.finished = Arrays.asList("ft", "aet", "pen", "finished", "match finished", "after extra time", "after penalties").contains(status);
            e.live = Arrays.asList("1h", "2h", "ht", "et", "bt", "p", "in play", "live", "halftime", "half time", "in progress").contains(status);
            String timestamp = value(raw, "strTimestamp");
            if (timestamp.isEmpty() && !e.time.isEmpty()) timestamp = e.date + "T" + e.time;
            e.start = parseUtc(timestamp);
            out.add(e);
        }
        // Rank 0 live, 1 upcoming, 2 finished, so a live match that started earlier still comes
        // before any upcoming one. parseGuide later sorts by start alone.
        Collections.sort(out, (first, second) -> {
            int firstRank = first.live ? 0 : first.finished ? 2 : 1;
            int secondRank = second.live ? 0 : second.finished ? 2 : 1;
            if (firstRank != secondRank) return firstRank - secondRank;
            return Long.compare(first.start, second.start);
        });
        return out;
    }

    /**
     * Tries four strict formats in order: seconds with offset, seconds without, minutes with
     * offset, minutes without. Times without an offset are read as UTC, and the first format that
     * parses wins. An empty or unparseable value gives 0, which eventTime shows as the raw time or
     * "Time TBC".
     */
    static long parseUtc(String value) {
        if (value.isEmpty()) return 0;
        String[] formats = {"yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mmXXX", "yyyy-MM-dd'T'HH:mm"};
        for (String format : formats) {
            try {
                SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
                parser.setTimeZone(TimeZone.getTimeZone("UTC"));
                parser.setLenient(false);
                return parser.parse(value).getTime();
            } catch (Exception ignored) {}
        }
        return 0;
    }

    /**
     * Builds "channel · country" labels in feed order and drops repeats with a LinkedHashSet.
     * Later code splits on " · " with limit 2, so the first part is always the channel. A body
     * without "tvevent" throws.
     */
    public static List<String> parseBroadcasters(String body) throws Exception {
        JSONObject root = new JSONObject(body);
        if (!root.has("tvevent")) throw new IOException("Unexpected broadcast response");
        JSONArray array = root.optJSONArray("tvevent");
        LinkedHashSet<String> out = new LinkedHashSet<>();
        if (array != null) for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            String channel = value(item, "strChannel");
            String country = value(item, "strCountry");
            if (!channel.isEmpty()) out.add(channel + (country.isEmpty() ? "" : " · " + country));
        }
        return new ArrayList<>(out);
    }

    /**
     * Uses the device's default time zone, so "today" follows the local day, and that is the date
     * sent with d= in the feed requests.
     */
    static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    /**
     * Converts density-independent pixels to pixels, rounding to nearest; at density 2.0, dp(10.3)
     * gives 21.
     */
    int dp(float value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    LinearLayout column() { LinearLayout l=new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; }
    LinearLayout row() { LinearLayout l=new LinearLayout(this); l.setOrientation(LinearLayout.HORIZONTAL); l.setGravity(Gravity.CENTER_VERTICAL); return l; }

    TextView text(String value, int sp, int color) { TextView t=new TextView(this); t.setText(value); t.setTextSize(sp); t.setTextColor(color); return t; }

    GradientDrawable shape(int color) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color); d.setCornerRadius(dp(10)); return d;
    }

    /**
     * StateListDrawable uses the first state set that matches, so focused must come before pressed
     * and the empty default set must come last.
     */
    StateListDrawable background(boolean selected) {
        StateListDrawable d=new StateListDrawable();
        GradientDrawable focused=shape(0xff292b31); focused.setStroke(dp(2), ACCENT);
        d.addState(new int[]{android.R.attr.state_focused}, focused);
        d.addState(new int[]{android.R.attr.state_pressed}, shape(0xff303239));
        d.addState(new int[]{}, shape(selected ? 0xff4a2022 : SURFACE)); return d;
    }

    /**
     * Activated reuses the focused look, so a card stays highlighted while one of its channel
     * buttons has focus (see the focus listeners in premiumEventCard).
     */
    StateListDrawable eventCardBackground() {
        StateListDrawable d = new StateListDrawable();
        GradientDrawable active = shape(0xff32181b);
        active.setStroke(dp(3), ACCENT);
        GradientDrawable pressed = shape(0xff292124); pressed.setStroke(dp(2), 0xffa92d34);
        GradientDrawable normal = shape(0xff15171c); normal.setStroke(dp(1), 0xff292b31);
        d.addState(new int[]{android.R.attr.state_focused}, active);
        d.addState(new int[]{android.R.attr.state_activated}, active);
        d.addState(new int[]{android.R.attr.state_pressed}, pressed);
        d.addState(new int[]{}, normal);
        return d;
    }

    Button button(String label, Runnable action, boolean selected) {
        Button b=new Button(this); b.setText(label); b.setTextColor(selected?ACCENT:TEXT); b.setTextSize(14);
        b.setAllCaps(false); b.setMinHeight(dp(44)); b.setMinimumWidth(0); b.setPadding(dp(14), dp(6), dp(14), dp(6));
        b.setBackground(background(selected)); b.setFocusable(true); b.setOnClickListener(v -> action.run()); return b;
    }

    /**
     * WRAP_CONTENT width with a fixed 46dp height and an 8dp gap to the right.
     */
    void addButton(LinearLayout parent, String label, Runnable action, boolean selected) {
        Button b=button(label, action, selected); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(WRAP_CONTENT,dp(46));
        p.setMargins(0,0,dp(8),0); parent.addView(b,p);
    }

    HorizontalScrollView horizontal(LinearLayout child) {
        HorizontalScrollView scroll=new HorizontalScrollView(this); scroll.setHorizontalScrollBarEnabled(false); scroll.addView(child); return scroll;
    }

    /**
     * Builds the whole UI in code, migrates the stored key once, clamps the saved sport, and
     * starts a non-forced load, which may come from cache. Focus goes to the Back button so D-pad
     * navigation has a starting point.
     */
    @Override public void onCreate(Bundle saved) {
        setTheme(android.R.style.Theme_Material_NoActionBar); super.onCreate(saved);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        prefs = getSharedPreferences("xstream_sports_native", MODE_PRIVATE);
        // Runs once per install. If the stored key reads as the fallback literal (which also
        // covers a missing key), it is replaced with DEFAULT_KEY before the flag is set.
        if (!prefs.getBoolean("premium_feed_migrated", false)) {
            SharedPreferences.Editor editor = prefs.edit().putBoolean("premium_feed_migrated", true);
            if (prefs.getString("key", "123").equals("123")) editor.putString("key", DEFAULT_KEY);
            editor.apply();
        }
        // Clamps a stored index into the SPORTS range; for example, a stored 9 becomes 7.
        sportIndex = Math.max(0, Math.min(SPORTS.length - 1, prefs.getInt("sport", 0)));
        date=today(); mode=0;

        root=column(); root.setPadding(dp(24),dp(14),dp(24),dp(10)); root.setBackgroundColor(BG); setContentView(root);
        LinearLayout top=row(); addButton(top,"‹ Back",this::finish,false);
        LinearLayout titleColumn=column(); TextView title=text("SPORTS",25,TEXT); title.setTypeface(null,Typeface.BOLD); titleColumn.addView(title);
        titleColumn.addView(text("Fixtures, scores and what’s on your channels",12,MUTED));
        top.addView(titleColumn,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); addButton(top,"Settings",this::settings,false); addButton(top,"Refresh",()->load(true),false); root.addView(top);

        sportsbar=row(); sportsbar.setPadding(0,dp(10),0,dp(5)); root.addView(horizontal(sportsbar)); drawSports();

        LinearLayout boardTools=row(); boardTools.setPadding(0,dp(4),0,dp(8));
        sportPicker=new Spinner(this);
        ArrayAdapter<String> adapter=new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,SPORTS);
        sportPicker.setAdapter(adapter); sportPicker.setSelection(sportIndex); sportPicker.setVisibility(View.GONE);
        competitionButton=button("Leagues & competitions  ▾", this::chooseCompetition, false);
        boardTools.addView(competitionButton,new LinearLayout.LayoutParams(dp(230),dp(46)));
        competitionButton.setVisibility(sportIndex == 0 ? View.VISIBLE : View.GONE);
        competitionButton.setSingleLine(true); competitionButton.setEllipsize(TextUtils.TruncateAt.END);
        filter=new EditText(this); filter.setSingleLine(true); filter.setTextColor(TEXT); filter.setHintTextColor(MUTED);
        filter.setHint("Search teams, events or competitions"); filter.setTextSize(15); filter.setPadding(dp(14),0,dp(14),0);
        filter.setBackground(shape(SURFACE)); LinearLayout.LayoutParams fp=new LinearLayout.LayoutParams(0,dp(46),1); fp.setMargins(dp(8),0,0,0); boardTools.addView(filter,fp); root.addView(boardTools);
        // Each keystroke only re-renders the current events against the new search text; nothing
        // is fetched again.
        filter.addTextChangedListener(new android.text.TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int c,int d){} public void onTextChanged(CharSequence s,int a,int b,int c){render();} public void afterTextChanged(android.text.Editable s){}});

        daybar=row(); daybar.setPadding(dp(4),dp(3),0,dp(7)); root.addView(daybar); drawDays();
        summary=text("Looking for fixtures…",13,MUTED); summary.setPadding(dp(4),dp(3),0,dp(8)); root.addView(summary);

        ScrollView scroll=new ScrollView(this); scroll.setFillViewport(false); cards=column(); scroll.addView(cards); root.addView(scroll,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
        notice=text("",11,MUTED); notice.setPadding(dp(2),dp(6),dp(2),0); root.addView(notice); updateNotice();
        // The spinner stays hidden but still drives selectSport. selectSport ignores a position
        // equal to sportIndex, so the callback for the initial selection does not start a second
        // load.
        sportPicker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?> parent,View view,int position,long id){selectSport(position);} public void onNothingSelected(AdapterView<?> parent){}});

        load(false); top.getChildAt(0).requestFocus();
    }

    /**
     * Shows the device's default time-zone id because eventTime formats start times in that zone.
     */
    void updateNotice() { notice.setText("TheSportsDB · TV guide matching · Times: "+TimeZone.getDefault().getID()+" · Only channels in your playlist are shown."); }

    /**
     * Switching sport clears the competition, saves the index, redraws the sport buttons and
     * starts a non-forced load, which may use that sport's day cache.
     */
    void selectSport(int position) {
        if (position == sportIndex) return; sportIndex=position; competition=""; competitionButton.setVisibility(position == 0 ? View.VISIBLE : View.GONE); prefs.edit().putInt("sport",position).apply(); drawSports(); load(false);
    }

    void drawSports(){
        if(sportsbar==null)return;
        sportsbar.removeAllViews();
        for(int i=0;i<SPORTS.length;i++){final int index=i;addButton(sportsbar,SPORTS[i],()->selectSport(index),sportIndex==i);}
    }

    /**
     * Also moves date to today, so a guide left open past midnight loads the new day on its next
     * load.
     */
    void drawDays() {
        if (daybar == null) return; date=today(); daybar.removeAllViews();
        TextView label=text("TODAY  ·  "+new SimpleDateFormat("EEE d MMM",Locale.getDefault()).format(new Date()),12,MUTED);
        label.setTypeface(null,Typeface.BOLD); daybar.addView(label);
    }

    String key() { return prefs.getString("key", DEFAULT_KEY); }

    String api() { return prefs.getString("api", "https://www.thesportsdb.com/api/v1/json/"); }

    /**
     * Example: date D, football and key hash H give "day_premium_ui_v2_D_0_H". storeFixtureCache
     * finds caches by the "day_" prefix and stores the time and partial flag under this name plus
     * "_time" and "_partial".
     */
    String cacheKey() { return "day_premium_ui_v2_"+date+"_"+sportIndex+"_"+key().hashCode(); }

    String fetch(String url) throws Exception { return fetch(url,false); }

    /**
     * Checks interruption before connecting and after every 8 KB chunk. It records the connection
     * so cancellation can disconnect it, and turns any non-200 code into an IOException whose
     * message friendly() shows as is. Bodies over 3,000,000 bytes fail, and the body is decoded as
     * UTF-8.
     */
    String fetch(String url, boolean fixture) throws Exception {
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Cancelled");
        boolean providerProbe = url.contains("player_api.php");
        boolean broadcastLookup = url.contains("lookuptv.php");
        HttpURLConnection c=(HttpURLConnection)new URL(url).openConnection();
        // Provider table requests get 4 s to connect and 7 s to read, lookuptv requests 4.5 s and
        // 7 s, and the feed requests 8 s and 12 s.
        c.setConnectTimeout(providerProbe ? 4000 : broadcastLookup ? 4500 : 8000);
        c.setReadTimeout(providerProbe || broadcastLookup ? 7000 : 12000);
        c.setRequestProperty("Accept","application/json"); c.setRequestProperty("User-Agent","xStream-IBO-Sports/1.0");
        // fixture=true stores the connection where load can disconnect it; every other call takes
        // broadcastConnection, which cancelDetailsWork disconnects.
        connections.add(c); if (fixture) fixtureConnection=c; else broadcastConnection=c;
        try {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Cancelled");
            int code=c.getResponseCode();
            if(code!=200){throw new IOException(code==429?"Too many requests. Try again later.":code==401||code==403?"The data service rejected this API key.":"Data service returned HTTP "+code);}
            ByteArrayOutputStream bytes=new ByteArrayOutputStream();
            try(InputStream input=c.getInputStream()){byte[] chunk=new byte[8192];int read;while((read=input.read(chunk))!=-1){if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Cancelled");bytes.write(chunk,0,read);if(bytes.size()>3_000_000)throw new IOException("Response too large");}}
            return bytes.toString("UTF-8");
        } finally { connections.remove(c); if (fixture && fixtureConnection == c) fixtureConnection = null; if (!fixture && broadcastConnection == c) broadcastConnection = null; c.disconnect(); }
    }

    /**
     * Parses fixtures with parse, then attaches each tvevents row's "channel · country" label to
     * the event with the same id. A TV row with an unknown id but a title creates a new event
     * whose teams come from splitting the title once on v, v., vs, vs. or versus; "A vs. B" gives
     * home "A" and away "B". The result is ordered by start only.
     */
    public static List<Event> parseGuide(String body) throws Exception {
        JSONObject root=new JSONObject(body); List<Event> fixtures=parse(body); LinkedHashMap<String,Event> byId=new LinkedHashMap<>();
        for(Event event:fixtures)byId.put(event.id,event); JSONArray tv=root.optJSONArray("tvevents");
        if(tv!=null){for(int i=0;i<tv.length();i++){JSONObject item=tv.getJSONObject(i);String id=value(item,"idEvent");if(id.isEmpty())continue;Event event=byId.get(id);if(event==null){event=new Event();event.id=id;event.title=value(item,"strEvent");if(event.title.isEmpty())continue;event.home="";event.away="";event.league=value(item,"strLeague");event.leagueId=value(item,"idLeague");event.status="";event.score="";event.date=value(item,"dateEvent");event.time=value(item,"strTime");event.start=parseUtc(event.date+"T"+event.time);String[] parts=event.title.split("(?i)\\s+(?:vs\\.?|versus|v\\.?)\\s+",2);if(parts.length==2){event.home=parts[0];event.away=parts[1];}byId.put(id,event);fixtures.add(event);}
                String channel=value(item,"strChannel");String country=value(item,"strCountry");String label=channel+(country.isEmpty()?"":" · "+country);if(!channel.isEmpty()&&!event.broadcasters.contains(label))event.broadcasters.add(label);}}
        Collections.sort(fixtures,(a,b)->Long.compare(a.start,b.start)); return fixtures;
    }

    /**
     * Starts a new load. It cancels all previous work, takes a new token and shows the loading
     * state, then uses a saved day cache that is young enough unless force is set. Otherwise it
     * fetches the fixture and TV feeds in parallel. If one feed fails, an empty array takes its
     * place and the merged result is marked partial; if both fail, the load falls back to the
     * saved day or shows the error.
     */
    void load(boolean force) {
        if (!alive()) return;
        date=today(); drawDays();
        // Old fixture, coverage and lookup jobs are interrupted and the fixture connection cut, so
        // none of them runs to completion alongside the new load.
        cancel(fixtureJob); cancel(coverageJob); cancelBroadcastLookups(); disconnect(fixtureConnection); network.purge();
        if (currentDetails != null) currentDetails.dialog.dismiss();
        // Resetting both coverage markers lets this token's previews control the loading flag.
        // cacheName is taken before the job starts, so a later sport change cannot redirect where
        // this result is saved.
        int token = ++request; coverageTimedOutRequest = -1; coverageCompletedRequest = -1; final String cacheName = cacheKey();
        final String selectedDate = date;
        final String apiSport = API_SPORTS[sportIndex];
        final String apiKey = key();
        events = new ArrayList<>(); loadNote=""; loading=true; render();
        String cached = prefs.getString(cacheName, "");
        long cachedAt = prefs.getLong(cacheName + "_time", 0);
        boolean cachedPartial = prefs.getBoolean(cacheName + "_partial", false);
        long age = System.currentTimeMillis() - cachedAt;
        // A partial cache is trusted for 120,000 ms and a complete one for 300,000 ms; a Refresh
        // (force) always fetches.
        long allowedAge = cachedPartial ? 120_000 : 300_000;
        if (!force && !cached.isEmpty() && age < allowedAge) {
            // If the saved JSON fails to parse, the exception is swallowed and the code continues
            // to the network fetch below.
            try { List<Event> parsed=parseGuide(cached); loadNote = (cachedPartial ? "Saved partial schedule " : "Saved ") + new SimpleDateFormat("d MMM HH:mm", Locale.getDefault()).format(new Date(cachedAt));
                matchDay(parsed, token); return; } catch (Exception ignored) {}
        }
        fixtureJob = submitWork(() -> {
            try {
                String base=api()+apiKey+"/";
                String suffix="?d="+selectedDate+"&s="+URLEncoder.encode(apiSport,"UTF-8");
                Future<String> fixturePart = feedNetwork.submit(() -> fetch(base + "eventsday.php" + suffix, true));
                Future<String> tvPart = feedNetwork.submit(() -> fetch(base + "eventstv.php" + suffix, false));
                JSONObject combined; boolean partial = false; Exception fixtureFailure = null;
                // parse is called only to check that the body has an "events" key; its result is
                // thrown away and parseGuide parses again later.
                try { String fixtureBody = fixturePart.get(); parse(fixtureBody); combined = new JSONObject(fixtureBody); }
                catch (Exception e) {
                    // A failure caused by cancellation or a newer load exits quietly; any other
                    // failure keeps going with an empty events array and partial=true.
                    if (Thread.currentThread().isInterrupted() || token != request) {
                        fixturePart.cancel(true); tvPart.cancel(true); return;
                    }
                    partial = true; fixtureFailure = e;
                    combined = new JSONObject().put("events", new JSONArray());
                }
                try {
                    JSONObject tv = new JSONObject(tvPart.get());
                    if (!tv.has("tvevents")) throw new IOException("Unexpected TV schedule");
                    // A tvevents value of null in the response is stored as an empty array, so
                    // parseGuide sees the key either way.
                    combined.put("tvevents", tv.optJSONArray("tvevents") == null ? new JSONArray() : tv.getJSONArray("tvevents"));
                } catch (Exception e) {
                    if (Thread.currentThread().isInterrupted() || token != request) {
                        fixturePart.cancel(true); tvPart.cancel(true); return;
                    }
                    // With both feeds failed there is nothing to merge: the fixture failure goes
                    // to the offline fallback below.
                    if (fixtureFailure != null) throw fixtureFailure.getCause() instanceof Exception ? (Exception) fixtureFailure.getCause() : fixtureFailure;
                    partial = true;
                    combined.put("tvevents", new JSONArray());
                }
                // Checked again because both get() calls can take many seconds.
                if (token != request || Thread.currentThread().isInterrupted()) return;
                String merged = combined.toString();
                List<Event> result = parseGuide(merged);
                boolean finalPartial = partial;
                runOnUiThread(() -> {
                    if (!alive() || token != request) return;
                    long savedAt = System.currentTimeMillis();
                    // The cache is written on the UI thread after the token check, so a cancelled
                    // load never overwrites a newer day's cache.
                    storeFixtureCache(cacheName, merged, savedAt, finalPartial);
                    loadNote = finalPartial ? "Partial schedule; confirmed playlist channels only"
                            : "Updated " + new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(savedAt));
                    matchDay(result, token);
                });
            } catch (Exception e) {
                if (Thread.currentThread().isInterrupted()) return;
                runOnUiThread(() -> {
                    if (!alive() || token != request) return;
                    // When offline, the saved schedule is used whatever its age; only when there
                    // is none does the error message appear.
                    try { if (!cached.isEmpty()) { loadNote="Offline — matching saved schedule"; matchDay(parseGuide(cached), token); return; } }
                    catch (Exception ignored) {}
                    loading=false; loadNote="Unable to load schedule. "+friendly(e); render();
                });
            }
        });
    }

    /**
     * Appends the playlist-check suffix, then matches against the playlist. The first call
     * converts the reflective playlist into PlaylistEntry records, 256 per UI message with 2 ms
     * gaps, so the UI keeps responding. Example: 1,000 channels take four passes of 256, 256, 256
     * and 232. The result is cached in playlistCache until onResume clears it.
     */
    void matchDay(List<Event> all, int token) {
        if (!alive() || token != request) return;
        loading=true;
        loadNote+=" · Checking playlist channels…";
        render();
        if (playlistCache != null) { resolveDay(all, playlistCache, token); return; }
        try {
            List<?> rawList = playlist(this);
            Map<String,String> categories = categories(this);
            ArrayList<PlaylistEntry> entries = new ArrayList<>();
            int[] cursor = {0};
            Runnable scan = new Runnable() {
                @Override public void run() {
                    if (!alive() || token != request) return;
                    try {
                        int end = Math.min(cursor[0] + 256, rawList.size());
                        while (cursor[0] < end) {
                            Object raw = rawList.get(cursor[0]);
                            entries.add(new PlaylistEntry(String.valueOf(call(raw,"getName")), channelCategory(raw, categories), streamId(raw)));
                            cursor[0]++;
                        }
                        // Reposts itself until the cursor reaches the end; cursor is an array so
                        // the anonymous Runnable can advance it.
                        if (cursor[0] < rawList.size()) { cards.postDelayed(this, 2); return; }
                        playlistCache = entries;
                        resolveDay(all, entries, token);
                    } catch (Exception e) { matchingFailed(token); }
                }
            };
            cards.post(scan);
        } catch (Exception e) { matchingFailed(token); }
    }

    /**
     * Clears the list and shows the playlist message; only the current token may do this.
     */
    void matchingFailed(int token) {
        if (!alive() || token != request) return;
        events = new ArrayList<>(); loading = false;
        loadNote = "Playlist unavailable. Load Live TV, then refresh this guide.";
        render();
    }

    /**
     * True for a channel named for one fixture or slot: a vs/versus/v word, an @, "event N" or
     * "eventN", or a category naming the fixed service checked here together with a digit in the
     * name.
     */
    static boolean assignedOrSlot(PlaylistEntry entry) {
        String simple = norm(entry.name);
        return ASSIGNED_PATTERN.matcher(simple).find()
                || entry.name.contains("@")
                || simple.matches(".*\\bevent ?[0-9]+\\b.*")
                || (norm(entry.category).contains("dazn") && DIGIT_PATTERN.matcher(simple).find());
    }

    /**
     * Collects channels for one event from two sources. First, channels whose listing date fits
     * and that name both teams or are the team's own channel; those that also look like fixture
     * slots are kept aside. Second, for each eligible broadcaster label, general channels matching
     * that broadcaster plus set-aside slots matching the broadcaster and both teams. Duplicates
     * collapse on name+category, and interruption returns an empty list.
     */
    static List<PlaylistEntry> confirmedChannels(Event event, List<PlaylistEntry> entries,
                                                 Map<String, List<PlaylistEntry>> broadcastCandidates) {
        LinkedHashMap<String,PlaylistEntry> teams = new LinkedHashMap<>();
        ArrayList<PlaylistEntry> vsAndSlots = new ArrayList<>();
        for (PlaylistEntry entry : entries) {
            if (Thread.currentThread().isInterrupted()) return new ArrayList<>();
            // A listing dated for another day is skipped even if its teams match; undated names
            // pass.
            if (!listingDateMatches(entry.name, event.date)) continue;
            boolean assigned = bothTeams(entry.name, event.home, event.away);
            if (assigned || teamChannel(entry.name, entry.category, event.home, event.away)) teams.put(entry.name+"\n"+entry.category, entry);
            if (assigned && assignedOrSlot(entry)) vsAndSlots.add(entry);
        }
        for (String broadcaster : event.broadcasters) {
            if (Thread.currentThread().isInterrupted()) return new ArrayList<>();
            String[] parts = broadcaster.split(" · ", 2);
            String region = parts.length > 1 ? parts[1] : "";
            if (!eligibleBroadcast(parts[0], region, event.home, event.away)) continue;
            // Candidate lists depend only on the broadcaster label (teams are passed as ""), so
            // one map can be shared across all events of a pass; it is a plain HashMap and belongs
            // to one thread.
            List<PlaylistEntry> candidates = broadcastCandidates.get(broadcaster);
            if (candidates == null) {
                candidates = new ArrayList<>();
                for (PlaylistEntry entry : entries) {
                    if (Thread.currentThread().isInterrupted()) return new ArrayList<>();
                    if (assignedOrSlot(entry)) continue;
                    if (broadcasterMatches(parts[0], region, entry.name, entry.category, "", "")) candidates.add(entry);
                }
                broadcastCandidates.put(broadcaster, candidates);
            }
            for (PlaylistEntry entry : candidates) teams.put(entry.name+"\n"+entry.category, entry);
            for (PlaylistEntry entry : vsAndSlots) {
                if (broadcasterMatches(parts[0], region, entry.name, entry.category, event.home, event.away)) {
                    teams.put(entry.name+"\n"+entry.category, entry);
                }
            }
        }
        return new ArrayList<>(teams.values());
    }

    /**
     * Returns a SPORTS index from whole-word keywords, checking sports in a fixed order so the
     * first hit wins. Example: "Rugby World Cup" matches " rugby " and returns 2 before the
     * football check sees " world cup ". The text is padded with spaces so "atp" cannot match
     * inside a longer word. It returns -1 when nothing matches.
     */
    public static int listingSport(String channelName, String category) {
        String text = " "+norm(category+" "+channelName)+" ";
        if (text.contains(" tennis ") || text.contains(" atp ") || text.contains(" wta ")) return 3;
        if (text.contains(" cricket ") || text.contains(" t20 ") || text.contains(" odi ")) return 1;
        if (text.contains(" golf ") || text.contains(" lpga ") || text.contains(" pga tour ") || text.contains(" dp world ")) return 7;
        if (text.contains(" motorsport ") || text.contains(" motogp ") || text.contains(" moto gp ") || text.contains(" formula ") || text.contains(" grand prix ") || text.contains(" f1 ") || text.contains(" indycar ")) return 4;
        if (text.contains(" rugby ") || text.contains(" urc ") || text.contains(" premiership rugby ")) return 2;
        if (text.contains(" american football ") || text.contains(" nfl ")) return 5;
        if (text.contains(" ice hockey ") || text.contains(" hockey ") || text.contains(" nhl ")) return 6;
        if (text.contains(" football ") || text.contains(" soccer ") || text.contains(" epl ") || text.contains(" efl ") || text.contains(" spfl ")
                || text.contains(" premier league ") || text.contains(" championship ") || text.contains(" league 1 ") || text.contains(" league 2 ")
                || text.contains(" fa cup ") || text.contains(" efl cup ") || text.contains(" la liga ") || text.contains(" serie a ")
                || text.contains(" ligue 1 ") || text.contains(" bundesliga ") || text.contains(" scottish premiership ") || text.contains(" mls ")
                || text.contains(" champions league ") || text.contains(" europa league ") || text.contains(" conference league ")
                || text.contains(" nations league ") || text.contains(" world cup ") || text.contains(" euros ")) return 0;
        return -1;
    }

    /**
     * A name with no "@ Mon d" listing date always passes. Otherwise the abbreviation and day must
     * equal eventDate's month and day, so an event in month 03 on day 05 accepts "@ Mar 5" and
     * rejects "@ Mar 6". The year is not compared.
     */
    static boolean listingDateMatches(String name, String eventDate) {
        Matcher date = LISTING_DATE.matcher(name);
        if (!date.find()) return true;
        String[] parts = eventDate.split("-");
        return parts.length == 3 && date.group(2).equalsIgnoreCase(Arrays.asList(
                "Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec")
                .get(Integer.parseInt(parts[1])-1)) && Integer.parseInt(date.group(3)) == Integer.parseInt(parts[2]);
    }

    /**
     * Builds synthetic events from dated playlist names for the selected sport and day. A listing
     * must either split into two teams or carry an explicit uk, us, ca or au region. Channels with
     * the same normalized title and time join one event, keyed "playlist_" plus the key's hash.
     * start stays 0 and the time is kept as listing text.
     */
    static List<Event> playlistEvents(List<PlaylistEntry> entries, String date, int sportIndex) {
        LinkedHashMap<String, Event> out = new LinkedHashMap<>();
        if (sportIndex < 0 || sportIndex >= SPORTS.length) return new ArrayList<>();
        String[] parts = date.split("-");
        if (parts.length != 3) return new ArrayList<>();
        String expectedMonth = Arrays.asList("jan","feb","mar","apr","may","jun","jul","aug","sep","oct","nov","dec").get(Integer.parseInt(parts[1])-1);
        int expectedDay = Integer.parseInt(parts[2]);
        for (PlaylistEntry entry : entries) {
            if (Thread.currentThread().isInterrupted()) break;
            if (listingSport(entry.name, entry.category) != sportIndex) continue;
            Matcher m = LISTING_DATE.matcher(entry.name);
            // Month and day come from the selected date string, not the device clock; the
            // listing's year is never checked.
            if (!m.find() || !m.group(2).equalsIgnoreCase(expectedMonth) || Integer.parseInt(m.group(3)) != expectedDay) continue;
            String label = m.group(1).trim();
            String[] teams = label.split("(?i)\\s+(?:vs\\.?|versus|v\\.?)\\s+",2);
            String region = explicitRegion(entry.name); if (region.isEmpty()) region = explicitRegion(entry.category);
            if (teams.length != 2 && !Arrays.asList("uk","us","ca","au").contains(region)) continue;
            // Example: groups 4–6 of "… @ <Mon> <d> 7:30 pm" give "7:30 PM"; without a meridiem it
            // stays as written, such as "19:45".
            String time = m.group(4)+":"+m.group(5)+(m.group(6)==null?"":" "+m.group(6).toUpperCase(Locale.ROOT));
            String key = norm(label)+"|"+time;
            Event event = out.get(key);
            if (event == null) {
                event = new Event(); event.id = "playlist_"+key.hashCode(); event.title = label;
                event.home = teams.length == 2 ? teams[0] : ""; event.away = teams.length == 2 ? teams[1] : "";
                event.league = "Playlist event listings"; event.leagueId = ""; event.status = "Playlist listing";
                event.score = ""; event.date = date; event.time = time; event.playlistListing = true; event.matched = new ArrayList<>();
                out.put(key, event);
            }
            event.matched.add(entry);
        }
        return new ArrayList<>(out.values());
    }

    /**
     * Provider titles may arrive Base64-encoded. The decoded text is accepted only if it is valid
     * UTF-8 with no replacement character, contains an ASCII letter and has no control characters
     * other than newline and tab; otherwise the value is returned as received.
     */
    static String epgTitle(String value) {
        try {
            byte[] decoded = Base64.decode(value, Base64.DEFAULT);
            String title = new String(decoded, "UTF-8");
            if (!title.contains("\uFFFD") && title.matches("(?s).*[A-Za-z].*") && !title.matches("(?s).*[\\p{Cntrl}&&[^\\n\\t]].*")) return title;
        } catch (Exception ignored) {}
        return value;
    }

    /**
     * Replaces a fixed character sequence with " Live ", folds the title with NFKC and lower-cases
     * it, then requires the whole word "live" and none of the excluded programme words. Example:
     * "Live: A v B" is true; "Live highlights" is false.
     */
    public static boolean liveProgramme(String title) {
        String folded = Normalizer.normalize(title.replace("\u1d38\u1da6\u1d5b\u1d49", " Live "),
                Normalizer.Form.NFKC).toLowerCase(Locale.ROOT);
        String normalized = " "+folded.replaceAll("[^a-z0-9]+"," ")+" ";
        return normalized.contains(" live ")
                && !folded.matches(".*(?:highlights|review|replay|locker room|magazine|learning cent|academy|tee time tips|masterclass|pickleball).*");
    }

    /**
     * Rejects magazine-style titles first. Otherwise a programme counts if its title names the
     * selected sport and is live or a "v/vs/at/@" match, or if its channel belongs to the sport
     * and it is live. Failing both, it counts if the title names both teams of a guide fixture;
     * for football that fixture must be in a listed competition.
     */
    public static boolean programmeForSport(String title, String channelName, String category, int sport, List<Event> guideFixtures) {
        if (norm(title).matches(".*(?:highlights|review|replay|locker room|magazine|learning cent|academy|tee time tips|masterclass|pickleball).*")) return false;
        int inferred = listingSport(title, "");
        boolean live = liveProgramme(title);
        boolean scheduledMatch = Pattern.compile("(?i)\\s+(?:v\\.?|vs\\.?|versus|at|@)\\s+").matcher(title).find();
        if (inferred == sport && (live || scheduledMatch)) return true;
        if (listingSport(channelName, category) == sport && live) return true;
        for (Event event : guideFixtures) {
            if (sport == 0 && footballCompetition(event.leagueId, event.league).isEmpty()) continue;
            if (bothTeams(title, event.home, event.away)) return true;
        }
        return false;
    }

    /**
     * Turns one provider programme table into events for the selected sport that start on the
     * given date in UTC. It reads at most 2,000 rows, converts second timestamps to milliseconds,
     * and skips rows with no start or an end not after the start. Rows repeating the same
     * normalized title and start are dropped. Every channel in the group is attached, and a JSON
     * error returns whatever was already collected.
     */
    static List<Event> parseProgrammes(String body, List<PlaylistEntry> channels, String date,
                                       int sport, List<Event> guideFixtures) {
        ArrayList<Event> out = new ArrayList<>();
        try {
            JSONArray array = new JSONObject(body).optJSONArray("epg_listings");
            if (array == null) return out;
            SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            parser.setTimeZone(TimeZone.getTimeZone("UTC"));
            long now = System.currentTimeMillis();
            Set<String> ids = new HashSet<>();
            // All channels in a group share one provider stream, so the first channel's name and
            // category stand for the group.
            String channelName = channels.isEmpty() ? "" : channels.get(0).name;
            String channelCategory = channels.isEmpty() ? "" : channels.get(0).category;
            int limit = Math.min(array.length(), 2_000);
            for (int i = 0; i < limit; i++) {
                JSONObject item = array.getJSONObject(i);
                String title = epgTitle(value(item, "title"));
                if (!programmeForSport(title, channelName, channelCategory, sport, guideFixtures)) continue;
                long start = item.optLong("start_timestamp", 0) * 1000;
                long end = item.optLong("stop_timestamp", 0) * 1000;
                if (start == 0 || end <= start || !parser.format(new Date(start)).equals(date)) continue;
                String id = "epg_"+norm(title)+"_"+start;
                if (!ids.add(id)) continue;
                Event event = new Event();
                event.id = id; event.title = title.replace("\u1d38\u1da6\u1d5b\u1d49","").trim(); event.home = "";
                event.away = ""; event.league = "Channel programme guide"; event.leagueId = "";
                event.status = "Scheduled coverage"; event.score = ""; event.date = date; event.time = "";
                // live and finished are fixed at parse time from the current clock; a cached table
                // re-parsed later gets fresh values.
                event.start = start; event.live = now >= start && now < end; event.finished = now >= end;
                event.programmeListing = true; event.matched = new ArrayList<>(channels); out.add(event);
            }
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * Counts a channel as sport-related through listingSport or a fixed list of generic sports
     * words and broadcaster names; only such channels get a provider table request.
     */
    static boolean sportsChannel(String name, String category) {
        String text = norm(name+" "+category);
        return listingSport(name, category) >= 0 || text.contains(" sports ") || text.contains(" rugby zone ")
                || text.contains(" tennis zone ") || text.contains(" golf zone ") || text.contains(" motorsport zone ")
                || text.matches(".*\\b(?:espn|dazn|bein|tnt|sky|premier sport|fox sport|tsn|willow|stan sport)\\b.*");
    }

    /**
     * Each country code has a fixed list of broadcaster-key prefixes, with a narrower list for UK
     * football, and the result only affects the order of provider requests.
     */
    static boolean primarySportsChannel(String name, String country, int sport) {
        String key = broadcasterKey(name);
        if (country.equals("uk")) {
            if (sport == 0) return key.contains("skysportsmainevent") || key.contains("skysportsfootball")
                        || key.startsWith("tntsports") || key.startsWith("premiersports")
                        || key.startsWith("bbc") || key.startsWith("itv");
            return key.startsWith("skysports") || key.startsWith("tntsports") || key.startsWith("premiersports");
        }
        if (country.equals("us")) return key.startsWith("espn") || key.startsWith("foxsports")
                    || key.startsWith("nbcsports") || key.startsWith("cbssports")
                    || key.startsWith("dazn");
        if (country.equals("ca")) return key.startsWith("tsn") || key.startsWith("sportsnet") || key.startsWith("dazn");
        if (country.equals("au")) return key.startsWith("stansport") || key.startsWith("foxtel")
                    || key.startsWith("kayosports") || key.startsWith("optussport");
        return false;
    }

    /**
     * Adds a channel unless one with the same name and category is already there; returns whether
     * it added it. The event gets a new list, so a list that another thread is reading stays
     * unchanged.
     */
    static boolean addPlaylistChannel(Event event, PlaylistEntry channel) {
        if (event.matched == null) event.matched = new ArrayList<>();
        for (PlaylistEntry current : event.matched) {
            if (current.name.equals(channel.name) && current.category.equals(channel.category)) return false;
        }
        event.matched = new ArrayList<>(event.matched); event.matched.add(channel);
        return true;
    }

    /**
     * For each current programme with channels, finds unfinished guide fixtures (listed
     * competitions only, for football) whose both teams appear in the programme title. It copies
     * the programme's channels onto the displayed event with the same id. The programme's id is
     * returned so the caller can drop the standalone programme card now covered by the fixture.
     */
    static Set<String> attachProgrammeChannels(List<Event> guideFixtures, List<Event> displayedEvents,
                                               List<Event> programmes, int sport) {
        HashSet<String> consumed = new HashSet<>();
        for (Event programme : programmes) {
            if (!programme.programmeListing || programme.finished || programme.matched == null) continue;
            for (Event fixture : guideFixtures) {
                if (fixture.playlistListing || fixture.finished || (sport == 0 && footballCompetition(fixture.leagueId, fixture.league).isEmpty())
                        || !bothTeams(programme.title, fixture.home, fixture.away)) continue;
                for (Event displayed : displayedEvents) {
                    if (!displayed.id.equals(fixture.id)) continue;
                    for (PlaylistEntry channel : programme.matched) addPlaylistChannel(displayed, channel);
                    consumed.add(programme.id);
                    break;
                }
            }
        }
        return consumed;
    }

    /**
     * Asks the provider for programme tables of sports channels and returns programme events not
     * absorbed into fixtures. Nothing is done for M3U playlists or without a server URL and
     * username. Channels are grouped by country|broadcasterKey, limited to uk, us, ca and au, and
     * each group costs one request using its first stream id. Results are read as they complete,
     * and each one publishes a merged preview through publishCoverage.
     */
    List<Event> providerProgrammes(List<Event> guideFixtures, List<Event> displayedEvents,
                                   List<PlaylistEntry> entries, String date, int sport, int token) {
        ArrayList<Event> programmes = new ArrayList<>();
        if (sport < 0 || sport >= SPORTS.length) return programmes;
        ArrayList<Future<List<Event>>> jobs = new ArrayList<>();
        ExecutorCompletionService<List<Event>> completions = new ExecutorCompletionService<>(epgNetwork);
        try {
            Object helper = Class.forName("com.braveren.player.helper.PreferenceHelper").getConstructor(Context.class).newInstance(this);
            if ((Boolean)call(helper,"getSharedPreferenceISM3U")) return programmes;
            String serverUrl=String.valueOf(call(helper,"getSharedPreferenceServerUrl"));
            String username=String.valueOf(call(helper,"getSharedPreferenceUsername"));
            String password=String.valueOf(call(helper,"getSharedPreferencePassword"));
            if(serverUrl.isEmpty()||username.isEmpty())return programmes;
            LinkedHashMap<String, List<PlaylistEntry>> targets = new LinkedHashMap<>();
            for(PlaylistEntry channel:entries){
                if(channel.streamId.isEmpty()||channel.streamId.equals("null")||!sportsChannel(channel.name,channel.category))continue;
                // The region comes from the name's explicit region, then the category's, then
                // broadcaster-key inference on each; channels outside the four countries are
                // skipped.
                String country=countryCode(explicitRegion(channel.name)); if(country.isEmpty()) country=countryCode(explicitRegion(channel.category));
                if(country.isEmpty()) country=inferredBroadcastRegion(channel.name);
                if(country.isEmpty()) country=inferredBroadcastRegion(channel.category);
                if(!Arrays.asList("uk","us","ca","au").contains(country))continue;
                String key=country+"|"+broadcasterKey(channel.name);
                List<PlaylistEntry> group=targets.get(key); if(group==null){group=new ArrayList<>();targets.put(key,group);}
                group.add(channel);
            }
            ArrayList<Map.Entry<String,List<PlaylistEntry>>> groups = new ArrayList<>(targets.entrySet());
            // Groups whose first channel belongs to the selected sport come first, then main
            // sports broadcasters for their country, then the rest. Ties go in uk, us, ca, au
            // order, so the 72-request cap keeps the most likely sources.
            Collections.sort(groups, (first, second) -> {
                String firstChannel = first.getValue().get(0).name;
                String secondChannel = second.getValue().get(0).name;
                int firstRank = (listingSport(firstChannel, first.getValue().get(0).category) == sport) ? 0
                        : primarySportsChannel(firstChannel, first.getKey().split("\\|")[0], sport) ? 1 : 2;
                int secondRank = (listingSport(secondChannel, second.getValue().get(0).category) == sport) ? 0
                        : primarySportsChannel(secondChannel, second.getKey().split("\\|")[0], sport) ? 1 : 2;
                if (firstRank != secondRank) return Integer.compare(firstRank, secondRank);
                return Integer.compare(Arrays.asList("uk","us","ca","au").indexOf(first.getKey().split("\\|")[0]),
                        Arrays.asList("uk","us","ca","au").indexOf(second.getKey().split("\\|")[0]));
            });
            int queued = 0;
            for (Map.Entry<String,List<PlaylistEntry>> entry : groups) {
                // queued++ is tested only after the other checks, so groups with queued values 0
                // to 71 are sent and the 73rd group stops the loop.
                if (Thread.currentThread().isInterrupted() || token != request || queued++ >= 72) break;
                List<PlaylistEntry> channels = entry.getValue();
                String cacheKey = entry.getKey()+"|"+channels.get(0).streamId;
                // The path starts with "/", so resolving it against serverUrl below keeps the
                // server's scheme, host and port and replaces its path.
                String url="/player_api.php?action=get_simple_data_table&username="
                        +URLEncoder.encode(username,"UTF-8")+"&password="+URLEncoder.encode(password,"UTF-8")
                        +"&stream_id="+URLEncoder.encode(channels.get(0).streamId,"UTF-8");
                jobs.add(completions.submit(() -> {
                    try {
                        if (Thread.currentThread().isInterrupted() || token != request) return new ArrayList<>();
                        EpgCache cache = providerCache.get(cacheKey); String response;
                        if (cache != null && System.currentTimeMillis() - cache.time < 300_000) response = cache.body;
                        else {
                            response = fetch(new URL(new URL(serverUrl), url).toString(), false);
                            if (providerCache.size() >= 96) providerCache.clear();
                            providerCache.put(cacheKey, new EpgCache(response));
                        }
                        if (Thread.currentThread().isInterrupted() || token != request) return new ArrayList<>();
                        return parseProgrammes(response, channels, date, sport, guideFixtures);
                    } catch (Exception ignored) { return new ArrayList<>(); }
                }));
            }
            // One take() per submitted job, so the loop ends once every request has produced a
            // result, possibly an empty list after an error.
            for (int i = 0; i < jobs.size(); i++) {
                if (Thread.currentThread().isInterrupted() || token != request) break;
                try {
                    List<Event> result = completions.take().get();
                    if (result != null && !result.isEmpty()) {
                        programmes.addAll(result);
                        // Each preview starts from all fixtures plus the programmes found so far.
                        // Programmes that attachProgrammeChannels folds into a fixture are removed
                        // and duplicates merged before the snapshot is published; render hides
                        // fixtures without channels.
                        ArrayList<Event> preview = new ArrayList<>(guideFixtures); preview.addAll(programmes);
                        Set<String> consumed = attachProgrammeChannels(guideFixtures, preview, programmes, sport);
                        preview.removeIf(event -> consumed.contains(event.id));
                        publishCoverage(token, mergeEvents(preview));
                    }
                } catch (ExecutionException ignored) {
                } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); break; }
            }
            // The final pass attaches channels to the events already displayed and removes
            // absorbed programmes from the returned list.
            Set<String> consumed = attachProgrammeChannels(guideFixtures, displayedEvents, programmes, sport);
            programmes.removeIf(event -> consumed.contains(event.id));
        } catch(Exception ignored){}
        finally {
            // On cancellation or a newer load, jobs still queued or running are interrupted.
            if (Thread.currentThread().isInterrupted() || token != request) {
                for (Future<List<Event>> job : jobs) job.cancel(true);
            }
        }
        return programmes;
    }

    /**
     * Keeps the first event seen for each id, adds channels from later duplicates that differ by
     * name or category, and orders the result by start. Channels are added through
     * addPlaylistChannel, so a list that another thread is reading stays unchanged.
     */
    ArrayList<Event> mergeEvents(List<Event> guideFixtures) {
        LinkedHashMap<String, Event> merged = new LinkedHashMap<>();
        for (Event event : guideFixtures) {
            Event existing = merged.get(event.id);
            if (existing == null) { merged.put(event.id, event); continue; }
            for (PlaylistEntry channel : event.matched) addPlaylistChannel(existing, channel);
        }
        ArrayList<Event> out = new ArrayList<>(merged.values());
        Collections.sort(out, (first, second) -> Long.compare(first.start, second.start));
        return out;
    }

    /**
     * A newer snapshot keeps the shown events that have channels, so a fixture that a broadcaster
     * lookup appended before the snapshot arrived is not dropped; mergeEvents joins them by id.
     */
    ArrayList<Event> withShown(List<Event> snapshot) {
        ArrayList<Event> out = new ArrayList<>(snapshot);
        for (Event event : events) if (event.matched != null && !event.matched.isEmpty()) out.add(event);
        return mergeEvents(out);
    }

    /**
     * Coalesces render requests from any thread. The first caller queues one render 450 ms later,
     * and calls in between only find the flag already set. The flag is cleared before the render
     * runs, so a request arriving during the render schedules another.
     */
    void requestBackgroundRender() {
        boolean shouldQueue;
        synchronized (renderDebounceLock) {
            shouldQueue = !renderDebounceQueued;
            renderDebounceQueued = true;
        }
        if (!shouldQueue) return;
        runOnUiThread(() -> {
            if (cards == null) {
                synchronized (renderDebounceLock) { renderDebounceQueued = false; }
                return;
            }
            cards.postDelayed(() -> {
                synchronized (renderDebounceLock) { renderDebounceQueued = false; }
                if (alive()) render();
            }, 450);
        });
    }

    /**
     * Keeps only the latest snapshot and token under the lock and posts at most one drain per 350
     * ms window. The drain then asks for a debounced render, so a burst of five provider results
     * within 350 ms produces one assignment of events. The loading flag goes back on only while
     * this token has neither timed out nor completed.
     */
    void publishCoverage(int token, List<Event> guideFixtures) {
        boolean shouldQueue;
        synchronized (coverageRenderLock) {
            pendingCoverage = new ArrayList<>(guideFixtures);
            pendingCoverageToken = token;
            shouldQueue = !coverageRenderQueued;
            coverageRenderQueued = true;
        }
        if (!shouldQueue) return;
        runOnUiThread(() -> {
            if (cards == null) {
                synchronized (coverageRenderLock) { coverageRenderQueued = false; }
                return;
            }
            cards.postDelayed(() -> {
                List<Event> pending; int pendingToken;
                synchronized (coverageRenderLock) {
                    pending = pendingCoverage; pendingToken = pendingCoverageToken;
                    pendingCoverage = null; coverageRenderQueued = false;
                }
                if (!alive() || pending == null || pendingToken != request) return;
                events = withShown(pending);
                loading = coverageTimedOutRequest != pendingToken && coverageCompletedRequest != pendingToken;
                for (Event event : pending) broadcastCache.put(event.id, event.broadcasters);
                requestBackgroundRender();
            }, 350);
        });
    }

    /**
     * Looks up broadcasters for up to 32 fixtures that have none yet, matched and live ones first,
     * then by start. Synthetic events and unlisted football are skipped. A lookup younger than
     * 300,000 ms is applied straight away on this thread; otherwise the request goes to
     * broadcastNetwork. Each job keeps only eligible broadcasters, caches them and applies them
     * with its own empty candidate map, since the caller's HashMap belongs to this thread.
     */
    void scheduleBroadcastLookups(List<Event> guideFixtures, List<PlaylistEntry> entries, String date, int sport, int token) {
        HashMap<String, List<PlaylistEntry>> broadcastCandidates = new HashMap<>();
        String apiKey = key();
        ArrayList<Event> ordered = new ArrayList<>(guideFixtures);
        Collections.sort(ordered, (first, second) -> {
            boolean firstMatched = first.matched != null && !first.matched.isEmpty();
            boolean secondMatched = second.matched != null && !second.matched.isEmpty();
            if (firstMatched != secondMatched) return firstMatched ? -1 : 1;
            if (first.live != second.live) return first.live ? -1 : 1;
            return Long.compare(first.start, second.start);
        });
        int started = 0;
        for (Event event : ordered) {
            if (Thread.currentThread().isInterrupted() || token != request) return;
            if (event.id == null || event.id.isEmpty() || event.id.startsWith("playlist_") || event.id.startsWith("epg_")
                    || !event.broadcasters.isEmpty()
                    || (sport == 0 && footballCompetition(event.leagueId, event.league).isEmpty())) continue;
            // Cache hits count toward the 32 as well, so at most 32 events are handled per load.
            if (started >= 32) break;
            started++;
            BroadcastLookup cached = broadcastLookupCache.get(event.id);
            if (cached != null && System.currentTimeMillis() - cached.time < 300_000) {
                applyBroadcastLookup(event, cached.names, entries, broadcastCandidates, token);
                continue;
            }
            Future<?> job;
            try {
                job = broadcastNetwork.submit(() -> {
                try {
                    if (Thread.currentThread().isInterrupted() || token != request) return;
                    List<String> broadcasters = parseBroadcasters(fetch(api()
                            +apiKey+"/lookuptv.php?id="+URLEncoder.encode(event.id,"UTF-8")));
                    if (Thread.currentThread().isInterrupted() || token != request) return;
                    ArrayList<String> eligibleNames = new ArrayList<>();
                    for (String name : broadcasters) {
                        String[] parts = name.split(" · ", 2);
                        if (eligibleBroadcast(parts[0], parts.length > 1 ? parts[1] : "", event.home, event.away)) {
                            eligibleNames.add(name);
                        }
                    }
                    broadcastLookupCache.put(event.id, new BroadcastLookup(eligibleNames));
                    applyBroadcastLookup(event, eligibleNames, entries, new HashMap<>(), token);
                } catch (Exception ignored) {}
                finally { broadcastLookupJobs.removeIf(item -> item.isDone() || item.isCancelled()); }
            });
            } catch (RejectedExecutionException rejected) { break; }
            broadcastLookupJobs.add(job);
        }
    }

    /**
     * Copies the event with the new broadcaster labels and computes its confirmed channels on the
     * calling worker, leaving the shared Event untouched off the UI thread. On the UI thread it
     * then merges the channels into the event with the same id, or appends the copy if there is
     * none, before re-merging and asking for a render.
     */
    void applyBroadcastLookup(Event event, List<String> eligibleNames, List<PlaylistEntry> entries,
                              Map<String, List<PlaylistEntry>> broadcastCandidates, int token) {
        if (eligibleNames == null || eligibleNames.isEmpty()) return;
        if (token != request) return;
        Event update = new Event();
        update.id = event.id; update.title = event.title; update.league = event.league;
        update.leagueId = event.leagueId; update.status = event.status; update.home = event.home;
        update.away = event.away; update.score = event.score; update.date = event.date;
        update.time = event.time; update.start = event.start; update.live = event.live;
        update.finished = event.finished; update.playlistListing = event.playlistListing;
        update.programmeListing = event.programmeListing;
        update.broadcasters = new ArrayList<>(eligibleNames);
        update.matched = confirmedChannels(update, entries, broadcastCandidates);
        if (update.matched.isEmpty()) return;
        runOnUiThread(() -> {
            if (!alive() || token != request) return;
            ArrayList<Event> merged = new ArrayList<>(events);
            boolean found = false;
            for (int i=0;i<merged.size();i++) {
                if (merged.get(i).id.equals(update.id)) {
                    Event current = merged.get(i);
                    // Add only the channels this event does not list yet.
                    for (PlaylistEntry channel : update.matched) addPlaylistChannel(current, channel);
                    current.broadcasters = update.broadcasters; found = true; break;
                }
            }
            if (!found) merged.add(update);
            events = mergeEvents(merged); broadcastCache.put(update.id, update.broadcasters);
            requestBackgroundRender();
        });
    }

    /**
     * Runs the main matching for one load on network. It matches every fixture and playlist
     * listing, shows those with channels straight away, starts broadcaster lookups, then blocks on
     * provider programme tables. Finally it publishes the merged set and records completion. The
     * sport and date are captured first, so a later change in the UI cannot mix two selections in
     * one result.
     */
    void resolveDay(List<Event> all, List<PlaylistEntry> entries, int token) {
        final int selectedSport = sportIndex; final String selectedDate = date;
        coverageJob = submitWork(() -> {
            try {
                ArrayList<Event> display = new ArrayList<>();
                HashMap<String, List<PlaylistEntry>> broadcastCandidates = new HashMap<>();
                ArrayList<Event> coverage = new ArrayList<>(all); coverage.addAll(playlistEvents(entries, selectedDate, selectedSport));
                for (Event event : coverage) {
                    if (Thread.currentThread().isInterrupted() || token != request) return;
                    if (selectedSport == 0 && footballCompetition(event.leagueId, event.league).isEmpty()) continue;
                    // Playlist listings already carry the channels they were built from; every
                    // other event is matched here and may end up with an empty list.
                    if (!event.playlistListing) event.matched = confirmedChannels(event, entries, broadcastCandidates);
                    if (!event.matched.isEmpty()) display.add(event);
                }
                // Show the matches found so far while the provider TV listings are still loading.
                LinkedHashMap<String,Event> immediate = new LinkedHashMap<>();
                for(Event event:display)immediate.put(event.id,event);
                ArrayList<Event> immediateList=new ArrayList<>(immediate.values());
                Collections.sort(immediateList,(a,b)->Long.compare(a.start,b.start));
                runOnUiThread(()->{
                    if(!alive()||token!=request)return;
                    events=immediateList; loading=true; loadNote=loadNote.replace(" · Checking playlist channels…"," · Checking playlist TV listings…"); render();
                    // After 10 s, if this token is still loading and not completed, it marks the
                    // token as timed out and clears the spinner. Provider previews arriving later
                    // then update events without turning loading back on.
                    cards.postDelayed(()->{if(alive()&&token==request&&loading&&coverageCompletedRequest!=token){coverageTimedOutRequest=token;loading=false;loadNote=loadNote.replace(" · Checking playlist channels…","").replace(" · Checking playlist TV listings…","")+" · More channel matches may continue loading";render();}},10_000);
                });
                // Lookups run on broadcastNetwork and report back on their own, so this call does
                // not wait for them.
                scheduleBroadcastLookups(all, entries, selectedDate, selectedSport, token);
                display.addAll(providerProgrammes(all, display, entries, selectedDate, selectedSport, token));
                ArrayList<Event> finalEvents=mergeEvents(display);
                if (Thread.currentThread().isInterrupted() || token != request) return;
                runOnUiThread(() -> {
                    if(!alive()||token!=request) return;
                    events = withShown(finalEvents);
                    for(Event event:finalEvents)broadcastCache.put(event.id,event.broadcasters);
                    // Once completion is recorded for this token, any coverage preview still
                    // pending keeps loading false.
                    coverageCompletedRequest=token;
                    loading=false;coverageTimedOutRequest=-1;loadNote=loadNote.replace(" · Checking playlist channels…","").replace(" · Checking playlist TV listings…","").replace(" · More channel matches may continue loading","")+" · Matched playlist channels only"; render();
                });
            } catch (Exception e) { runOnUiThread(()->matchingFailed(token)); }
        });
    }

    /**
     * Saves the merged JSON, save time and partial flag for this day, then evicts other day caches
     * from the oldest save time up. It stops once at most 12 caches remain including this one and
     * their text totals no more than 4,000,000 characters. Example: 12 older caches plus this one
     * is 13, so the oldest is removed. All writes and removals go through one editor.
     */
    void storeFixtureCache(String name, String json, long time, boolean partial) {
        Map<String,?> values = prefs.getAll();
        ArrayList<String> caches = new ArrayList<>();
        for (String key : values.keySet()) if (key.startsWith("day_") && !key.endsWith("_time")
                && !key.endsWith("_partial") && !key.equals(name)) caches.add(key);
        Collections.sort(caches, (first, second) -> Long.compare(prefs.getLong(first+"_time", 0), prefs.getLong(second+"_time", 0)));
        long total = json.length();
        for (String key : caches) { Object value = values.get(key); if (value instanceof String) total += ((String)value).length(); }
        SharedPreferences.Editor editor = prefs.edit().putString(name,json).putLong(name+"_time",time).putBoolean(name+"_partial",partial);
        while ((caches.size()+1 > 12 || total > 4_000_000) && !caches.isEmpty()) {
            String oldest = caches.remove(0); Object old = values.get(oldest);
            if (old instanceof String) total -= ((String)old).length();
            editor.remove(oldest).remove(oldest+"_time").remove(oldest+"_partial");
        }
        editor.apply();
    }

    /**
     * Turns an exception into user text. Timeout and unknown host get fixed hints, other IO errors
     * show their own message, such as fetch's HTTP texts, and anything else gets a generic retry
     * hint.
     */
    static String friendly(Exception e) {
        if(e instanceof SocketTimeoutException) return "Connection timed out.";
        if(e instanceof UnknownHostException) return "Check your internet connection.";
        if(e instanceof IOException&&e.getMessage()!=null) return e.getMessage();
        return "Please retry or check Data settings.";
    }

    /**
     * Playlist listings show their own listing time. A start of 0 shows the raw feed time labelled
     * UTC, or "Time TBC" if there is none; otherwise the start is formatted in the device zone.
     */
    String eventTime(Event event) {
        if(event.playlistListing)return event.date+" · "+event.time+" (playlist time)";
        if(event.start==0)return event.time.isEmpty()?"Time TBC":event.time+" UTC";
        return new SimpleDateFormat("HH:mm · EEE d MMM",Locale.getDefault()).format(new Date(event.start));
    }

    /**
     * Rebuilds every card view from events on each call, remembering the focused card's id first.
     * Football without a chosen competition shows tiles counting unfinished matched fixtures per
     * league. Otherwise unfinished matched events that pass the search text appear in one
     * horizontal carousel. Finished events and events without channels are never shown.
     */
    void render() {
        if (cards == null) {
            restoreSportsFocus();
            return;
        }
        View existingFocus = cards.findFocus();
        // Only positive ids are kept; premiumEventCard always gives cards a positive id, and plain
        // views have none.
        if (existingFocus != null && existingFocus.getId() > 0) focusRestoreId = existingFocus.getId();
        cards.removeAllViews();
        int shown=0; String needle=filter==null?"":filter.getText().toString().toLowerCase(Locale.ROOT).trim();
        // Drops a competition that is not a known label, so the tile view appears instead of an
        // empty list.
        if (sportIndex == 0 && !competition.isEmpty() && !FOOTBALL_LABELS.contains(competition)) competition = "";
        if (competitionButton != null) competitionButton.setText(competition.isEmpty()
                ? "Leagues & competitions  ▾" : competition + "  ▾");
        if (sportIndex == 0 && competition.isEmpty()) {
            TreeMap<String,Integer> competitions=new TreeMap<>();
            // The TreeMap sorts tiles alphabetically, and the search text is matched against title
            // and league only, through visible().
            for(Event event:events){if(event.finished||event.matched==null||event.matched.isEmpty())continue;if(!visible(event,needle))continue;String label=event.league.isEmpty()?"Other competitions":event.league;competitions.put(label,competitions.containsKey(label)?competitions.get(label)+1:1);shown++;}
            TextView heading=text("LEAGUES & COMPETITIONS",13,MUTED);heading.setTypeface(null,Typeface.BOLD);heading.setPadding(dp(4),dp(10),0,dp(10));cards.addView(heading);
            for(Map.Entry<String,Integer> group:competitions.entrySet()){
                String label=group.getKey();
                LinearLayout tile=row();tile.setPadding(dp(16),dp(10),dp(16),dp(10));tile.setBackground(background(false));tile.setFocusable(true);
                tile.setOnClickListener(view->{competition=label;render();});
                tile.addView(text("●",17,ACCENT));LinearLayout titles=column();titles.setPadding(dp(12),0,0,0);TextView name=text(label,17,TEXT);name.setTypeface(null,Typeface.BOLD);titles.addView(name);titles.addView(text(group.getValue()+" fixtures with channels",12,MUTED));tile.addView(titles,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));tile.addView(text("›",25,MUTED));
                LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(MATCH_PARENT,dp(64));p.bottomMargin=dp(8);cards.addView(tile,p);
            }
            summary.setText((loading?"Loading  ·  ":"")+competitions.size()+" competitions  ·  "+shown+" fixtures  ·  "+date+"  ·  "+loadNote);
            if(competitions.isEmpty())emptyState(loading?"Loading the sports feed…":"No fixtures with channels in your playlist for this date.");
            restoreSportsFocus();return;
        }
        ArrayList<Event> shownEvents=new ArrayList<>();
        // In card mode the search text also matches home and away names, and football cards must
        // belong to the chosen competition label.
        for(Event event:events){if(event.finished||event.matched==null||event.matched.isEmpty())continue;if(sportIndex==0&&footballCompetition(event.leagueId,event.league).isEmpty())continue;if(sportIndex==0&&!event.league.equals(competition))continue;if((event.title+" "+event.league+" "+event.home+" "+event.away).toLowerCase(Locale.ROOT).contains(needle)){shownEvents.add(event);shown++;}}
        summary.setText((loading?"Updating  ·  ":"")+shown+" fixtures  ·  "+date+"  ·  "+loadNote);
        if(!shownEvents.isEmpty()){
            TextView heading=text("TODAY'S MATCHES",13,MUTED);heading.setTypeface(null,Typeface.BOLD);heading.setPadding(dp(4),dp(11),0,dp(8));cards.addView(heading);
            LinearLayout carousel=row();for(Event event:shownEvents)carousel.addView(premiumEventCard(event));
            HorizontalScrollView scroll=horizontal(carousel);scroll.setClipToPadding(false);LinearLayout.LayoutParams scrollParams=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);scrollParams.bottomMargin=dp(4);cards.addView(scroll,scrollParams);
        } else emptyState(loading?"Looking for fixtures on your channels…":"No unfinished fixtures with matched channels for today.");
        restoreSportsFocus();
    }

    /**
     * Adds a Refresh button only when nothing is loading, so users are not offered a reload in the
     * middle of a request.
     */
    void emptyState(String message){TextView empty=text(message,16,MUTED);empty.setPadding(dp(18),dp(26),dp(18),dp(16));cards.addView(empty);if(!loading)cards.addView(button("Refresh fixtures",()->load(true),false));}

    /**
     * Builds one 326×224 dp card with league, status badge, title, teams and score, time and
     * status, then up to two channel buttons. Example: five channels give two buttons and "+3
     * more", which opens details.
     */
    View premiumEventCard(Event event){
        LinearLayout card=column();card.setPadding(dp(16),dp(14),dp(16),dp(14));card.setBackground(eventCardBackground());card.setFocusable(true);card.setClickable(true);
        // The id is the label's hash masked to 24 bits plus 1, so it is positive and stays the
        // same across renders; a hash of -1 gives 16,777,216. Focus listeners mark the card
        // activated while it or any child holds focus.
        String focusLabel=event.title+", "+eventTime(event)+", on your channels";card.setContentDescription(focusLabel);card.setId((focusLabel.hashCode()&0x00ffffff)+1);card.setOnClickListener(view->details(event));card.setOnFocusChangeListener((view,focused)->card.setActivated(focused||card.hasFocus()));
        LinearLayout head=row();String league=event.league==null||event.league.isEmpty()?SPORTS[sportIndex]:event.league;TextView leagueText=text(league.toUpperCase(Locale.ROOT),11,MUTED);leagueText.setTypeface(null,Typeface.BOLD);head.addView(leagueText,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));TextView live=text("●  "+(event.live?"LIVE":event.finished?"FT":"UPCOMING"),11,event.live?ACCENT:MUTED);live.setTypeface(null,Typeface.BOLD);head.addView(live);card.addView(head);
        TextView title=text(event.title,19,TEXT);title.setTypeface(null,Typeface.BOLD);title.setMaxLines(2);title.setEllipsize(TextUtils.TruncateAt.END);LinearLayout.LayoutParams titleParams=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);titleParams.topMargin=dp(15);card.addView(title,titleParams);
        LinearLayout scoreRow=row();scoreRow.setPadding(0,dp(7),0,0);TextView teams=text(event.home.isEmpty()||event.away.isEmpty()?"":event.home+"  ·  "+event.away,12,MUTED);teams.setMaxLines(1);teams.setEllipsize(TextUtils.TruncateAt.END);scoreRow.addView(teams,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));scoreRow.addView(text(event.score.isEmpty()?"":event.score,17,TEXT));card.addView(scoreRow);
        TextView meta=text(eventTime(event)+(event.status==null||event.status.isEmpty()?"":"  ·  "+event.status),12,MUTED);meta.setPadding(0,dp(6),0,dp(9));card.addView(meta);
        View divider=new View(this);divider.setBackgroundColor(0xff2b2d33);card.addView(divider,new LinearLayout.LayoutParams(MATCH_PARENT,dp(1)));
        TextView count=text("ON YOUR CHANNELS  ·  "+event.matched.size(),10,ACCENT);count.setTypeface(null,Typeface.BOLD);count.setPadding(0,dp(8),0,dp(5));card.addView(count);
        LinearLayout channelRow=row();for(int i=0;i<Math.min(2,event.matched.size());i++){PlaylistEntry channel=event.matched.get(i);Button station=button(channel.name,()->openResolvedSearch(channel,event,true),false);station.setTextSize(11);station.setPadding(dp(9),0,dp(9),0);station.setOnFocusChangeListener((view,focused)->card.setActivated(focused||card.hasFocus()));LinearLayout.LayoutParams buttonParams=new LinearLayout.LayoutParams(WRAP_CONTENT,dp(34));buttonParams.setMargins(0,0,dp(6),0);channelRow.addView(station,buttonParams);}if(event.matched.size()>2){Button more=button("+"+(event.matched.size()-2)+" more",()->details(event),false);more.setTextSize(11);channelRow.addView(more,new LinearLayout.LayoutParams(WRAP_CONTENT,dp(34)));}card.addView(channelRow);
        LinearLayout.LayoutParams cardParams=new LinearLayout.LayoutParams(dp(326),dp(224));cardParams.setMargins(0,0,dp(12),0);card.setLayoutParams(cardParams);
        return card;
    }

    /**
     * Tile-mode filter: unfinished, in a listed competition when football is selected, and
     * containing the search text in title or league.
     */
    boolean visible(Event event,String needle){return !event.finished&&(sportIndex!=0||!footballCompetition(event.leagueId,event.league).isEmpty())&&(event.title+" "+event.league).toLowerCase(Locale.ROOT).contains(needle);}

    /**
     * Item 0 clears the competition and returns to the tile view; any other item selects that
     * label's cards.
     */
    void chooseCompetition() {
        ArrayList<String> options=new ArrayList<>(); options.add("All selected leagues & competitions");
        options.addAll(FOOTBALL_LABELS);
        new AlertDialog.Builder(this).setTitle("Football competitions")
                .setItems(options.toArray(new String[0]),(dialog,which)->{competition=which==0?"":options.get(which);render();})
                .setNegativeButton("Close",null).show();
    }

    /**
     * Null becomes "". The text is NFD-decomposed, accents are removed, it is lower-cased with
     * ROOT, every run of other characters becomes one space, and it is trimmed. "Atlético Madrid!"
     * gives "atletico madrid". Only inputs under 512 characters are memoized, and the cache is
     * emptied after 12,000 entries.
     */
    public static String norm(String value) {
        value=value==null?"":value;String cached=NORMAL_CACHE.get(value);if(cached!=null)return cached;
        String out=WORDS.matcher(MARKS.matcher(Normalizer.normalize(value,Normalizer.Form.NFD)).replaceAll("").toLowerCase(Locale.ROOT)).replaceAll(" ").trim();
        if(NORMAL_CACHE.size()>12_000)NORMAL_CACHE.clear();if(value.length()<512)NORMAL_CACHE.put(value,out);return out;
    }

    /**
     * Returns the normalized name, the name without a leading or trailing fc/afc/cf/sc (kept only
     * if at least 4 characters), and every alias in a fixed group containing either. "Manchester
     * United FC" gives its normalized form, "manchester united" and that group's short forms. The
     * returned set is the cached instance and must not be modified; blank names give a fresh empty
     * set that is not cached.
     */
    static Set<String> teamAliases(String value) {
        String key = value == null ? "" : value;
        Set<String> cached = TEAM_CACHE.get(key);
        if (cached != null) return cached;
        LinkedHashSet<String> names = new LinkedHashSet<>();
        String team = norm(value); if (team.isEmpty()) return names; names.add(team);
        String stripped = team.replaceAll("^(?:fc|afc|cf|sc) ","").replaceAll(" (?:fc|afc|cf|sc)$","").trim();
        if (stripped.length() >= 4) names.add(stripped);
        String[][] groups = {{"manchester united","man united","man utd","manutd"},{"manchester city","man city","mancity"},{"tottenham hotspur","tottenham","spurs"}, {"wolverhampton wanderers","wolves"},{"newcastle united","newcastle"},{"nottingham forest","nottm forest","nottingham"},{"paris saint germain","psg"},{"athletic club","athletic bilbao"},{"real betis balompie","real betis","betis"},{"real sociedad de futbol","real sociedad"},{"olympique marseille","marseille"},{"olympique lyonnais","lyon"},{"as saint etienne","saint etienne","st etienne"},{"stade rennais","rennes"},{"stade de reims","reims"},{"lille osc","lille"},{"ogc nice","nice"},{"as monaco","monaco"},{"montpellier herault","montpellier"},{"ac milan","milan"},{"as roma","roma"},{"ss lazio","lazio"},{"leeds united","leeds"},{"norwich city","norwich"},{"charlton athletic","charlton"},{"hellas verona","verona"},{"sassuolo calcio","sassuolo"},{"udinese calcio","udinese"},{"cagliari calcio","cagliari"},{"rcd espanyol","espanyol"},{"rcd mallorca","mallorca"},{"real valladolid","valladolid"},{"real valladolid cf","valladolid"},{"stade brestois 29","brest"},{"rc strasbourg alsace","strasbourg"},{"racing club de lens","rc lens","lens"},{"aj auxerre","auxerre"}, {"hamilton academical","hamilton"},{"mansfield town","mansfield"},{"oxford united","oxford"},{"bolton wanderers","bolton"},{"cardiff city","cardiff"},{"cambridge united","cambridge"},{"sheffield wednesday","sheff wed","sheff wednesday"},{"sheffield united","sheff utd","sheff united"},{"rotherham united","rotherham"},{"huddersfield town","huddersfield"},{"northampton town","northampton"},{"peterborough united","peterborough"},{"wigan athletic","wigan"},{"wycombe wanderers","wycombe"},{"swansea city","swansea"},{"hull city","hull"},{"leicester city","leicester"},{"preston north end","preston"},{"queens park rangers","qpr"},{"west bromwich albion","west brom"},{"stoke city","stoke"},{"ipswich town","ipswich"},{"coventry city","coventry"},{"birmingham city","birmingham"},{"doncaster rovers","doncaster"},{"crewe alexandra","crewe"},{"bradford city","bradford"},{"brighton and hove albion","brighton hove albion","brighton"},{"west ham united","west ham"},{"dundee fc","dundee"},{"st mirren","saint mirren"},{"st johnstone","saint johnstone"},{"heart of midlothian","hearts"},{"hibernian","hibs"}, {"internazionale","inter milan","inter"},{"bayern munchen","bayern munich"}};
        for (String[] group : groups) if (Arrays.asList(group).contains(team) || Arrays.asList(group).contains(stripped)) names.addAll(Arrays.asList(group));
        if (TEAM_CACHE.size() > 512) TEAM_CACHE.clear(); TEAM_CACHE.put(key, names); return names;
    }

    static boolean containsTeam(String source, String team) {
        return containsNormalizedTeam(norm(source), team);
    }

    /**
     * Pads the source with spaces and requires an alias as a whole-word run; aliases shorter than
     * two characters are ignored. "inter" matches "inter v roma" but not "winter".
     */
    static boolean containsNormalizedTeam(String normalizedSource, String team) {
        String sourceText=" "+normalizedSource+" ";
        for (String alias : teamAliases(team)) if (alias.length() >= 2 && sourceText.contains(" "+alias+" ")) return true;
        return false;
    }

    /**
     * Both names must be non-empty and different after normalization, and both must appear in the
     * title. "Hull City v Stoke" matches home "Hull City" and away "Stoke City" through the
     * stripped and alias forms.
     */
    public static boolean bothTeams(String title, String home, String away) {
        return !norm(home).isEmpty() && !norm(away).isEmpty() && !norm(home).equals(norm(away))
               && containsNormalizedTeam(norm(title), home)
               && containsNormalizedTeam(norm(title), away);
    }

    /**
     * True for any name containing one of the fixed club-channel tags, whatever the teams.
     * Otherwise the name must contain the word "tv" or end in "tv" and also name the home or away
     * team.
     */
    public static boolean clubChannel(String name, String home, String away) {
        String compact=norm(name).replace(" ",""); for(String tag:new String[]{"mutv","lfctv","celtictv","rangerstv","chelseatv","arsenaltv","spurstv","mancitytv","citytv","everton tv","newcastletv","avtv","realmadridtv","barcatv","fcbtv","benficatv","sportingtv","portotv","ajax tv","bvbtv","spursplay","juventustv","milan tv","intertv"})if(compact.contains(tag.replace(" ",""))) return true; return (norm(name).matches(".*\\btv\\b.*")||compact.endsWith("tv"))&&(containsTeam(name, home)||containsTeam(name, away));
    }

    /**
     * Accepts only the spellings of the four supported countries; anything else, including "", is
     * false.
     */
    static boolean countryAllowed(String country) {
        String value=norm(country); return Arrays.asList("uk","gb","gbr","united kingdom","england","scotland","wales","northern ireland","us","usa","united states","united states of america","ca","can","canada","au","aus","australia").contains(value);
    }

    /**
     * Returns the first tag in list order found as a whole word, or "" if none.
     */
    static String regionTag(String name) {
        String value=norm(name); for(String tag:new String[]{"united kingdom","united states","united states of america","canada","australia","uk","gb","gbr","us","usa","ca","can","au","aus"})if((" "+value+" ").contains(" "+tag+" "))return tag; return "";
    }

    /**
     * True for categories naming one of the listed domestic leagues, either as a whole category or
     * as a whole-word league abbreviation.
     */
    static boolean teamCategory(String category) {
        String value=norm(category); String simple=" "+value+" "; return simple.contains(" epl ")||simple.contains(" efl ")||simple.contains(" spfl ")||Arrays.asList("premier league","english premier league","championship","english league championship","league 1","english league 1","league 2","english league 2","la liga","laliga","spanish la liga","ligue 1","ligue1","french ligue 1","serie a","italian serie a","scottish premiership","scottish premier league").contains(value);
    }

    /**
     * Strips generic leading words, a league prefix, slot words with numbers and trailing quality,
     * number or region tokens, leaving the club name. "EPL Teams Arsenal HD" becomes "arsenal".
     */
    static String teamChannelCore(String name) {
        return norm(name).replaceFirst("^(?:(?:soccer|football|team|teams|channels) )+","")
                .replaceFirst("^(?:epl|efl|spfl|la liga|laliga|serie a|ligue 1|ligue1)(?: (?:team|teams|channel|channels))? ","")
                .replaceFirst("^(?:(?:event|match|game|feed|channel) [0-9]+ )+","")
                .replaceAll("(?: (?:[0-9]+|hd|fhd|uhd|4k|hevc|sd|backup|main|channel|tv|uk|us|ca|au))+$","").trim();
    }

    /**
     * Only channels in a league category count; the remaining core name's aliases must overlap the
     * home or away team's aliases. With the example above, home "Arsenal" matches.
     */
    public static boolean teamChannel(String name, String category, String home, String away) {
        if (!teamCategory(category)) return false;
        Set<String> team=teamAliases(teamChannelCore(name));
        return !Collections.disjoint(teamAliases(home), team) || !Collections.disjoint(teamAliases(away), team);
    }

    /**
     * Used by the restricted search. A channel passes on any region tag, a name with both teams, a
     * club channel or a team channel.
     */
    public static boolean eligibleChannel(String name, String category, String home, String away) {
        return !regionTag(name).isEmpty()||!regionTag(category).isEmpty()||bothTeams(name,home,away)||clubChannel(name,home,away)||teamChannel(name,category,home,away);
    }

    /**
     * An explicit region wins. Otherwise a fixed list of broadcaster-key prefixes maps to uk, au,
     * ca or us, checked in that order; anything else gives "".
     */
    static String inferredBroadcastRegion(String value) {
        String explicit = countryCode(explicitRegion(value)); if (!explicit.isEmpty()) return explicit;
        String key = broadcasterKey(value);
        if (key.startsWith("skysports") || key.startsWith("bbc") || key.startsWith("itv")
                || key.startsWith("tntsports") || key.startsWith("premiersports") || key.startsWith("channel4")) return "uk";
        if (key.startsWith("stansport") || key.startsWith("kayosports") || key.startsWith("foxtel") || key.startsWith("optussport")) return "au";
        if (key.startsWith("tsn") || key.startsWith("sportsnet")) return "ca";
        if (key.startsWith("espn") || key.startsWith("foxsports") || key.startsWith("nbcsports") || key.startsWith("cbssports")) return "us";
        return "";
    }

    /**
     * Splits a label on /, |, ;, comma, & or the word "and" and keys each part; "A / B and C"
     * gives up to three distinct keys in order.
     */
    static List<String> broadcastKeys(String broadcast) {
        LinkedHashSet<String> keys=new LinkedHashSet<>();
        for(String part:(broadcast==null?"":broadcast).split("(?i)\\s*(?:/|\\||;|,|&|\\band\\b)\\s*")){
            String key=broadcasterKey(part);
            if(!key.isEmpty())keys.add(key);
        }
        return new ArrayList<>(keys);
    }

    /**
     * Labels whose key starts with the fixed prefix checked first are never eligible. Others need
     * both teams in the name, a club channel, or a supported country given or inferred.
     */
    public static boolean eligibleBroadcast(String broadcast, String region, String home, String away) {
        if (broadcasterKey(broadcast).startsWith("dazn")) return false;
        return bothTeams(broadcast,home,away)||clubChannel(broadcast,home,away)||countryAllowed(region)||countryAllowed(inferredBroadcastRegion(broadcast));
    }

    /**
     * Only public methods are found, since getMethod is used; any reflection failure reaches the
     * caller as an exception.
     */
    static Object call(Object target,String method,Class<?>[] types,Object...values)throws Exception{return target.getClass().getMethod(method,types).invoke(target,values);}

    static Object call(Object target,String method)throws Exception{return call(target,method,new Class<?>[0]);}

    /**
     * Uses the channel's own category name, falling back to the category-id table; a missing entry
     * gives "".
     */
    static String channelCategory(Object channel,Map<String,String> categories)throws Exception{
        String direct=String.valueOf(call(channel,"getCategory_name"));
        if(direct.equals("null")||direct.isEmpty())direct=categories.get(String.valueOf(call(channel,"getCategory_id")));
        return direct==null?"":direct;
    }

    /**
     * Builds a category id-to-name table through the app's preference helper; any failure leaves
     * it empty or partly filled.
     */
    static Map<String,String> categories(Activity activity){
        Map<String,String> values=new HashMap<>();
        try{Object helper=Class.forName("com.braveren.player.helper.PreferenceHelper").getConstructor(Context.class).newInstance(activity);Object categories=call(helper,"getSharedLiveCategoryModels");if(categories instanceof Iterable)for(Object category:(Iterable<?>)categories)values.put(String.valueOf(call(category,"getId")),String.valueOf(call(category,"getName")));}catch(Exception ignored){}
        return values;
    }

    /**
     * String.valueOf turns a null id into "null", which providerProgrammes treats as missing.
     */
    static String streamId(Object channel){
        try{return String.valueOf(call(channel,"getStream_id"));}catch(Exception ignored){return "";}
    }

    /**
     * Loads all live channels through the app's preference and database helper classes by
     * reflection, passing an empty key and the M3U flag.
     */
    static List<?> playlist(Activity activity) throws Exception {
        Object helper=Class.forName("com.braveren.player.helper.PreferenceHelper").getConstructor(Context.class).newInstance(activity); boolean m3u=(Boolean)call(helper,"getSharedPreferenceISM3U");
        return (List<?>)call(Class.forName("com.braveren.player.helper.RealmController").getMethod("with").invoke(null),"getLiveChannelsByKey",new Class[]{String.class,boolean.class},"",m3u);
    }

    /**
     * Used by the search screen. Without the sports_restrict extra the list is returned unchanged.
     * Otherwise an exact name, and exact category if given, must match, and the channel passes
     * either as the broadcaster-matched channel itself or through eligibleChannel for the passed
     * teams.
     */
    public static List<?> filterSportsSearch(Activity activity,List<?> source){
        if(!activity.getIntent().getBooleanExtra("sports_restrict",false))return source;
        ArrayList<Object> filtered=new ArrayList<>();Map<String,String> categories=categories(activity);String home=activity.getIntent().getStringExtra("sports_home");String away=activity.getIntent().getStringExtra("sports_away");String exact=activity.getIntent().getStringExtra("sports_exact");
        for(Object channel:source){try{String name=String.valueOf(call(channel,"getName"));if(exact!=null&&!exact.equals(name))continue;String category=channelCategory(channel,categories);String exactCategory=activity.getIntent().getStringExtra("sports_exact_category");if((exactCategory==null||exactCategory.equals(category))&&((exact!=null&&exact.equals(name)&&activity.getIntent().getBooleanExtra("sports_matched_broadcaster",false))||eligibleChannel(name,category,home,away)))filtered.add(channel);}catch(Exception ignored){}}
        return filtered;
    }

    /**
     * Hides the movie and series sections of the search screen through its public fields and shows
     * whether any eligible channel was found; a missing field silently leaves the screen
     * unchanged.
     */
    public static void restrictSearchChrome(Activity activity){
        Intent intent=activity.getIntent();if(!intent.getBooleanExtra("sports_restrict",false))return;
        try{
            for(String name:new String[]{"recyclerMovies","recyclerSeries","str_movies","str_series"}){View view=(View)activity.getClass().getField(name).get(activity);view.setVisibility(View.GONE);}
            Object adapter=activity.getClass().getField("liveAdapter").get(activity);
            List<?> channels=(List<?>)activity.getClass().getField("epgChannels").get(activity);
            boolean found=channels!=null&&!channels.isEmpty()&&adapter!=null&&(Integer)call(adapter,"getItemCount")>0;TextView status=(TextView)activity.getClass().getField("str_live").get(activity);status.setVisibility(View.VISIBLE);status.setText(found?"Eligible sports channels":"No eligible channels found. Try a different channel name.");
            ((View)activity.getClass().getField("recyclerChannels").get(activity)).setVisibility(found?View.VISIBLE:View.GONE);
        }catch(Exception ignored){}
    }

    /**
     * Makes the search screen's back button and keyword box focusable, then focuses the results if
     * visible, else the keyword box.
     */
    public static void prepareSportsSearch(Activity activity){
        if(!activity.getIntent().getBooleanExtra("sports_restrict",false))return;restrictSearchChrome(activity);
        try{View back=(View)activity.getClass().getField("btn_back").get(activity);back.setFocusable(true);EditText keyword=(EditText)activity.getClass().getField("et_search").get(activity);keyword.setFocusable(true);keyword.setFocusableInTouchMode(true);View results=(View)activity.getClass().getField("recyclerChannels").get(activity);if(results.getVisibility()==View.VISIBLE){results.setFocusable(true);results.requestFocus();}else keyword.requestFocus();}catch(Exception ignored){}
    }

    /**
     * Maps the spellings of the four supported countries to uk, us, ca or au; anything else gives
     * "".
     */
    static String countryCode(String value) {
        String country=norm(value);
        if(Arrays.asList("uk","gb","gbr","united kingdom","england","scotland","wales","northern ireland").contains(country))return "uk";
        if(Arrays.asList("us","usa","united states","united states of america").contains(country))return "us";
        if(Arrays.asList("ca","can","canada").contains(country))return "ca";
        if(Arrays.asList("au","aus","australia").contains(country))return "au";
        return "";
    }

    /**
     * A service-plus-region match is returned at once and not cached. Otherwise each row's words
     * after the code, which sits at index 0, are tried in row order as whole words, and the first
     * hit's code is cached and returned. "Sports 1 CA" gives "ca". A miss is cached as "".
     */
    static String explicitRegion(String value){
        String key=value==null?"":value;String cached=REGION_CACHE.get(key);if(cached!=null)return cached;
        String simple=" "+norm(value)+" ";Matcher service=SERVICE_REGION_PATTERN.matcher(simple);if(service.find())return countryCode(service.group(1));
        String[][] regions=new String[][]{{"uk","united kingdom","great britain","england","scotland","wales","uk","gb","gbr"},{"us","united states of america","united states","usa","us"},{"ca","canada","can","ca"},{"au","australia","aus","au"},{"mx","mexico","mexican","mx"},{"nz","new zealand","nz"},{"de","germany","german","de"},{"fr","france","french","fr"},{"es","spain","spanish","es"},{"it","italy","italian","it"},{"ie","ireland","irish","ie"},{"ar","argentina","argentinian","ar"},{"za","south africa","za"},{"pt","portugal","portuguese","pt"}};
        for(String[] region:regions)for(int i=1;i<region.length;i++)if(simple.contains(" "+region[i]+" ")){if(REGION_CACHE.size()>12_000)REGION_CACHE.clear();REGION_CACHE.put(key,region[0]);return region[0];}
        if(REGION_CACHE.size()>12_000)REGION_CACHE.clear();REGION_CACHE.put(key,"");return "";
    }

    /**
     * Normalizes the text, expands a fixed abbreviated spelling, removes region words and quality
     * tags, then deletes spaces so differently written labels compare equal. "Alpha Sports 2 UK
     * FHD" gives "alphasports2".
     */
    public static String broadcasterKey(String value) {
        String key=value==null?"":value;String cached=KEY_CACHE.get(key);if(cached!=null)return cached;
        value=norm(value).replace("stan sprt","stan sport");
        String simple=value.replaceAll("\\b(?:united states of america|united states|united kingdom|great britain|new zealand|canada|australia|england|scotland|wales|usa|uk|us|gb|gbr|ca|can|au|aus|nz)\\b"," ")
                .replaceAll("\\b(?:fhd|uhd|hd|sd|4k|8k|hevc|1080p|720p|backup)\\b"," ")
                .replaceAll(" +"," ").trim();
        if(simple.matches("stan(?: [0-9]+)?"))simple=simple.replaceFirst("^stan","stan sport");
        simple=simple.replace(" ","").replace("stansprt","stansport");
        if(KEY_CACHE.size()>12_000)KEY_CACHE.clear();KEY_CACHE.put(key,simple);return simple;
    }

    /**
     * Decides whether a playlist channel carries a broadcaster's coverage of the fixture. Unless
     * the label is a club channel, the broadcaster needs a country that equals the channel's, or
     * the channel has no country but a matching key. Fixture-slot channels then need both teams
     * and a key contained in the channel key; other channels need an exact key match. For example,
     * label "Alpha Sports" in "United Kingdom" matches "UK: Alpha Sports HD" but not when the
     * region is "Canada".
     */
    public static boolean broadcasterMatches(String broadcaster,String broadcastRegion,String channelName,String category,String home,String away){
        List<String> broadcasters=broadcastKeys(broadcaster); String broadcasterCountry=countryCode(broadcastRegion);
        if(broadcasterCountry.isEmpty())broadcasterCountry=inferredBroadcastRegion(broadcaster);
        String channelCountry=countryCode(explicitRegion(channelName)); if(channelCountry.isEmpty())channelCountry=countryCode(explicitRegion(category));
        String channelKey=broadcasterKey(channelName); String categoryKey=broadcasterKey(category); boolean club=clubChannel(broadcaster,home,away);
        boolean nameMatch=broadcasters.contains(channelKey)||broadcasters.contains(categoryKey);
        // The UK main-event and football variants of one broadcaster count as matches for its
        // plain key.
        boolean ukSkyMain=broadcasterCountry.equals("uk")&&broadcasters.contains("skysports")&&(channelKey.equals("skysportsmainevent")||channelKey.equals("skysportsfootball"));
        if(!club&&(broadcasterCountry.isEmpty()||(!broadcasterCountry.equals(channelCountry)&&!(channelCountry.isEmpty()&&(nameMatch||ukSkyMain)))))return false;
        boolean assignedOrSlot=ASSIGNED_PATTERN.matcher(norm(channelName)).find()||channelName.contains("@")||norm(channelName).matches(".*\\bevent ?[0-9]+\\b.*")||(norm(category).contains("dazn")&&DIGIT_PATTERN.matcher(channelKey).find());
        if(assignedOrSlot){if(!bothTeams(channelName,home,away))return false;for(String item:broadcasters)if(channelKey.contains(item)||categoryKey.equals(item)||(item.startsWith("stansport")&&norm(channelName).contains("stan")))return true;return false;}
        if(nameMatch||ukSkyMain)return true;
        // Numbered variants of one fixed broadcaster key match the unnumbered label, for example
        // that key followed by "1".
        for(String item:broadcasters)if(item.equals("stansport")&&channelKey.matches("stansport[0-9]+"))return true;
        return false;
    }

    /**
     * True only for the two fixed services checked here, for generic event or numbered slot
     * channels in the broadcaster's own region that do not name a fixture. Such slots are offered
     * for manual browsing, never as confirmed matches.
     */
    public static boolean unassignedProviderSlot(String broadcaster,String broadcastRegion,String channelName,String category){
        String service=broadcasterKey(broadcaster);String simple=norm(channelName);
        if(!service.startsWith("stansport")&&!service.equals("dazn"))return false;
        if(ASSIGNED_PATTERN.matcher(simple).find()||channelName.contains("@"))return false;
        String country=countryCode(broadcastRegion);String channelCountry=explicitRegion(channelName);if(channelCountry.isEmpty())channelCountry=explicitRegion(category);
        if(!country.equals(channelCountry))return false;
        return service.startsWith("stansport")&&simple.contains("stan")&&simple.contains("event")||service.equals("dazn")&&simple.contains("dazn")&&DIGIT_PATTERN.matcher(simple).find();
    }

    /**
     * Replaces any open slot list with a new one; the dismiss listener clears slotDialog only if
     * it still refers to this dialog.
     */
    void showUnassignedSlots(List<PlaylistEntry> slots,Event event){
        if(!alive())return;
        if(slotDialog!=null)slotDialog.dismiss();String[] labels=new String[slots.size()];for(int i=0;i<slots.size();i++)labels[i]=slots.get(i).name;
        AlertDialog dialog=new AlertDialog.Builder(this).setTitle("Unassigned playlist slots — check the stream")
                .setItems(labels,(d,which)->openResolvedSearch(slots.get(which),event,true)).setNegativeButton("Close",null).create();
        slotDialog=dialog;dialog.setOnDismissListener(d->{if(slotDialog==dialog)slotDialog=null;});dialog.show();
    }

    /**
     * Takes channels as {name, category} pairs and returns the distinct names that
     * broadcasterMatches accepts, in input order.
     */
    public static List<String> resolveBroadcaster(String broadcaster,String broadcastRegion,List<String[]> channels,String home,String away){
        LinkedHashSet<String> matches=new LinkedHashSet<>();
        for(String[] channel:channels){if(broadcasterMatches(broadcaster,broadcastRegion,channel[0],channel[1],home,away))matches.add(channel[0]);}
        return new ArrayList<>(matches);
    }

    /**
     * Events that already have matched channels get a simple dialog listing them. Other events get
     * a live dialog: the playlist snapshot fills the team section, and a broadcaster lookup, or
     * the cached labels, fills the broadcaster section. Any earlier dialog is dismissed first.
     */
    void details(Event event){
        if(!alive())return;
        if(event.matched!=null){
            if(currentDetails!=null)currentDetails.dialog.dismiss();if(slotDialog!=null)slotDialog.dismiss();LinearLayout panel=column();panel.setPadding(dp(22),dp(12),dp(22),dp(12));
            panel.addView(text(event.league+"\n"+eventTime(event),15,TEXT));panel.addView(text("Confirmed channels in your playlist",14,ACCENT));
            for(PlaylistEntry channel:event.matched)panel.addView(button(channel.name,()->openResolvedSearch(channel,event,true),false));
            ScrollView scroll=new ScrollView(this);scroll.addView(panel);
            DetailsState matchedDetails=new DetailsState();matchedDetails.event=event;matchedDetails.dialog=new AlertDialog.Builder(this).setTitle(event.title).setView(scroll).setNegativeButton("Close",null).create();currentDetails=matchedDetails;
            matchedDetails.dialog.setOnDismissListener(d->{matchedDetails.active=false;if(currentDetails==matchedDetails)currentDetails=null;});matchedDetails.dialog.show();
            return;
        }
        // Older details work is stopped before a new state is created, so late results cannot
        // reach the new dialog.
        if(currentDetails!=null&&currentDetails.dialog.isShowing())currentDetails.dialog.dismiss();cancelDetailsWork();DetailsState d=new DetailsState();d.event=event;
        LinearLayout panel=column();panel.setPadding(dp(22),dp(12),dp(22),dp(12));
        panel.addView(text(event.league+"\n"+eventTime(event)+(event.score.isEmpty()?"":"\nScore: "+event.score),15,TEXT));
        d.status=text("Matching broadcasters to your playlist…",14,MUTED);d.status.setPadding(0,dp(12),0,dp(8));panel.addView(d.status);
        d.stations=column();panel.addView(d.stations);
        d.teams=column();panel.addView(d.teams);
        panel.addView(button("Browse eligible playlist channels",()->openSearch("",event,null),false));
        // The dismiss listener cleans up only while this dialog is still current, so dismissing an
        // old dialog cannot cancel a newer dialog's work.
        ScrollView scrollView=new ScrollView(this);scrollView.addView(panel);d.dialog=new AlertDialog.Builder(this).setTitle(event.title).setView(scrollView).setNegativeButton("Close",null).create();currentDetails=d;d.dialog.setOnDismissListener(dialog->{d.active=false;if(currentDetails==d){if(slotDialog!=null)slotDialog.dismiss();cancelDetailsWork();currentDetails=null;}});d.dialog.show();
        snapshotPlaylist(d);
        final String apiKey=key();
        // Labels cached from the guide or an earlier lookup skip the network; they are already
        // filtered for eligibility.
        List<String> cached=broadcastCache.get(event.id);
        if(cached!=null&&!cached.isEmpty()){d.broadcasts=cached;resolveDetails(d);return;}
        broadcastJob = submitWork(() -> { try { List<String> raw=parseBroadcasters(fetch(api()+apiKey+"/lookuptv.php?id="+URLEncoder.encode(event.id,"UTF-8"))); ArrayList<String> names=new ArrayList<>(); for(String name:raw){String[] parts=name.split(" · ",2);if(eligibleBroadcast(parts[0],parts.length>1?parts[1]:"",event.home,event.away))names.add(name);} runOnUiThread(()->{ if(!detailAlive(d))return;broadcastCache.put(event.id,names);d.broadcasts=names;resolveDetails(d);}); } catch(Exception e){ runOnUiThread(()->{if(!detailAlive(d))return;d.error=friendly(e);d.broadcasts=new ArrayList<>();resolveDetails(d);}); } });
    }

    /**
     * Reuses playlistCache when present; otherwise it reads the playlist in batches of 128 every 8
     * ms while the dialog is alive and then stores it in playlistCache. On failure it sets an
     * empty channel list so resolveDetails can still report status.
     */
    void snapshotPlaylist(DetailsState d){
        if(playlistCache!=null){d.channels=playlistCache;resolveDetails(d);return;}
        d.teams.addView(text("Checking team and fixture playlist channels…",13,MUTED));
        d.teams.post(()->{
            if(!detailAlive(d))return;
            try{
                List<?> rawList=playlist(this);Map<String,String> categories=categories(this);ArrayList<PlaylistEntry> entries=new ArrayList<>();int[] cursor={0};
                Runnable scan=new Runnable(){@Override public void run(){if(!detailAlive(d))return;try{int end=Math.min(cursor[0]+128,rawList.size());while(cursor[0]<end){Object raw=rawList.get(cursor[0]);entries.add(new PlaylistEntry(String.valueOf(call(raw,"getName")),channelCategory(raw,categories),streamId(raw)));cursor[0]++;}if(cursor[0]<rawList.size()){d.teams.postDelayed(this,8);return;}playlistCache=entries;d.channels=entries;resolveDetails(d);}catch(Exception e){d.channels=new ArrayList<>();d.teams.removeAllViews();d.status.setText("Playlist matching is unavailable. Reopen the guide after loading your playlist.");resolveDetails(d);}}};
                d.teams.post(scan);
            }catch(Exception e){d.channels=new ArrayList<>();d.teams.removeAllViews();d.status.setText("Playlist matching is unavailable.");resolveDetails(d);}
        });
    }

    /**
     * Called each time channels or broadcasts arrive. The team job starts once channels exist, and
     * the broadcaster job once both exist; the flags stop repeats.
     */
    void resolveDetails(DetailsState d){
        if(!detailAlive(d)||d.channels==null)return;
        if(!d.teamResolved){d.teamResolved=true;teamJob = submitWork(() -> {
            LinkedHashMap<String,PlaylistEntry> teams=new LinkedHashMap<>();
            for(PlaylistEntry channel:d.channels){if(Thread.currentThread().isInterrupted())return;if(bothTeams(channel.name,d.event.home,d.event.away)||teamChannel(channel.name,channel.category,d.event.home,d.event.away))teams.put(channel.name+"\n"+channel.category,channel);}
            runOnUiThread(()->{if(!detailAlive(d))return;d.teams.removeAllViews();if(!teams.isEmpty()){d.teams.addView(text("Team & fixture channels in your playlist",14,ACCENT));for(PlaylistEntry channel:teams.values())addResolvedChannel(d,d.teams,channel,false);}});
        });}
        if(d.broadcasts==null||d.broadcastResolved)return;d.broadcastResolved=true;broadcastMatchJob = submitWork(() -> {
            LinkedHashMap<String,PlaylistEntry> exact=new LinkedHashMap<>();LinkedHashMap<String,List<PlaylistEntry>> slots=new LinkedHashMap<>();HashSet<String> seen=new HashSet<>();
            // Matching channels go to exact. Unassigned slots are grouped by name with trailing
            // digits removed, so "Service Event 12" and "Service Event 7" share the group "Service
            // Event"; seen skips repeats.
            for(String broadcaster:d.broadcasts){if(Thread.currentThread().isInterrupted())return;String[] parts=broadcaster.split(" · ",2);String country=parts.length>1?parts[1]:"";for(PlaylistEntry channel:d.channels){if(Thread.currentThread().isInterrupted())return;if(broadcasterMatches(parts[0],country,channel.name,channel.category,d.event.home,d.event.away))exact.put(channel.name+"\n"+channel.category,channel);else if(unassignedProviderSlot(parts[0],country,channel.name,channel.category)){String identity=channel.name+"\n"+channel.category;if(!seen.add(identity))continue;String group=channel.name.replaceFirst("[0-9]+\\s*$","").trim();List<PlaylistEntry> values=slots.get(group);if(values==null){values=new ArrayList<>();slots.put(group,values);}values.add(channel);}}}
            // Priority of messages: lookup error, then no matches at all, then slots only, then
            // confirmed matches.
            runOnUiThread(()->{if(!detailAlive(d))return;d.stations.removeAllViews();d.status.setText(!d.error.isEmpty()?"Broadcast lookup unavailable. "+d.error:exact.isEmpty()?slots.isEmpty()?"No broadcaster channel could be matched safely to this fixture in your playlist.":"Only unassigned provider slots found. Browse them manually; no fixture match is confirmed.":"Matched playlist channels — select the exact channel name below.");
                for(PlaylistEntry channel:exact.values())addResolvedChannel(d,d.stations,channel,true);
                for(Map.Entry<String,List<PlaylistEntry>> group:slots.entrySet())d.stations.addView(button("Unassigned "+group.getKey()+" slots ("+group.getValue().size()+")",()->showUnassignedSlots(group.getValue(),d.event),false));});
        });
    }

    /**
     * Adds each channel at most once per dialog, keyed by name+category.
     */
    void addResolvedChannel(DetailsState d,LinearLayout target,PlaylistEntry channel,boolean exactMatch){String identity=channel.name+"\n"+channel.category;if(!d.shown.add(identity))return;target.addView(button(channel.name,()->openResolvedSearch(channel,d.event,exactMatch),false));}

    void openResolvedSearch(PlaylistEntry channel,Event event,boolean broadcasterMatch){openSearch(channel.name,event,channel.name,channel.category,broadcasterMatch);}

    void openSearch(String name) { openSearch(name,null,null); }

    void openSearch(String name,Event event,String exactName){openSearch(name,event,exactName,null,false);}

    /**
     * Launches the search screen by class name with the extras that filterSportsSearch reads. If
     * it cannot start, an alert suggests opening Live TV instead.
     */
    void openSearch(String name,Event event,String exactName,String exactCategory,boolean broadcasterMatch){
        try{Intent search=new Intent();search.setClassName(this,"com.braveren.player.activities.SearchActivity");search.putExtra("search_key",name);search.putExtra("sports_restrict",true);search.putExtra("sports_home",event==null?"":event.home);search.putExtra("sports_away",event==null?"":event.away);if(exactName!=null)search.putExtra("sports_exact",exactName);if(exactCategory!=null)search.putExtra("sports_exact_category",exactCategory);search.putExtra("sports_matched_broadcaster",broadcasterMatch);startActivity(search);}
        catch(Exception e){new AlertDialog.Builder(this).setMessage("IBO channel search is unavailable. Open Live TV from Home to select a channel.").setPositiveButton("OK",null).show();}
    }

    /**
     * Stores the key only if it is 1–128 letters, digits, underscores or hyphens, then forces a
     * reload; "Use app key" restores DEFAULT_KEY the same way.
     */
    void settings(){
        LinearLayout panel=column();panel.setPadding(dp(22),dp(10),dp(22),0);
        panel.addView(text("TheSportsDB API key\nThis build uses the same configured fixture key as your Premium app. You can enter a different key here if needed.",15,TEXT));
        EditText input=new EditText(this);input.setSingleLine(true);input.setTextColor(TEXT);input.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);input.setText(key());panel.addView(input);
        new AlertDialog.Builder(this).setTitle("Sports data settings").setView(panel).setNegativeButton("Cancel",null).setNeutralButton("Use app key",(dialog,which)->{prefs.edit().putString("key",DEFAULT_KEY).apply();updateNotice();load(true);}).setPositiveButton("Save",(dialog,which)->{String key=input.getText().toString().trim();if(!key.matches("[A-Za-z0-9_-]{1,128}")){Toast.makeText(this,"Enter a valid API key",Toast.LENGTH_LONG).show();return;}prefs.edit().putString("key",key).apply();updateNotice();load(true);}).show();
    }

    @Override protected void onSaveInstanceState(Bundle state){super.onSaveInstanceState(state);state.putString("date",date);state.putInt("mode",mode);}

    /**
     * Clears the playlist snapshot so playlist changes made in other screens are read on the next
     * match.
     */
    @Override public void onResume(){super.onResume();playlistCache=null;}

    /**
     * Setting stopped and incrementing request makes every pending callback's checks fail. Dialogs
     * are dismissed, jobs interrupted, open connections cut and all pools shut down before the
     * caches are dropped.
     */
    @Override public void onDestroy() {
        stopped = true; request++;
        if(slotDialog!=null)try{slotDialog.dismiss();}catch(Exception ignored){}
        if(currentDetails!=null)try{currentDetails.dialog.dismiss();}catch(Exception ignored){}
        cancel(fixtureJob); cancel(coverageJob); cancelBroadcastLookups(); cancelDetailsWork();
        for(HttpURLConnection connection:connections)disconnect(connection); network.shutdownNow();
        feedNetwork.shutdownNow(); epgNetwork.shutdownNow(); broadcastNetwork.shutdownNow();
        playlistCache=null;providerCache.clear();broadcastLookupCache.clear();super.onDestroy();
    }

    /**
     * While loading, an unfound id is kept, since the card may appear in a later render; it is
     * cleared once found or once loading ends.
     */
    void restoreSportsFocus(){
        if(focusRestoreId<=0||cards==null)return;
        View restored=cards.findViewById(focusRestoreId);
        if(restored!=null){restored.requestFocus();focusRestoreId=0;}
        else if(!loading)focusRestoreId=0;
    }

}

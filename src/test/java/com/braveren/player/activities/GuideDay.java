/*
 * Builds one day of sports data for the Robolectric tests and gives them helpers that drive and
 * inspect the UI. The constructor saves the guide's API address and a provider login into shared
 * preferences. It then inserts ten live channels straight into the channel store's table and loads
 * SportsDataStub with fixtures, TV rows and two programmes, all dated today. until pumps the main
 * looper while worker threads run, and texts, click and find walk the view tree of whatever screen
 * a test opened. SearchActivityTest stops the stub in its tearDown.
 */
package com.braveren.player.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.braveren.player.helper.RealmController;
import com.braveren.player.stubs.SportsDataStub;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * A day of sports data for the tests and the start: the stand-in server with today's fixtures,
 * TV rows and a provider programme table, the account that the app's login would save, and the
 * playlist that its Live TV loading would store. The guide is pointed at the stand-in.
 */
final class GuideDay {
    /**
     * The same values build the stub's account and the saved login, so the two always agree.
     */
    static final String USER = "viewer", PASSWORD = "secret";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The date is read once, so every fixture and TV row below carries the same day string.
     */
    final String date = Sports.today();
    final SportsDataStub stub;

    GuideDay() throws Exception {
        stub = new SportsDataStub(Sports.DEFAULT_KEY, USER, PASSWORD);
        // commit writes synchronously, so the value is on disk before any activity reads it.
        app.getSharedPreferences("xstream_sports_native", 0).edit().putString("api", stub.api()).commit();
        // The single saved category has id 7, the id channel() gives to channels without a
        // category. That puts Cartoon Network under Kids, which the eligibility rules are expected
        // to reject.
        app.getSharedPreferences("player_preferences", 0).edit().putBoolean("is_m3u", false)
                .putString("server_url", stub.provider()).putString("username", USER).putString("password", PASSWORD)
                .putString("live_categories", "[{\"id\":\"7\",\"name\":\"Kids\"}]").commit();
        // With a US locale and the pattern "MMM d", today's date comes out as, say, "Mar 5". This
        // gives channel 108 a name in the "@ Mar 5 7:30 PM" form that listingDateMatches reads.
        String listingDay = new SimpleDateFormat("MMM d", Locale.US).format(new Date());
        channel("UK: Sky Sports Main Event HD", "UK Sports", "101");
        channel("UK: TNT Sports 1", "UK Sports", "102");
        channel("US: ESPN", "USA Sports", "103");
        channel("UK: Premier Sports 1", "UK Sports", "104");
        channel("UK: Sky Sports Cricket", "UK Sports", "105");
        channel("UK: BBC One", "UK Entertainment", "106");
        channel("Cartoon Network", null, "107");
        channel("Cricket: Australia v South Africa @ " + listingDay + " 11:00 PM", "Cricket Events", "108");
        channel("EPL: Liverpool", "Premier League", "109");
        channel("AU: Stan Event 3", "AU Sports", "110");

        // The TV rows below attach to these fixtures through matching idEvent values, for example
        // three broadcasters for 1001 and one for 2001.
        stub.fixture(fixture("1001", "Arsenal", "Chelsea", "4328", "English Premier League", "Soccer"));
        stub.fixture(fixture("1002", "Real Madrid", "Barcelona", "4335", "Spanish La Liga", "Soccer"));
        stub.fixture(fixture("1003", "Celtic", "Rangers", "4330", "Scottish Premier League", "Soccer"));
        stub.fixture(fixture("2001", "England", "India", "5000", "Test Series", "Cricket"));
        stub.tv(tv("1001", "Sky Sports Main Event", "United Kingdom", "Soccer"));
        stub.tv(tv("1001", "TNT Sports 1", "United Kingdom", "Soccer"));
        stub.tv(tv("1001", "ESPN", "USA", "Soccer"));
        stub.tv(tv("1002", "Premier Sports 1", "United Kingdom", "Soccer"));
        stub.tv(tv("2001", "Sky Sports Cricket", "United Kingdom", "Cricket"));
        // Rows without a day and sport: only the per-fixture lookups (lookuptv) return them.
        stub.tv(tv("1003", "Sky Sports Main Event", "United Kingdom", "").put("dateEvent", ""));
        stub.tv(tv("3001", "Stan Sport", "Australia", "").put("dateEvent", ""));
        // Times are in epoch seconds. Both programmes start now and last two hours, so they are on
        // air while a test runs.
        long now = System.currentTimeMillis() / 1000;
        stub.programme("102", "Live: Real Madrid v Barcelona", now, now + 7200);
        stub.programme("105", "Live Cricket: Big Bash League", now, now + 7200);
    }

    void channel(String name, String category, String streamId) { channel(name, category, streamId, false); }

    void channel(String name, String category, String streamId, boolean m3u) {
        // This read makes the helper open the database, which runs onCreate and creates
        // live_channels before the raw insert below. Without it, openOrCreateDatabase could hand
        // back a file with no table. It also relies on with() already returning an instance.
        RealmController.with().getLiveChannelsByKey("", false);
        ContentValues values = new ContentValues();
        values.put("name", name);
        // A null category maps to id 7, the saved Kids category; any named category maps to id 1.
        values.put("category_id", category == null ? "7" : "1");
        values.put("category_name", category);
        values.put("stream_id", streamId);
        values.put("m3u", m3u ? 1 : 0);
        // The database is opened by the store's file name, and try-with-resources closes only this
        // handle.
        try (SQLiteDatabase db = app.openOrCreateDatabase(RealmController.DATABASE, 0, null)) {
            db.insert("live_channels", null, values);
        }
    }

    JSONObject fixture(String id, String home, String away, String leagueId, String league, String sport) throws Exception {
        return new JSONObject().put("idEvent", id).put("strEvent", home + " vs " + away).put("strHomeTeam", home)
                .put("strAwayTeam", away).put("idLeague", leagueId).put("strLeague", league).put("strSport", sport)
                .put("dateEvent", date).put("strTime", "19:30:00").put("strTimestamp", date + "T19:30:00").put("strStatus", "NS");
    }

    JSONObject tv(String id, String channel, String country, String sport) throws Exception {
        return new JSONObject().put("idEvent", id).put("strChannel", channel).put("strCountry", country)
                .put("strSport", sport).put("dateEvent", date);
    }

    /** Runs the main looper and lets the worker threads go on until the condition holds. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        // Runs up to 500 rounds. Each round advances the main looper 20 ms and also sleeps 20 ms
        // of real time, so worker threads get about ten seconds to finish.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // If the condition still fails after the last round, the test fails with "timed out".
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Every text shown under the view, in layout order. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // A view that isn't VISIBLE is skipped with its whole subtree, so GONE sections add no
        // text.
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    /** Clicks the nearest clickable view holding the text. */
    static void click(View root, String text) {
        // The text must match exactly. The search climbs from the matching view to its first
        // clickable ancestor, because list rows often take the click rather than the label inside
        // them.
        View view = find(root, found -> found instanceof TextView && ((TextView) found).getText().toString().equals(text));
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
    }

    /** The first view under the root, in layout order, that passes the test. */
    static View find(View view, Predicate<View> test) {
        // Parents are tested before their children and children left to right, so the first match
        // is the earliest in layout order.
        if (test.test(view)) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), test);
            if (found != null) return found;
        }
        return null;
    }
}

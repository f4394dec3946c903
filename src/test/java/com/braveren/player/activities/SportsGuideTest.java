/*
 * Drives the Sports guide activity under Robolectric against the data server that GuideDay sets
 * up, and checks what its tiles, cards, summary line, dialogs and stored preferences show after
 * opening, switching sport or competition, searching, refreshing, changing the API key and going
 * back. Each test gets a fresh GuideDay in setUp and stops its server in tearDown. Tests that need
 * another sport or feed address write it to the guide's preferences before acting, so the next
 * load picks it up. Loading finishes after setup returns, so waits go through until rather than
 * asserting at once.
 */
package com.braveren.player.activities;

import static com.braveren.player.activities.GuideDay.click;
import static com.braveren.player.activities.GuideDay.texts;
import static com.braveren.player.activities.GuideDay.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SportsGuideTest {
    /** Nothing listens on port 1 of this machine: the feed is unreachable. */
    static final String UNREACHABLE = "http://127.0.0.1:1/api/v1/json/";
    /**
     * Built anew before each test, so fixture and TV rows added by one test never reach another.
     */
    GuideDay day;
    /**
     * The guide's own preferences file, read to check saved choices and written to steer the next
     * load.
     */
    SharedPreferences prefs;

    @Before public void setUp() throws Exception {
        day = new GuideDay();
        // Mode 0 is MODE_PRIVATE; the tests rely on the activity reading this same named file for
        // its sport, api and key values.
        prefs = day.app.getSharedPreferences("xstream_sports_native", 0);
    }

    /**
     * Stops the server so its port is released before the next test builds another.
     */
    @After public void tearDown() { day.stub.stop(); }

    /**
     * Builds a new Sports activity through create, start and resume, then blocks until the summary
     * shows the finished-load text; calling it twice gives a second launch that can reuse what the
     * first stored.
     */
    static Sports open() throws InterruptedException {
        Sports sports = Robolectric.buildActivity(Sports.class).setup().get();
        until(() -> summary(sports).contains("Matched playlist channels only"));
        return sports;
    }

    static String summary(Sports sports) { return sports.summary.getText().toString(); }

    /**
     * Every text under the cards container in view order, so indexOf can find the line that
     * follows a tile title.
     */
    static List<String> screen(Sports sports) { return texts(sports.cards); }

    /**
     * Dialog contents live in the dialog's own window, not under the activity's cards.
     */
    static View window(AlertDialog dialog) { return dialog.getWindow().getDecorView(); }

    @Test public void openShowsCompetitionTilesWithCountsAndReusesSavedDay() throws Exception {
        Sports sports = open();
        List<String> screen = screen(sports);
        assertTrue(screen.toString(), screen.contains("Premier League"));
        assertTrue(screen.contains("La Liga"));
        // The count line is the text right after a tile's title: with Premier League at index i,
        // index i+1 must read "1 fixtures with channels".
        assertEquals("1 fixtures with channels", screen.get(screen.indexOf("Premier League") + 1));
        assertTrue(summary(sports).contains("Updated "));
        // A second launch finds the day stored by the first and reports Saved instead of Updated.
        assertTrue(summary(open()).contains("Saved "));
    }

    @Test public void otherSportsShowCards() throws Exception {
        // Sport index 1 is Cricket, as sportButtonSavesChoiceAndLoadsThatSport shows; it is
        // written before open so the first load is already cricket.
        prefs.edit().putInt("sport", 1).commit();
        List<String> screen = screen(open());
        assertTrue(screen.toString(), screen.contains("England vs India"));
        assertTrue(screen.contains("ON YOUR CHANNELS  ·  1"));
    }

    @Test public void competitionTileAndListShowThatCompetitionsCards() throws Exception {
        Sports sports = open();
        click(sports.cards, "Premier League");
        assertTrue(screen(sports).contains("Arsenal vs Chelsea"));
        assertFalse(screen(sports).contains("Real Madrid vs Barcelona"));
        sports.competitionButton.performClick();
        // Item 0 of the competition list is the all-competitions entry, so a label's item index is
        // its position in FOOTBALL_LABELS plus one.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1 + Sports.FOOTBALL_LABELS.indexOf("La Liga"));
        assertTrue(screen(sports).contains("Real Madrid vs Barcelona"));
        assertFalse(screen(sports).contains("Arsenal vs Chelsea"));
        sports.competitionButton.performClick();
        // Item 0 leads back to the tile view with the competitions heading.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(screen(sports).contains("LEAGUES & COMPETITIONS"));
        assertTrue(screen(sports).contains("Premier League"));
    }

    @Test public void sportButtonSavesChoiceAndLoadsThatSport() throws Exception {
        Sports sports = open();
        click(sports.sportsbar, "Cricket");
        assertEquals(1, prefs.getInt("sport", 0));
        // Choosing a sport starts a new load, so the test waits for the cricket card rather than
        // reading the screen at once.
        until(() -> screen(sports).contains("England vs India"));
        assertFalse(screen(sports).contains("Premier League"));
    }

    @Test public void searchTextNarrowsTilesAndCards() throws Exception {
        Sports sports = open();
        // No wait is needed: the filter applies as the text changes, and only the tile with an
        // Arsenal fixture stays.
        sports.filter.setText("arsenal");
        assertTrue(screen(sports).contains("Premier League"));
        assertFalse(screen(sports).contains("La Liga"));
        click(sports.cards, "Premier League");
        assertTrue(screen(sports).contains("Arsenal vs Chelsea"));
        // The filter also narrows the opened competition's cards, so "madrid" hides the Arsenal
        // fixture inside Premier League.
        sports.filter.setText("madrid");
        assertFalse(screen(sports).contains("Arsenal vs Chelsea"));
    }

    @Test public void refreshFetchesAgainAndFallsBackToSavedDayOffline() throws Exception {
        Sports sports = open();
        // Adds a second Premier League fixture with a TV row, so the next fetch should count 2.
        day.stub.fixture(day.fixture("1004", "Everton", "Fulham", "4328", "English Premier League", "Soccer"));
        day.stub.tv(day.tv("1004", "Sky Sports Main Event", "United Kingdom", "Soccer"));
        click(sports.root, "Refresh");
        until(() -> screen(sports).contains("2 fixtures with channels"));
        // A closed port makes the next refresh fail, so the guide falls back to the day saved by
        // the previous refresh, which still counts 2.
        prefs.edit().putString("api", UNREACHABLE).commit();
        click(sports.root, "Refresh");
        until(() -> summary(sports).contains("Offline — matching saved schedule · Matched playlist channels only")
                && screen(sports).contains("2 fixtures with channels"));
    }

    @Test public void unreachableFeedWithoutSavedDayShowsErrorAndRefreshFixturesRetries() throws Exception {
        // Set before the first launch, so there is no saved day to fall back on and the summary
        // shows the error.
        prefs.edit().putString("api", UNREACHABLE).commit();
        Sports sports = Robolectric.buildActivity(Sports.class).setup().get();
        until(() -> summary(sports).contains("Unable to load schedule. "));
        // Restoring the server address and tapping Refresh fixtures must then load, so a retry
        // reads the api setting again.
        prefs.edit().putString("api", day.stub.api()).commit();
        click(sports.cards, "Refresh fixtures");
        until(() -> screen(sports).contains("Premier League"));
    }

    @Test public void settingsSaveValidKeyRefuseInvalidAndRestoreAppKey() throws Exception {
        Sports sports = open();
        click(sports.root, "Settings");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The key field is the only EditText the dialog contents are searched for; a refused value
        // leaves the stored key at DEFAULT_KEY.
        editText(window(dialog)).setText("not a key!");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Enter a valid API key", ShadowToast.getTextOfLatestToast());
        assertEquals(Sports.DEFAULT_KEY, prefs.getString("key", ""));

        click(sports.root, "Settings");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A well-formed key that the test server does not accept, so it is stored but the
        // following load reports it as rejected.
        editText(window(dialog)).setText("other-key_2");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("other-key_2", prefs.getString("key", ""));
        until(() -> summary(sports).contains("Unable to load schedule. The data service rejected this API key."));

        click(sports.root, "Settings");
        // The neutral button puts DEFAULT_KEY back, after which the load succeeds again.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
        assertEquals(Sports.DEFAULT_KEY, prefs.getString("key", ""));
        until(() -> screen(sports).contains("Premier League"));
    }

    /**
     * Runs queued main-looper tasks after the click, so the button's handler and anything it posts
     * have finished before the caller asserts.
     */
    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static EditText editText(View view) { return (EditText) GuideDay.find(view, found -> found instanceof EditText); }

    @Test public void cardAndMoreOpenConfirmedChannels() throws Exception {
        Sports sports = open();
        click(sports.cards, "Premier League");
        click(sports.cards, "Arsenal vs Chelsea");
        // Tapping a fixture card opens an AlertDialog listing its channels, read here from that
        // dialog's window.
        List<String> details = texts(window(ShadowAlertDialog.getLatestAlertDialog()));
        assertTrue(details.toString(), details.contains("Confirmed channels in your playlist"));
        assertTrue(details.containsAll(List.of("UK: Sky Sports Main Event HD", "UK: TNT Sports 1", "US: ESPN")));
        // Dismissed so that the latest dialog afterwards is the one opened from "+1 more".
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // "+1 more" stands for one channel left off the card; tapping it opens the list that
        // includes US: ESPN.
        click(sports.cards, "+1 more");
        assertTrue(texts(window(ShadowAlertDialog.getLatestAlertDialog())).contains("US: ESPN"));
    }

    @Test public void broadcasterLookupsAddChannelsToFixtures() throws Exception {
        Sports sports = open();
        // The Scottish Premiership tile comes only from per-fixture TV lookups, which can finish
        // after the summary text that open waits for.
        until(() -> screen(sports).contains("Scottish Premiership"));
        click(sports.cards, "Scottish Premiership");
        assertTrue(screen(sports).contains("Celtic vs Rangers"));
        assertTrue(screen(sports).contains("UK: Sky Sports Main Event HD"));
    }

    @Test public void providerProgrammesAttachChannelsToFixtures() throws Exception {
        Sports sports = open();
        click(sports.cards, "La Liga");
        List<String> screen = screen(sports);
        // The count of 2 includes the channel attached from a provider programme, shown as UK: TNT
        // Sports 1.
        assertTrue(screen.toString(), screen.contains("ON YOUR CHANNELS  ·  2"));
        assertTrue(screen.contains("UK: TNT Sports 1"));
    }

    /**
     * Each call returns a new programme listing for the same match and id, with its own mutable
     * matched list holding one channel.
     */
    static Sports.Event programme(String channel) {
        Sports.Event programme = new Sports.Event();
        programme.id = "epg_live real madrid v barcelona_1"; programme.title = "Live: Real Madrid v Barcelona";
        programme.programmeListing = true; programme.matched = new ArrayList<>(List.of(new Sports.PlaylistEntry(channel, "UK Sports")));
        return programme;
    }

    /** Render is part-way through a shown card's channels when a worker adds to that event. */
    @Test public void programmeChannelsLeaveTheListBeingShownIntact() {
        Sports.Event fixture = MatchingRulesTest.fixture("Real Madrid", "Barcelona", "4335");
        fixture.id = "1002"; fixture.matched = new ArrayList<>(List.of(new Sports.PlaylistEntry("UK: Premier Sports 1", "UK Sports")));
        List<Sports.Event> shown = List.of(fixture);
        // Attaches while iterating fixture.matched, as rendering might; the loop only completes if
        // the list being iterated is left unchanged, yet the fixture must still end with 2
        // channels.
        for (Sports.PlaylistEntry channel : fixture.matched) Sports.attachProgrammeChannels(shown, shown, List.of(programme("UK: TNT Sports 1")), 0);
        assertEquals(2, fixture.matched.size());
        // The same programme from a second provider table is merged into the shown one.
        Sports.Event programme = programme("UK: TNT Sports 1");
        // Two copies of one programme, the second on US: ESPN, are merged while iterating the
        // first's channels; the first copy must end with 2.
        for (Sports.PlaylistEntry channel : programme.matched) new Sports().mergeEvents(List.of(programme, programme("US: ESPN")));
        assertEquals(2, programme.matched.size());
    }

    @Test public void providerProgrammesAddProgrammeCards() throws Exception {
        prefs.edit().putInt("sport", 1).commit();
        List<String> screen = screen(open());
        // Provider programme listings for cricket appear as cards under their own heading.
        assertTrue(screen.toString(), screen.contains("Live Cricket: Big Bash League"));
        assertTrue(screen.contains("CHANNEL PROGRAMME GUIDE"));
    }

    @Test public void datedPlaylistChannelsBecomeEvents() throws Exception {
        prefs.edit().putInt("sport", 1).commit();
        Sports sports = open();
        List<String> screen = screen(sports);
        assertTrue(screen.toString(), screen.contains("Cricket: Australia v South Africa"));
        assertTrue(screen.contains("PLAYLIST EVENT LISTINGS"));
        // A provider preview holds the guide fixtures and programmes only; the listing card stays.
        ArrayList<Sports.Event> preview = new ArrayList<>(sports.events);
        preview.removeIf(event -> event.playlistListing);
        sports.publishCoverage(sports.request, preview);
        // Idles a second of looper time so whatever publishCoverage posts has run; the listing
        // card must survive a preview that lacks it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(screen(sports).contains("Cricket: Australia v South Africa"));
    }

    @Test public void backClosesGuide() throws Exception {
        Sports sports = open();
        // The back control ends the activity rather than only changing the view.
        click(sports.root, "‹ Back");
        assertTrue(sports.isFinishing());
    }
}

/*
 * Robolectric tests of the search screen as opened from the Sports guide and directly. Each test
 * builds a fresh GuideDay and stops its stub afterwards. Guide tests click through the guide until
 * it starts SearchActivity, then rebuild that activity from the exact intent the guide sent, so
 * its extras carry over. They then check the filtered channel list, the heading text and keyword
 * searches typed into the field.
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
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.braveren.player.models.EPGChannel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    GuideDay day;

    @Before public void setUp() throws Exception { day = new GuideDay(); }

    @After public void tearDown() { day.stub.stop(); }

    /** Opens the search screen that the guide started. */
    static SearchActivity started(Sports sports) {
        // The guide's intent is reused so the search screen receives its sports_* extras.
        Intent intent = shadowOf(sports).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        // Idling runs any work the screen posted while starting.
        shadowOf(Looper.getMainLooper()).idle();
        return search;
    }

    /**
     * Names come from the filtered epgChannels field rather than from the drawn rows.
     */
    static List<String> listed(SearchActivity search) {
        List<String> names = new ArrayList<>();
        for (EPGChannel channel : search.epgChannels) names.add(channel.getName());
        return names;
    }

    static void search(SearchActivity search, String keyword) {
        search.et_search.setText(keyword);
        // Sending the search action goes through the same listener as the keyboard, including
        // trimming.
        search.et_search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void channelButtonOpensSearchForThatChannelAndBackClosesIt() throws Exception {
        Sports sports = SportsGuideTest.open();
        click(sports.cards, "Premier League");
        click(sports.cards, "UK: Sky Sports Main Event HD");
        SearchActivity search = started(sports);
        assertEquals("Eligible sports channels", search.str_live.getText().toString());
        assertEquals(List.of("UK: Sky Sports Main Event HD"), listed(search));
        assertTrue(texts(search.recyclerChannels).contains("UK: Sky Sports Main Event HD"));
        assertEquals(View.GONE, search.recyclerMovies.getVisibility());
        search.btn_back.performClick();
        assertTrue(search.isFinishing());
    }

    @Test public void detailsWithoutConfirmedChannelsLeadToEligibleSearchAndSlots() throws Exception {
        Sports sports = SportsGuideTest.open();
        // Event 3001 is not among the stub's fixtures. Its only TV row is the dateless Stan Sport
        // row, which is expected to turn AU: Stan Event 3 into one unassigned slot.
        Sports.Event event = new Sports.Event();
        event.id = "3001"; event.title = "Liverpool vs Everton"; event.home = "Liverpool"; event.away = "Everton";
        event.league = "Premier League"; event.leagueId = "4328"; event.date = day.date;
        event.time = ""; event.score = ""; event.status = "";
        sports.details(event);
        View dialog = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        // The dialog fills in from background lookups, so the test waits until both sections
        // appear.
        until(() -> texts(dialog).contains("Team & fixture channels in your playlist")
                && texts(dialog).contains("Unassigned AU: Stan Event slots (1)"));
        assertTrue(texts(dialog).contains("EPL: Liverpool"));

        click(dialog, "Browse eligible playlist channels");
        SearchActivity search = started(sports);
        assertTrue(listed(search).contains("EPL: Liverpool"));
        // Cartoon Network sits in the Kids category and is expected to be filtered out.
        assertFalse(listed(search).contains("Cartoon Network"));
        search(search, "Cartoon");
        // A keyword that matches no eligible channel shows this message and returns focus to the
        // search field.
        assertEquals("No eligible channels found. Try a different channel name.", search.str_live.getText().toString());
        assertTrue(search.et_search.isFocused());
        search(search, "liverpool");
        assertEquals(List.of("EPL: Liverpool"), listed(search));
        assertEquals("Eligible sports channels", search.str_live.getText().toString());

        click(dialog, "Unassigned AU: Stan Event slots (1)");
        AlertDialog slots = ShadowAlertDialog.getLatestAlertDialog();
        // Picking the only slot starts a search listing just that channel.
        shadowOf(slots).clickOnItem(0);
        assertEquals(List.of("AU: Stan Event 3"), listed(started(sports)));
    }

    @Test public void m3uAccountSearchesItsOwnChannelsByKeyword() {
        // These channels are stored with m3u set and no stream id. Once is_m3u is saved as true,
        // only they match and the ten provider channels drop out.
        day.channel("M3U Sports One", "Sports", null, true);
        day.channel("M3U Movies", "Films", null, true);
        day.app.getSharedPreferences("player_preferences", 0).edit().putBoolean("is_m3u", true).commit();
        // Opened directly with no sports extras, the keyword "m3u" matches both names without
        // regard to case.
        Intent intent = new Intent(day.app, SearchActivity.class).putExtra("search_key", "m3u");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        // Both channels are expected in stored order, and the uppercase "SPORTS" keyword still
        // matches only the first.
        assertEquals(List.of("M3U Sports One", "M3U Movies"), listed(search));
        search(search, "SPORTS");
        assertEquals(List.of("M3U Sports One"), listed(search));
    }
}

package com.braveren.player.activities;

import static com.braveren.player.activities.GuideDay.click;
import static com.braveren.player.activities.GuideDay.texts;
import static com.braveren.player.activities.GuideDay.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SportsGuideTest {
    GuideDay day;

    @Before public void setUp() throws Exception { day = new GuideDay(); }

    @After public void tearDown() { day.stub.stop(); }

    static Sports open() throws InterruptedException {
        Sports sports = Robolectric.buildActivity(Sports.class).setup().get();
        until(() -> sports.summary.getText().toString().contains("Matched playlist channels only"));
        return sports;
    }

    static List<String> screen(Sports sports) { return texts(sports.cards); }

    @Test public void openShowsCompetitionTilesWithCountsAndReusesSavedDay() throws Exception {
        Sports sports = open();
        List<String> screen = screen(sports);
        assertTrue(screen.toString(), screen.contains("Premier League"));
        assertTrue(screen.contains("La Liga"));
        assertEquals("1 fixtures with channels", screen.get(screen.indexOf("Premier League") + 1));
        assertTrue(open().summary.getText().toString().contains("Saved "));
    }
}

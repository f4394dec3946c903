/*
 * Robolectric checks of the launcher screen. They confirm the package's launch intent resolves to
 * HomeActivity and that its sports button starts the Sports guide. They also check that the clock
 * fields fill in after a second, and that the live clock switch shows the clock and stays checked
 * on a later launch.
 */
package com.braveren.player.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.braveren.player.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * The intent is resolved from the manifest, so the first test proves HomeActivity is the
     * declared launcher.
     */
    static Intent launcher() {
        return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.braveren.player");
    }

    /**
     * setup() drives the activity through create, start and resume before it is returned.
     */
    static HomeActivity launch() { return Robolectric.buildActivity(HomeActivity.class, launcher()).setup().get(); }

    static String text(HomeActivity home, int id) { return ((TextView) home.findViewById(id)).getText().toString(); }

    @Test public void startOpensHomeAndSportsButtonStartsGuide() {
        assertEquals(HomeActivity.class.getName(), launcher().getComponent().getClassName());
        HomeActivity home = launch();
        home.findViewById(R.id.btn_sports).performClick();
        assertEquals(Sports.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void clockShowsTimeAndMarkerEverySecond() {
        HomeActivity home = launch();
        // One second of looper time lets the clock's first update run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(text(home, R.id.time).matches("\\d\\d:\\d\\d"));
        assertTrue(text(home, R.id.time_marker).matches("(?i)AM|PM"));
    }

    @Test public void liveClockFollowsSwitchAndKeepsFlag() {
        HomeActivity home = launch();
        View liveClock = home.findViewById(R.id.live_clock);
        assertEquals(View.GONE, liveClock.getVisibility());
        home.findViewById(R.id.live_clock_switch).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, liveClock.getVisibility());
        assertTrue(text(home, R.id.live_clock).matches("\\d\\d:\\d\\d (?i)(AM|PM)"));
        // A second, fresh launch finds the switch checked, showing the flag outlives the first
        // activity.
        assertTrue(((Switch) launch().findViewById(R.id.live_clock_switch)).isChecked());
    }
}

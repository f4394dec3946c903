/*
 * Launches the home activity, taps its sports button, builds the Sports activity from the intent
 * that tap started, and waits for the guide to finish loading. It captures three screens: home,
 * the guide, and the guide with Premier League opened. Native graphics mode and the fixed 960×540
 * landscape configuration make the drawn pictures show real pixels at a set size.
 */
package com.braveren.player.activities;

import static com.braveren.player.activities.GuideDay.texts;
import static com.braveren.player.activities.GuideDay.until;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.braveren.player.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The README's start: runs the app under Robolectric from its launcher intent with the stand-in
 * server and a day of data, prints what each screen shows and saves a picture of it under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
public class StartApp {
    @Test public void start() throws Exception {
        // Created before either activity so the data the guide loads is in place; its server is
        // stopped at the end.
        GuideDay day = new GuideDay();
        HomeActivity home = HomeActivityTest.launch();
        // Lets work the home screen posts run for a second of looper time before it is captured.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        show("home", home);
        home.findViewById(R.id.btn_sports).performClick();
        // Robolectric records the started intent instead of launching it, so it is taken here and
        // built into the Sports activity explicitly.
        Intent guide = shadowOf(home).getNextStartedActivity();
        Sports sports = Robolectric.buildActivity(Sports.class, guide).setup().get();
        // Waits for the per-fixture TV lookups too: they add the Scottish Premiership fixture.
        until(() -> sports.summary.getText().toString().contains("Matched playlist channels only")
                && texts(sports.cards).contains("Scottish Premiership"));
        show("sports", sports);
        GuideDay.click(sports.cards, "Premier League");
        show("sports-premier-league", sports);
        day.stub.stop();
    }

    static void show(String name, Activity activity) throws Exception {
        // Runs pending main-thread work so layout and texts are current before reading and
        // drawing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View screen = activity.getWindow().getDecorView();
        System.out.println("== " + name + " screen ==");
        for (String text : texts(screen)) System.out.println(text);
        // The bitmap takes the decor view's laid-out size; a zero width or height makes
        // createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The path is relative to the working directory, so the target folder must exist for the
        // stream to open.
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) { picture.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("saved " + file);
        assertTrue(file.length() > 0);
    }
}

/*
 * Opens the live channel store once for the whole app, so RealmController.with() works whichever
 * activity starts first.
 */
package com.braveren.player;

import android.app.Application;

import com.braveren.player.helper.RealmController;

public class PlayerApplication extends Application {
    @Override public void onCreate() {
        super.onCreate();
        RealmController.with(this);
    }
}

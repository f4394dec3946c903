/*
 * The launcher screen: the clock widgets of com.bradevan, placed by its layout, and the way into
 * the Sports guide.
 */
package com.braveren.player.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.braveren.player.R;

public class HomeActivity extends Activity {
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_home);
        findViewById(R.id.btn_sports).setOnClickListener(view -> startActivity(new Intent(this, Sports.class)));
    }
}

/*
 * Mirrors the "show_clock" flag in the "xstream_live_clock" preferences: the switch starts from
 * the stored value (off if absent) and writes each toggle back.
 */
package com.bradevan;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.Switch;

public class LiveClockSwitch extends Switch implements CompoundButton.OnCheckedChangeListener {

    public LiveClockSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);

        SharedPreferences sharedPreferences = context.getSharedPreferences("xstream_live_clock", Context.MODE_PRIVATE);
        boolean isChecked = sharedPreferences.getBoolean("show_clock", false);
        setChecked(isChecked);
        // Registered after setChecked so that restoring the saved state triggers no write back.
        setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("xstream_live_clock", Context.MODE_PRIVATE);
        // apply() writes asynchronously; TimeView3 rereads this key on every tick.
        sharedPreferences.edit().putBoolean("show_clock", isChecked).apply();
    }
}

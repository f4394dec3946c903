/*
 * Shows the current time as "hh:mm a" text, but only while the shared "show_clock" preference is
 * on; otherwise the view is gone. Each pass rereads the preference and sets visibility, then
 * schedules a tick that updates the text and starts the next pass. The loop therefore keeps
 * running even while the view is hidden. Attaching restarts the loop and detaching cancels it.
 */
package com.bradevan;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeView3 extends TextView {
    private Handler handler = new Handler(Looper.getMainLooper());

    public TimeView3(Context context) {
        super(context);
        init();
    }

    public TimeView3(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TimeView3(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        updateTime();
    }

    private void updateTime() {
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("xstream_live_clock", Context.MODE_PRIVATE);
        boolean showClock = sharedPreferences.getBoolean("show_clock", false);
        // Visibility is set at once, before the delayed tick, so the view already follows the
        // stored flag when it is constructed.
        setVisibility(showClock ? View.VISIBLE : View.GONE);

        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // At 14:05 this gives "02:05 PM" in an English locale.
                SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
                String currentTime = dateFormat.format(new Date());
                setText(currentTime);
                updateTime();

            }
        }, 1000);
    }
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        handler.removeCallbacksAndMessages(null);
        init();
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }

}

/*
 * Shows only the AM/PM marker for the current time, refreshed about once a second by a callback
 * that reposts itself on the main thread. The constructor starts the loop, attaching clears and
 * restarts it, and detaching cancels it.
 */
package com.bradevan;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeView2 extends TextView {
    private Handler handler = new Handler(Looper.getMainLooper());

    public TimeView2(Context context) {
        super(context);
        init();
    }

    public TimeView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TimeView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        updateTime();
    }

    private void updateTime() {
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // Pattern "a" gives only the locale's day-period text, such as "PM" at 14:05 in an
                // English locale.
                SimpleDateFormat dateFormat = new SimpleDateFormat("a", Locale.getDefault());
                String currentTime = dateFormat.format(new Date());
                setText(currentTime);
                // Reposting here chains the next tick, so the first text appears only after the
                // initial one-second delay.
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

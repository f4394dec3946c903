/*
 * Shows the current time as 12-hour "hh:mm" text, refreshed about once a second by a callback that
 * reposts itself on the main thread. The constructor starts the loop, attaching restarts it and
 * detaching cancels it, so the handler holds at most one pending tick.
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

public class TimeView extends TextView {
    private Handler handler = new Handler(Looper.getMainLooper());

    public TimeView(Context context) {
        super(context);
        init();
    }

    public TimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TimeView(Context context, AttributeSet attrs, int defStyle) {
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
                // "hh" is the 12-hour field, so 14:05 shows as "02:05" with no AM/PM marker.
                SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm", Locale.getDefault());
                String currentTime = dateFormat.format(new Date());
                setText(currentTime);
                updateTime();

            }
        }, 1000);
    }
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Clearing first drops the tick queued by the constructor, so the restart does not run two
        // loops at once.
        handler.removeCallbacksAndMessages(null);
        init();
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }

}

/*
 * Counts down on the main looper's Handler against an absolute stopTime on the elapsedRealtime
 * clock. start sets stopTime from millisLeft and posts tick. tick works out millisLeft again and
 * posts itself until it reaches zero. pause removes the pending tick and keeps the time left in
 * millisLeft.
 */
package uk.co.zenretia.mentor.core.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * A count down like {@link android.os.CountDownTimer} that can be paused and resumed: start()
 * after pause() carries on from the time that was left.
 */
public abstract class PausableCountDownTimer {

    private final long interval;
    private long millisLeft;
    private long stopTime;
    private boolean running = false;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) return;

            // Working the remainder out from stopTime stops late deliveries from adding up to
            // drift.
            millisLeft = stopTime - SystemClock.elapsedRealtime();

            if (millisLeft <= 0) {
                running = false;
                millisLeft = 0;
                onFinish();
            } else {
                onTick(millisLeft);
                // Example: with interval 1000 and 300 ms left, the next tick comes after 300 ms,
                // so onFinish is not 700 ms late.
                handler.postDelayed(this, Math.min(interval, millisLeft));
            }
        }
    };

    public PausableCountDownTimer(long millisInFuture, long interval) {
        this.millisLeft = millisInFuture;
        this.interval = interval;
    }

    public abstract void onTick(long millisUntilFinished);

    public abstract void onFinish();

    public synchronized void start() {
        if (running) return;

        running = true;
        stopTime = SystemClock.elapsedRealtime() + millisLeft;
        handler.post(tick);
    }

    public synchronized void pause() {
        if (!running) return;

        running = false;
        handler.removeCallbacks(tick);
        millisLeft = Math.max(0, stopTime - SystemClock.elapsedRealtime());
    }

    public synchronized void cancel() {
        running = false;
        handler.removeCallbacks(tick);
    }
}

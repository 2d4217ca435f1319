package br.com.telvovel.redeeducacao.Models;

import android.os.Handler;
import android.os.SystemClock;

import java.util.Locale;

/**
 * Tick counter polled through the Handler about every millisecond. Only time spent COUNTING is
 * added, and one tick fires per full interval.
 */
public class CustomCounter {
    private enum hState{PAUSED,COUNTING,CANCELED}

    // Interval between ticks in milliseconds, set by the constructor.
    private final long mCountdownInterval;

    // Handler to run Task on UI Thread.
    private Handler mHandler = new Handler();

    // state of Timer
    private hState mState = hState.CANCELED;

    // value of mMillisInAccount when the last tick was fired.
    private long mLastMillis;

    // sum of all milliseconds counted while the Timer was running.
    private long mMillisInAccount;
    // time of the last update
    private long mLastTime;
    /**
     * 360000 seconds, shown as 100:00:00.
     */
    private static final int MAXSeconds = 100 * 60 * 60;
    /**
     * 5999 hours, shown as 5999:00:00.
     */
    private static final int MAXMinutes = 359940;
    private CountTickEvent tickEventHandler;

    /**
     * Runs on UI Thread. Fires the tick event for every full interval counted since the last tick.
     */
    private Runnable updateTimerThread = new Runnable() {
        public void run() {
            // Delta is taken on every run, paused or not, but only added while COUNTING, so paused
            // time is skipped.
            long delta = SystemClock.elapsedRealtime() - mLastTime;
            mLastTime = SystemClock.elapsedRealtime();

            if (mState == hState.COUNTING) {

                mMillisInAccount += delta;
                // With a 1000 ms interval and 2500 ms since the last tick, two ticks fire.
                // mLastMillis then moves to the full total, dropping the extra 500 ms.
                long millisFromLastCall = Math.abs(mMillisInAccount - mLastMillis);
                if (millisFromLastCall >= mCountdownInterval) {
                    int absolutTickCount = (int) (millisFromLastCall / mCountdownInterval);
                    // make so many ticks as the Timers tick absolut count is.
                    while (absolutTickCount > 0) {
                        tickEventHandler.tickEventHappened();
                        absolutTickCount--;
                    }
                    mLastMillis = mMillisInAccount;
                }
            }

            // if Timer is not canceled repost Runable to UI Thread.
            if (mState != hState.CANCELED) {
                // Once stopped, the loop ends at its next run without reposting.
                mHandler.postDelayed(this, 1);
            }

        }
    };

    public CustomCounter(CountTickEvent tickHandler) {
        // Default interval of 1000 ms.
        this(1000, tickHandler);
    }
    public CustomCounter(long countdownInterval, CountTickEvent tickHandler) {
        mCountdownInterval = countdownInterval;
        tickEventHandler = tickHandler;
    }

    // callbacks for the Timer's events.
    public static class CountTickEvent {
        public void tickStarted(){}
        public void tickStoped(){}
        public void tickPaused(){}
        public void tickResumed(){}
        public void tickEventHappened(){}
    }

    // helpers to format a time as a string
    private static int clamp(int val, int min, int max) {
        return Math.max(min, Math.min(max, val));
    }
    public static String secondsToTime(int secondsCount) {
        // Negative input gives 00:00:00. Example: 3725 gives 01:02:05.
        int seconds = clamp(secondsCount, 0, MAXSeconds);

        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        seconds = seconds % 60;

        // Locale.ROOT keeps ASCII digits whatever the device locale.
        return String.format(Locale.ROOT, "%02d:%02d:%02d", hours, minutes, seconds);
    }
    public static String minutesToTime(int minutesCount){
        int minutes = clamp(minutesCount, 0, MAXMinutes);

        int hours = minutes / 60;
        minutes = minutes % 60;

        // Seconds are always 00. Example: 90 gives 01:30:00.
        return String.format(Locale.ROOT, "%02d:%02d:%02d", hours, minutes, 0);
    }

    // starts Timer
    public final synchronized void start() {
        if (mState == hState.CANCELED) {
            mState = hState.COUNTING;
            // Clears the totals so each start counts from zero.
            mLastMillis = 0;
            mMillisInAccount = 0;

            mLastTime = SystemClock.elapsedRealtime();
            // The first run comes after one interval, and its delta covers that wait because
            // mLastTime was set just before.
            mHandler.postDelayed(updateTimerThread, mCountdownInterval); // add to UI Thread
            tickEventHandler.tickStarted();
        }
    }

    // pauses the Timer.
    public final synchronized void pause() {
        if (mState == hState.COUNTING) {
            // The polling loop keeps running while paused; it just adds no time.
            mState = hState.PAUSED;
            tickEventHandler.tickPaused();
        }
    }

    // resumes the Timer.
    public final synchronized void resume() {
        if (mState == hState.PAUSED) {
            mState = hState.COUNTING;
            tickEventHandler.tickResumed();
        }
    }

    // stops the Timer.
    public final synchronized void stop() {
        if (mState != hState.CANCELED) {
            mState = hState.CANCELED;
            tickEventHandler.tickStoped();
        }
    }
}

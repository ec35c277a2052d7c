package com.branetro.app;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.branetro.helper.logger.Logger;
import com.branetro.model.events.FilterClientStatusChangedEvent;

import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Broadcasts heartbeat intents on a back-off schedule that restarts from the start on every filter
 * client status change.
 */
public final class GcmHeartbeatService {
    private final static String TAG = GcmHeartbeatService.class.getSimpleName();

    private static GcmHeartbeatService singletonInstance = null;

    private Handler handler = new Handler();
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            Logger.get().i(TAG, "Sending GCM heartbeat.");

            // send 2 types of heartbeats as not all types work on all devices
            Context ctx = App.get();

            // Both heartbeats are sent on every run, not alternated.
            ctx.sendBroadcast(new Intent("com.google.android.intent.action.GTALK_HEARTBEAT"));
            ctx.sendBroadcast(new Intent("com.google.android.intent.action.MCS_HEARTBEAT"));

            // Each run picks the next delay after sending.
            handler.postDelayed(this, getNextInterval());
        }
    };

    public static synchronized void initialize() {
        if (singletonInstance == null) {
            singletonInstance = new GcmHeartbeatService();
            singletonInstance.init();
        }
    }

    /**
     * Cumulatively, heartbeats fire at 5 s, 30 s, 60 s, 3 min, 5 min and 10 min, then every 5
     * minutes.
     */
    private long[] intervals = new long[]{
            // delays before each heartbeat; the last one is repeated forever
            TimeUnit.SECONDS.toMillis(5),
            TimeUnit.SECONDS.toMillis(25),
            TimeUnit.SECONDS.toMillis(30),
            TimeUnit.MINUTES.toMillis(2),
            TimeUnit.MINUTES.toMillis(2),
            TimeUnit.MINUTES.toMillis(5),
    };

    private GcmHeartbeatService() {
    }

    private void init() {
        EventBus.getDefault().register(this);

        restartHeartbeat();

        Logger.get().i(TAG, "Initialisation successful.");
    }

    private int nextIntervalIndex = 0;

    private void restartHeartbeat() {
        // Removing the pending run first keeps a restart from doubling the chain.
        handler.removeCallbacks(runnable);

        resetNextIntervalIndex();

        handler.postDelayed(runnable, getNextInterval());
    }

    @Subscribe
    public void onFilterClientStatusChanged(FilterClientStatusChangedEvent statusEvent) {
        // On any filter client status change, restart from the first element in the array of time intervals
        restartHeartbeat();
    }

    private void resetNextIntervalIndex() {
        this.nextIntervalIndex = 0;
    }

    // returns index of next delay; if reached end of sequence, return last index forever
    private int getNextIntervalIndex() {
        // Successive calls return 0, 1, ..., 5 and then 5 forever. The index stops at
        // intervals.length (6), so it never grows further.
        final int tmp = nextIntervalIndex;

        if (nextIntervalIndex < intervals.length) {
            nextIntervalIndex++;

            return tmp;
        } else {
            return intervals.length - 1;
        }
    }

    private long getNextInterval() {
        return intervals[getNextIntervalIndex()];
    }
}

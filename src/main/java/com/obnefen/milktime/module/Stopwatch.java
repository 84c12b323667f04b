/*
 * Counts elapsed seconds on a single background thread that ticks once per second from start until
 * stop. Each tick first reports the current count and paused flag to the listener and only then
 * adds one, unless paused. Because of this, the first report after start shows the value before
 * any counting. pause and resume only flip the flag while ticking is scheduled. stop cancels the
 * ticking but keeps the count, so start can continue from it.
 */
package com.obnefen.milktime.module;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class Stopwatch {
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> future = null;
    private volatile int elapsedSeconds = 0;
    private volatile boolean paused = false;
    private TickListener listener;

    private final Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onTick(elapsedSeconds, paused);
            }
            // The increment shares the object's lock with reset and setElapsed, so a reset during
            // a tick is not lost to a read-modify-write race.
            synchronized (Stopwatch.this) {
                if (!paused) {
                    elapsedSeconds++;
                }
            }
        }
    };

    public String formatDuration(int totalSeconds) {
        return formatDurationStyled(totalSeconds, false);
    }

    /**
     * The count is split into hours, minutes and seconds, each padded to two digits. For example,
     * 3725 gives seconds 5, minutes 62 % 60 = 2 and hours 3600 / 3600 = 1, which is "01:02:05" or
     * "[01:02:05]".
     */
    public String formatDurationStyled(int totalSeconds, boolean bracket){
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds - seconds) / 60 % 60;
        long hours = (totalSeconds - seconds - minutes *60) / 3600 % 3600;

        return bracket ? String.format("[%1$02d:%2$02d:%3$02d]", hours, minutes, seconds) : String.format("%1$02d:%2$02d:%3$02d", hours, minutes, seconds);
    }

    public int getElapsed() {
        return elapsedSeconds;
    }

    /**
     * Has no effect before start, because future is still null.
     */
    public void pause() {
        if (future != null) {
            paused = true;
        }
    }

    public void resume() {
        if (future != null) {
            paused = false;
        } else {
            start();
        }
    }

    public synchronized void reset() {
        elapsedSeconds = 0;
    }

    public synchronized void setElapsed(int seconds) {
        this.elapsedSeconds = seconds;
    }

    public void setListener(TickListener listener) {
        this.listener = listener;
    }

    public void setPaused(boolean p) {
        paused = p;
    }

    public void start() {
        if (future == null) {
            // The first tick runs at once, then every 1000 ms. Calling start again while running
            // does nothing.
            future = executor.scheduleAtFixedRate(
                    tickTask,
                    0,
                    1000,
                    TimeUnit.MILLISECONDS
            );
            // A count of zero starts unpaused. A count restored through setElapsed keeps whatever
            // paused value was set, so a restored paused timer stays paused.
            if (elapsedSeconds == 0) {
                paused = false;
            }
        }
    }

    public void stop() {
        if (future != null) {
            // Cancels with interrupt. The executor itself stays alive, so a later start schedules
            // on the same thread.
            future.cancel(true);
            future = null;
        }
    }

    public interface TickListener {
        /**
         * @param elapsedSecs the seconds counted so far, not counting paused ticks
         */
        void onTick(int elapsedSecs, boolean paused);
    }
}

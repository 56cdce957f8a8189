package org.cydavio.player;

import android.os.Handler;
import android.os.Looper;

/**
 * Calls checkPosition() on the main thread every half second while started, so that every
 * second of playback is seen (an LMS bit spans one second or more).
 */
public class PlayTimer {

    private static final long INTERVAL_MILLIS = 500;

    public interface IVideoPositionChecker {
        void checkPosition();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final IVideoPositionChecker positionChecker;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            positionChecker.checkPosition();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public PlayTimer(IVideoPositionChecker positionChecker) {
        this.positionChecker = positionChecker;
    }

    /**
     * A second start restarts the ticks rather than adding another run of them.
     */
    public void start() {
        stop();
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}

package com.milevia.lib.scannner;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Closes the scanner when nothing has been scanned for five minutes. onActivity starts the wait
 * again; it does not run while the scanner is paused.
 */
final class InactivityTimer {

    private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable finishTask;

    InactivityTimer(final Activity activity) {
        finishTask = activity::finish;
    }

    void onActivity() {
        handler.removeCallbacks(finishTask);
        handler.postDelayed(finishTask, INACTIVITY_DELAY_MS);
    }

    void onPause() {
        handler.removeCallbacks(finishTask);
    }

    void onResume() {
        onActivity();
    }

    void shutdown() {
        handler.removeCallbacks(finishTask);
    }
}

package com.tv365.xvt.app;

import androidx.appcompat.app.AlertDialog;

/**
 * Work posted back to MainActivityTV. Mode 4 asks the page again whether its D-pad handler is
 * ready; mode 7 runs when the page did not take a Back press and asks whether to leave the app.
 */
public final class ActivityRunnable implements Runnable {
    public final MainActivityTV activity;
    public final int mode;

    public ActivityRunnable(MainActivityTV activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void run() {
        if (mode == 4) {
            activity.checkDpadBridge();
            return;
        }
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.exit_title)
                .setMessage(R.string.exit_message)
                .setPositiveButton(R.string.yes, (dialog, which) -> activity.finish())
                .setNegativeButton(R.string.no, null)
                .show();
    }
}

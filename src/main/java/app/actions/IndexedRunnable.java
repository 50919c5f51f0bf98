/*
 * Runs one UI-thread step picked by an integer mode. The activity is held as a plain Object, and
 * each branch casts it to the screen that the branch expects.
 */
package app.actions;

import android.content.Intent;

import sh.ant.dist.LoginActivity;
import sh.ant.dist.MainActivity;

/**
 * UI-thread step after a task. Mode 10 leaves the login screen for the release list after a good
 * login; mode 11 scrolls the release list back to its first row after a new list is shown.
 */
public final class IndexedRunnable implements Runnable {
    public final int mode;
    public final Object activity;

    public IndexedRunnable(final int mode, final Object activity) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 10: {
                final LoginActivity loginActivity = (LoginActivity) this.activity;
                loginActivity.startActivity(new Intent(loginActivity, MainActivity.class));
                // Finishing after the start takes the login screen off the back stack, so Back on
                // the list does not return to it.
                loginActivity.finish();
                return;
            }
            // Every mode other than 10 lands here, so the activity must then be a MainActivity or
            // the cast throws ClassCastException.
            default: {
                ((MainActivity) this.activity).binding.releaseList.scrollToPosition(0);
                return;
            }
        }
    }
}

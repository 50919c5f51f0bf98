/*
 * Hands a failed login back to the login screen on the UI thread; any mode other than 3 does
 * nothing.
 */
package app.callbacks;

import sh.ant.dist.LoginActivity;

/**
 * UI-thread step after a failed login (mode 3): shows the error's message and gives the button
 * back.
 */
public final class ErrorRunnable implements Runnable {
    public final LoginActivity activity;
    public final int mode;
    public final Exception error;

    public ErrorRunnable(final LoginActivity activity, final int mode, final Exception error) {
        this.activity = activity;
        this.mode = mode;
        this.error = error;
    }

    @Override
    public final void run() {
        if (this.mode == 3) {
            // String.valueOf turns a null message into the text "null" instead of throwing, so
            // showError always gets a string.
            this.activity.showError(String.valueOf(this.error.getMessage()));
            this.activity.binding.submitButton.setEnabled(true);
            // The label is restored together with the enabled state, so the screen is ready for
            // another try.
            this.activity.binding.submitButton.setText("Log in");
        }
    }
}

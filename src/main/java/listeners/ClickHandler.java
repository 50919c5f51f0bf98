/*
 * One listener class serves several modes. Only mode 4 acts, by calling attemptLogin; every other
 * mode ignores the click, and the clicked view is never read.
 */
package listeners;

import android.view.View;

import sh.ant.dist.LoginActivity;

/**
 * Click handler of the login screen. Mode 4 submits the entered password.
 */
public final class ClickHandler implements View.OnClickListener {
    public final int mode;
    public final LoginActivity activity;

    public ClickHandler(final int mode, final LoginActivity activity) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(final View view) {
        if (this.mode == 4) {
            this.activity.attemptLogin();
        }
    }
}

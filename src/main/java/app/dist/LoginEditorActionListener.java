/*
 * Submits the login form when the keyboard's Done action fires in the field it is attached to.
 */
package app.dist;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import sh.ant.dist.LoginActivity;

public final class LoginEditorActionListener implements TextView.OnEditorActionListener {
    public final LoginActivity activity;

    public LoginEditorActionListener(final LoginActivity loginActivity) {
        this.activity = loginActivity;
    }

    @Override
    public final boolean onEditorAction(final TextView textView, final int actionId, final KeyEvent keyEvent) {
        // Only Done is consumed; returning false for other actions lets the text view apply its
        // default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            this.activity.attemptLogin();
            return true;
        }
        return false;
    }
}

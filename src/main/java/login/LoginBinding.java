/*
 * Keeps the login screen's four views for LoginActivity, ErrorRunnable and the tests: the password
 * field, errorText for failures, and the submit button, whose enabled state the test driver reads
 * to tell whether a login is still running.
 */
package login;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

/**
 * Views of the login layout, looked up once by LoginActivity.
 */
public final class LoginBinding {
    public final LinearLayout root;
    public final TextView errorText;
    public final MaterialButton submitButton;
    public final TextInputEditText passwordInput;

    public LoginBinding(final LinearLayout root, final TextView errorText, final MaterialButton submitButton, final TextInputEditText passwordInput) {
        this.root = root;
        this.errorText = errorText;
        this.submitButton = submitButton;
        this.passwordInput = passwordInput;
    }
}

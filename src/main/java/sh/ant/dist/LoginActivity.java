/*
 * Gates entry to MainActivity behind a view password. A password saved under "view_password" in
 * the "dist_ant" preferences is copied into ViewBindingUtils.password and the screen is skipped;
 * otherwise the login layout is bound and shown. The editor-action and click listeners are each
 * given this activity. attemptLogin trims the input, reports empty input through showError, and
 * otherwise locks the button and launches a LoginTask on the lifecycle scope.
 */
package sh.ant.dist;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LifecycleOwnerKt;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import app.dist.LoginEditorActionListener;
import app.dist.LoginTask;
import app.session.ViewBindingUtils;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.text.StringsKt;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import listeners.ClickHandler;

import login.LoginBinding;

public final class LoginActivity extends AppCompatActivity {

  public LoginBinding binding;

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // A saved password skips the login screen
    SharedPreferences prefs = getSharedPreferences("dist_ant", MODE_PRIVATE);
    String savedPassword = prefs.getString("view_password", null);
    // An empty stored value is treated like a missing one, so the login screen is still shown.
    if (savedPassword != null && !savedPassword.isEmpty()) {
      ViewBindingUtils.password = savedPassword;
      startActivity(new Intent(this, MainActivity.class));
      // Finishing removes this screen from the back stack, and the return skips inflating a layout
      // that would never be shown.
      finish();
      return;
    }

    View view = getLayoutInflater().inflate(R.layout.activity_login, null, false);
    // Id of the view being looked up, reported if it is missing
    int missingId = R.id.errorText;
    TextView errorText = (TextView) ViewBindingUtils.findChildViewById(view, R.id.errorText);
    if (errorText != null) {
      // Each successful lookup advances missingId, so the exception below names the first view
      // that was not found.
      missingId = R.id.loginButton;
      MaterialButton submitButton = (MaterialButton) ViewBindingUtils.findChildViewById(view, R.id.loginButton);
      if (submitButton != null) {
        missingId = R.id.passwordInput;
        TextInputEditText passwordInput =
            (TextInputEditText) ViewBindingUtils.findChildViewById(view, R.id.passwordInput);
        if (passwordInput != null) {
          LinearLayout root = (LinearLayout) view;
          binding = new LoginBinding(root, errorText, submitButton, passwordInput);
          setContentView(root);

          binding.passwordInput.setOnEditorActionListener(
              new LoginEditorActionListener(this));

          binding.submitButton.setOnClickListener(
              new ClickHandler(4, this));
          return;
        }
      }
    }
    // Reached only when one of the lookups returned null.
    throw new NullPointerException(
        "Missing required view with ID: ".concat(view.getResources().getResourceName(missingId)));
  }

  public final void attemptLogin() {
    Editable text = binding.passwordInput.getText();
    // A null Editable counts as empty, and trimming makes whitespace-only input such as "   "
    // become "", which is rejected below.
    String password = text != null
        ? StringsKt.trim(text.toString()).toString()
        : "";
    if (password.length() == 0) {
      showError("Please enter a password");
      return;
    }

    // The button is disabled before launching so that repeated taps cannot start several
    // LoginTasks; this method never re-enables it.
    binding.submitButton.setEnabled(false);
    binding.submitButton.setText("Logging in...");
    binding.errorText.setVisibility(View.GONE);

    LoginTask task = new LoginTask(password, this);
    // Running in lifecycleScope ties the coroutine to this activity, so it is cancelled when the
    // activity is destroyed.
    BuildersKt.launch(
        LifecycleOwnerKt.getLifecycleScope(this),
        EmptyCoroutineContext.INSTANCE,
        CoroutineStart.DEFAULT,
        (scope, continuation) -> task.run(continuation));
  }

  /**
   * attemptLogin hides errorText at each new attempt, and this reveals it again with the new
   * message.
   */
  public final void showError(String message) {
    binding.errorText.setText(message);
    binding.errorText.setVisibility(View.VISIBLE);
  }
}

/*
 * Tests LoginActivity against ReleaseServer. A right password is trimmed, saved both in the
 * preferences and in the static password field, and opens the list. A saved password skips the
 * screen, and a blank one is refused without a request. A wrong password and a server error each
 * show their message and give the button back. submit types, clicks and then settles, so the
 * asynchronous login has finished before anything is asserted.
 */
package sh.ant.dist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.inputmethod.EditorInfo;

import app.dist.ServerConfig;
import app.session.ViewBindingUtils;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginActivityTest extends AppTest {
  private LoginActivity open() {
    return Robolectric.buildActivity(LoginActivity.class).setup().get();
  }

  private static void submit(LoginActivity login, String password) {
    login.binding.passwordInput.setText(password);
    login.binding.submitButton.performClick();
    AppDriver.settle(login);
  }

  @Test
  public void rightPasswordIsSavedAndOpensTheList() {
    LoginActivity login = open();
    // Surrounding spaces are trimmed before the password is checked and saved.
    submit(login, "  secret ");
    assertEquals("secret", prefs().getString("view_password", null));
    assertEquals("secret", ViewBindingUtils.password);
    assertTrue(login.isFinishing());
    assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void savedPasswordSkipsTheLoginScreen() {
    // Opened with nothing saved, the screen stays open.
    assertFalse(open().isFinishing());
    prefs().edit().putString("view_password", "secret").commit();
    // With a saved password, the screen moves on during setup() itself, with no click and no
    // settle.
    LoginActivity login = open();
    assertTrue(login.isFinishing());
    assertEquals("secret", ViewBindingUtils.password);
    assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void blankPasswordIsRefusedWithoutARequest() {
    LoginActivity login = open();
    submit(login, "   ");
    assertEquals("Please enter a password", login.binding.errorText.getText().toString());
    assertTrue(login.binding.errorText.isShown());
    // The blank check happens before any request is sent.
    assertTrue(server.requests.isEmpty());
  }

  @Test
  public void failedLoginsShowTheErrorAndGiveTheButtonBack() throws Exception {
    LoginActivity login = open();
    login.binding.passwordInput.setText("wrong");
    // IME_ACTION_NEXT sends nothing, while IME_ACTION_DONE below submits just as the button does.
    login.binding.passwordInput.onEditorAction(EditorInfo.IME_ACTION_NEXT);
    AppDriver.settle(login);
    assertTrue(server.requests.isEmpty());
    login.binding.passwordInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
    AppDriver.settle(login);
    assertEquals("Invalid password", login.binding.errorText.getText().toString());
    assertEquals("Log in", login.binding.submitButton.getText().toString());
    assertTrue(login.binding.submitButton.isEnabled());
    // A failed login saves nothing.
    assertNull(prefs().getString("view_password", null));

    // A second server, on a loopback port the system chooses, answers every path with 503 and no
    // body.
    HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    failing.createContext("/", exchange -> {
      exchange.sendResponseHeaders(503, -1);
      exchange.close();
    });
    failing.start();
    // The host is switched to this server; AppTest's next setup points it back at ReleaseServer.
    ServerConfig.host = "http://127.0.0.1:" + failing.getAddress().getPort();
    try {
      submit(login, "secret");
    } finally {
      // finally stops this server even when submit throws.
      failing.stop(0);
    }
    // The HTTP status code is carried into the error text.
    assertEquals("Server error (503)", login.binding.errorText.getText().toString());
    assertTrue(login.binding.submitButton.isEnabled());
    assertFalse(login.isFinishing());
  }
}

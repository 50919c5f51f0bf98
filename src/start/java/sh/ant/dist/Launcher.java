/*
 * Drives the real activities under Robolectric, configured by JVM system properties, and prints
 * each screen as text. start() sets the server, launches LoginActivity, logs in if a password is
 * given, and then applies each step. After every action, show() settles the looper, prints intents
 * to other apps, new toasts and any open dialog, and follows a new activity of the app. controller
 * and screen track the activity that is currently shown.
 */
package sh.ant.dist;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import app.dist.ServerConfig;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start here, not a test: the test command does not run it (see the README). Robolectric
 * is the app's host, and this does the rest of the host's part: it opens LoginActivity as the
 * Android launcher would, types -Dpassword into the field and submits it, follows the activities
 * that the app starts, and prints what each screen shows. -Dserver points the app at the release
 * server. -Dsteps, comma-separated, are what the user does next on the list: search:TEXT,
 * filter:all|android|ios, refresh, setup, logout, install:ROW, allow (grants the install permission
 * and comes back to the app), ok and cancel (a dialog's buttons).
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
  /**
   * Replaced together with screen when show() follows a new activity; the allow step pauses and
   * resumes it.
   */
  private ActivityController<? extends Activity> controller;
  private Activity screen;
  /**
   * Count of toasts already printed; comparing it with ShadowToast's running count prints each
   * toast once.
   */
  private int toasts;

  @Test
  public void start() {
    // The property falls back to the compiled-in host, so without -Dserver the app calls its
    // default server.
    ServerConfig.host = System.getProperty("server", ServerConfig.host);
    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    // setup() takes the activity through create, start and resume, as a real launch would.
    controller = Robolectric.buildActivity(LoginActivity.class, launch).setup();
    screen = controller.get();
    show("launcher opens LoginActivity");
    String password = System.getProperty("password");
    // show() above may already have followed LoginActivity to MainActivity when a password was
    // saved, so the password is typed only while the screen is still LoginActivity.
    if (password != null && screen instanceof LoginActivity) {
      ((LoginActivity) screen).binding.passwordInput.setText(password);
      ((LoginActivity) screen).binding.submitButton.performClick();
      show("typed the password, tapped Log in");
    }
    // A missing -Dsteps gives "", which splits into one empty step. Blank steps are skipped, and
    // so is every step once the screen is no longer the list.
    for (String step : System.getProperty("steps", "").split(",")) {
      if (!step.isBlank() && screen instanceof MainActivity) {
        System.out.println("\n> " + step.trim());
        run((MainActivity) screen, step.trim());
        // The state is printed without a heading, because the step line above already serves as
        // one.
        show(null);
      }
    }
  }

  private void run(MainActivity main, String step) {
    // The limit of 2 keeps any further colons in the argument, so search:a:b searches for "a:b"; a
    // step without a colon gets an empty argument.
    String[] parts = step.split(":", 2);
    String arg = parts.length > 1 ? parts[1] : "";
    switch (parts[0]) {
      case "search" -> main.binding.searchInput.setText(arg);
      // Any argument other than android or ios, including none, clicks All.
      case "filter" -> (arg.equals("android") ? main.binding.androidButton
          : arg.equals("ios") ? main.binding.iosButton : main.binding.allButton).performClick();
      // Menu actions go straight to onOptionsItemSelected with a fake item carrying the menu id,
      // without opening the toolbar menu.
      case "refresh" -> main.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
      case "setup" -> main.onOptionsItemSelected(new RoboMenuItem(R.id.action_setup));
      case "logout" -> main.onOptionsItemSelected(new RoboMenuItem(R.id.action_logout));
      case "install" -> {
        // Rows are numbered from 1 here, so install:1 taps adapter position 0; an argument that is
        // not a number throws NumberFormatException and ends the run.
        int row = Integer.parseInt(arg) - 1;
        if (row >= main.adapter.getItemCount()) {
          System.out.println("  there is no row " + arg);
          return;
        }
        AppDriver.tap(main, row);
        // The row is read before show() settles the looper, so it shows the download's first state
        // rather than its end.
        System.out.println("  row " + arg + " right after the tap: " + AppDriver.rows(main).get(row));
      }
      case "allow" -> {
        // Grants the permission as the settings screen would; the pause and resume then act out
        // the user coming back to the app, which is when the app checks the permission again.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        controller.pause().resume();
      }
      // Clicks a button on the latest dialog that Robolectric recorded; if no dialog was ever
      // shown, this throws NullPointerException.
      case "ok" -> AppDriver.clickDialogButton(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
      case "cancel" -> AppDriver.clickDialogButton(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
      default -> System.out.println("unknown step: " + step);
    }
  }

  private void show(String what) {
    // Settling first lets background work and the UI steps it posts finish before anything is
    // read.
    AppDriver.settle(screen);
    if (what != null) {
      System.out.println("\n> " + what);
    }
    // Intents without a component go to other apps, such as the installer or settings, and are
    // only printed. The loop stops at the first intent with a component, which follow() below
    // opens.
    for (Intent intent = shadowOf(screen).peekNextStartedActivity(); intent != null
        && intent.getComponent() == null; intent = shadowOf(screen).peekNextStartedActivity()) {
      // Taking the intent off the queue is what lets the next peek see the following one.
      shadowOf(screen).getNextStartedActivity();
      System.out.println("  starts " + intent.getAction() + " " + intent.getData()
          + (intent.getType() == null ? "" : " (" + intent.getType() + ")"));
    }
    if (ShadowToast.shownToastCount() > toasts) {
      toasts = ShadowToast.shownToastCount();
      System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
    }
    // The latest dialog stays recorded after it is dismissed; dialog() checks isShowing, so only
    // an open dialog is printed.
    String dialog = AppDriver.dialog(ShadowDialog.getLatestDialog());
    if (dialog != null) {
      System.out.println("  dialog: " + dialog);
    }
    // follow() builds, sets up and settles the next activity. show then recurses on it, so the new
    // screen and anything it starts in turn are printed.
    ActivityController<? extends Activity> next = AppDriver.follow(screen);
    if (next != null) {
      System.out.println("  " + screen.getClass().getSimpleName()
          + (screen.isFinishing() ? " finishes" : " stays") + ", opens " + next.get().getClass().getSimpleName());
      controller = next;
      screen = next.get();
      show("now on " + screen.getClass().getSimpleName());
      return;
    }
    if (screen instanceof LoginActivity login) {
      System.out.println("  [LoginActivity] password field: \"" + login.binding.passwordInput.getText()
          + "\" | button: " + login.binding.submitButton.getText()
          + (login.binding.submitButton.isEnabled() ? "" : " (disabled)")
          + (login.binding.errorText.isShown() ? " | error: " + login.binding.errorText.getText() : ""));
    } else {
      // Any screen that is not LoginActivity is taken to be MainActivity, the only other class
      // that follow() builds.
      MainActivity main = (MainActivity) screen;
      System.out.println("  [MainActivity] " + main.binding.toolbar.getTitle() + " - " + main.binding.toolbar.getSubtitle()
          + " | search: \"" + main.binding.searchInput.getText() + "\" | All " + main.binding.allButton.getAlpha()
          + ", Android " + main.binding.androidButton.getAlpha() + ", iOS " + main.binding.iosButton.getAlpha()
          + (main.binding.emptyView.isShown() ? " | " + main.binding.emptyView.getText() : ""));
      // Rows are printed from 1, matching the numbers that install:ROW takes.
      List<String> rows = AppDriver.rows(main);
      for (int i = 0; i < rows.size(); i++) {
        System.out.println("  row " + (i + 1) + ": " + rows.get(i));
      }
    }
  }
}

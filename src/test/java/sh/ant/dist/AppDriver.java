/*
 * Lets the tests and the launcher step through the app's asynchronous work on the JVM. settle
 * alternates main-looper idling with real sleeps until the screen looks idle. follow turns a
 * started intent for this app into a live activity, and rows and dialog flatten views into text.
 * tap and clickDialogButton act on the views. Rows are read by binding a fresh view holder for
 * each position, not from the views on screen.
 */
package sh.ant.dist;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.dist.ReleaseViewHolder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Does the host's part for the start and the tests: runs the main looper while the app's
 * background work finishes, follows the activities that the app starts, and reads the screens.
 */
final class AppDriver {
  private AppDriver() {}

  /** Runs the main looper, its clock moving with it, until the screen is quiet (10 s at most). */
  static void settle(Activity activity) {
    // The first five rounds run even when the screen already looks quiet, which gives work started
    // just before the call time to show up.
    for (int i = 0; i < 400 && (i < 5 || !quiet(activity)); i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      try {
        // The real sleep lets background threads, which the looper clock does not drive, make
        // progress between rounds.
        Thread.sleep(25);
      } catch (InterruptedException e) {
        // Interruption is rethrown unchecked, so callers need not declare it.
        throw new IllegalStateException(e);
      }
    }
  }

  private static boolean quiet(Activity activity) {
    if (activity instanceof LoginActivity) {
      LoginActivity login = (LoginActivity) activity;
      // The login screen is quiet once it is finishing, after a success, or once its button is
      // enabled again, when it is idle or has failed.
      return login.isFinishing() || login.binding.submitButton.isEnabled();
    }
    MainActivity main = (MainActivity) activity;
    // The list is quiet only when there is no refresh spinner, no download job, no progress entry
    // and no active search job; a null searchJob counts as none.
    return !main.binding.swipeRefresh.isRefreshing() && main.downloadJobs.isEmpty()
        && main.downloadProgress.isEmpty() && (main.searchJob == null || !main.searchJob.isActive());
  }

  /** The next activity of this app that the activity started, created and shown; else null. */
  static ActivityController<? extends Activity> follow(Activity activity) {
    Intent intent = shadowOf(activity).peekNextStartedActivity();
    // Intents without a component go to other apps and are left in the queue for the caller.
    if (intent == null || intent.getComponent() == null) {
      return null;
    }
    // The intent is consumed only after it is known to be for this app.
    shadowOf(activity).getNextStartedActivity();
    // Any class name other than MainActivity's is opened as LoginActivity.
    Class<? extends Activity> type =
        intent.getComponent().getClassName().equals(MainActivity.class.getName())
            ? MainActivity.class : LoginActivity.class;
    // Passing the started intent carries its extras and flags to the new activity.
    ActivityController<? extends Activity> next = Robolectric.buildActivity(type, intent).setup();
    settle(next.get());
    return next;
  }

  /** Each row as the adapter binds it: its shown texts, buttons in brackets, joined by " | ". */
  static List<String> rows(MainActivity activity) {
    List<String> rows = new ArrayList<>();
    RecyclerView list = activity.binding.releaseList;
    for (int i = 0; i < activity.adapter.getItemCount(); i++) {
      // A fresh holder is bound for each position rather than using the RecyclerView's children,
      // so every row is read even when it is off screen or not laid out.
      RecyclerView.ViewHolder holder = activity.adapter.createViewHolder(list, 0);
      activity.adapter.bindViewHolder(holder, i);
      rows.add(String.join(" | ", texts(holder.itemView, new ArrayList<>())));
    }
    return rows;
  }

  private static List<String> texts(View view, List<String> out) {
    // Views that are not visible are skipped together with all their children, just as a user
    // would not see them.
    if (view.getVisibility() != View.VISIBLE) {
      return out;
    }
    if (view instanceof TextView) {
      String text = ((TextView) view).getText().toString();
      // Clickable text views count as buttons and are shown in brackets; a disabled one reads
      // "[text (disabled)]".
      out.add(view.isClickable() ? "[" + text + (view.isEnabled() ? "]" : " (disabled)]") : text);
    } else if (view instanceof ProgressBar) {
      out.add("progress " + ((ProgressBar) view).getProgress() + "%");
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        // Children are visited in order, so the joined text follows the layout's order.
        texts(((ViewGroup) view).getChildAt(i), out);
      }
    }
    return out;
  }

  /** Taps the button of the row at this position, as the list's adapter binds it. */
  static void tap(MainActivity main, int position) {
    RecyclerView.ViewHolder holder = main.adapter.createViewHolder(main.binding.releaseList, 0);
    // The click goes to a freshly bound holder, so it reaches whatever listener binding sets for
    // this position, even for a row that is off screen.
    main.adapter.bindViewHolder(holder, position);
    ((ReleaseViewHolder) holder).binding.installButton.performClick();
  }

  /** The dialog on screen, as its title, message and buttons; null when none is showing. */
  static String dialog(Dialog dialog) {
    if (dialog == null || !dialog.isShowing()) {
      return null;
    }
    // The whole decor view is read, so the title, message and buttons come out in layout order.
    List<String> parts = texts(dialog.getWindow().getDecorView(), new ArrayList<>());
    return String.join(" | ", parts);
  }

  /**
   * The dialog must be an androidx AlertDialog; a null dialog or one of another type throws.
   */
  static void clickDialogButton(Dialog dialog, int which) {
    ((AlertDialog) dialog).getButton(which).performClick();
    // Idling runs whatever the click posted to the main looper before the caller reads the result.
    shadowOf(Looper.getMainLooper()).idle();
  }
}

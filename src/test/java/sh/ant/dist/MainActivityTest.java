/*
 * Robolectric tests for MainActivity, the release list screen, run against a local HTTP release
 * server whose request log lets each test check the exact query strings the screen sends. Each
 * test opens the list through openList with a stored view password. It then drives input such as
 * search text, filter buttons, menu items, swipe refresh and dialogs, and calls AppDriver.settle
 * so that background loads and posted work finish. It then asserts on the toolbar subtitle,
 * rendered rows, button alphas, toasts and started intents. The row tests at the end bind one
 * Release straight through the activity's adapter to check formatting rules in isolation.
 */
package sh.ant.dist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.dist.Release;
import app.dist.ReleaseAdapter;
import app.dist.ServerConfig;
import app.session.ViewBindingUtils;

import com.sun.net.httpserver.HttpServer;

import databinding.ReleaseItemBinding;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTest {
  @Test
  public void showsTheReleases() {
    MainActivity main = openList("secret").get();
    assertEquals("3 releases", main.binding.toolbar.getSubtitle().toString());
    // Rows are flattened by AppDriver.rows with " | " separators; the expected strings show an app
    // name only when one is set and notes only when present, with an Install button on APK rows
    // but Download on IPA rows.
    assertEquals(Arrays.asList(
        "APK | Notes | com.example.notes | v1.2 (12) · 47.0 KB · 3 downloads | by alice · 2026-12-01T10:15"
            + " | id: a1f3c2 | Fixes sync on slow networks | [Install]",
        "APK | com.example.scanner | v2.0.1 (201) · 35.3 KB · 0 downloads | by bob · 2026-12-05T08:00 | id: b7e910 | [Install]",
        "IPA | Notes | com.example.notes.ios | v1.2 (12) · 29.4 KB · 1 downloads | by alice · 2026-12-02T09:30"
            + " | id: c4d2a8 | [Download]"),
        AppDriver.rows(main));
    assertEquals(View.GONE, main.binding.emptyView.getVisibility());
    // The opening load sends only limit=100: no q or platform parameter is added while the search
    // is empty and no platform filter is chosen.
    assertEquals(Arrays.asList("GET /api/releases?limit=100"), requests("/api/releases"));
  }

  @Test
  public void emptyResultShowsTheEmptyText() throws Exception {
    // An empty releases.tsv yields zero releases, so the list view is hidden and the empty text
    // shown instead.
    Files.writeString(data.resolve("releases.tsv"), "");
    MainActivity main = openList("secret").get();
    assertEquals("0 releases", main.binding.toolbar.getSubtitle().toString());
    assertEquals(View.VISIBLE, main.binding.emptyView.getVisibility());
    assertEquals(View.GONE, main.binding.releaseList.getVisibility());
  }

  @Test
  public void failedLoadToastsAndExpiredSessionReturnsToLogin() {
    // A password the server does not accept makes the first load fail with 401; the expected
    // result is that the stored password and ViewBindingUtils.password are both cleared and
    // LoginActivity starts as a new task that clears the back stack.
    MainActivity main = openList("stale").get();
    assertNull(prefs().getString("view_password", null));
    assertNull(ViewBindingUtils.password);
    Intent login = shadowOf(main).getNextStartedActivity();
    assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());

    // Stopping the server turns the next load into a connection failure rather than a 401, which
    // must toast the error, set the error subtitle and end the refresh spinner instead of logging
    // out.
    server.stop();
    main = openList("secret").get();
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to load: "));
    assertEquals("Error loading releases", main.binding.toolbar.getSubtitle().toString());
    assertFalse(main.binding.swipeRefresh.isRefreshing());
  }

  @Test
  public void closingTheListDuringALoadShowsNoError() throws Exception {
    // The handler blocks on this latch, so the response cannot arrive until after the activity is
    // destroyed; the late completion must then show no toast and leave the spinner off.
    CountDownLatch closed = new CountDownLatch(1);
    // Port 0 lets the system choose a free loopback port; ServerConfig.host is pointed at it
    // below, so this test bypasses the shared server.
    HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    slow.createContext("/", exchange -> {
      try {
        closed.await();
      } catch (InterruptedException e) {
        throw new IllegalStateException(e);
      }
      byte[] body = "{\"releases\":[]}".getBytes();
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    slow.start();
    ServerConfig.host = "http://127.0.0.1:" + slow.getAddress().getPort();
    prefs().edit().putString("view_password", "secret").commit();
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    // Destroying before countDown is the order under test: the request is still in flight when the
    // activity goes away.
    controller.pause().stop().destroy();
    closed.countDown();
    try {
      AppDriver.settle(controller.get());
    } finally {
      // stop(0) sits in finally so the port is freed even when settle throws.
      slow.stop(0);
    }
    assertNull(ShadowToast.getTextOfLatestToast());
    assertFalse(controller.get().binding.swipeRefresh.isRefreshing());
  }

  @Test
  public void searchWaitsAndTheNewerEditWins() {
    MainActivity main = openList("secret").get();
    // Both edits happen before settle, and the expected log holds only the q=scan load, so the
    // pending search from the earlier edit is replaced by the newer one rather than sent.
    main.binding.searchInput.setText("n");
    main.binding.searchInput.setText("scan");
    AppDriver.settle(main);
    assertEquals(Arrays.asList("GET /api/releases?limit=100", "GET /api/releases?limit=100&q=scan"),
        requests("/api/releases"));
    // Only the scanner release has scan in its package or app name, so one row remains.
    assertEquals(1, main.adapter.getItemCount());
    assertEquals("b7e910", main.adapter.getCurrentList().get(0).releaseId);
  }

  @Test
  public void filterButtonsReloadWithTheQuery() {
    MainActivity main = openList("secret").get();
    main.binding.searchInput.setText("notes");
    AppDriver.settle(main);
    main.binding.androidButton.performClick();
    AppDriver.settle(main);
    assertEquals(1, main.adapter.getItemCount());
    // The chosen filter button has alpha 1.0 and the other two 0.5.
    assertEquals(Arrays.asList(0.5f, 1.0f, 0.5f), Arrays.asList(main.binding.allButton.getAlpha(),
        main.binding.androidButton.getAlpha(), main.binding.iosButton.getAlpha()));
    main.binding.iosButton.performClick();
    AppDriver.settle(main);
    assertEquals("c4d2a8", main.adapter.getCurrentList().get(0).releaseId);
    assertEquals(1.0f, main.binding.iosButton.getAlpha(), 0);
    main.binding.allButton.performClick();
    AppDriver.settle(main);
    assertEquals(Arrays.asList(1.0f, 0.5f, 0.5f), Arrays.asList(main.binding.allButton.getAlpha(),
        main.binding.androidButton.getAlpha(), main.binding.iosButton.getAlpha()));
    List<String> loads = requests("/api/releases");
    // Entries 0 and 1 are the opening load and the q=notes search; entries 2 to 4 are the Android,
    // iOS and All clicks, each keeping the search text, and All drops the platform parameter.
    assertEquals(Arrays.asList("GET /api/releases?limit=100&q=notes&platform=android",
        "GET /api/releases?limit=100&q=notes&platform=ios", "GET /api/releases?limit=100&q=notes"),
        loads.subList(2, 5));
  }

  @Test
  public void pullAndMenuRefreshReloadWithQueryAndFilter() throws Exception {
    MainActivity main = openList("secret").get();
    MenuBuilder menu = new MenuBuilder(main);
    main.onCreateOptionsMenu(menu);
    assertEquals(Arrays.asList("Refresh", "Setup", "Log out"), Arrays.asList(menu.getItem(0).getTitle().toString(),
        menu.getItem(1).getTitle().toString(), menu.getItem(2).getTitle().toString()));
    main.binding.searchInput.setText("notes");
    main.binding.iosButton.performClick();
    AppDriver.settle(main);
    // The refresh listener is read by reflection from SwipeRefreshLayout's private mListener field
    // and called directly in place of a pull gesture, so the test depends on that field name.
    Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
    listener.setAccessible(true);
    ((SwipeRefreshLayout.OnRefreshListener) listener.get(main.binding.swipeRefresh)).onRefresh();
    AppDriver.settle(main);
    assertTrue(main.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh)));
    AppDriver.settle(main);
    List<String> loads = requests("/api/releases");
    // The last load before the pull, the pull refresh and the menu refresh must all carry q=notes
    // and platform=ios, so both refresh paths keep the current search and filter.
    assertEquals(loads.get(loads.size() - 3), loads.get(loads.size() - 1));
    assertEquals("GET /api/releases?limit=100&q=notes&platform=ios", loads.get(loads.size() - 2));
  }

  @Test
  public void openingTheListDropsCachedApksOlderThanAWeek() throws Exception {
    File dir = apkDir();
    dir.mkdirs();
    File old = new File(dir, "old.apk");
    File recent = new File(dir, "recent.apk");
    Files.write(old.toPath(), new byte[] {1});
    Files.write(recent.toPath(), new byte[] {1});
    // The first factors multiply as int (691200) and the final 1000L makes the product long,
    // giving eight days in milliseconds; only the file older than seven days is expected to be
    // deleted when the list opens.
    old.setLastModified(System.currentTimeMillis() - 8 * 24 * 3600 * 1000L);
    openList("secret");
    assertFalse(old.exists());
    assertTrue(recent.exists());
  }

  @Test
  public void setupOpensThePortalOrToasts() {
    MainActivity main = openList("secret").get();
    main.onOptionsItemSelected(new RoboMenuItem(R.id.action_setup));
    Intent browser = shadowOf(main).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals("https://portal.example/setup", browser.getDataString());
    // checkActivities(true) makes Robolectric resolve started intents against registered
    // activities; no browser is registered, so the second setup tap cannot start one and must
    // toast instead of crashing.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    main.onOptionsItemSelected(new RoboMenuItem(R.id.action_setup));
    assertEquals("No browser available", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void logOutAsksFirstAndCancelKeepsTheSession() {
    MainActivity main = openList("secret").get();
    main.onOptionsItemSelected(new RoboMenuItem(R.id.action_logout));
    // The confirmation must appear before anything is cleared; Cancel then dismisses it, leaves
    // the stored password in place and starts nothing.
    assertTrue(AppDriver.dialog(ShadowDialog.getLatestDialog()).startsWith("Log out? | [Cancel] | [Log out]"));
    AppDriver.clickDialogButton(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
    AppDriver.settle(main);
    assertFalse(ShadowDialog.getLatestDialog().isShowing());
    assertEquals("secret", prefs().getString("view_password", null));
    assertNull(shadowOf(main).getNextStartedActivity());

    main.onOptionsItemSelected(new RoboMenuItem(R.id.action_logout));
    AppDriver.clickDialogButton(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
    assertNull(prefs().getString("view_password", null));
    assertNull(ViewBindingUtils.password);
    Intent login = shadowOf(main).getNextStartedActivity();
    assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
    // A freshly created LoginActivity must not finish itself at once now that no password is
    // stored.
    assertFalse(Robolectric.buildActivity(LoginActivity.class).setup().get().isFinishing());
  }

  private static Release release(String appName, String packageName, long size, String platform, String notes) {
    // Every test release shares id r1, version 3.1 (31), zero downloads and a null uploader, so
    // uploadInfo shows only the creation time.
    return new Release("r1", packageName, appName, "3.1", 31, size, platform, null, "2026-01-02 03:04", notes, 0);
  }

  private static ReleaseItemBinding bind(MainActivity main, Release release) {
    ReleaseAdapter adapter = main.adapter;
    // settle lets the adapter apply the submitted list so position 0 holds this release before a
    // holder of view type 0 is created and bound by hand.
    adapter.submitList(Arrays.asList(release), () -> {});
    AppDriver.settle(main);
    RecyclerView.ViewHolder holder = adapter.createViewHolder(main.binding.releaseList, 0);
    adapter.bindViewHolder(holder, 0);
    return ((app.dist.ReleaseViewHolder) holder).binding;
  }

  @Test
  public void rowRules() {
    MainActivity main = openList("secret").get();
    // A null app name falls back to the package name, which then hides the separate package line;
    // notes of only whitespace are hidden too.
    ReleaseItemBinding row = bind(main, release(null, "com.x", 512, "android", " \n"));
    assertEquals("com.x", row.appName.getText().toString());
    assertEquals(View.GONE, row.packageName.getVisibility());
    assertEquals(View.GONE, row.notes.getVisibility());
    // 512 is below 1024, so the size stays in bytes.
    assertEquals("v3.1 (31) · 512 B · 0 downloads", row.details.getText().toString());
    assertEquals("2026-01-02 03:04", row.uploadInfo.getText().toString());
    assertEquals(0xff34c759, ((GradientDrawable) row.platform.getBackground()).getColor().getDefaultColor());

    // An app name equal to the package also hides the package line; iOS rows get the IPA badge, a
    // different badge colour and a Download button, and 5 * 1048576 bytes shows as 5.0 MB.
    row = bind(main, release("com.x", "com.x", 5 * 1048576, "ios", "new"));
    assertEquals(View.GONE, row.packageName.getVisibility());
    assertEquals("IPA", row.platform.getText().toString());
    assertEquals(0xff007aff, ((GradientDrawable) row.platform.getBackground()).getColor().getDefaultColor());
    assertEquals("v3.1 (31) · 5.0 MB · 0 downloads", row.details.getText().toString());
    assertEquals("Download", row.installButton.getText().toString());
    assertEquals("new", row.notes.getText().toString());

    // A distinct app name shows the package line; 1536 / 1024 = 1.5 gives 1.5 KB.
    row = bind(main, release("X", "com.x", 1536, "android", null));
    assertEquals(View.VISIBLE, row.packageName.getVisibility());
    assertTrue(row.details.getText().toString().contains(" · 1.5 KB · "));
    // Progress is looked up in downloadProgress by release id at bind time; -1 is shown as a
    // disabled Preparing... button with the bar at 0.
    main.downloadProgress.put("r1", -1);
    row = bind(main, release("X", "com.x", 1536, "android", null));
    assertEquals("Preparing...", row.installButton.getText().toString());
    assertFalse(row.installButton.isEnabled());
    assertEquals(0, row.progressBar.getProgress());
    // 42 is shown as Downloading... 42% with the bar visible and set to 42.
    main.downloadProgress.put("r1", 42);
    main.updateItemProgress("r1");
    row = bind(main, release("X", "com.x", 1536, "android", null));
    assertEquals("Downloading... 42%", row.installButton.getText().toString());
    assertEquals(42, row.progressBar.getProgress());
    assertEquals(View.VISIBLE, row.progressBar.getVisibility());
  }
}

/*
 * Shows a filterable, searchable list of releases and installs APK files through the system
 * package installer. onCreate restores the view password when ViewBindingUtils has none and prunes
 * cached APKs older than a week. It then binds the layout and attaches the filter, search and
 * refresh listeners and the adapter's two handlers, each built around this activity. loadApks
 * launches a ReleaseRefreshTask with a query, and setPlatformFilter stores currentFilter before
 * reloading with the current search text. ensureInstallPermission and onResume cooperate through
 * pendingInstallFile, so that an install blocked by a missing permission runs once the user grants
 * it.
 */
package sh.ant.dist;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.lifecycle.LifecycleOwnerKt;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;

import app.dist.ConfirmDialogListener;
import app.dist.FilterClickListener;
import app.dist.Release;
import app.dist.ReleaseActionHandler;
import app.dist.ReleaseAdapter;
import app.dist.ReleaseRefreshTask;
import app.dist.SearchTextWatcher;

import app.session.ViewBindingUtils;

import home.MainBinding;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;

import listeners.RefreshListener;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;

public final class MainActivity extends AppCompatActivity {

  /**
   * Null means no platform filter, matching how updateFilterAlpha highlights the All button for
   * null.
   */
  public String currentFilter;
  /**
   * Set by ensureInstallPermission when installs are not yet allowed, and consumed and cleared by
   * onResume.
   */
  public File pendingInstallFile;
  public MainBinding binding;
  public ReleaseAdapter adapter;
  public Job searchJob;
  public final LinkedHashMap downloadJobs = new LinkedHashMap();
  public final LinkedHashMap downloadProgress = new LinkedHashMap();

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Only an absent or empty password is filled in, so a value already set, such as the one
    // LoginActivity copies in, is kept.
    if (ViewBindingUtils.password == null
        || ViewBindingUtils.password.length() == 0) {
      SharedPreferences prefs = getSharedPreferences("dist_ant", MODE_PRIVATE);
      String saved = prefs.getString("view_password", null);
      if (saved != null && !saved.isEmpty()) {
        ViewBindingUtils.password = saved;
      }
    }

    // Drop cached APKs older than a week
    try {
      File apkDir = new File(getCacheDir(), "apks");
      if (apkDir.isDirectory()) {
        // 604800000 ms is 7 × 24 × 60 × 60 × 1000, one week before now.
        long cutoff = System.currentTimeMillis() - 604800000L;
        // listFiles can return null on an I/O error, hence the check.
        File[] files = apkDir.listFiles();
        if (files != null) {
          for (File f : files) {
            // Only regular files are deleted; subdirectories are left alone.
            if (f.isFile() && f.lastModified() < cutoff) {
              f.delete();
            }
          }
        }
      }
    } catch (Throwable t) {
      // Cleanup is best effort; failures are ignored
    }

    View view = getLayoutInflater().inflate(R.layout.activity_main, null, false);
    // Id of the view being looked up, reported if it is missing
    int missingId = R.id.emptyView;
    TextView infoText = (TextView) ViewBindingUtils.findChildViewById(view, R.id.emptyView);
    if (infoText != null) {
      // Each successful lookup advances missingId, so the exception names the first missing view.
      missingId = R.id.filterAll;
      MaterialButton allButton = (MaterialButton) ViewBindingUtils.findChildViewById(view, R.id.filterAll);
      if (allButton != null) {
        missingId = R.id.filterAndroid;
        MaterialButton androidButton = (MaterialButton) ViewBindingUtils.findChildViewById(view, R.id.filterAndroid);
        if (androidButton != null) {
          missingId = R.id.filterIos;
          MaterialButton iosButton = (MaterialButton) ViewBindingUtils.findChildViewById(view, R.id.filterIos);
          if (iosButton != null) {
            missingId = R.id.releaseList;
            RecyclerView releaseList = (RecyclerView) ViewBindingUtils.findChildViewById(view, R.id.releaseList);
            if (releaseList != null) {
              missingId = R.id.searchInput;
              EditText searchInput = (EditText) ViewBindingUtils.findChildViewById(view, R.id.searchInput);
              if (searchInput != null) {
                missingId = R.id.swipeRefresh;
                SwipeRefreshLayout swipeRefresh =
                    (SwipeRefreshLayout) ViewBindingUtils.findChildViewById(view, R.id.swipeRefresh);
                if (swipeRefresh != null) {
                  missingId = R.id.toolbar;
                  MaterialToolbar toolbar = (MaterialToolbar) ViewBindingUtils.findChildViewById(view, R.id.toolbar);
                  if (toolbar != null) {
                    LinearLayout root = (LinearLayout) view;
                    binding = new MainBinding(root, infoText, allButton, androidButton, iosButton,
                        releaseList, searchInput, swipeRefresh, toolbar);
                    setContentView(root);

                    setSupportActionBar(binding.toolbar);

                    ReleaseActionHandler installHandler = new ReleaseActionHandler(this, 0);
                    ReleaseActionHandler progressLookup = new ReleaseActionHandler(this, 1);
                    adapter = new ReleaseAdapter(installHandler, progressLookup);

                    binding.releaseList.setLayoutManager(new LinearLayoutManager(this));
                    binding.releaseList.setAdapter(adapter);

                    binding.swipeRefresh.setOnRefreshListener(
                        new RefreshListener(this));

                    // Starts with no filter selected, so All is drawn at full alpha and the
                    // platform buttons are dimmed.
                    updateFilterAlpha(null);

                    binding.allButton.setOnClickListener(
                        new FilterClickListener(this, 0));
                    binding.androidButton.setOnClickListener(
                        new FilterClickListener(this, 1));
                    binding.iosButton.setOnClickListener(
                        new FilterClickListener(this, 2));

                    binding.searchInput.addTextChangedListener(
                        new SearchTextWatcher(this));

                    // The first load passes a null query, since no search text has been entered
                    // yet.
                    loadApks(null);
                    return;
                  }
                }
              }
            }
          }
        }
      }
    }
    throw new NullPointerException(
        "Missing required view with ID: ".concat(view.getResources().getResourceName(missingId)));
  }

  @Override
  public final boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.main_menu, menu);
    return true;
  }

  @Override
  public final boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == R.id.action_refresh) {
      // Refreshing reuses the current search text, so a reload keeps the user's search.
      loadApks(binding.searchInput.getText() == null
          ? null
          : binding.searchInput.getText().toString());
      return true;
    }
    if (id == R.id.action_setup) {
      Throwable failure = null;
      // startActivity throws when no app can handle the VIEW intent; the throwable is caught and
      // reported with a toast instead of crashing.
      try {
        startActivity(new Intent("android.intent.action.VIEW",
            Uri.parse("https://portal.example/setup")));
      } catch (Throwable e) {
        failure = e;
      }
      if (failure != null) {
        Toast.makeText(this, "No browser available", Toast.LENGTH_SHORT).show();
      }
      return true;
    }
    if (id == R.id.action_logout) {
      // Cancel has no listener and only dismisses the dialog; only the positive button hands
      // control to the ConfirmDialogListener.
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle("Log out?");
      ConfirmDialogListener logoutListener = new ConfirmDialogListener(this, 0);
      builder.setPositiveButton("Log out", logoutListener);
      builder.setNegativeButton("Cancel", null);
      builder.create().show();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public final void onResume() {
    super.onResume();
    File pending = pendingInstallFile;
    if (pending == null) {
      return;
    }
    // On API 26 and above, this app needs the user's permission to request package installs. While
    // that permission is missing, the file stays pending, so every later resume checks again.
    // Older versions skip the check.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      PackageManager pm = getPackageManager();
      if (!pm.canRequestPackageInstalls()) {
        return;
      }
    }
    // The field is cleared before installing, so a later resume does not start the same install
    // twice.
    pendingInstallFile = null;
    installApk(pending);
  }

  /**
   * Returns true when the install can go ahead now. Returns false after showing the dialog and
   * parking the file for onResume; a second call while one is pending replaces the parked file.
   */
  public final boolean ensureInstallPermission(File file) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      PackageManager pm = getPackageManager();
      if (!pm.canRequestPackageInstalls()) {
        pendingInstallFile = file;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Allow installs from this app");
        builder.setMessage(
            "Android requires you to allow AppDepot to install APKs. "
            + "Enable it on the next screen, then come back.");
        ConfirmDialogListener settingsListener = new ConfirmDialogListener(this, 1);
        builder.setPositiveButton("Open settings", settingsListener);
        ConfirmDialogListener cancelListener = new ConfirmDialogListener(this, 2);
        builder.setNegativeButton("Cancel", cancelListener);
        builder.create().show();
        return false;
      }
    }
    return true;
  }

  public final void installApk(File file) {
    // The authority must match a FileProvider declared for this package, and the file must lie in
    // one of its configured paths, or getUriForFile throws IllegalArgumentException.
    String authority = getPackageName() + ".fileprovider";
    Uri uri = FileProvider.getUriForFile(this, authority, file);

    Intent intent = new Intent("android.intent.action.VIEW");
    intent.setDataAndType(uri,
        "application/vnd.android.package-archive");
    // The read grant lets the installer open the content URI, and NEW_TASK starts it in its own
    // task.
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(intent);
  }

  public final void loadApks(String query) {
    // Each call launches a new coroutine; earlier loads are not cancelled here.
    ReleaseRefreshTask task = new ReleaseRefreshTask(this, query);
    BuildersKt.launch(
        LifecycleOwnerKt.getLifecycleScope(this),
        EmptyCoroutineContext.INSTANCE,
        CoroutineStart.DEFAULT,
        (scope, continuation) -> task.run(continuation));
  }

  /**
   * A linear scan finds the first release whose releaseId matches; when none matches, nothing is
   * redrawn.
   */
  public final void updateItemProgress(String releaseId) {
    List<Release> current = adapter.getCurrentList();
    int index = -1;
    for (int i = 0; i < current.size(); i++) {
      if (current.get(i).releaseId.equals(releaseId)) {
        index = i;
        break;
      }
    }
    if (index >= 0) {
      // A range of one item with the "progress" payload lets the adapter rebind partially through
      // its payload-aware bind, instead of redrawing the whole row.
      adapter.notifyItemRangeChanged(index, 1, "progress");
    }
  }

  /**
   * For example, "android" or "ios", or null for all. The filter is stored before reloading, and
   * the reload uses the current search text.
   */
  public final void setPlatformFilter(String filter) {
    currentFilter = filter;
    updateFilterAlpha(filter);
    loadApks(binding.searchInput.getText() == null
        ? null
        : binding.searchInput.getText().toString());
  }

  public final void updateFilterAlpha(String filter) {
    // For example, filter "ios" gives All 0.5, Android 0.5 and iOS 1.0. Any other non-null string
    // dims all three buttons, and areEqual accepts a null filter.
    float allAlpha = filter == null ? 1.0f : 0.5f;
    binding.allButton.setAlpha(allAlpha);
    binding.androidButton.setAlpha(
        Intrinsics.areEqual(filter, "android") ? 1.0f : 0.5f);
    binding.iosButton.setAlpha(
        Intrinsics.areEqual(filter, "ios") ? 1.0f : 0.5f);
  }
}

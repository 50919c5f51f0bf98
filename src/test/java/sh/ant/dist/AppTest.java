/*
 * Base of the Robolectric tests. Before each test it copies the sample data into a fresh temporary
 * folder, starts ReleaseServer on that copy and points the app at it; after each test it stops the
 * server. Every test thus starts with unchanged data and a null in-memory password. Subclasses
 * share its helpers for preferences, opening the list, reading server requests and locating the
 * download folder.
 */
package sh.ant.dist;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.content.FileProvider;

import app.dist.ServerConfig;
import app.session.ViewBindingUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.ReleaseServer;

/** Starts the release server's stand-in on a copy of its sample data, password "secret". */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
  @Rule public TemporaryFolder temp = new TemporaryFolder();
  Path data;
  ReleaseServer server;

  @Before
  public void startServer() throws Exception {
    // FileProvider keeps each authority's roots in a static map: this test's cache folder is new
    Field roots = FileProvider.class.getDeclaredField("sCache");
    // The field is private, so it must be made accessible before it can be read and cleared.
    roots.setAccessible(true);
    ((Map<?, ?>) roots.get(null)).clear();
    // Copying keeps stubs/data itself unchanged when a test rewrites or deletes an APK.
    data = temp.newFolder("data").toPath();
    try (var files = Files.list(Path.of("stubs/data"))) {
      for (Path file : files.collect(Collectors.toList())) {
        Files.copy(file, data.resolve(file.getFileName()));
      }
    }
    server = new ReleaseServer(0, data, "secret");
    server.start();
    ServerConfig.host = server.url();
    // The password is static, so without this reset it would carry over from an earlier test in
    // the same JVM.
    ViewBindingUtils.password = null;
  }

  @After
  public void stopServer() {
    server.stop();
  }

  static SharedPreferences prefs() {
    // The file name must match the one the app uses, or the tests would read a different store.
    return RuntimeEnvironment.getApplication().getSharedPreferences("dist_ant", Context.MODE_PRIVATE);
  }

  /** Opens the list as after a login with this password, and waits for it to load. */
  static ActivityController<MainActivity> openList(String password) {
    // commit() writes synchronously, so the activity built next already sees the password.
    prefs().edit().putString("view_password", password).commit();
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    AppDriver.settle(controller.get());
    return controller;
  }

  /** The requests the stand-in has had for this path, as "METHOD path?query". */
  List<String> requests(String path) {
    // Prefixing a space matches the path right after the method, since each entry reads "METHOD
    // path?query".
    return server.requests.stream().filter(r -> r.contains(" " + path)).collect(Collectors.toList());
  }

  static File apkDir() {
    // The app's download folder under the cache directory; the install tests look for APK files
    // here.
    return new File(RuntimeEnvironment.getApplication().getCacheDir(), "apks");
  }
}

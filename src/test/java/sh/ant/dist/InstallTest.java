/*
 * Tests the install path end to end against ReleaseServer. A tap downloads the APK into the cache
 * once and opens the system installer through a FileProvider content URI. A truncated or failed
 * download shows a toast and leaves no file, and iOS rows download nothing. A missing install
 * permission goes through a dialog and the settings screen, and the install waits until the app
 * resumes with the permission granted.
 */
package sh.ant.dist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sh.ant.dist.AppDriver.tap;

import android.content.DialogInterface;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class InstallTest extends AppTest {
  private static File apk() {
    // The file name of the first sample release; a1f3c2.apk is the matching file in the server's
    // data folder.
    return new File(apkDir(), "com.example.notes-1.2-a1f3c2.apk");
  }

  private static void allowInstalls(boolean allowed) {
    // Sets the answer of the shadow package manager to canRequestPackageInstalls, which decides
    // whether the app installs at once or asks first.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(allowed);
  }

  private static void assertInstallerOpened(MainActivity main) {
    // getNextStartedActivity consumes the intent, so a later call checks a later start.
    Intent install = shadowOf(main).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    // The installer gets a content URI under the app's FileProvider apks path rather than a file
    // path.
    assertEquals("content://sh.ant.dist.fileprovider/apks/" + apk().getName(), install.getDataString());
    assertEquals("application/vnd.android.package-archive", install.getType());
  }

  @Test
  public void installDownloadsOnceThenOpensTheInstaller() throws Exception {
    allowInstalls(true);
    MainActivity main = openList("secret").get();
    tap(main, 0);
    // The second tap comes while the first download is still pending, because settle has not run
    // yet. Together with the third tap below, the single /get/ request at the end shows that
    // neither tap started another download.
    tap(main, 0);
    // Before settling, the row already shows 0% and a disabled Preparing... button.
    assertTrue(AppDriver.rows(main).get(0).endsWith("progress 0% | [Preparing... (disabled)]"));
    AppDriver.settle(main);
    // The saved file has the same size as the server's copy, so the whole body was written.
    assertEquals(Files.size(data.resolve("a1f3c2.apk")), apk().length());
    assertInstallerOpened(main);
    assertTrue(AppDriver.rows(main).get(0).endsWith("[Install]"));

    // The APK is now in the cache, so this tap opens the installer again without a download.
    tap(main, 0);
    AppDriver.settle(main);
    assertInstallerOpened(main);
    assertEquals(1, requests("/get/").size());
  }

  @Test
  public void failedDownloadsToastAndLeaveNoFile() throws Exception {
    allowInstalls(true);
    MainActivity main = openList("secret").get();
    // The server's file now has 100 bytes, while 48120 are expected; the toast reports this as a
    // truncated download.
    Files.write(data.resolve("a1f3c2.apk"), new byte[100]);
    tap(main, 0);
    AppDriver.settle(main);
    assertEquals("Download failed: Download truncated (100/48120 bytes)", ShadowToast.getTextOfLatestToast());
    // The partial file is removed, so a later tap downloads again instead of installing it.
    assertFalse(apk().exists());
    assertTrue(AppDriver.rows(main).get(0).endsWith("[Install]"));

    // With the file gone, the request fails in another way; only the toast prefix is checked,
    // because the rest of the message is not fixed here.
    Files.delete(data.resolve("a1f3c2.apk"));
    tap(main, 0);
    AppDriver.settle(main);
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Download failed: "));
    assertFalse(apk().exists());
    // Neither failure started the installer.
    assertNull(shadowOf(main).getNextStartedActivity());
  }

  @Test
  public void iosRowsAreNotInstalled() {
    MainActivity main = openList("secret").get();
    tap(main, 2);
    AppDriver.settle(main);
    assertEquals("iOS apps can't be installed from here", ShadowToast.getTextOfLatestToast());
    // The refusal happens before any download request.
    assertTrue(requests("/get/").isEmpty());
  }

  @Test
  public void installWaitsForThePermission() {
    // Without the permission, the tap still downloads and then asks before installing.
    allowInstalls(false);
    ActivityController<MainActivity> controller = openList("secret");
    MainActivity main = controller.get();
    tap(main, 0);
    AppDriver.settle(main);
    assertTrue(AppDriver.dialog(ShadowDialog.getLatestDialog()).startsWith("Allow installs from this app"));
    // The positive button opens the system screen for this app's unknown-sources setting.
    AppDriver.clickDialogButton(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
    Intent settings = shadowOf(main).getNextStartedActivity();
    assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.getAction());
    assertEquals("package:sh.ant.dist", settings.getDataString());
    // Coming back without the permission starts nothing.
    controller.pause().resume();
    assertNull(shadowOf(main).getNextStartedActivity());
    allowInstalls(true);
    // Coming back with the permission opens the installer for the waiting file.
    controller.pause().resume();
    assertInstallerOpened(main);
    // A further resume starts nothing, so the waiting install is used once.
    controller.pause().resume();
    assertNull(shadowOf(main).getNextStartedActivity());

    allowInstalls(false);
    tap(main, 0);
    // Cancelling drops the waiting install, so the grant and resume below open nothing.
    AppDriver.clickDialogButton(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
    allowInstalls(true);
    controller.pause().resume();
    assertNull(shadowOf(main).getNextStartedActivity());
  }
}

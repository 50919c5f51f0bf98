/*
 * Finishes a release download on the UI thread. The result is a File in mode 1 and an Exception in
 * any other mode, and the mode alone decides which cast is applied.
 */
package app.dist;

import android.widget.Toast;

import java.io.File;

import sh.ant.dist.MainActivity;

/**
 * Posted when a download ends. Both modes clear the row's progress first. Mode 1 installs the
 * downloaded file, asking for the install permission first; mode 2 reports the failure.
 */
public final class DownloadResultRunnable implements Runnable {
    public final MainActivity activity;
    public final Release release;
    public final Object result;
    public final int mode;

    public DownloadResultRunnable(final MainActivity activity, final Release release, final Object result, final int mode) {
        this.activity = activity;
        this.release = release;
        this.result = result;
        this.mode = mode;
    }

    @Override
    public final void run() {
        final MainActivity activity = this.activity;
        // The entry is removed before the row is rebound, so the rebound row no longer has a
        // percentage for this release.
        activity.downloadProgress.remove(this.release.releaseId);
        activity.updateItemProgress(this.release.releaseId);
        if (this.mode == 1) {
            final File apkFile = (File) this.result;
            // With the permission missing, installApk is not called here; the tests show the
            // installer opening only after the permission is granted and the app resumed.
            if (activity.ensureInstallPermission(apkFile)) {
                activity.installApk(apkFile);
            }
        } else {
            // Any mode other than 1 takes this branch, so the result must then be an Exception.
            Toast.makeText(activity, "Download failed: " + ((Exception) this.result).getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}

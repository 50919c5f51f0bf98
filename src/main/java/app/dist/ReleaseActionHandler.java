/*
 * Serves as a one-argument callback for the release list, with its behaviour chosen by mode. In
 * mode 0 it takes a Release and starts its install. In any other mode it takes a release id and
 * returns that id's entry in the activity's progress map, or null when none exists. The install
 * path installs a complete cached APK at once. Otherwise it records a preparing state and launches
 * a download coroutine keyed by the release id.
 */
package app.dist;

import android.widget.Toast;

import androidx.lifecycle.LifecycleOwnerKt;

import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import java.io.File;
import java.util.Map;

import sh.ant.dist.MainActivity;

public final class ReleaseActionHandler {
    public final int mode;
    public final MainActivity activity;

    public ReleaseActionHandler(final MainActivity activity, final int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    public final Object invoke(final Object o) {
        switch (this.mode) {
            case 0: {
                final Release release = (Release) o;
                Intrinsics.checkNotNullParameter(release, "release");
                final MainActivity activity = this.activity;
                // Non-Android releases only get a toast; no download or install is attempted.
                if (!Intrinsics.areEqual(release.platform, "android")) {
                    Toast.makeText(activity, "iOS apps can't be installed from here", Toast.LENGTH_SHORT).show();
                } else {
                    final Map downloadJobs = activity.downloadJobs;
                    final String releaseId = release.releaseId;
                    // An existing job entry for this id means a download is already under way, so
                    // a repeated tap does nothing.
                    if (!downloadJobs.containsKey(releaseId)) {
                        final File apkDir = new File(activity.getCacheDir(), "apks");
                        // The file name combines package, version and id, so different releases
                        // never share a cached file.
                        final File cachedApk = new File(apkDir, release.packageName + "-" + release.versionName + "-" + releaseId + ".apk");
                        // reuse the cached APK only when it is complete
                        File apkFile;
                        if (cachedApk.exists() && release.fileSize > 0L && cachedApk.length() == release.fileSize) {
                            apkFile = cachedApk;
                        }
                        else {
                            apkFile = null;
                        }
                        if (apkFile != null) {
                            // When permission is not yet granted, nothing further happens here.
                            if (activity.ensureInstallPermission(apkFile)) {
                                activity.installApk(apkFile);
                            }
                        }
                        else {
                            // A value of -1 marks the preparing state. The adapter shows
                            // "Preparing..." for any negative value and clamps the bar to 0.
                            final Integer preparing = -1;
                            activity.downloadProgress.put(releaseId, preparing);
                            activity.updateItemProgress(releaseId);
                            final ApkDownloadTask task = new ApkDownloadTask(release, activity);
                            // The job is bound to the activity's lifecycle scope, so it is
                            // cancelled when the activity is destroyed.
                            downloadJobs.put(releaseId, BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, continuation) -> task.run(continuation)));
                        }
                    }
                }
                return Unit.INSTANCE;
            }
            default: {
                final String id = (String) o;
                Intrinsics.checkNotNullParameter(id, "id");
                // A null result means no download is tracked, which the adapter shows as the idle
                // Install or Download button.
                return this.activity.downloadProgress.get(id);
            }
        }
    }
}

/*
 * Relays a download's percentage from the download thread to the UI thread, where the shared
 * downloadProgress map is written and the row is rebound.
 */
package app.progress;

import app.dist.Release;

import sh.ant.dist.MainActivity;

/**
 * Receives a download's percentage on the download thread (mode 1), records it on the UI thread
 * and rebinds the release's row.
 */
public final class ProgressListener {
    public final MainActivity activity;
    public final int mode;
    public final Release release;

    public ProgressListener(final MainActivity activity, final int mode, final Release release) {
        this.activity = activity;
        this.mode = mode;
        this.release = release;
    }

    public final void onProgress(final int percent) {
        final String releaseId = this.release.releaseId;
        this.activity.runOnUiThread(() -> {
            // Both this put and DownloadResultRunnable's remove run on the UI thread, so they
            // never race; each put overwrites the previous percentage for the id.
            this.activity.downloadProgress.put(releaseId, percent);
            this.activity.updateItemProgress(releaseId);
        });
    }
}

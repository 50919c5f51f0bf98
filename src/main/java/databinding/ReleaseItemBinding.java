/*
 * Holds the views of one release row as final fields, set once in the constructor, so the view
 * holder reaches them without repeated lookups. The test driver taps a row through installButton,
 * and it reads the row's texts and progress by walking these views.
 */
package databinding;

import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

/**
 * Views of one release row, looked up once when ReleaseAdapter creates the row.
 */
public final class ReleaseItemBinding {
    public final MaterialCardView root;
    public final TextView appName;
    /**
     * Its label and enabled state follow the download; the tests read "Preparing... (disabled)"
     * right after a tap and "Install" once the download is done.
     */
    public final MaterialButton installButton;
    public final TextView notes;
    public final TextView packageName;
    public final TextView platform;
    public final ProgressBar progressBar;
    public final TextView releaseId;
    public final TextView uploadInfo;
    public final TextView details;

    /**
     * Views must be passed in field order; swapping two TextView arguments still compiles but
     * binds the wrong text.
     */
    public ReleaseItemBinding(final MaterialCardView root, final TextView appName, final MaterialButton installButton, final TextView notes, final TextView packageName, final TextView platform, final ProgressBar progressBar, final TextView releaseId, final TextView uploadInfo, final TextView details) {
        this.root = root;
        this.appName = appName;
        this.installButton = installButton;
        this.notes = notes;
        this.packageName = packageName;
        this.platform = platform;
        this.progressBar = progressBar;
        this.releaseId = releaseId;
        this.uploadInfo = uploadInfo;
        this.details = details;
    }
}

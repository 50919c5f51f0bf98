/*
 * Shows releases in a RecyclerView. An AsyncListDiffer computes row changes off the main thread
 * whenever submitList receives a new list. Each row is inflated from item_release and wrapped in a
 * binding. bind fills every field from the current list item, while bindProgress sets only the
 * progress bar and install button from the progress lookup, so a "progress" payload refreshes a
 * row cheaply. Install taps return through installHandler with the release the row was bound to.
 */
package app.dist;

import app.session.ViewBindingUtils;

import databinding.ReleaseItemBinding;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import sh.ant.dist.R;

import androidx.recyclerview.widget.AdapterListUpdateCallback;
import androidx.recyclerview.widget.AsyncDifferConfig;
import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class ReleaseAdapter extends RecyclerView.Adapter {
    /**
     * Owns the current list. Every position lookup reads from it, so item count and bindings match
     * the last diff dispatched.
     */
    public final AsyncListDiffer<Release> differ;
    /**
     * Called with a Release when a row's install button is tapped.
     */
    public final ReleaseActionHandler installHandler;
    /**
     * Called with a release id. It returns an Integer percent, negative while preparing, or null
     * when idle.
     */
    public final ReleaseActionHandler progressLookup;

    public ReleaseAdapter(final ReleaseActionHandler installHandler, final ReleaseActionHandler progressLookup) {
        // Diff results reach this adapter as granular notify calls.
        final AdapterListUpdateCallback updateCallback = new AdapterListUpdateCallback(this);
        // shared background executor for list diffing, created on first use
        final AsyncDifferConfig<Release> config = new AsyncDifferConfig.Builder<Release>(new ReleaseDiffCallback()).build();
        this.differ = new AsyncListDiffer<Release>(updateCallback, config);
        this.installHandler = installHandler;
        this.progressLookup = progressLookup;
    }

    @Override
    public final int getItemCount() {
        return this.differ.getCurrentList().size();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        // Each lookup first records its id in missingId, so a missing child is named in the
        // exception below.
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_release, parent, false);
        int missingId = R.id.appName;
        final TextView appName = (TextView)ViewBindingUtils.findChildViewById(view, R.id.appName);
        if (appName != null) {
            missingId = R.id.installButton;
            final MaterialButton installButton = (MaterialButton)ViewBindingUtils.findChildViewById(view, R.id.installButton);
            if (installButton != null) {
                missingId = R.id.notes;
                final TextView notes = (TextView)ViewBindingUtils.findChildViewById(view, R.id.notes);
                if (notes != null) {
                    missingId = R.id.packageName;
                    final TextView packageName = (TextView)ViewBindingUtils.findChildViewById(view, R.id.packageName);
                    if (packageName != null) {
                        missingId = R.id.platform;
                        final TextView platform = (TextView)ViewBindingUtils.findChildViewById(view, R.id.platform);
                        if (platform != null) {
                            missingId = R.id.progressBar;
                            final ProgressBar progressBar = (ProgressBar)ViewBindingUtils.findChildViewById(view, R.id.progressBar);
                            if (progressBar != null) {
                                missingId = R.id.releaseId;
                                final TextView releaseId = (TextView)ViewBindingUtils.findChildViewById(view, R.id.releaseId);
                                if (releaseId != null) {
                                    missingId = R.id.uploadInfo;
                                    final TextView uploadInfo = (TextView)ViewBindingUtils.findChildViewById(view, R.id.uploadInfo);
                                    if (uploadInfo != null) {
                                        missingId = R.id.versionInfo;
                                        final TextView details = (TextView)ViewBindingUtils.findChildViewById(view, R.id.versionInfo);
                                        if (details != null) {
                                            // The root is cast to MaterialCardView, so
                                            // item_release's root element must be that type.
                                            return new ReleaseViewHolder(new ReleaseItemBinding((MaterialCardView)view, appName, installButton, notes, packageName, platform, progressBar, releaseId, uploadInfo, details));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when a lookup returned null; missingId then names the first absent child.
        final String resourceName = view.getResources().getResourceName(missingId);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    @Override
    public final void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        // A bind without payloads always redraws the whole row.
        this.bind((ReleaseViewHolder)viewHolder, position);
    }

    @Override
    public final void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position, final List payloads) {
        final ReleaseViewHolder releaseViewHolder = (ReleaseViewHolder)viewHolder;
        Intrinsics.checkNotNullParameter(payloads, "payloads");
        // a "progress" payload only refreshes the download state
        if (payloads.contains("progress")) {
            final Release value = this.differ.getCurrentList().get(position);
            Intrinsics.checkNotNullExpressionValue(value, "getItem(...)");
            this.bindProgress(releaseViewHolder.binding, value);
            return;
        }
        // Any other payload, or an empty payload list, falls back to a full rebind.
        this.bind(releaseViewHolder, position);
    }

    /**
     * Fills every view from the item at position, which must be valid in the differ's current
     * list.
     */
    public final void bind(final ReleaseViewHolder releaseViewHolder, final int position) {
        final Release release = this.differ.getCurrentList().get(position);
        final ReleaseItemBinding binding = releaseViewHolder.binding;
        final String appName = release.appName;
        final String packageName = release.packageName;
        TextView appNameView = binding.appName;
        String text = appName;
        // A null appName falls back to packageName for the title.
        if (appName == null) {
            text = packageName;
        }
        appNameView.setText(text);
        binding.packageName.setText(packageName);
        int visibility;
        // The package line shows only when a distinct app name sits above it, so the same text
        // never appears twice.
        if (appName != null && !appName.equals(packageName)) {
            visibility = View.VISIBLE;
        }
        else {
            visibility = View.GONE;
        }
        binding.packageName.setVisibility(visibility);
        final String platform = release.platform;
        String platformLabel;
        // Anything other than exactly "android", including null, is labelled IPA and colored blue.
        if (Intrinsics.areEqual(platform, "android")) {
            platformLabel = "APK";
        }
        else {
            platformLabel = "IPA";
        }
        binding.platform.setText(platformLabel);
        final GradientDrawable background = new GradientDrawable();
        // Converts a 6dp corner radius to pixels; for example, density 2.0 gives 12px.
        background.setCornerRadius(6.0f * binding.root.getContext().getResources().getDisplayMetrics().density);
        String color;
        if (Intrinsics.areEqual(platform, "android")) {
            color = "#34c759";
        }
        else {
            color = "#007aff";
        }
        background.setColor(Color.parseColor(color));
        binding.platform.setBackground(background);
        final long fileSize = release.fileSize;
        String size;
        // Uses binary units: 800 shows "800 B", 1536 shows "1.5 KB", and 3145728 shows "3.0 MB".
        // String.format uses the default locale, so the decimal separator may be a comma.
        if (fileSize < 1024L) {
            size = fileSize + " B";
        }
        else if (fileSize < 1048576L) {
            size = String.format("%.1f KB", fileSize / 1024.0);
        }
        else {
            size = String.format("%.1f MB", fileSize / 1048576.0);
        }
        // Produces text such as "v1.2 (12) · 1.5 KB · 3 downloads".
        final String versionInfo = "v" + release.versionName + " (" + release.versionCode + ") · " + size + " · " + release.downloadCount + " downloads";
        binding.details.setText(versionInfo);
        final StringBuilder sb = new StringBuilder();
        final String uploadedBy = release.uploadedBy;
        if (uploadedBy != null) {
            sb.append("by " + uploadedBy + " · ");
        }
        // show at most the first 16 characters of the timestamp
        final String createdAt = release.createdAt;
        // Math.min keeps this safe for strings shorter than 16 characters, which are shown whole.
        final CharSequence substring = createdAt.substring(0, Math.min(16, createdAt.length()));
        Intrinsics.checkNotNullExpressionValue(substring, "substring(...)");
        sb.append(substring);
        final String uploadInfo = sb.toString();
        Intrinsics.checkNotNullExpressionValue(uploadInfo, "toString(...)");
        binding.uploadInfo.setText(uploadInfo);
        binding.releaseId.setText("id: " + release.releaseId);
        final String notes = release.notes;
        // Blank notes, such as only spaces, hide the view just as null does.
        if (notes != null && !StringsKt.isBlank(notes)) {
            binding.notes.setText(notes);
            binding.notes.setVisibility(View.VISIBLE);
        }
        else {
            binding.notes.setVisibility(View.GONE);
        }
        // Runs after the other fields so the button's enabled state and label reflect current
        // progress.
        this.bindProgress(binding, release);
        // Each bind sets a new listener, so a recycled row never installs the release it showed
        // before.
        binding.installButton.setOnClickListener(new InstallClickListener(this, release));
    }

    public final void bindProgress(final ReleaseItemBinding releaseItemBinding, final Release release) {
        final Integer percent = (Integer)this.progressLookup.invoke(release.releaseId);
        int progress;
        if (percent != null) {
            releaseItemBinding.progressBar.setVisibility(View.VISIBLE);
            final int intValue = percent;
            // Clamps to the bar's 0 to 100 range; for example, -1 shows 0 and 150 shows 100.
            if (intValue < 0) {
                progress = 0;
            }
            else {
                progress = intValue;
                if (intValue > 100) {
                    progress = 100;
                }
            }
            releaseItemBinding.progressBar.setProgress(progress);
            // The button is disabled while a progress entry exists, which blocks repeat taps in
            // the UI as well.
            releaseItemBinding.installButton.setEnabled(false);
            // a negative value means the download is still being prepared
            String text;
            if (percent < 0) {
                text = "Preparing...";
            }
            else {
                text = "Downloading... " + percent + "%";
            }
            releaseItemBinding.installButton.setText(text);
        }
        else {
            // The idle state resets the bar to 0, so a recycled row never shows an old value.
            releaseItemBinding.progressBar.setVisibility(View.GONE);
            releaseItemBinding.progressBar.setProgress(0);
            releaseItemBinding.installButton.setEnabled(true);
            String text;
            if (Intrinsics.areEqual(release.platform, "android")) {
                text = "Install";
            }
            else {
                text = "Download";
            }
            releaseItemBinding.installButton.setText(text);
        }
    }

    public final void submitList(final List<Release> list, final Runnable runnable) {
        // The list is replaced asynchronously. getCurrentList may return the old list until the
        // diff is committed, after which the runnable runs.
        this.differ.submitList(list, runnable);
    }

    public final List<Release> getCurrentList() {
        return this.differ.getCurrentList();
    }

    /**
     * Rows are the same release when their ids match, and unchanged when every field is equal.
     */
    static final class ReleaseDiffCallback extends DiffUtil.ItemCallback<Release> {
        @Override
        public boolean areItemsTheSame(final Release oldItem, final Release newItem) {
            // Matching ids let the differ move or update a row instead of removing and re-adding
            // it.
            return oldItem.releaseId.equals(newItem.releaseId);
        }

        @Override
        public boolean areContentsTheSame(final Release oldItem, final Release newItem) {
            // All eleven fields take part, so a change in download count alone triggers a full
            // rebind of that row.
            return oldItem.equals(newItem);
        }
    }
}

/*
 * Holds one release record as an immutable value with field-by-field equality, hashing and a
 * readable string form. The list differ relies on equals to decide whether a row's contents
 * changed.
 */
package app.dist;

import kotlin.jvm.internal.Intrinsics;

public final class Release {
    /**
     * Identity key used across list diffs, the download job map and the progress map.
     */
    public final String releaseId;
    public final String packageName;
    /**
     * May be null; the adapter then shows packageName in its place.
     */
    public final String appName;
    public final String versionName;
    public final int versionCode;
    /**
     * Expected size in bytes. A cached APK counts as complete only when its length equals this
     * value and the value is above 0.
     */
    public final long fileSize;
    /**
     * Compared with "android"; any other value, including "ios", is treated as a non-installable
     * iOS build.
     */
    public final String platform;
    public final String uploadedBy;
    public final String createdAt;
    public final String notes;
    public final int downloadCount;

    /**
     * releaseId, packageName, versionName, platform and createdAt must be non-null because
     * hashCode dereferences them; appName, uploadedBy and notes may be null.
     */
    public Release(final String releaseId, final String packageName, final String appName, final String versionName, final int versionCode, final long fileSize, final String platform, final String uploadedBy, final String createdAt, final String notes, final int downloadCount) {
        this.releaseId = releaseId;
        this.packageName = packageName;
        this.appName = appName;
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.fileSize = fileSize;
        this.platform = platform;
        this.uploadedBy = uploadedBy;
        this.createdAt = createdAt;
        this.notes = notes;
        this.downloadCount = downloadCount;
    }

    @Override
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Release)) {
            return false;
        }
        final Release obj = (Release)o;
        if (!Intrinsics.areEqual(this.releaseId, obj.releaseId)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.packageName, obj.packageName)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.appName, obj.appName)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.platform, obj.platform)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.versionName, obj.versionName)) {
            return false;
        }
        if (this.versionCode != obj.versionCode) {
            return false;
        }
        if (this.fileSize != obj.fileSize) {
            return false;
        }
        if (!Intrinsics.areEqual(this.uploadedBy, obj.uploadedBy)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.createdAt, obj.createdAt)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.notes, obj.notes)) {
            return false;
        }
        return this.downloadCount == obj.downloadCount;
    }

    @Override
    public final int hashCode() {
        final int n = this.releaseId.hashCode() * 31;
        final int n2 = (this.packageName.hashCode() + n) * 31;
        final String appName = this.appName;
        final int n3 = (n2 + (appName == null ? 0 : appName.hashCode())) * 31;
        final int n4 = (this.versionName.hashCode() + n3) * 31;
        final int n5 = (Integer.hashCode(this.versionCode) + n4) * 31;
        final int n6 = (Long.hashCode(this.fileSize) + n5) * 31;
        final int n7 = (this.platform.hashCode() + n6) * 31;
        final String uploadedBy = this.uploadedBy;
        final int n8 = (n7 + (uploadedBy == null ? 0 : uploadedBy.hashCode())) * 31;
        final int n9 = (this.createdAt.hashCode() + n8) * 31;
        final String notes = this.notes;
        final int n10 = (n9 + (notes != null ? notes.hashCode() : 0)) * 31;
        return Integer.hashCode(this.downloadCount) + n10;
    }

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder("Release(id=");
        sb.append(releaseId);
        sb.append(", packageName=");
        sb.append(packageName);
        sb.append(", appName=");
        sb.append(appName);
        sb.append(", versionName=");
        sb.append(versionName);
        sb.append(", versionCode=");
        sb.append(versionCode);
        sb.append(", fileSize=");
        sb.append(fileSize);
        sb.append(", platform=");
        sb.append(platform);
        sb.append(", uploadedBy=");
        sb.append(uploadedBy);
        sb.append(", createdAt=");
        sb.append(createdAt);
        sb.append(", notes=");
        sb.append(notes);
        sb.append(", downloadCount=");
        sb.append(downloadCount);
        sb.append(")");
        return sb.toString();
    }
}

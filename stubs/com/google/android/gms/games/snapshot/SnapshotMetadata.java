// Stand-in for Google Play games' SnapshotMetadata.
package com.google.android.gms.games.snapshot;

/**
 * Real metadata also carries played time, progress and a cover image.
 */
public final class SnapshotMetadata {
    private final String mUniqueName;
    private final String mDescription;
    private final long mLastModifiedTimestamp;

    SnapshotMetadata(String uniqueName, String description, long lastModifiedTimestamp) {
        mUniqueName = uniqueName;
        mDescription = description;
        mLastModifiedTimestamp = lastModifiedTimestamp;
    }

    public String getUniqueName() {
        return mUniqueName;
    }

    public String getDescription() {
        return mDescription;
    }

    public long getLastModifiedTimestamp() {
        return mLastModifiedTimestamp;
    }
}

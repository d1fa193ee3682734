// Stand-in for Google Play games' Snapshot: an opened saved game, remembering the stored version it
// was opened from so that a commit over a newer version becomes a conflict.
package com.google.android.gms.games.snapshot;

public final class Snapshot {
    private final SnapshotMetadata mMetadata;
    private final SnapshotContents mContents;
    final int mBaseVersion;

    Snapshot(SnapshotMetadata metadata, byte[] bytes, int baseVersion) {
        mMetadata = metadata;
        mContents = new SnapshotContents(bytes);
        mBaseVersion = baseVersion;
    }

    public SnapshotMetadata getMetadata() {
        return mMetadata;
    }

    /** Null once the snapshot has been committed. */
    public SnapshotContents getSnapshotContents() {
        return mContents.isClosed() ? null : mContents;
    }

    SnapshotContents contents() {
        return mContents;
    }
}

// Stand-in for Google Play games' Snapshots: saved games of the local player kept on the device.
// A commit made over a version that changed since it was opened is kept as a conflict, which the
// next open reports (4004) until resolveConflict picks the snapshot to keep.
package com.google.android.gms.games.snapshot;

import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;

import java.util.UUID;

public final class Snapshots {
    static final int STATUS_OK = 0;
    static final int STATUS_SNAPSHOT_NOT_FOUND = 4000;
    static final int STATUS_SNAPSHOT_COMMIT_FAILED = 4003;
    static final int STATUS_SNAPSHOT_CONFLICT = 4004;
    static final int STATUS_SNAPSHOT_CONFLICT_MISSING = 4006;

    public interface OpenSnapshotResult extends Result {
        Snapshot getSnapshot();

        Snapshot getConflictingSnapshot();

        String getConflictId();
    }

    public interface CommitSnapshotResult extends Result {
        SnapshotMetadata getSnapshotMetadata();
    }

    private static final class Results implements OpenSnapshotResult, CommitSnapshotResult {
        final Status status;
        Snapshot snapshot, conflicting;
        String conflictId;
        SnapshotMetadata metadata;

        Results(int statusCode) {
            status = new Status(statusCode);
        }

        public Status getStatus() { return status; }
        public Snapshot getSnapshot() { return snapshot; }
        public Snapshot getConflictingSnapshot() { return conflicting; }
        public String getConflictId() { return conflictId; }
        public SnapshotMetadata getSnapshotMetadata() { return metadata; }
    }

    /**
     * The name is not checked here; the real call accepts only 1 to 100 characters from letters,
     * digits and - . _ ~.
     */
    public PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String fileName, boolean createIfNotFound) {
        synchronized (Snapshots.class) {
            SharedPreferences store = Games.store(client, "snapshots");
            String key = Games.Players.getCurrentPlayerId(client) + "/" + fileName;
            Results result;
            if (!store.contains(key + ".version") && !createIfNotFound) {
                result = new Results(STATUS_SNAPSHOT_NOT_FOUND);
            } else if (store.contains(key + ".cid")) {
                result = new Results(STATUS_SNAPSHOT_CONFLICT);
                result.snapshot = read(store, fileName, key, "");
                result.conflicting = read(store, fileName, key, "c");
                result.conflictId = store.getString(key + ".cid", null);
            } else {
                result = new Results(STATUS_OK);
                result.snapshot = read(store, fileName, key, "");
            }
            return new PendingResult<OpenSnapshotResult>(result);
        }
    }

    /**
     * Contents of any size are stored here; the real service limits them to what
     * Snapshots.getMaxDataSize reports.
     */
    public PendingResult<CommitSnapshotResult> commitAndClose(GoogleApiClient client, Snapshot snapshot, SnapshotMetadataChange change) {
        synchronized (Snapshots.class) {
            SharedPreferences store = Games.store(client, "snapshots");
            if (snapshot.contents().isClosed()) {
                return new PendingResult<CommitSnapshotResult>(new Results(STATUS_SNAPSHOT_COMMIT_FAILED));
            }
            String fileName = snapshot.getMetadata().getUniqueName();
            String key = Games.Players.getCurrentPlayerId(client) + "/" + fileName;
            String description = change.getDescription() != null ? change.getDescription() : snapshot.getMetadata().getDescription();
            byte[] bytes = bytesOf(snapshot);
            snapshot.contents().close();
            int version = store.getInt(key + ".version", 0);
            Results result = new Results(STATUS_OK);
            if (version == snapshot.mBaseVersion && !store.contains(key + ".cid")) {
                result.metadata = write(store, fileName, key, "", bytes, description).getMetadata();
                store.edit().putInt(key + ".version", version + 1).commit();
            } else {
                result.metadata = write(store, fileName, key, "c", bytes, description).getMetadata();
                store.edit().putString(key + ".cid", UUID.randomUUID().toString()).commit();
            }
            return new PendingResult<CommitSnapshotResult>(result);
        }
    }

    /** Closes the snapshot's contents without storing them. */
    public void discardAndClose(GoogleApiClient client, Snapshot snapshot) {
        snapshot.contents().close();
    }

    public PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient client, String conflictId, Snapshot snapshot) {
        synchronized (Snapshots.class) {
            SharedPreferences store = Games.store(client, "snapshots");
            String fileName = snapshot.getMetadata().getUniqueName();
            String key = Games.Players.getCurrentPlayerId(client) + "/" + fileName;
            if (conflictId == null || !conflictId.equals(store.getString(key + ".cid", null))) {
                return new PendingResult<OpenSnapshotResult>(new Results(STATUS_SNAPSHOT_CONFLICT_MISSING));
            }
            write(store, fileName, key, "", bytesOf(snapshot), snapshot.getMetadata().getDescription());
            store.edit().putInt(key + ".version", store.getInt(key + ".version", 0) + 1)
                    .remove(key + ".cid").remove(key + ".cdata").remove(key + ".ctime").remove(key + ".cdesc").commit();
            Results result = new Results(STATUS_OK);
            result.snapshot = read(store, fileName, key, "");
            return new PendingResult<OpenSnapshotResult>(result);
        }
    }

    private static byte[] bytesOf(Snapshot snapshot) {
        try {
            return snapshot.contents().readFully();
        } catch (java.io.IOException e) {
            return new byte[0];
        }
    }

    private static Snapshot read(SharedPreferences store, String fileName, String key, String slot) {
        byte[] bytes = Base64.decode(store.getString(key + "." + slot + "data", ""), Base64.NO_WRAP);
        SnapshotMetadata metadata = new SnapshotMetadata(fileName, store.getString(key + "." + slot + "desc", ""),
                store.getLong(key + "." + slot + "time", 0));
        return new Snapshot(metadata, bytes, store.getInt(key + ".version", 0));
    }

    private static Snapshot write(SharedPreferences store, String fileName, String key, String slot, byte[] bytes, String description) {
        // Each write gets a later timestamp than the last one, so "most recent" is always decidable.
        long time = Math.max(System.currentTimeMillis(), store.getLong("clock", 0) + 1);
        store.edit().putString(key + "." + slot + "data", Base64.encodeToString(bytes, Base64.NO_WRAP))
                .putString(key + "." + slot + "desc", description == null ? "" : description)
                .putLong(key + "." + slot + "time", time).putLong("clock", time).commit();
        return read(store, fileName, key, slot);
    }
}

// Stand-in for Google Play games' SnapshotContents: the bytes of an open snapshot.
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public final class SnapshotContents {
    private byte[] mBytes;
    private boolean mClosed;

    SnapshotContents(byte[] bytes) {
        mBytes = bytes;
    }

    public byte[] readFully() throws IOException {
        if (mClosed) {
            throw new IOException("Snapshot contents are closed");
        }
        return mBytes.clone();
    }

    public boolean writeBytes(byte[] content) {
        if (mClosed) {
            return false;
        }
        mBytes = content.clone();
        return true;
    }

    void close() {
        mClosed = true;
    }

    boolean isClosed() {
        return mClosed;
    }
}

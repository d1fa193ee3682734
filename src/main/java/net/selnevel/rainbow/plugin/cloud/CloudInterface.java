/*
 * Mirrors a list of string key/value pairs between the Unity game and one Google Play Games
 * saved-game snapshot. Unity fills the list through addPair, reads it back by index, and starts
 * loads with synchronize or saves with save. Each load or save runs as an AsyncTask that opens the
 * snapshot on a worker thread and waits on each Play Games call with a timeout. A load resolves
 * conflicts by keeping the newer snapshot, replaces the list with the Java-serialized list stored
 * there, and tells the PlugIns object through UnitySendMessage. Sign-in changes and Unity's
 * readiness arrive as separate calls, and a refresh happens once both are known; the static flags
 * and the list are shared by every task and caller.
 */
package net.selnevel.rainbow.plugin.cloud;

import android.os.AsyncTask;
import android.widget.Toast;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.selnevel.rainbow.plugin.DebugLogType;
import net.selnevel.rainbow.plugin.RainbowActivity;
import net.selnevel.rainbow.plugin.SLGlobal;

public final class CloudInterface {
    // External Data.

    // Max retries when resolving snapshot conflicts
    static final int MAX_SNAPSHOT_RESOLVE_RETRIES = 100;

    // Timeout constants
    final static int CLOUD_QUERY_TIMEOUT_SECS = 30;
    /**
     * Bounds each resolveConflict wait separately, so a load that keeps retrying can wait much
     * longer than 30 seconds in total; the waits block only the worker thread.
     */
    final static int CLOUD_RESOLVE_TIMEOUT_SECS = 30;
    /* appstate file no.*/ static final int APPSTATE_INDEX = 0;
    /**
     * Load and save both open this one name, so they always work on the same saved game.
     */
    private final static String SNAPSHOT_FILENAME = "Sonic_Dash_SaveGame_1";
    private final static String SNAPSHOT_DESCRIPTION = "SEGA";


    /**
     * Set by every sign-in notification and cleared only in UnityReadyForCloud, so a notification
     * that came before Unity was ready still triggers one refresh.
     */
    private static boolean googlePlayStateChanged = false;
    private static boolean unityReady = false;
    private static boolean currentlySignedIntoGPlay = false;
    /**
     * Becomes true when any fetch finishes, whether or not data loaded, and false after a refresh
     * while signed out; saves are refused while it is false.
     */
    private static boolean s_cloudConnected = false;

    /**
     * Set when a snapshot is opened for reading, or when Unity calls markEverLoadedFromSnapshot.
     */
    private static boolean s_hasEverLoadedSnapshot = false;
    // Key/value pairs
    private static List<AbstractMap.SimpleEntry<String,String>> s_map = new ArrayList<AbstractMap.SimpleEntry<String, String>>();

    /**
     * Only labels the success log in onFetchComplete; FromAppState is picked only when no snapshot
     * data was read, which is also when success is false.
     */
    private enum LoadedDataSource {
        FromSnapshot,
        FromAppState
    }

    public static boolean isCloudConnected() {
        return s_cloudConnected;
    }

    /**
     * Clear cloud information
     */
    // Clear Local Map
    public static void clearCloudData() {
        SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "*** Clear Cloud Data - Mapping cleared.");
        // Empties the current list in place; a later load replaces the list object entirely.
        s_map.clear();
    }

    // Add local pair
    public static void addPair(String key, String value) {
        // Appends without looking for an existing key, so adding one key twice stores two entries
        // and both are serialized on save.
        s_map.add(new AbstractMap.SimpleEntry<String,String>(key, value));
    }

    // Load
    public static void synchronize() {
        SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "*** synchronize");
        // Starts a load without checking sign-in, unlike refreshCloudState.
        fetchCloudData();
    }

    // Save
    public static void save() {
        SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "*** save");
        saveCloudData();
    }

    // Mark ever been to snapshot.
    public static void markEverLoadedFromSnapshot()
    {
        SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "mark ever loaded from snapshot");
        s_hasEverLoadedSnapshot = true;
    }

    // HashMap Size
    public static int getHashmapSize()
    {
        SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "getHashmapSize = " + s_map.size());
        return s_map.size();
    }

    /**
     * Index must be in 0..getHashmapSize()-1; any other value throws IndexOutOfBoundsException.
     */
    public static String getHashmapKey(int index)
    {
        return s_map.get(index).getKey();
    }

    public static String getHashmapValue(int index)
    {
        return s_map.get(index).getValue();
    }


    /**
     * Called when the sign-in state has changed.
     * */
    // Only refresh if unity has loaded
    public static void GPNotifySignIn(boolean signedInOK) {
        // Recorded even when Unity is not ready; when Unity is ready, the refresh runs at once and
        // the flag stays set.
        googlePlayStateChanged = true;
        currentlySignedIntoGPlay = signedInOK;

        SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "*** GPNotifySignIn called");

        if (unityReady) {
            SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "Unity ready, refreshing cloud data now");
            refreshCloudState();
        } else {
            SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "Unity NOT ready, cloud data will not be refreshed at this time");
        }
    }

    /**
     * Unity tells us when it's ready for cloud.
     */
    public static void UnityReadyForCloud()
    {
        SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "*** UnityReadyForCloud called");
        unityReady = true;

        // Example: sign-in arrives first while Unity is not ready, so only the flags change; this
        // call then sees the flag, clears it and refreshes once.
        if (googlePlayStateChanged) {
            SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "Google play state changed is true, refreshing cloud data now");
            googlePlayStateChanged = false;
            refreshCloudState();
        } else {
            SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "Google play state changed is false, cloud data will not be refreshed at this time");
        }
    }

    /**
     * Musn't be called unless Unity is ready for cloud.
     */
    private static void refreshCloudState() {

        SLGlobal.DebugLog(DebugLogType.Log_SaveGame, ">> refreshCloudState called.");

        // Signed in: a fetch, whose completion marks the cloud connected. Signed out: disconnected
        // at once, so later saves are refused.
        if (currentlySignedIntoGPlay) {
            fetchCloudData();
        } else {
            s_cloudConnected = false;
            SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "Cloud disconnected.");
        }
    }

    /**
     * Fetch cloud data and inform unity of result.
     */
    private static void fetchCloudData() {
        SLGlobal.DebugLog(DebugLogType.Log_SaveGame, ">> fetchCloudData called.");
        // Returns at once; the outcome reaches Unity from onPostExecute on the UI thread. A fetch
        // started while another snapshot task is running is cancelled in onPreExecute and never
        // reports back.
        new GetBestCloudData_Async().execute();
    }

    /**
     * Saves cloud data to the snapshot asynchronously.
     */
    private static void saveCloudData() {
        SLGlobal.DebugLog(DebugLogType.Log_SaveGame, ">> saveCloudData called.");
        // Nothing is sent to Unity when the save finishes; the commit outcome only appears in the
        // log.
        new OpenAndSaveToSnapshot_Async().execute();
    }

    private static void onFetchComplete(boolean loadedSuccessfully, LoadedDataSource sourceIfSuccessful) {
        SLGlobal.DebugLog(DebugLogType.Log_SaveGame, ">> onFetchComplete called.");

        // Tell unity.
        if (loadedSuccessfully) {
            SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "onFetchComplete: SUCCESS! (source=" + sourceIfSuccessful.toString() + ").");
            SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "### Informing Unity! ###");

            // Unity is told only on success; a failed fetch sends nothing, though the cloud still
            // counts as connected below.
            UnityPlayer.UnitySendMessage("PlugIns", "EventCompletedGoogleSync", "");
        } else {
            SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "onFetchComplete: NO CLOUD DATA FOUND (first run, or error).");
        }
        // Set even when nothing loaded, so a first run with an empty snapshot still allows saving
        // afterwards.
        s_cloudConnected = true;
        SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "Cloud connected.");
    }

    // Loads data from the snapshot, retrying if conflict resolution fails
    private static boolean tryLoadDataFromSnapshot(Snapshots.OpenSnapshotResult openSnapshotResult, int numTries)
    {
        // Used as-is for status 0; replaced by the resolved snapshot after a successful conflict
        // resolution.
        Snapshot snapshotToRead = openSnapshotResult.getSnapshot();
        SLGlobal.DebugLog(DebugLogType.Log_SaveGame, ">> tryLoadDataFromSnapshot called.");

        boolean haveWeSnapshot = false;

        int openSnapshotResultCode = openSnapshotResult.getStatus().getStatusCode();
        // Handle conflict.
        switch(openSnapshotResultCode) {

            case 0: // status OK
                SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "Snapshot stored for later use.");
                haveWeSnapshot = true;
                break;

            case 4002: // snapshot contents unavailable
                haveWeSnapshot = false;
                break;

            case 4004: // snapshot conflict
                numTries++;
                SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "Savegame Conflict. Keeping the most recently saved.");
                Snapshot conflictingSnapshot = openSnapshotResult.getConflictingSnapshot();
                Snapshot snapshotToKeep   = openSnapshotResult.getSnapshot();

                // Keeps whichever side was modified later; on a tie the opened snapshot is kept.
                // Example: opened at 1000, conflicting at 2000, so the conflicting one is passed
                // to resolveConflict.
                if(snapshotToKeep.getMetadata().getLastModifiedTimestamp() < conflictingSnapshot.getMetadata().getLastModifiedTimestamp()) {
                    snapshotToKeep = conflictingSnapshot;
                }

                SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "Attempting Resolve:");
                PendingResult<Snapshots.OpenSnapshotResult> pendingresult = Games.Snapshots.resolveConflict(RainbowActivity.s_saveGameClient, openSnapshotResult.getConflictId(), snapshotToKeep);

                Snapshots.OpenSnapshotResult result = pendingresult.await(CLOUD_RESOLVE_TIMEOUT_SECS, TimeUnit.SECONDS);
                int resolveResultCode = result.getStatus().getStatusCode();

                if(resolveResultCode == 0) {

                    SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "Conflicts successfully resolved!");
                    snapshotToRead = result.getSnapshot();

                    haveWeSnapshot = true;
                } else {

                    // Re-attempt to resolve all the conflicts
                    if(numTries < MAX_SNAPSHOT_RESOLVE_RETRIES) {
                        // The resolve result is handled like a fresh open: status 0 reads it,
                        // another 4004 resolves again, and any other code falls to default and
                        // returns false without the toast.
                        return tryLoadDataFromSnapshot(result, numTries);
                    } else {
                        final String toastText = "Could not resolve snapshot conflicts";
                        SLGlobal.DebugLog(DebugLogType.Log_SaveGame, toastText);
                        // This runs on the background task, so the toast is shown from the UI thread.
                        RainbowActivity.s_activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(RainbowActivity.s_appContext, toastText, Toast.LENGTH_LONG).show();
                            }
                        });
                        haveWeSnapshot = false;
                    }
                }
                break;

            default:
                haveWeSnapshot = false;
                break;

        }


        // Having a snapshot is not enough; only a read that deserializes a list counts as success.
        boolean successfulRead = false;
        if(haveWeSnapshot) {
            SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "continueWithLoad reached.");

            s_hasEverLoadedSnapshot = true;
            // Unity gets this message before the contents are read, so it arrives even when
            // deserializing then fails.
            UnityPlayer.UnitySendMessage("PlugIns", "EventHasLoadedFromSnapshot", "");

            successfulRead = loadDataFromOpenSnapshot(snapshotToRead);
            // Nothing is written back, so the snapshot read is closed unchanged.
            Games.Snapshots.discardAndClose(RainbowActivity.s_saveGameClient, snapshotToRead);
        }

        // Return our loaded data.
        return successfulRead;
    }

    /**
     * Replaces s_map with the list deserialized from the snapshot bytes and returns true only
     * then; on any failure s_map keeps its old contents. A newly created snapshot holds no bytes,
     * so the ObjectInputStream constructor throws EOFException, the IOException handler logs it,
     * and the result is false.
     */
    private static boolean loadDataFromOpenSnapshot(Snapshot openSnapshot)
    {
        boolean bSuccess = false;
        SLGlobal.DebugLog(DebugLogType.Log_SaveGame, ">> loadDataFromOpenSnapshot called.");
        SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "Will try to read bytes from the snapshot...");
        try {
            SnapshotContents snapshotContents = openSnapshot.getSnapshotContents();
            if(snapshotContents == null) {
                SLGlobal.DebugLog(DebugLogType.Log_SaveGame,
                        "Snapshot contents were null. Was this snapshot just opened? Has it already been comitted?");
            } else {
                byte[] readBytes = snapshotContents.readFully();
                ByteArrayInputStream bs = new ByteArrayInputStream(readBytes);
                ObjectInputStream in = new ObjectInputStream(bs);
                try {
                    // An object that is not a List throws ClassCastException and is logged below;
                    // the types of a List's elements are not checked.
                    s_map = (List)in.readObject();
                    SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "s_map size is now: " + s_map.size() );
                    bSuccess = true;
                } catch (Exception ex) {
                    SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "Error converting the read bytes to a map: " + ex.getMessage());
                }

                in.close();
                bs.close();
            }
        } catch (IOException ex) {
            SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "Error while reading Snapshot: " + ex.getMessage());
            bSuccess = false;
        }

        return bSuccess;
    }

    /**
     * Opens the named snapshot, creating it when absent (third argument true), and waits up to
     * CLOUD_QUERY_TIMEOUT_SECS. Returns null only when open or await throws; a timeout or a
     * conflict comes back as a result with a non-success status.
     */
    private static Snapshots.OpenSnapshotResult OpenSnapshot()
    {
        SLGlobal.DebugLog(DebugLogType.Log_SaveGame, ">> OpenSnapshotResult called.");

        // Open the Snapshot
        Snapshots.OpenSnapshotResult openSnapshotResult = null;

        try {
            // Open the saved game using its name.
            SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "Opening snapshot '" + SNAPSHOT_FILENAME + "'...");
            openSnapshotResult = Games.Snapshots.open(RainbowActivity.s_saveGameClient, SNAPSHOT_FILENAME, true).await(CLOUD_QUERY_TIMEOUT_SECS, TimeUnit.SECONDS);
        }  catch (Exception te) {
            SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "Snapshot open EXCEPTION: " + te.getMessage());
        }

        return openSnapshotResult;
    }

    /**
     * Loads cloud data.
     */
    static class GetBestCloudData_Async extends SnapshotOpenerTask {

        /**
         * Written on the worker thread in doInBackground and read on the UI thread in
         * onPostExecute to choose the source label.
         */
        boolean gotDataFromSnapshot = false;

        @Override
        protected Boolean doInBackground(Void... arg0) {
            gotDataFromSnapshot = false;
            SLGlobal.DebugLog(DebugLogType.Log_SaveGame, ">> GetBestCloudData_Async called");

            try {

                // Open the Snapshot
                Snapshots.OpenSnapshotResult openSnapshotResult;
                openSnapshotResult = OpenSnapshot();

                // Null means the open threw, which OpenSnapshot has already logged.
                if(openSnapshotResult == null) {
                    return false;
                }

                com.google.android.gms.common.api.Status openSnapshotStatus = openSnapshotResult.getStatus(); // Hopefully we never get null here, but who really knows.
                if(openSnapshotStatus != null) {

                    // A clean open and a conflict both go to tryLoadDataFromSnapshot, whose switch
                    // handles codes 0 and 4004; any other failed open leaves gotDataFromSnapshot
                    // false.
                    if(openSnapshotStatus.isSuccess()) {
                        SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "GP Snapshot loaded successfully...");
                        gotDataFromSnapshot = tryLoadDataFromSnapshot(openSnapshotResult, 0);
                    } else {
                        SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "Error while opening Snapshot: " + openSnapshotResult.getStatus().getStatusCode());

                        // 4004: snapshot conflict
                        if(openSnapshotResult.getStatus().getStatusCode() == 4004) {
                            SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "Conflict detected - Attempting to load and resolve conflict");
                            gotDataFromSnapshot = tryLoadDataFromSnapshot(openSnapshotResult, 0);
                        }
                    }
                }

                if(gotDataFromSnapshot) {
                    SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "GP Savegame Data loaded from Snapshot OK.");
                }

                return gotDataFromSnapshot;
            }  catch (Exception failedToOpenSnapshot) {
                // Failed to open Snapshot
                SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "Exception Loading Savegame Data from Snapshot");
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // super runs first and clears sSnapshotOpen, so another snapshot task may start before
            // Unity is told.
            onFetchComplete(success, gotDataFromSnapshot ? LoadedDataSource.FromSnapshot : LoadedDataSource.FromAppState);
        }
    }

    /**
     * Writes the whole pair list to the snapshot as one Java-serialized object, but only when the
     * cloud is connected, the list has entries and the snapshot opens without a conflict.
     */
    private static class OpenAndSaveToSnapshot_Async extends SnapshotOpenerTask {

        @Override
        protected Boolean doInBackground(Void... arg0) {

            SLGlobal.DebugLog(DebugLogType.Log_SaveGame, ">> OpenAndSaveToSnapshot_Async called");

            SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "Beginning Save to Snapshot...");

            if (!s_cloudConnected) {
                SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "Save aborted: cloud disconnected.");
                return false;
            }

            // An empty list is never written, so clearing the list cannot wipe the cloud copy.
            if (s_map.isEmpty()) {
                SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "Save aborted: local map empty.");
                return false;
            }

            Snapshots.OpenSnapshotResult openResult = OpenSnapshot();
            // A conflict is resolved by the next load, never by writing over it here.
            if (openResult == null || !openResult.getStatus().isSuccess()) {
                SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "Save aborted: failed to open snapshot.");
                return false;
            }

            try {
                SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "Snapshot opened. Trying to write to it...");

                // Adding map data.
                ByteArrayOutputStream bs = new ByteArrayOutputStream();
                ObjectOutputStream out = new ObjectOutputStream(bs);

                // Serializes the list as stored, duplicate keys included, in the form
                // loadDataFromOpenSnapshot reads back.
                out.writeObject(s_map);

                byte[] mapsave = bs.toByteArray();

                // Set the data payload for the snapshot
                openResult.getSnapshot().getSnapshotContents().writeBytes(mapsave);

                // Save the snapshot.
                SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder().setDescription(SNAPSHOT_DESCRIPTION).build();
                SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "Attempting to Commit to snapshot: " + " " + s_map.size() + " pair entries.");
                // Commits the bytes and closes the snapshot in one call; the wait blocks only the
                // worker thread.
                PendingResult<Snapshots.CommitSnapshotResult> pendingresult = Games.Snapshots.commitAndClose(RainbowActivity.s_saveGameClient, openResult.getSnapshot(), metadataChange);
                Snapshots.CommitSnapshotResult commitResult = pendingresult.await(CLOUD_QUERY_TIMEOUT_SECS, TimeUnit.SECONDS);

                boolean bSuccess = commitResult.getStatus().isSuccess();
                if (bSuccess) {
                    SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "Save SUCCESS, Commit finished. " + s_map.size() + " pair entries.");
                } else {
                    SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "Save FAILED, Commit failed. " + s_map.size() + " pair entries.");
                }

                out.close();
                bs.close();
                return bSuccess;
            } catch (Exception ex) {
                // Commit error while either getting data or committing.
                SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "Save: Failed to convert cloud data - " + ex.getMessage());
            }
            // Reached only when serializing, writing or committing throws.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The base class clears sSnapshotOpen; the save result is not used anywhere else.
            super.onPostExecute(success);
        }

    }

    /**
     * Guards load and save tasks with one shared flag, so a task started while another is open is
     * cancelled before doInBackground runs.
     */
    private static abstract class SnapshotOpenerTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Shared by both subclasses because a static field belongs to the base class; true from a
         * task's onPreExecute until its onPostExecute.
         */
        static boolean sSnapshotOpen = false;

        @Override
        protected void onPreExecute() {
            SLGlobal.DebugLog(DebugLogType.Log_SaveGame, ">> SnapshotOpenerTask called.");
            if (sSnapshotOpen) {
                SLGlobal.DebugLog(DebugLogType.Log_SaveGame, "- Aborting snapshot open: a snapshot opener is already running.");
                // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so this task
                // never clears the flag held by the running one.
                this.cancel(true);
            } else {
                sSnapshotOpen = true;
            }
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Runs before the subclass's own completion work, since both subclasses call super
            // first.
            sSnapshotOpen = false;
            super.onPostExecute(success);
        }
    }

}

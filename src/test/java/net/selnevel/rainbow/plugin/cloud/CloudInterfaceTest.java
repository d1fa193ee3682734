/*
 * Drives the cloud save layer through sign-in, the Unity-ready call, saving pairs and
 * synchronizing, then reads the loaded pairs back by index. Each case checks those pairs and the
 * events sent to Unity's PlugIns object: a round trip, saves after sign-out, and a conflict
 * between two writers that is settled for the latest save.
 */
package net.selnevel.rainbow.plugin.cloud;

import static org.junit.Assert.*;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

import net.selnevel.rainbow.plugin.RainbowActivity;
import net.selnevel.rainbow.plugin.RainbowTestBase;
import net.selnevel.rainbow.plugin.social.SLSocialInterface;

import org.junit.Test;

public class CloudInterfaceTest extends RainbowTestBase {

    /**
     * Sign-in completes in a callback posted to the main looper, so idle() follows each step
     * before the connection is checked.
     */
    void signInAndReady() {
        SLSocialInterface.RequestGooglePlusAccess();
        idle();
        CloudInterface.UnityReadyForCloud();
        idle();
        assertTrue(CloudInterface.isCloudConnected());
    }

    /**
     * Joins the loaded pairs in index order, e.g. coins=120;level=7;, so a whole load is compared
     * as one string.
     */
    String pairs() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < CloudInterface.getHashmapSize(); i++) {
            s.append(CloudInterface.getHashmapKey(i)).append('=').append(CloudInterface.getHashmapValue(i)).append(';');
        }
        return s.toString();
    }

    /**
     * Takes alternating keys and values, so it needs an even count: (coins, 120, level, 7) adds
     * two pairs before the save.
     */
    void saveOnly(String... keyValues) {
        CloudInterface.clearCloudData();
        for (int i = 0; i < keyValues.length; i += 2) {
            CloudInterface.addPair(keyValues[i], keyValues[i + 1]);
        }
        CloudInterface.save();
        idle();
    }

    @Test
    public void saveSynchronizeAndReadBack() {
        signInAndReady();
        // A first sync with nothing saved yet tells Unity nothing
        CloudInterface.synchronize();
        idle();
        assertTrue(unity("PlugIns", "EventCompletedGoogleSync").isEmpty());

        saveOnly("coins", "120", "level", "7");
        saveOnly(); // an empty map is not saved
        UnityPlayer.messages.clear();
        CloudInterface.synchronize();
        idle();
        assertEquals("coins=120;level=7;", pairs());
        assertEquals(1, unity("PlugIns", "EventHasLoadedFromSnapshot").size());
        assertEquals(1, unity("PlugIns", "EventCompletedGoogleSync").size());
    }

    @Test
    public void signOutDisconnectsCloud() {
        signInAndReady();
        saveOnly("coins", "5");
        SLSocialInterface.GooglePlayLogout();
        assertFalse(CloudInterface.isCloudConnected());
        saveOnly("coins", "99"); // aborted while disconnected

        signInAndReady(); // signing in again refreshes at once, Unity being ready
        // Only the save made before sign-out comes back, so the aborted one never reached storage.
        assertEquals("coins=5;", pairs());
    }

    @Test
    public void conflictKeepsTheMostRecentSave() throws Exception {
        signInAndReady();
        saveOnly("coins", "1");
        // Another device opens the save, then this one saves, then the other commits: a conflict
        GoogleApiClient client = RainbowActivity.s_saveGameClient;
        // The other writer's snapshot remembers the version stored when it opened, and the coins=2
        // save then moves past that version.
        Snapshot other = Games.Snapshots.open(client, "Sonic_Dash_SaveGame_1", true).await().getSnapshot();
        saveOnly("coins", "2");
        List<AbstractMap.SimpleEntry<String, String>> map = new ArrayList<>();
        map.add(new AbstractMap.SimpleEntry<>("coins", "3"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The payload is a serialized list of string entries, the form the load is expected to
        // read.
        new ObjectOutputStream(bytes).writeObject(map);
        other.getSnapshotContents().writeBytes(bytes.toByteArray());
        Games.Snapshots.commitAndClose(client, other, new SnapshotMetadataChange.Builder().build());
        // 4004 is the conflict status of Snapshots, so the stale commit went to the conflict slot.
        assertEquals(4004, Games.Snapshots.open(client, "Sonic_Dash_SaveGame_1", true).await().getStatus().getStatusCode());

        CloudInterface.clearCloudData();
        CloudInterface.synchronize();
        idle();
        // coins=3 wins because the conflicting commit was written last, and each write gets a
        // later timestamp.
        assertEquals("coins=3;", pairs());
        assertEquals(0, Games.Snapshots.open(client, "Sonic_Dash_SaveGame_1", true).await().getStatus().getStatusCode());
    }
}

/*
 * Drives SLPermissionsManager's requests through Robolectric's permission flow and checks the
 * callbacks it sends to the Unity object OBJ. answer takes the request intent the activity started
 * and returns a result carrying the given grant codes, matched in order to the requested
 * permission names. Results come back as code:result pairs, each followed by a comma, where 0 is
 * granted and -1 denied. The last argument to a request decides whether the retry and app-settings
 * callbacks may follow a denial.
 */
package net.selnevel.rainbow.plugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class SLPermissionsManagerTest extends RainbowTestBase {
    static final String OBJ = "SLAndroidPermissionsManager";

    /** Answers the system's permission dialog that the request opened. */
    void answer(int... grants) {
        // idle lets the pending request start before it is read.
        idle();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.intent.getAction());
        Intent result = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, grants);
        // The result is delivered for the same intent, so the waiting request matches it; idle
        // again lets the callbacks go out.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        idle();
    }

    @Test
    public void grantedAtOnce() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        SLPermissionsManager.RequestPermission(activity, 1, false);
        // A permission already held is answered at once with 1:0, and no system dialog is started.
        assertEquals("[1:0,]", unity(OBJ, "PermissionRequestCallbackFromNative").toString());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(SLPermissionsManager.IsPermissionGranted(activity, 1));
        assertFalse(SLPermissionsManager.IsPermissionGranted(activity, 5));
        // Unknown code, or no activity: nothing is asked and nothing sent
        assertFalse(SLPermissionsManager.IsPermissionGranted(activity, 42));
        SLPermissionsManager.RequestPermissions(null, new int[] {1}, false);
        // The count is still the one callback from before.
        assertEquals(1, unity(OBJ, "PermissionRequestCallbackFromNative").size());
    }

    @Test
    public void deniedWithoutDialog() {
        SLPermissionsManager.RequestPermission(activity, 5, false);
        // A denial with no rationale and false as the last argument sends only the result
        // callback.
        answer(PackageManager.PERMISSION_DENIED);
        assertEquals("[5:-1,]", unity(OBJ, "PermissionRequestCallbackFromNative").toString());
        assertTrue(unity(OBJ, "DialogRetryRequestCallbackFromNative").isEmpty());
        assertTrue(unity(OBJ, "DialogAppSettingsRequestCallbackFromNative").isEmpty());
        // The fragment is gone: a new start asks nothing
        activity.getFragmentManager().executePendingTransactions();
        assertTrue(activity.getFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void requestOutlivesRecreation() {
        // A controller is kept so the same activity can be recreated; it replaces the activity
        // launched by the base class.
        ActivityController<RainbowActivity> controller = Robolectric.buildActivity(RainbowActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        activity = controller.get();
        SLPermissionsManager.RequestPermission(activity, 5, true);
        idle();
        // The screen turns while the system asks: the recreated request is answered as it was made
        activity = controller.recreate().get();
        answer(PackageManager.PERMISSION_DENIED);
        // With true, a denial without rationale adds the app-settings callback for code 5.
        assertEquals("[5]", unity(OBJ, "DialogAppSettingsRequestCallbackFromNative").toString());
        assertEquals("[5:-1,]", unity(OBJ, "PermissionRequestCallbackFromNative").toString());
        activity.getFragmentManager().executePendingTransactions();
        assertTrue(activity.getFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void dialogRetryAndAppSettings() {
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        // Several permissions always go to the system, even one already held
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Code 1 is already held, 5 has a rationale and 9 has none; the results come back in
        // request order, with a retry callback for 5 and an app-settings callback for 9.
        SLPermissionsManager.RequestPermissions(activity, new int[] {1, 5, 9}, true);
        answer(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED);
        assertEquals("[5]", unity(OBJ, "DialogRetryRequestCallbackFromNative").toString());
        assertEquals("[9]", unity(OBJ, "DialogAppSettingsRequestCallbackFromNative").toString());
        assertEquals("[1:0,5:-1,9:-1,]", unity(OBJ, "PermissionRequestCallbackFromNative").toString());

        SLPermissionsManager.OpenPermissionSettings();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // OpenPermissionSettings opens this app's details page, using a package: URI.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.pelritec.oddbods", settings.getDataString());
    }
}

/*
 * Checks SLGlobal's static helpers against Robolectric's shadows of platform services: locale and
 * device queries, logging by build type, URL handling and in-game web views, the advertising ID,
 * storage paths, push sound, minimizing, the clipboard, and push registration with a local
 * GameServer. Each test runs on the RainbowActivity launched by RainbowTestBase. Tests needing
 * another intent or screen configuration call launch again. Activity starts made by SLGlobal are
 * read from RainbowActivity.s_activity.
 */
package net.selnevel.rainbow.plugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import gameserver.GameServer;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import net.selnevel.rainbow.plugin.push.PnoteUtil;
import net.selnevel.rainbow.plugin.social.SLSocialInterface;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

public class SLGlobalTest extends RainbowTestBase {

    /** Sets the manifest's build type setting. */
    static void setBuildType(String name) throws Exception {
        // Writes straight into the shadow package manager's application metadata, which lets the
        // logging test change the build type mid-test without relaunching.
        Context app = RuntimeEnvironment.getApplication();
        Bundle metaData = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        metaData.putString(BuildInfo.BUILD_TYPE_KEY, name);
    }

    @Test
    public void deviceAndLocale() {
        Locale.setDefault(Locale.KOREA);
        assertEquals(4, SLGlobal.GetCurrentLocale());
        assertEquals("KOR", SLGlobal.GetISOLocale_ThreeDigit());
        Locale.setDefault(new Locale("ja"));
        assertEquals(3, SLGlobal.GetCurrentLocale());
        Locale.setDefault(Locale.UK);
        assertEquals(0, SLGlobal.GetCurrentLocale());
        // No three-letter code, or no country at all: ""
        Locale.setDefault(new Locale("en", "XK"));
        assertEquals("", SLGlobal.GetISOLocale_ThreeDigit());
        Locale.setDefault(Locale.ENGLISH);
        assertEquals("", SLGlobal.GetISOLocale_ThreeDigit());

        assertTrue(SLGlobal.IsConnected());
        // Clearing the shadow's active network info is enough to make IsConnected false.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(SLGlobal.IsConnected());

        assertTrue(SLGlobal.IsDevicePortrait());
        assertFalse(SLGlobal.IsTablet());
        assertFalse(SLGlobal.IsRotationLocked());
        // IsRotationLocked follows the system accelerometer-rotation setting, where 0 turns
        // auto-rotation off.
        Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        assertTrue(SLGlobal.IsRotationLocked());

        // The permission is granted first, since reading the device ID on Android needs
        // READ_PHONE_STATE.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        assertEquals("356938035643809", SLGlobal.GetDeviceIMEI());

        // New qualifiers give a 900x1400dp landscape screen; after relaunch that configuration
        // counts as a tablet and not portrait.
        RuntimeEnvironment.setQualifiers("w900dp-h1400dp-land");
        launch(new Intent(Intent.ACTION_MAIN));
        assertTrue(SLGlobal.IsTablet());
        assertFalse(SLGlobal.IsDevicePortrait());
    }

    @Test
    public void loggingFollowsBuildType() throws Exception {
        // Clearing the log lets the get(0) lookups see only this test's entries.
        ShadowLog.clear();
        SLGlobal.LogToUnityDebugMenu("menu");
        SLGlobal.DebugLog(DebugLogType.Log_Social, "signed in", true);
        SLGlobal.LogFromUnityToLogCat("from unity");
        // DebugLog with true also forwards to the debug menu, prefixed by the log type's name.
        assertEquals("[menu, Log_Social: signed in]", unity("NativeLogReceiver", "NativeLogToDebugMenu").toString());
        assertEquals("signed in", ShadowLog.getLogsForTag("Log_Social").get(0).msg);
        assertEquals("from unity", ShadowLog.getLogsForTag("Log_Unity").get(0).msg);

        // Each name here, including one that matches no build, turns debug off; neither the menu
        // nor logcat then gets "hidden", so the menu count stays at the 2 from before.
        for (String quiet : new String[] {"FinalRelease", "Distribution", "NoSuchBuild"}) {
            setBuildType(quiet);
            SLGlobal.LogToUnityDebugMenu("hidden");
            SLGlobal.DebugLog(DebugLogType.Log_General, "hidden", true);
            assertFalse(SLGlobal.isDEBUG());
        }
        assertEquals(2, unity("NativeLogReceiver", "NativeLogToDebugMenu").size());
        assertTrue(ShadowLog.getLogsForTag("Log_General").stream().noneMatch(l -> l.msg.equals("hidden")));
    }

    @Test
    public void urls() {
        assertEquals("", SLGlobal.GetStoredURL());
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("oddbods://open/Bubbles%20Race")));
        // The stored URL comes back decoded once, and reading it clears it, so the second read
        // gives "".
        assertEquals("oddbods://open/Bubbles Race", SLGlobal.GetStoredURL());
        assertEquals("", SLGlobal.GetStoredURL());

        SLGlobal.OpenURL("https://example.com/news");
        // OpenURL starts a VIEW intent from the current activity and sets
        // ApplicationLifecycle.s_activityLaunched.
        Intent opened = shadowOf(RainbowActivity.s_activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/news", opened.getDataString());
        assertTrue(ApplicationLifecycle.s_activityLaunched);
        SLGlobal.OpenURL(null); // only logged
        assertNull(shadowOf(RainbowActivity.s_activity).getNextStartedActivity());

        SLGlobal.OpenURLInGameWebView("https://example.com/a");
        SLGlobal.OpenURLInGameWebView("https://example.com/b");
        // Web views are added on the main looper, hence idle; the content view's last child is the
        // newest one, showing the second URL.
        idle();
        ViewGroup content = RainbowActivity.s_activity.findViewById(android.R.id.content);
        WebView web = (WebView) content.getChildAt(content.getChildCount() - 1);
        assertEquals("https://example.com/b", shadowOf(web).getLastLoadedUrl());
        // Back press removes that web view from its parent.
        RainbowActivity.s_activity.onBackPressed();
        assertNull(web.getParent());
    }

    @Test
    public void advertisingIdKeptAcrossLaunches() {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "android-7f3a");
        // With no advertising ID set, restoring falls back to ANDROID_ID and sets ADVERTISING_LAT
        // to true.
        SLGlobal.RestoreAdvertisingID();
        assertTrue(SLGlobal.DeviceIdReady());
        assertEquals("android-7f3a", SLGlobal.GetDeviceID());
        assertTrue(SLGlobal.ADVERTISING_LAT);

        SLGlobal.SetAdvertisingID("ad-42", false);
        launch(new Intent(Intent.ACTION_MAIN));
        // ADVERTISING_LAT is forced back to true, so the false seen after RestoreAdvertisingID
        // must come from what SetAdvertisingID kept across the relaunch.
        SLGlobal.ADVERTISING_LAT = true;
        SLGlobal.RestoreAdvertisingID();
        assertEquals("ad-42", SLGlobal.GetDeviceID());
        assertFalse(SLGlobal.ADVERTISING_LAT);
    }

    @Test
    public void storageAndWallpaper() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String wallpaperDir = SLGlobal.FindWallpaperSaveDir();
        assertEquals(Environment.getExternalStorageDirectory().getPath() + "/Oddbods/", wallpaperDir);
        assertTrue(new File(wallpaperDir).isDirectory());
        assertEquals(activity.getExternalFilesDir(null).getPath(), SLGlobal.GetExternalStoragePath());
        assertEquals(activity.getFilesDir().getPath(), SLGlobal.GetInternalStoragePath());

        // Once unmounted, the wallpaper folder moves under internal files and the external path
        // becomes null.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertEquals(activity.getFilesDir().getPath() + "/Oddbods/", SLGlobal.FindWallpaperSaveDir());
        assertNull(SLGlobal.GetExternalStoragePath());

        SLGlobal.UpdateWallpaperMedia(wallpaperDir + "wall1.png");
        // A null path is skipped, so only one path reaches the media scanner.
        SLGlobal.UpdateWallpaperMedia(null);
        assertEquals("[" + wallpaperDir + "wall1.png]", ShadowMediaScannerConnection.getSavedPaths().toString());
    }

    @Test
    public void pushSoundMinimizeClipboard() {
        SLGlobal.SetPushSoundTestValue(true);
        // The flag is kept in shared preferences named after the package; each read's default is
        // the opposite of the expected value, so a missing key fails.
        assertTrue(activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).getBoolean(SLGlobal.UseCustomPushSound, false));
        SLGlobal.SetPushSoundTestValue(false);
        assertFalse(activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).getBoolean(SLGlobal.UseCustomPushSound, true));

        SLGlobal.ForceMinimize();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        // ForceMinimize starts the home screen in a new task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, home.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        SLGlobal.CopyToClipboard("FRIEND-CODE-981");
        // The clipboard write is completed on the main looper, hence idle; an empty string still
        // replaces the clip.
        idle();
        assertEquals("FRIEND-CODE-981", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        SLGlobal.CopyToClipboard("");
        idle();
        assertEquals("", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** The PNote server as another device sees it. */
    static JSONObject pnote(String method, String path, String form) throws Exception {
        // The path ends in "?", so the fixed app_id, secret and form fields become its query
        // string.
        HttpURLConnection c = (HttpURLConnection) new URL(GameServer.baseUrl() + "/pnote/" + path
                + "app_id=YOUR_PNOTE_APP_ID_DEV&secret=YOUR_PNOTE_SECRET_KEY_DEV&" + form).openConnection();
        c.setRequestMethod(method);
        // For status 400 and above the error stream is read, so a failed reply is still parsed as
        // JSON.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    public void pnoteRegistrationAndPush() throws Exception {
        GameServer.start();
        // Requesting notification permissions is expected to register the device and set
        // PNoteGUID, which the server then knows.
        SLGlobal.SLRequestNotificationPermissions();
        idle();
        String guid = PnoteUtil.PNoteGUID;
        assertFalse(guid.isEmpty());
        assertTrue(pnote("GET", "messages?", "guid=" + guid).getBoolean("success"));
        SLGlobal.SetPushNotif();
        // SetPushNotif afterwards leaves the GUID unchanged.
        assertEquals(guid, PnoteUtil.PNoteGUID);

        // Only the friend GUID is registered; the push names both targets in one comma-separated
        // string, and the stranger's message lookup fails.
        pnote("POST", "register?", "guid=friend-" + guid);
        SLSocialInterface.SendPushNotification("friend-" + guid + ", stranger-" + guid, "Race me!");
        idle();
        JSONObject got = pnote("GET", "messages?", "guid=friend-" + guid).getJSONArray("messages").getJSONObject(0);
        assertEquals(guid, got.getString("from"));
        assertEquals("Race me!", got.getString("message"));
        assertFalse(pnote("GET", "messages?", "guid=stranger-" + guid).getBoolean("success"));
    }
}

/*
 * Downloads a localization file, whose URL comes from the environment data key localizationData,
 * into a cache, and later reports the cached file's path in a broadcast. setup starts a background
 * thread. That thread waits while the URL still reads "default", then checks the cache record kept
 * in fuelstorage, and downloads only when no matching cached file exists. When the download
 * finishes, the listener replaces the record with the new path. getFileName works on separate
 * threads: while the shared isDownloading flag is set, it polls with short sleeps, up to the
 * attempt limit, and then broadcasts whatever file name the record holds.
 */
package com.solvefen.lib.fuelsdk.fuelimpl;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.solvefen.lib.fuelsdk.fuelbroadcasttype;
import com.solvefen.lib.propeller.PropellerSDKUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Fuel Localization handler
 *
 */
public class fuellocalization {

    /**
     * Caps the retries in both paths. With a 200 ms wait per retry, the URL is polled for about 4
     * seconds (20 × 200 ms) before the download path gives up.
     */
    private final int MAX_ATTEMPTS = 20;
    /**
     * Counts the sleeps spent waiting for a URL other than "default". It is only ever increased,
     * so a second setup call starts from the count left by the first.
     */
    private int attemptToDownload = 0;
    /**
     * Counts the polls made by the file-name path while a download runs. It is reset to 0 after
     * each broadcast.
     */
    private int attemptToGetting = 0;
    private int millisecondsToWait = 200;

    /**
     * Written by the download thread and the download listener, and read by the file-name threads.
     * While it is true, file-name requests wait.
     */
    private volatile boolean isDownloading = false;

    private static fuellocalization sInstance = null;

    private fuellocalization() {}

    /**
     * Creates the one instance on first use. The download thread, the listener and the file-name
     * threads all reach the shared flag and counters through it.
     */
    public static fuellocalization sharedInstance()
    {
        if (sInstance == null)
            sInstance = new fuellocalization();

        return sInstance;
    }

    /**
     * Start to download a localization file (if has one)
     */
    public void setup() {
        // Set before the thread starts, so a file name asked for at once waits for this download.
        isDownloading = true;
        Thread downloadAndCacheThread = new Thread(new Runnable() {

            @Override
            public void run() {
                downloadAndCacheFile();
            }
        });
        downloadAndCacheThread.start();
    }

    /**
     * Calls itself after each 200 ms sleep while the URL reads "default". Each exit that starts no
     * download clears isDownloading; when a download does start, the listener clears it instead.
     */
    private void downloadAndCacheFile() {

        fuellocalization.sharedInstance().isDownloading = true;
        // A fuelimpl must already have been constructed, because globalFuelCore() is dereferenced
        // here.
        Map <String, Object> environmentData = fuelimpl.globalFuelCore().getEnvironmentData();
        String localizationUrl = (String)environmentData.get("localizationData");

        // Example: if the URL reads "default" on three checks and a real URL on the fourth, three
        // sleeps happen and attemptToDownload is 3 when the download branch runs.
        if ("default".equals(localizationUrl) && attemptToDownload < MAX_ATTEMPTS) {
            // Retry after a short wait
            try {
                Thread.sleep(millisecondsToWait);
            }catch (InterruptedException ex) {
                fuellocalization.sharedInstance().isDownloading = false;
                return;
            }
            attemptToDownload++;

            downloadAndCacheFile();

        }else if (!"default".equals(localizationUrl) && attemptToDownload <= MAX_ATTEMPTS){
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "Localization url : " + localizationUrl);
            if (localizationUrl != null && !localizationUrl.isEmpty()) {

                // Determine the remote filename
                String localizationUrlStringParts[] = localizationUrl.split("/", -1);
                if (localizationUrlStringParts.length == 0) {
                    fuellocalization.sharedInstance().isDownloading = false;
                    return;
                }

                // The remote filename is the text after the last slash. For "a/b/en.json" it is
                // "en.json"; for a URL ending in a slash it is empty.
                final String remoteFilename = localizationUrlStringParts[localizationUrlStringParts.length - 1];

                // Get the cached localization file path
                final Bundle cachedLocalizationData = fuelstorage.sharedInstance().loadLocalizationData();
                if (cachedLocalizationData == null) {
                    fuellocalization.sharedInstance().isDownloading = false;
                    return;
                }

                // The record is a Bundle keyed by remote filename, and each value is the local
                // absolute path. A missing key means this file was never cached.
                final String localizationFilename = cachedLocalizationData.getString(remoteFilename);

                // Check if the file exists
                if (localizationFilename != null) {
                    File cachedLocalizationFile = new File(localizationFilename);
                    // A cache hit needs an existing regular file whose own name equals the remote
                    // filename. Anything else falls through to a new download.
                    if (cachedLocalizationFile.exists() && cachedLocalizationFile.isFile()) {

                        // Check that the cached file has the same name
                        String tmpFileName = cachedLocalizationFile.getName();
                        if (tmpFileName.equals(remoteFilename)) {

                            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "Localization file " + remoteFilename + " is in the cache");
                            fuellocalization.sharedInstance().isDownloading = false;
                            return;
                        }

                    } else {
                        // A record entry whose file is gone is dropped and saved right away, so
                        // even a failed download leaves no entry pointing at a missing file.
                        cachedLocalizationData.remove(remoteFilename);
                        fuelstorage.sharedInstance().storeLocalizationData(cachedLocalizationData);
                    }
                }

                // Declare the completion handler
                fueldownloader.fuelDownloaderListener downloadListener = new fueldownloader.fuelDownloaderListener() {

                    @Override
                    public void onCompleted(fueldownloader.fueldownloaderitem... items) {

                        if (items == null || items.length == 0) {
                            fuellocalization.sharedInstance().isDownloading = false;
                            return;
                        }

                        // Only the first item is used, since one file is requested.
                        fueldownloader.fueldownloaderitem item = items[0];

                        // On failure, the partial file is deleted and the stored record is left as
                        // it was.
                        if (!item.completed()) {
                            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, "Problem downloading localization file to cache");
                            if (!item.destinationFile().delete()) {
                                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, "Problem cleaning up cached localization file partial");
                            }
                            fuellocalization.sharedInstance().isDownloading = false;
                        } else {

                            // Clearing before adding leaves the record holding only the new file,
                            // so the file-name path, which reads the first entry, picks it up.
                            cachedLocalizationData.clear();
                            fuelstorage.sharedInstance().storeLocalizationData(cachedLocalizationData);

                            cachedLocalizationData.putString(remoteFilename, item.destinationFile().getAbsolutePath());
                            fuelstorage.sharedInstance().storeLocalizationData(cachedLocalizationData);

                            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "New localization file " + remoteFilename + " cached");
                            fuellocalization.sharedInstance().isDownloading = false;
                            // The previous file is deleted only after the new path has been
                            // stored, and only when it is not the file just downloaded.
                            if (localizationFilename != null && !localizationFilename.equals(item.destinationFile().getAbsolutePath())) {
                                File fileToDelete = new File(localizationFilename);
                                boolean result = fileToDelete.delete();
                                if (!result) {
                                    Log.d("Localization", "Problem cleaning up previous cached localization file");
                                }
                            }
                        }
                    }
                };

                // Start the download
                final Activity currActivity = fuelimpl.getActivity();
                fuelutil.sharedInstance().downloadFile(currActivity, localizationUrl, null, remoteFilename, downloadListener);

             }else {

                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "There's no localization file to download");
                fuellocalization.sharedInstance().isDownloading = false;
            }
        }else if (attemptToDownload >= MAX_ATTEMPTS) {

            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "Max attempts trying to get localization file");
            fuellocalization.sharedInstance().isDownloading = false;
        }
    }

    /**
     * Get the localization file name
     *
     */
    public boolean getFileName() {

        // Returns true at once. The real result arrives later as a
        // FSDK_BROADCAST_LOCALIZATION_LOADED broadcast sent from the new thread.
        Thread getFileNameThread = new Thread(new Runnable () {

            @Override
            public void run() {
                processRequestGetFileName();
            }
        });
        getFileNameThread.start();

        return true;
    }

    /**
     * While a download runs, it sleeps 200 ms and calls getFileName, which moves the retry onto a
     * fresh thread. After 20 retries, it broadcasts whatever the record holds, even if the
     * download is still running.
     */
    private boolean processRequestGetFileName() {

        if (!fuellocalization.sharedInstance().isDownloading || attemptToGetting >= MAX_ATTEMPTS) {
                Map<String, Object> message = new HashMap<String, Object>();
            final Bundle cachedLocalizationData = fuelstorage.sharedInstance().loadLocalizationData();
            if (cachedLocalizationData == null) {
                message.put("fileName", null);
            } else {
                Map<?, ?> filesList = PropellerSDKUtil.toMap(cachedLocalizationData);
                if (!filesList.isEmpty()) {
                    // The value of the first entry in the map's iteration order is sent. After a
                    // successful download the record has one entry, so this is that file's
                    // absolute path.
                    message.put("fileName", filesList.entrySet().iterator().next().getValue());
                } else {
                    message.put("fileName", null);
                }
            }
            fuelresponder.sharedInstance().respond(fuelbroadcasttype.FSDK_BROADCAST_LOCALIZATION_LOADED.toString(), PropellerSDKUtil.toBundle(message));
            // Resetting gives the next request its full 20 polls.
            attemptToGetting = 0;

            return true;

        } else {
            // Retry after a short wait
            try {
                Thread.sleep(millisecondsToWait);
            } catch (InterruptedException ex) {
                // An interrupt ends this request without sending any broadcast.
                return false;
            }
            attemptToGetting++;

            return getFileName();
        }
    }

}

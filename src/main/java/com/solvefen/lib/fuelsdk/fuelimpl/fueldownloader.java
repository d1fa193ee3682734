package com.solvefen.lib.fuelsdk.fuelimpl;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * A utility class used to asynchronously download one or more files.
 */
public class fueldownloader extends AsyncTask<fueldownloader.fueldownloaderitem, fueldownloader.fueldownloaderitem, fueldownloader.fueldownloaderitem[]> {

    /**
     * Basic listener for a fueldownloader, which asynchronously downloads a specified
     * set of files and provides updates on progress as well as the downloads completed
     */
    public static abstract class fuelDownloaderListener {
        /**
         * Notifies that progress has been made on a download
         * @param item The downloader item.
         */
        public void onProgress(fueldownloaderitem item) {
        }

        /**
         * Notifies that the download for the downloader item set is complete
         * @param items A set of downloader items
         */
        public void onCompleted(fueldownloaderitem ... items) {
        }
    }

    /**
     * Defines a single downloader item, which specifies a particular source to
     * retrieve and where to put the retrieved content. It also maintains state
     * during a download
     */
    public static class fueldownloaderitem {
        // Action state
        private String mSourceUrlPath;
        private File mDestinationFile;
        // Download state
        private int mIndex;
        private float mProgress;
        private boolean mCompleted;

        /**
         * Constructor
         * @param sourceUrlPath The source URL to retrieve
         * @param destinationFile The destination file into which to retrieve the source URL
         */
        public fueldownloaderitem(String sourceUrlPath, File destinationFile) {
            mSourceUrlPath = sourceUrlPath;
            mDestinationFile = destinationFile;
            mIndex = -1;
            mProgress = 0.0f;
            mCompleted = false;
        }

        /**
         * @return the source URL for the download source
         */
        public String sourceUrlPath() {
            return mSourceUrlPath;
        }

        /**
         * @return the file destination of the download
         */
        public File destinationFile() {
            return mDestinationFile;
        }

        /**
         * @return the current relative index of this downloader item as sequenced
         *  by downloader set
         */
        public int index() {
            return mIndex;
        }

        /**
         * @return the current progress, from 0f to 1f
         */
        public float progress() { return mProgress; }

        /**
         * @return true if the item has been successfully downloaded; otherwise, false
         */
        public boolean completed() {
            return mCompleted;
        }
    }

    /**
     * The size of the buffer to use for streaming of IO data
     */
    private final static int IO_STREAM_BUFFER_SIZE = 1024;

    /**
     * Whether existing downloads should be overwritten or not
     */
    private boolean mOverwrite;

    /**
     * A listener provided for this downloader
     */
    private fuelDownloaderListener mListener;

    /**
     * Constructor
     * @param overwrite Whether or not to overwrite existing downloads
     * @param listener The listener to receive any callbacks from this downloader
     */
    public fueldownloader(boolean overwrite, fuelDownloaderListener listener) {
        mOverwrite = overwrite;
        mListener = listener;
    }

    /**
     * Items are downloaded one after another on the background thread. An item that fails any step
     * is skipped with completed() false. The same array is returned so onPostExecute sees every
     * item, including failures.
     */
    @Override
    protected fueldownloaderitem[] doInBackground(fueldownloaderitem... items) {
        if (items == null) {
            return null;
        }
        // One buffer serves all items because they are copied one at a time.
        byte[] buffer = new byte[IO_STREAM_BUFFER_SIZE];
        int currentContentSizeRead, bytesRead;
        int itemIndex = -1;
        for (fueldownloaderitem item : items) {
            // Counts every item, skipped ones included, so index() matches the item's position in
            // the array. The index is assigned only once copying starts, so skipped items keep -1.
            itemIndex++;
            String sourceUrlPath = item.sourceUrlPath();
            File destinationFile = item.destinationFile();
            if (TextUtils.isEmpty(sourceUrlPath) || destinationFile == null) {
                Log.w("FuelSDK", "Invalid downloader source or destination path");
                continue;
            }

            // Ensure file does not already exist
            if (destinationFile.exists() && destinationFile.isFile()) {
                // Without overwrite, an existing file is left as is and the item is not marked
                // completed.
                if (mOverwrite) {
                    if (!destinationFile.delete()) {
                        Log.w("FuelSDK", "Unable to remove existing file");
                        continue;
                    }
                } else {
                    continue;
                }
            }

            // Create parent directories (necessary)
            File destinationFileParent = destinationFile.getParentFile();
            if (!destinationFileParent.exists() && !destinationFileParent.mkdirs()) {
                Log.w("FuelSDK", "Unable to create destination file parent directories");
                continue;
            }

            // Check for permission to write to parent directory
            if (!destinationFileParent.canWrite()) {
                Log.w("FuelSDK", "Parent directory is not writeable");
                continue;
            }

            // Create destination file
            try {
                // The return value is ignored. Opening the output stream below creates or
                // truncates the file either way.
                destinationFile.createNewFile();
            } catch (IOException e) {
                Log.w("FuelSDK", e);
                continue;
            }

            // Create output stream from destination
            FileOutputStream output;
            try {
                output = new FileOutputStream(destinationFile);
            } catch (FileNotFoundException e) {
                Log.w("FuelSDK", e);
                continue;
            }

            // Create URL connection
            URL sourceUrl;
            try {
                sourceUrl = new URL(sourceUrlPath);
            } catch (MalformedURLException e) {
                Log.w("FuelSDK", e);
                try {
                    output.close();
                } catch (IOException closeError) {
                    Log.w("FuelSDK", closeError);
                }
                continue;
            }
            HttpURLConnection connection;
            try {
                connection = (HttpURLConnection)sourceUrl.openConnection();
                connection.connect();
            } catch (IOException e) {
                Log.w("FuelSDK", e);
                try {
                    output.close();
                } catch (IOException closeError) {
                    Log.w("FuelSDK", closeError);
                }
                continue;
            }

            // Get the input stream from the URL connection
            InputStream input = null;

            // Copy source to destination within IO stream buffer capacity
            try {
                input = connection.getInputStream();
                // getContentLength returns -1 when the length is unknown. Progress then stays 0
                // until the final update.
                int fileLength = connection.getContentLength();
                currentContentSizeRead = 0;
                item.mIndex = itemIndex;
                while ((bytesRead = input.read(buffer)) != -1) {
                    output.write(buffer, 0, bytesRead);
                    currentContentSizeRead += bytesRead;
                    if (fileLength == -1) {
                        item.mProgress = 0f;
                    } else {
                        // For example, 512 of 2048 bytes gives 0.25. The value is capped at 1 in
                        // case more bytes arrive than declared.
                        item.mProgress = (float)currentContentSizeRead / (float)fileLength;
                        if (item.mProgress > 1f) {
                            item.mProgress = 1f;
                        }
                    }
                    // Published after every read, so up to one callback per 1024 bytes. The same
                    // item object is passed each time and keeps changing, so a listener sees its
                    // state as of delivery.
                    publishProgress(item);
                }
                // Also covers a body shorter than the declared length, so the listener always gets
                // a final update at 1.
                if (item.mProgress < 1f) {
                    item.mProgress = 1f; // This is done in case of the rare case that the content length is -1 (we want our listener to get a full receipt of the item)
                    publishProgress(item);
                }
                // Set only after the whole stream is copied. An IOException mid-copy leaves the
                // partly written file with completed() false.
                item.mCompleted = true;
            } catch (final IOException e) {
                Log.w("FuelSDK", e);
            } finally {
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        Log.w("FuelSDK", e);
                    }
                }
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        Log.w("FuelSDK", e);
                    }
                }
            }
        }
        return items;
    }

    @Override
    protected void onProgressUpdate(fueldownloaderitem... values) {
        if (mListener != null) {
            // Only the first value is forwarded, because publishProgress is always called with a
            // single item.
            mListener.onProgress(values[0]);
        }
    }

    @Override
    protected void onPostExecute(fueldownloaderitem[] values) {
        if (mListener != null) {
            // values is null when doInBackground was given null.
            mListener.onCompleted(values);
        }
    }
}

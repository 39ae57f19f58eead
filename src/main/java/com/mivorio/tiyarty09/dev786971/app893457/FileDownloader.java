/*
 * Downloads one URL at a time to a local path on IntentService's worker thread, and reports each
 * stage as a local broadcast: DOWNLOADING, then PROGRESS, then DOWNLOADED, CANCELLED or ERROR.
 * Start intents carry the source URI, target path and options as extras, and every broadcast
 * copies those extras back. onHandleIntent records the URI and timestamp in volatile fields and
 * runs downloadFile with a ProgressTracker as the fetch listener. Cancel intents act at once in
 * onStartCommand on the main thread, setting cancelRequested and the tracker's cancelled flag,
 * which the worker reads during and after the fetch.
 */
package com.mivorio.tiyarty09.dev786971.app893457;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * These are written by onHandleIntent on the worker thread and read by onStartCommand on the
     * main thread, which is why they are volatile.
     */
    private volatile String currentUri;
    private volatile long timestamp;
    private volatile boolean cancelRequested;
    /**
     * Listener for the current fetch. It is null until the first download starts and is replaced
     * for each download.
     */
    volatile ProgressTracker progressTracker;
    /**
     * Set in onCreate, before any intent reaches onStartCommand or onHandleIntent.
     */
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Turns FileFetcher callbacks into PROGRESS broadcasts and carries the cancel flag back into
     * the running fetch.
     */
    private final class ProgressTracker
            implements
            FileFetcher.ProgressListener {

        private long totalBytes;
        private String fromUri;
        volatile boolean cancelled;
        private Intent originalIntent;

        ProgressTracker(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getChunkSize() {
            // Five percent of the total, but never below 2 MiB. A 100 MiB file gives 5 MiB; a 10
            // MiB file gives 0.5 MiB and so 2 MiB. Before setTotalBytes is called the total is 0,
            // which also gives 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        // Returns true when the download should be aborted.
        @Override
        public final boolean onProgress(long currentBytes) {
            // Once cancelled, no further PROGRESS broadcasts are sent.
            if (!cancelled) {
                broadcastProgress(fromUri, currentBytes, totalBytes, originalIntent);
            }
            return cancelled;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags any fetch in flight so its next onProgress call returns true and onHandleIntent
        // reports CANCELLED.
        cancelRequested = true;
        if (progressTracker != null) {
            progressTracker.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.mivorio.tiyarty09.dev786971.app893457.FileDownloader.action.CANCEL")) {
                    String fromUri = intent.getStringExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.FROM_URI");

                    long timestamp = intent.getLongExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.TIMESTAMP", 0);
                    // A zero on either side skips the check. Otherwise a cancel older than the
                    // current download is ignored: a cancel stamped 90 against a download stamped
                    // 100 will not stop it.
                    boolean isTrackedTimestamp = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;

                    // A cancel without a URI cancels everything; otherwise it must match the current download.
                    if (fromUri != null && (fromUri.length() <= 0 || !fromUri.equals(currentUri)
                            || !isTrackedTimestamp)) return super.onStartCommand(intent, flags, startId);
                    // Reaching here means the cancel applies: either the URI is null, or it
                    // exactly matches currentUri with an accepted timestamp. An empty URI string
                    // never gets here.
                    cancelRequested = true;
                    if (progressTracker != null) {
                        progressTracker.cancelled = true;
                    }
                    // Reported with currentUri, which is still null if no download has started.
                    broadcastCancelled(currentUri, intent);
                    stopSelf();
                }
            }
        }
        // Every intent, cancels included, is passed on so IntentService queues it for
        // onHandleIntent, which skips the cancels.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand.
        if ("com.mivorio.tiyarty09.dev786971.app893457.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        // Stored before fetching so that cancel intents arriving on the main thread can be matched
        // against them.
        currentUri = intent.getStringExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.TIMESTAMP", 0);
        final String toPath = intent.getStringExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is the default when the extra is absent.
        final boolean overwrite = intent.getBooleanExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.OVERWRITE", true);

        if (currentUri != null && toPath != null) {
            final File file = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // A cancel during the fetch is reported instead of success, whatever downloadFile
            // returned.
            if (cancelRequested) {
                broadcastCancelled(currentUri, intent);
            } else {
                // Null means an IOException occurred, and it was already broadcast as ERROR.
                if (file != null) {
                    broadcastDownloaded(currentUri, file.getAbsolutePath(), intent);
                }
            }
        } else {
            // currentUri may be null here, and is then sent as a null FROM_URI.
            broadcastError(currentUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    /**
     * Resolves the target file, may skip a file that already exists, and otherwise fetches under a
     * Wi-Fi lock. Returns the file on success or skip, and null after an IOException. An
     * IllegalArgumentException for an unguessable name is thrown to the caller.
     */
    private File downloadFile(String fromUri, String toPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (fromUri == null || toPath == null) return null;

        File targetFile = new File(toPath);
        // A directory path means the file name is guessed from the URL and the file is placed
        // inside that directory.
        if (targetFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            targetFile = new File(targetFile, filename);
        }

        // With overwrite off, an existing file counts as done: nothing is fetched, and
        // onHandleIntent reports it as DOWNLOADED.
        if (!overwrite && targetFile.exists()) {
            return targetFile;
        }

        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(
                Context.WIFI_SERVICE
        )).createWifiLock(
                WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader"
        );

        try {
            if (wifiLock != null) {
                // Not reference-counted, so the single release in finally frees the lock.
                wifiLock.setReferenceCounted(false);

                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String physicalTargetPath = targetFile.getAbsolutePath();

            Intent downloadingIntent = new Intent();
            downloadingIntent.setAction("com.mivorio.tiyarty09.dev786971.app893457.FileDownloader.broadcast.DOWNLOADING");
            downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                // The start intent's extras are copied first, so FROM_URI and the resolved
                // absolute TO_PATH set below override any same-named originals.
                downloadingIntent.putExtras(intent.getExtras());
            }
            downloadingIntent.putExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.FROM_URI", fromUri);
            downloadingIntent.putExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.TO_PATH", physicalTargetPath);
            broadcastManager.sendBroadcast(downloadingIntent);

            // Fetch the file, reporting progress through the tracker.
            progressTracker = new ProgressTracker(fromUri, new Intent(intent));
            FileFetcher.fetch(fromUri, targetFile, acceptHeader, unacceptableMimeTypes, progressTracker);

            return targetFile;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), intent);
            return null;
        } finally {
            // Released only when held, since acquire may have failed.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    /**
     * Like the other broadcast helpers, this starts from the original intent's extras and then
     * sets its own keys on top.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.tiyarty09.dev786971.app893457.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String physicalTargetPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.tiyarty09.dev786971.app893457.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.TO_PATH", physicalTargetPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.tiyarty09.dev786971.app893457.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * errorMessage can be null, because an IOException's message may be null.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.tiyarty09.dev786971.app893457.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.tiyarty09.dev786971.app893457.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }
}

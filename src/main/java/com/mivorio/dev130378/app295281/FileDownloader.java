/*
 * Downloads one file per queued intent on the IntentService worker thread and reports each stage
 * as a local broadcast. onHandleIntent reads the source URI, target path and options from the
 * extras; downloadFile resolves the target, holds a Wi-Fi lock and streams through HttpDownloader;
 * the outcome goes out as a downloaded, cancelled or error broadcast. A CANCEL intent is examined
 * in onStartCommand on the main thread before queueing, and stops the running job by setting the
 * cancelled flags that the worker and its progress listener read. Each broadcast copies the extras
 * of the intent it reports on, when present, and sets the source URI.
 */
package com.mivorio.dev130378.app295281;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * fromUri and timestamp are written by the worker in onHandleIntent and read on the main
     * thread in onStartCommand, while cancelled goes the other way, hence volatile; together they
     * describe the job in progress.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;

    /**
     * Replaced for each download; onStartCommand and onDestroy set its flag so an active transfer
     * sees the cancel.
     */
    DownloadProgressListener progressListener;
    android.support.v4.content.LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev130378.app295281.FileDownloader.action.CANCEL")) {
                final String uri = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.FROM_URI");
                long ts = intent.getLongExtra("com.mivorio.dev130378.app295281.extra.TIMESTAMP", 0);
                // A cancel matches the running job when either timestamp is missing (0) or the
                // cancel is not older than the job: a job started at 1000 is cancelled by ts 1000
                // or 1500, but not by 900.
                boolean isCurrentInstance = ts == 0 || timestamp == 0 || ts >= timestamp;
                // A cancel without a URI stops whatever is running; otherwise a non-empty URI must
                // equal the current job's URI.
                if (uri == null || (uri.length() > 0 && uri.equals(fromUri) && isCurrentInstance)) {
                    cancelled = true;
                    if (progressListener != null)
                        progressListener.cancelled = true;
                    broadcastCancelled(fromUri, intent);
                    stopSelf();
                }
            }
        }
        // Every intent, cancel or not, is then handed to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Marking both flags lets a transfer still running on the worker thread stop when the
        // service is destroyed.
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        fromUri = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev130378.app295281.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev130378.app295281.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev130378.app295281.extra.OVERWRITE", true);
        // Both the source URI and the target path are required; without them only an error
        // broadcast is sent.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // A cancel raised during the transfer takes priority, so a cancelled broadcast replaces
        // the downloaded one even when a file was returned.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }
        if (toFile != null) {
            broadcastDownloaded(fromUri, toFile.getAbsolutePath(), intent);
        }
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent source) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File toFile = new File(toPath);
        // When the target is a directory, URLUtil guesses the file name from the URL, so a URL
        // ending in /docs/report.pdf is saved as report.pdf inside it.
        if (toFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, filename);
        }
        // With overwrite off, an existing file is returned as is, skipping the network and the
        // downloading broadcast, and onHandleIntent reports it as downloaded.
        if (!overwrite && toFile.exists()) {
            return toFile;
        }

        WifiManager.WifiLock wifiLock = null;

        try {
            WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees it however often
                // acquire ran; a failed acquire is logged and the download goes on without the
                // lock.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
					e.printStackTrace();
                }
            }
            String toFilePath = toFile.getAbsolutePath();

            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev130378.app295281.FileDownloader.broadcast.DOWNLOADING");
            intent.addCategory("android.intent.category.DEFAULT");
            // Caller extras are copied first so the fixed keys below overwrite them; TO_PATH then
            // holds the resolved file path rather than a directory.
            if (source != null) {
                intent.putExtras(source.getExtras());
            }
            intent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", fromUri);
            intent.putExtra("com.mivorio.dev130378.app295281.extra.TO_PATH", toFilePath);
            broadcaster.sendBroadcast(intent);

            // Stored in the field before the transfer starts so a cancel arriving in
            // onStartCommand can reach it.
            progressListener = new DownloadProgressListener(fromUri, new Intent(source));
            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection = HttpDownloader.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                // A rejected content type is thrown as FileNotFoundException, an IOException, so
                // it ends in the error broadcast below.
                if (unacceptableMimeTypes != null && HttpDownloader.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpDownloader.download(connection, toFile, progressListener);
            }

            return toFile;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), source);
            return null;
        } finally {
            // Released on every exit path, including errors and early cancellation.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    /**
     * Sent from onStartCommand, with the cancel intent's extras and the running job's URI, and
     * from onHandleIntent after a cancelled transfer.
     */
    private void broadcastCancelled(String fromUri, Intent source) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev130378.app295281.FileDownloader.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        if (source != null && source.getExtras() != null) {
            intent.putExtras(source.getExtras());
        }
        intent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", fromUri);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent source) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev130378.app295281.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        if (source != null) {
            intent.putExtras(source.getExtras());
        }
        intent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev130378.app295281.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String error, Intent source) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev130378.app295281.FileDownloader.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        if (source != null && source.getExtras() != null) {
            intent.putExtras(source.getExtras());
        }
        intent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev130378.app295281.extra.ERROR_MESSAGE", error);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Bridges HttpDownloader callbacks to progress broadcasts, and on every progress call hands
     * its cancel flag back to the caller.
     */
    private final class DownloadProgressListener implements HttpDownloader.ProgressListener {

        private String uri;
        private Intent intent;
        boolean cancelled;
        private long total;

        DownloadProgressListener(String fromUri, Intent source) {
            uri = fromUri;
            intent = source;
        }

        @Override
        public final boolean onProgress(long progress) {
            // Once cancelled, progress broadcasts stop.
            if (!cancelled) {
                FileDownloader.this.broadcastProgress(uri, progress, total, intent);
            }

            return cancelled;
        }

        @Override
        public final void setTotal(long total) {
            this.total = total;
        }

        @Override
        public final int bufferSize() {
            // Chunk size is 5% of the total with a 2 MiB floor: a 100 MiB total gives 5 MiB, while
            // a 10 MiB total or an unset total of 0 gives 2,097,152 bytes.
            return Math.max((int) (total * 0.05), 2 * 1024 * 1024);
        }
    }

    /**
     * Total is whatever setTotal last stored, or 0 if it was never called.
     */
    private void broadcastProgress(String fromUri, long progress, long total, Intent source) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev130378.app295281.FileDownloader.broadcast.PROGRESS");
        intent.addCategory("android.intent.category.DEFAULT");
        if (source != null) {
            intent.putExtras(source.getExtras());
        }
        intent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev130378.app295281.extra.PROGRESS_BYTES", progress);
        intent.putExtra("com.mivorio.dev130378.app295281.extra.TOTAL_BYTES", total);
        broadcaster.sendBroadcast(intent);
    }
}

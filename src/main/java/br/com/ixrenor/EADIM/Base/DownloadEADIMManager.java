/*
 * Downloads files through the system DownloadManager into the public Movies folder, or Downloads
 * on KitKat and older. downloadList takes files one at a time: each file's finish or error starts
 * the next index, and after the last file it clears the list, resets the downloading flag and
 * reports to the caller. While a run is active, addFileToQueue appends to the same list, so added
 * files are picked up. Each file uses its own broadcast receiver, which unregisters once its
 * download completes.
 */
package br.com.ixrenor.EADIM.Base;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.util.List;

public class DownloadEADIMManager {
    private Context context;
    private DownloadListener listener;
    /**
     * List of the active downloadList run; it is null when idle, so addFileToQueue only appends
     * during a run.
     */
    private List<ContentValues> fileArray;
    private boolean downloading;

    public DownloadEADIMManager(Context context) {
        this.context = context;
        this.downloading = false;
    }

    /**
     * positionStart must be a valid index. An empty list throws on get. With 3 files started at 0,
     * finishing file 0 starts 1 and finishing 1 starts 2; at 2 the check 2 < 2 fails, so the
     * caller gets onFinish with the last file's result only.
     */
    public void downloadList(final DownloadListener listener, final List<ContentValues> fileArray, final int positionStart) {
        this.fileArray = fileArray;
        this.listener = listener;

        DownloadListener listenerTmp = new DownloadListener() {
            @Override
            public void onFinish(boolean finished) {
                // The size is read again at every step, so files appended during the run are still
                // downloaded.
                if (positionStart < fileArray.size() - 1) {
                    downloadList(listener, fileArray, positionStart + 1);
                } else {
                    downloading = false;
                    DownloadEADIMManager.this.fileArray = null;
                    listener.onFinish(finished);
                }
            }

            @Override
            public void onError(String error) {
                // A failed file is reported, then the queue goes on as after a skipped one.
                listener.onError(error);
                onFinish(false);
            }
        };

        ContentValues values = fileArray.get(positionStart);
        downloadFile(listenerTmp, values.getAsString("fileAliasName"), values.getAsString("fileName"), values.getAsString("url"));
    }

    public void addFileToQueue(ContentValues content) {
        if (this.fileArray != null) {
            this.fileArray.add(content);
        }
    }

    public void downloadFile(final DownloadListener listener, String name, String fileName, String url) {
        final DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // A one-element array lets the receiver read the id that enqueue assigns after the
        // receiver is created.
        final long[] downloadId = {-1};
        final BroadcastReceiver onComplete = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Every completed download fires this broadcast; only the one enqueued here counts.
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (id != downloadId[0]) {
                    return;
                }
                // Outside a list run, downloading is reset here; during a run it is reset only
                // when the last file finishes.
                if (fileArray == null) {
                   downloading = false;
                }
                // Unregisters after its own download only, so each receiver handles exactly one
                // completion.
                DownloadEADIMManager.this.context.unregisterReceiver(this);
                // The broadcast also comes for a failed download: its status tells the two apart.
                Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(id));
                // If the record is gone, moveToFirst is false and the download counts as failed.
                boolean successful = cursor.moveToFirst()
                        && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL;
                cursor.close();
                if (successful) {
                    listener.onFinish(true);
                } else {
                    listener.onError(String.format("Download %s falhou.", name));
                }
            }
        };

        Uri Download_Uri = Uri.parse(url);
        String directory;
        // Versions after KitKat (Lollipop and later) save into Movies.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            directory = Environment.DIRECTORY_MOVIES;
        } else {
            directory = Environment.DIRECTORY_DOWNLOADS;
        }
        File storagePath = Environment.getExternalStoragePublicDirectory(directory);
        storagePath.mkdirs();

        File file = new File(storagePath, fileName);
        // An existing file is skipped: onFinish(false) is reported at once without a download, and
        // a list run moves straight to the next file.
        if (file.exists()) {
            listener.onFinish(false);
            return;
        }
        this.downloading = true;

        // The receiver is registered before enqueue, so the completion broadcast cannot arrive
        // before anything listens.
        context.registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        DownloadManager.Request request = new DownloadManager.Request(Download_Uri);
        // Wi-Fi or mobile data may be used, but not while roaming.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setAllowedOverRoaming(false);
        request.setTitle(String.format("Download %s", name));
        request.setDescription(String.format("Download %s.", name));
        request.setDestinationInExternalPublicDir(directory, fileName);

        downloadId[0] = downloadManager.enqueue(request);
    }

    public boolean isDownloading() {
        return this.downloading;
    }

    public interface DownloadListener {
        void onFinish(boolean finished);

        void onError(String error);
    }
}

package br.com.ixrenor.EADIM.Base;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.util.List;

/**
 * Downloads files one by one through the system DownloadManager, reporting through a
 * DownloadListener.
 */
public class DownloadEADIMManager {
    private Context context;
    private DownloadListener listener;
    private List<ContentValues> fileArray;
    private boolean downloading;

    public DownloadEADIMManager(Context context) {
        this.context = context;
        this.downloading = false;
    }

    /**
     * Goes through fileArray recursively from positionStart, starting the next file only after the
     * previous one finishes. An empty list throws on get.
     */
    public void downloadList(final DownloadListener listener, final List<ContentValues> fileArray, final int positionStart) {
        this.fileArray = fileArray;
        this.listener = listener;

        DownloadListener listenerTmp = new DownloadListener() {
            @Override
            public void onFinish(boolean finished) {
                // Size is read on each callback, so files added with addFileToQueue while the
                // queue is running are downloaded too.
                if (positionStart < fileArray.size() - 1) {
                    downloadList(listener, fileArray, positionStart + 1);
                } else {
                    downloading = false;
                    listener.onFinish(finished);
                }
            }

            @Override
            public void onError(String error) {
                listener.onError(error);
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
        final BroadcastReceiver onComplete = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The flag is cleared here only for single downloads; for list downloads
                // downloadList clears it after the last file.
                if (fileArray == null) {
                   downloading = false;
                }
                // Any completed download fires this broadcast, not only the one enqueued here; the
                // receiver unregisters after the first one it receives.
                DownloadEADIMManager.this.context.unregisterReceiver(this);
                listener.onFinish(true);
            }
        };

        Uri Download_Uri = Uri.parse(url);
        String directory;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            directory = Environment.DIRECTORY_MOVIES;
        } else {
            directory = Environment.DIRECTORY_DOWNLOADS;
        }
        File storagePath = Environment.getExternalStoragePublicDirectory(directory);
        storagePath.mkdirs();
        this.downloading = true;

        File file = new File(storagePath, fileName);
        // An existing file is skipped and reported as finished(false) without registering a
        // receiver.
        if (file.exists()) {
            listener.onFinish(false);
            return;
        }

        context.registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        DownloadManager.Request request = new DownloadManager.Request(Download_Uri);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setAllowedOverRoaming(false);
        request.setTitle(String.format("Download %s", name));
        request.setDescription(String.format("Download %s.", name));
        request.setDestinationInExternalPublicDir(directory, fileName);

        downloadManager.enqueue(request);
    }

    public boolean isDownloading() {
        return this.downloading;
    }

    public interface DownloadListener {
        void onFinish(boolean finished);

        void onError(String error);
    }
}

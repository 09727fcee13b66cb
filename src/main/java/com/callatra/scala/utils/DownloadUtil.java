/*
 * Downloads a file through the system DownloadManager into the app's external files folder and
 * reports the result. download builds the request, which records the target path, then enqueues
 * it, registers a completion receiver and shows a progress dialog fed by a polling thread. The
 * receiver and the thread both look up the download by the downloadId field. The receiver reads
 * path and listener when the download ends, so setListener has to be called before completion. One
 * object tracks one download, and getInstance makes a new one on each call.
 */
package com.callatra.scala.utils;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;

import com.callatra.scala.R;
import com.callatra.scala.interfaces.DownloadListener;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public class DownloadUtil {
    private Context context;
    /**
     * Absolute path of the destination file, set by buildRequest and handed to onSuccess.
     */
    private String path;
    /**
     * Set by download and read by the receiver and the polling thread.
     */
    private long downloadId;
    /**
     * Obtained by download; the receiver uses it without fetching its own.
     */
    private DownloadManager downloadManager;
    private DownloadListener listener;

    public DownloadUtil(Context context) {
        this.context = context;
    }

    /**
     * Returns this for chaining, as in getInstance(context).setListener(l).download(url, dir).
     */
    public DownloadUtil setListener(DownloadListener listener) {
        this.listener = listener;
        return this;
    }

    public static DownloadUtil getInstance(Context context) {
        return new DownloadUtil(context);
    }

    /**
     * ACTION_DOWNLOAD_COMPLETE fires for any finished download, so the query by downloadId picks
     * out this one. The receiver unregisters itself only on success, failure or a removed
     * download. Paused, pending and running leave it registered.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor cursor = downloadManager.query(query);
            if (cursor.moveToFirst()) {
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                switch (status) {
                    case DownloadManager.STATUS_PAUSED:
                        break;
                    case DownloadManager.STATUS_PENDING:
                        break;
                    case DownloadManager.STATUS_RUNNING:
                        break;
                    case DownloadManager.STATUS_SUCCESSFUL:
                        if (listener != null) {
                            listener.onSuccess(path);
                        }
                        context.unregisterReceiver(receiver);
                        break;
                    case DownloadManager.STATUS_FAILED:
                        if (listener != null) {
                            listener.onFailed(new Exception("下载失败"));
                        }
                        context.unregisterReceiver(receiver);
                        break;
                }
            } else {
                // The download was removed, so no final status will come for it.
                context.unregisterReceiver(receiver);
            }
            // Closed on every path, after the status branch.
            cursor.close();
        }
    };

    public void download(String apkUrl, String fileDirs) {
        if (StringUtils.isBlank(fileDirs)) {
            // A blank folder name falls back to others under the external files directory.
            fileDirs = "others";
        }
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = buildRequest(apkUrl, fileDirs);
        downloadId = downloadManager.enqueue(request);
        // downloadId is set before registering, so the first broadcast handled already queries
        // this download.
        context.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        showDownloadDialog(downloadId);
    }

    private DownloadManager.Request buildRequest(String apkUrl, String fileDirs) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apkUrl));
        String fileName = getFileNameByUrl(apkUrl);
        File saveFile = new File(context.getExternalFilesDir(fileDirs), fileName);
        // Deleting an existing file of that name keeps the download at exactly the path recorded
        // below.
        if (saveFile.exists()) {
            saveFile.delete();
        }
        Uri uri = Uri.fromFile(saveFile);
        request.setDestinationUri(uri);
        // uri.getPath() turns the file URI back into the plain file path given to onSuccess.
        path = uri.getPath();
        request.setAllowedOverRoaming(false);
        // VISIBLE shows a notification while the download runs and removes it once the download
        // completes.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setTitle(fileName);
        request.setVisibleInDownloadsUi(true);
        return request;
    }

    private void showDownloadDialog(long downloadId) {
        Dialog dialog = new Dialog(context, R.style.custom_dialog);
        Window dialogWindow = dialog.getWindow();
        // A dim amount of 0 leaves the screen behind the dialog undarkened, and outside touches do
        // not close the dialog.
        dialogWindow.setDimAmount(0f);
        dialog.setCanceledOnTouchOutside(false);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.progress_bar, null);
        dialog.setContentView(view);
        dialog.show();
        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar_horizontal);
        // Polls the download state until it succeeds or fails, updating the progress bar
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean isDown = true;
                // The loop ends after the first read reporting success or failure, or when the
                // download is gone (cancelled or removed). A success or failure read still updates
                // the bar, so it shows its final value before the dialog closes.
                while (isDown) {
                    // Each pass opens a fresh query and cursor and closes the cursor before the
                    // next pass.
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);
                    DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                    Cursor cursor = downloadManager.query(query);
                    if (!cursor.moveToFirst()) {
                        cursor.close();
                        break;
                    }
                    int bytes_downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    int bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                        isDown = false;
                    }
                    // 100L makes the multiply long, so large files cannot overflow int. For
                    // example, 30,000,000 of 60,000,000 bytes gives 50.
                    int progress = (int) (bytes_downloaded * 100L / bytes_total);
                    progressBar.setProgress(progress);
                    cursor.close();
                }
                // Reached after the final read or a missing row, so the dialog closes whenever the
                // loop ends.
                dialog.dismiss();
            }
        }).start();
    }

    private final static String getFileNameByUrl(String url) {
        // Keeps the text after the last slash and cuts at the first question mark, so
        // dl/app-release.apk?v=2 gives app-release.apk; with no slash the whole string is used.
        url = url.substring(url.lastIndexOf("/") + 1);
        int len = url.indexOf("?") == -1 ? url.length() : url.indexOf("?");
        return url.substring(0, len);
    }
}

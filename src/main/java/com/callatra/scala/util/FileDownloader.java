/*
 * Downloads one file through the system DownloadManager into the app's external files directory
 * and reports the saved path or a failure through a ResultCallback. download builds and enqueues
 * the request, records the download id, registers a completion receiver and opens a progress
 * dialog; the receiver and a polling thread both look the download up by that id. The callback has
 * to be set before the download ends, and each call overwrites downloadId and downloadedPath, so
 * one instance tracks one download at a time.
 */
package com.callatra.scala.util;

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
import android.widget.ProgressBar;

import com.callatra.scala.R;
import com.callatra.scala.callback.ResultCallback;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public class FileDownloader {

    private DownloadManager downloadManager;
    private long downloadId;
    private ResultCallback callback;
    /**
     * Local path of the destination, set in buildRequest and passed to onSuccess.
     */
    private String downloadedPath;
    private Context context;
    /**
     * ACTION_DOWNLOAD_COMPLETE is broadcast for any download, so the receiver queries its own id.
     * It unregisters itself on success, on failure or when the row is gone, and stays registered
     * for paused, pending or running states.
     */
    private BroadcastReceiver completeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor cursor = downloadManager.query(query);
            if (cursor.moveToFirst()) {
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                switch (status) {
                    case DownloadManager.STATUS_FAILED:
                        if (callback != null) {
                            callback.onError(new Exception("下载失败"));
                        }
                        context.unregisterReceiver(completeReceiver);
                        break;
                    case DownloadManager.STATUS_PAUSED:
                    case DownloadManager.STATUS_PENDING:
                        break;
                    case DownloadManager.STATUS_RUNNING:
                        break;
                    case DownloadManager.STATUS_SUCCESSFUL:
                        if (callback != null) {
                            callback.onSuccess(downloadedPath);
                        }
                        context.unregisterReceiver(completeReceiver);
                        break;
                    default:
                        break;
                }
            } else {
                // 下载已被移除，不会再有结果
                context.unregisterReceiver(completeReceiver);
            }
            cursor.close();
        }
    };

    public FileDownloader(Context context) {
        this.context = context;
    }

    public static FileDownloader create(Context context) {
        return new FileDownloader(context);
    }

    private static final String fileNameFromUrl(String urlStr) {
        String result = urlStr.substring(urlStr.lastIndexOf("/") + 1);
        return result.substring(0, (result.indexOf("?") == -1 ? result.length() : result.indexOf("?")));
    }

    private void showProgressDialog() {
        final Dialog dialog = new Dialog(context, R.style.custom_dialog);
        // There is no background dim and outside touches don't close the dialog; the polling
        // thread below dismisses it.
        dialog.getWindow().setDimAmount(0f);
        dialog.setCanceledOnTouchOutside(false);
        View view = LayoutInflater.from(context).inflate(R.layout.progress_download_bar, null);
        dialog.setContentView(view);
        dialog.show();

        final ProgressBar progressBar = view.findViewById(R.id.progressBar_horizontal);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Polls the download row by id until it reports success or failure or disappears;
                // the last pass still updates the bar before the loop ends.
                boolean downloading = true;
                while (downloading) {
                    DownloadManager.Query query = new DownloadManager.Query();//實例化一个查詢
                    query.setFilterById(downloadId);//按下载id查詢
                    DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                    Cursor cursor = downloadManager.query(query);
                    // 下载已被取消或移除，关闭对话框
                    if (!cursor.moveToFirst()) {
                        cursor.close();
                        break;
                    }
                    //已经下载的字节数
                    int downloadedBytes = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    //总需下载的字节数
                    int totalBytes = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    //状态所在的column的值标示下载的状态，在DownloadManager中一共定义了五中状态，
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    // 下载完成后自动关闭对话框
                    if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                        downloading = false;
                    }
                    // The 100L keeps the multiplication in long: 30,000,000 of 60,000,000 bytes
                    // gives 3,000,000,000 / 60,000,000 = 50, where the product would overflow an
                    // int; an unknown total of -1 shows 0.
                    int progress = totalBytes > 0 ? (int) (downloadedBytes * 100L / totalBytes) : 0; //算出已经下载了 百分之几
                    progressBar.setProgress(progress);//设置給滚动条進度
                    cursor.close();//关闭游標，防止内存走漏。
                }
                dialog.dismiss();
            }
        }).start();
    }

    private DownloadManager.Request buildRequest(final String url, final String title, String category) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        String fileName = FileDownloader.fileNameFromUrl(url);
        // Saved under the app-specific external directory for the category, so category "apk" with
        // app.apk lands in files/apk/app.apk; an older file at that path is removed first.
        File targetFile = new File(this.context.getExternalFilesDir(category), fileName);
        if (targetFile.exists()) {
            targetFile.delete();
        }
        Uri targetUri = Uri.fromFile(targetFile);
        request.setDestinationUri(targetUri);
        // getPath of the file URI is the absolute file path reported on success.
        this.downloadedPath = targetUri.getPath();
        request.setTitle(title);
        return request;
    }

    /**
     * Returns this so create(context).setCallback(cb).download(...) can be chained.
     */
    public FileDownloader setCallback(ResultCallback callback) {
        this.callback = callback;
        return this;
    }

    public void download(final String url, final String title, String category) {
        // A blank category becomes the "others" subdirectory.
        if (StringUtils.isBlank(category)) {
            category = "others";
        }
        // 取得下载服务
        this.downloadManager = (DownloadManager) this.context.getSystemService(Context.DOWNLOAD_SERVICE);
        // 创建文件下载请求
        DownloadManager.Request request = buildRequest(url, title, category);
        // The receiver is registered only after enqueue, so downloadId is already set when a
        // completion arrives.
        this.downloadId = downloadManager.enqueue(request);
        this.context.registerReceiver(completeReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        showProgressDialog();
    }
}

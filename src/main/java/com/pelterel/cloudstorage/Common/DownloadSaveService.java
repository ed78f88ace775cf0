/*
 * Runs as a background service that records finished system downloads and keeps the upload-status
 * and network receivers registered while the app is busy. onCreate registers those receivers plus
 * one for DownloadManager completion broadcasts, then starts a 500 ms polling loop. The loop stops
 * the service once none of the application's redirect, main, splash, plan and pin flags is set, no
 * download is in progress and the upload task list is empty. onDestroy removes the registrations
 * and closes the database.
 */
package com.pelterel.cloudstorage.Common;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.pelterel.cloudstorage.CloudStorageApplication;
import com.pelterel.cloudstorage.GreenDao.Service.FileInfoService;
import com.pelterel.cloudstorage.LogManager.MyLog;

import java.io.File;

import net.gotev.uploadservice.UploadService;

public class DownloadSaveService extends Service {
    private static final String TAG = "DownloadSaveService";

    private Handler handler = new Handler();
    /**
     * Interval in milliseconds between idle checks, and also the grace period before the service
     * stops itself.
     */
    private long DELAY = 500;

    /**
     * Both receivers are registered on the application context in onCreate and removed in
     * onDestroy, so they are active only while this service runs.
     */
    private UploadStatusReceiver uploadStatusReceiver = new UploadStatusReceiver();
    private NetworkStateReceiver networkStateReceiver = new NetworkStateReceiver();

    private CloudStorageApplication app;

    @Override
    public void onCreate() {
        super.onCreate();
        app = (CloudStorageApplication) getApplication();
        uploadStatusReceiver.register(getApplication());
        networkStateReceiver.register(getApplication());

        // A registration failure is only logged, and the service keeps running without recording
        // completed downloads.
        try
        {
            IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            registerReceiver(downloadReceiver, intentFilter);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        MyLog.INSTANCE.print(TAG, "Service onCreate");
        handler.postDelayed(run, DELAY);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MyLog.INSTANCE.print(TAG, "Service onStartCommand");
        // START_STICKY asks the system to recreate the service after it is killed, so the idle
        // loop starts again. The intent itself is ignored.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        MyLog.INSTANCE.print(TAG, "Service onBind");
        return null;
    }

    @Override
    public void onDestroy() {
        // All cleanup shares one try block, so an exception from an earlier step skips the steps
        // after it.
        try{
            unregisterReceiver(downloadReceiver);
            uploadStatusReceiver.unregister(getApplication());
            networkStateReceiver.unregister(getApplication());
            app.closeDB();
        }catch(Exception e){
            e.printStackTrace();
        }
        MyLog.INSTANCE.print(TAG, "Service onDestroy");
    }

    /**
     * While any flag is set, a download is active or UploadService still has tasks, it posts
     * itself again. Otherwise it schedules a one-off task that closes the database and stops the
     * service DELAY ms later, and posts nothing further.
     */
    private Runnable run = new Runnable() {
        @Override
        public void run() {
            try{
                if(app.getRedirect() == false &&
                        app.getMain() == false &&
                        app.getSplash() == false &&
                        app.getPlan() == false &&
                        app.getPin() == false &&
                        FileInfoService.INSTANCE.isDownloading(app) == false &&
                        UploadService.getTaskList().size() <= 0){
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            MyLog.INSTANCE.print(TAG, "stop service");
                            app.closeDB();
                            stopSelf();
                        }
                    }, DELAY);
                }else{
                    handler.postDelayed(run, DELAY);
                }
            }catch(Exception e){
                e.printStackTrace();
            }

        }
    };

    /**
     * On API levels above 23 the path is resolved from COLUMN_LOCAL_URI and a FileProvider content
     * URI is built as well. Older levels read COLUMN_LOCAL_FILENAME and store an empty URI.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MyLog.INSTANCE.print(TAG, "Service onReceive");
            String action = intent.getAction();
            if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                DownloadManager downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                Cursor c = downloadManager.query(query);
                String fileUri = "";
                String filePath = null;
                if (c.moveToFirst()) {
                    String downloadFileLocalUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    if(android.os.Build.VERSION.SDK_INT > 23){
                        if(downloadFileLocalUri != null){
                            filePath = getFilePathFromUri(context, Uri.parse(downloadFileLocalUri));
                            // replace file://
                            String tmpFilePath = downloadFileLocalUri;
                            if(tmpFilePath.substring(0, 7).matches("file://")){
                                tmpFilePath = tmpFilePath.substring(7);
                            }

                            File downloadedFile =  new File(tmpFilePath);
                            Uri contentUri = FileProvider.getUriForFile(context, "com.pelterel.cloudstorage", downloadedFile);
                            fileUri = contentUri.toString();
                        }else{
                            fileUri = "";
                        }
                    }else{
                        filePath = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                        fileUri = "";
                    }

                    // Only successful downloads with a resolved path are saved, keyed by their
                    // download id.
                    if (c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS) ) == DownloadManager.STATUS_SUCCESSFUL && filePath != null) {
                        FileInfoService.INSTANCE.saveFilePathByRefId(app, downloadId, filePath, fileUri);
                    }
                }
                c.close();
            }
        }
    };


    /**
     * Resolves a content URI through the MediaStore DATA column and a file URI directly from its
     * path. Any other scheme, or a null cursor, yields null.
     */
    private String getFilePathFromUri(Context context, Uri uri) {
        String selection = null;
        String[] selectionArgs = null;

        if ("content".equals(uri.getScheme())) {
            String[] projection = { MediaStore.Images.Media.DATA};
            Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);

            String path = null;
            if (cursor != null) {
                cursor.moveToFirst();
                int column_index = cursor.getColumnIndex(projection[0]);
                path = cursor.getString(column_index);
                cursor.close();
            }
            return path;

        } else if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath()).getAbsolutePath();
        }else {
            return null;
        }
    }

}

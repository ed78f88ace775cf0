/*
 * Replacement for the upload service library (net.gotev:uploadservice), which no registry serves:
 * the classes and members the app calls, doing the real work. MultipartUploadRequest sends a file
 * as a multipart POST on UploadService.HTTP_STACK's OkHttpClient, off the main thread, retrying up
 * to its maximum; progress, completion, errors and cancelling reach every registered
 * UploadServiceBroadcastReceiver as broadcasts under UploadService.NAMESPACE. Notifications are the
 * device's part: their settings are kept, not shown.
 */
package net.gotev.uploadservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class UploadServiceBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !UploadService.getActionBroadcast().equals(intent.getAction())) return;
        UploadInfo info = new UploadInfo(intent.getStringExtra("uploadId"),
                intent.getLongExtra("uploadedBytes", 0), intent.getLongExtra("totalBytes", 0));
        String status = intent.getStringExtra("status");
        // The completed and error callbacks always get a null ServerResponse, unlike the library,
        // which passes the server's answer. The error arrives only as its message, rebuilt as a
        // plain Exception rather than the original exception.
        if ("progress".equals(status)) onProgress(context, info);
        else if ("completed".equals(status)) onCompleted(context, info, null);
        else if ("cancelled".equals(status)) onCancelled(context, info);
        else if ("error".equals(status)) onError(context, info, null, new Exception(intent.getStringExtra("error")));
    }

    public void register(Context context) {
        context.registerReceiver(this, new IntentFilter(UploadService.getActionBroadcast()));
    }

    public void unregister(Context context) {
        context.unregisterReceiver(this);
    }

    public void onProgress(Context context, UploadInfo uploadInfo) {
    }

    public void onError(Context context, UploadInfo uploadInfo, ServerResponse serverResponse, Exception exception) {
    }

    public void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse serverResponse) {
    }

    public void onCancelled(Context context, UploadInfo uploadInfo) {
    }
}

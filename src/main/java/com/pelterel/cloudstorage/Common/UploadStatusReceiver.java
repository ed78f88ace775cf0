/*
 * Receives upload-library callbacks and writes each upload's progress and outcome, keyed by upload
 * id, through UploadStatusService.
 */
package com.pelterel.cloudstorage.Common;

import android.content.Context;

import com.pelterel.cloudstorage.CloudStorageApplication;
import com.pelterel.cloudstorage.GreenDao.Service.UploadStatusService;

import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.UploadInfo;
import net.gotev.uploadservice.UploadServiceBroadcastReceiver;

/**
 * Records upload progress, completion, failure and cancellation
 */
public class UploadStatusReceiver extends UploadServiceBroadcastReceiver {
    /**
     * Taken lazily from the first callback's application context and reused for all later
     * callbacks.
     */
    private CloudStorageApplication app = null;
    @Override
    public void onProgress(Context context, UploadInfo uploadInfo) {
        if(app == null){
            app =  (CloudStorageApplication) context.getApplicationContext();
        }
        // Converts the byte counts to a whole percentage, truncating the fraction: 512 of 2048
        // bytes gives 25, and 1000 of 3000 gives 33.
        float percentage = (((float)uploadInfo.getUploadedBytes()/(float)uploadInfo.getTotalBytes()) * 100);
        UploadStatusService.INSTANCE.updatePercentage(app, uploadInfo.getUploadId(), (int)percentage);
    }

    @Override
    public void onError(Context context, UploadInfo uploadInfo, ServerResponse serverResponse, Exception exception) {
        if(app == null){
            app =  (CloudStorageApplication) context.getApplicationContext();
        }
        // Errors and cancellations are both stored through updateUploadFail, so the stored state
        // does not tell them apart.
        UploadStatusService.INSTANCE.updateUploadFail(app, uploadInfo.getUploadId());
    }

    @Override
    public void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse serverResponse) {
        if(app == null){
            app =  (CloudStorageApplication) context.getApplicationContext();
        }
        UploadStatusService.INSTANCE.updateFlagAfterUploadComplete(app, uploadInfo.getUploadId());
    }

    @Override
    public void onCancelled(Context context, UploadInfo uploadInfo) {
        if(app == null){
            app =  (CloudStorageApplication) context.getApplicationContext();
        }
        UploadStatusService.INSTANCE.updateUploadFail(app, uploadInfo.getUploadId());
    }
}

/*
 * Replacement for the upload service library (net.gotev:uploadservice), which no registry serves:
 * the classes and members the app calls, doing the real work. MultipartUploadRequest sends a file
 * as a multipart POST on UploadService.HTTP_STACK's OkHttpClient, off the main thread, retrying up
 * to its maximum; progress, completion, errors and cancelling reach every registered
 * UploadServiceBroadcastReceiver as broadcasts under UploadService.NAMESPACE. Notifications are the
 * device's part: their settings are kept, not shown.
 */
package net.gotev.uploadservice;

public class UploadNotificationConfig {
    /** Title and message of the notification in one status. */
    public static class StatusConfig {
        /**
         * Only a title is kept; the library's StatusConfig also holds a message, icons and
         * actions.
         */
        public String title = "";
    }

    public final StatusConfig progress = new StatusConfig();
    public final StatusConfig completed = new StatusConfig();
    public final StatusConfig error = new StatusConfig();
    public final StatusConfig cancelled = new StatusConfig();
    private String notificationChannelId;

    public UploadNotificationConfig setTitleForAllStatuses(String title) {
        progress.title = title;
        completed.title = title;
        error.title = title;
        cancelled.title = title;
        return this;
    }

    public UploadNotificationConfig setNotificationChannelId(String channelId) {
        notificationChannelId = channelId;
        return this;
    }
}

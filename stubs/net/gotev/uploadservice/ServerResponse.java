/*
 * Replacement for the upload service library (net.gotev:uploadservice), which no registry serves:
 * the classes and members the app calls, doing the real work. MultipartUploadRequest sends a file
 * as a multipart POST on UploadService.HTTP_STACK's OkHttpClient, off the main thread, retrying up
 * to its maximum; progress, completion, errors and cancelling reach every registered
 * UploadServiceBroadcastReceiver as broadcasts under UploadService.NAMESPACE. Notifications are the
 * device's part: their settings are kept, not shown.
 */
package net.gotev.uploadservice;

/** The server's answer to an upload; the app reads nothing of it, so the broadcasts carry none. */
public class ServerResponse {
}

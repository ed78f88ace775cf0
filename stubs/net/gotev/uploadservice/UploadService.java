/*
 * Replacement for the upload service library (net.gotev:uploadservice), which no registry serves:
 * the classes and members the app calls, doing the real work. MultipartUploadRequest sends a file
 * as a multipart POST on UploadService.HTTP_STACK's OkHttpClient, off the main thread, retrying up
 * to its maximum; progress, completion, errors and cancelling reach every registered
 * UploadServiceBroadcastReceiver as broadcasts under UploadService.NAMESPACE. Notifications are the
 * device's part: their settings are kept, not shown.
 */
package net.gotev.uploadservice;

import net.gotev.uploadservice.okhttp.OkHttpStack;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

/**
 * This is a static table of running uploads that the upload threads consult, not an Android
 * service as in the library.
 */
public final class UploadService {
    /** Prefix of the broadcasts that report upload progress. */
    public static String NAMESPACE = "net.gotev";
    /** The HTTP stack uploads are sent on. */
    public static OkHttpStack HTTP_STACK = null;

    /** Uploads under way, by upload id, with the call now sending (null between tries). */
    private static final Map<String, Call> TASKS = new LinkedHashMap<>();

    private UploadService() {
    }

    public static synchronized List<String> getTaskList() {
        return new ArrayList<>(TASKS.keySet());
    }

    /** Cancels an upload under way; its receivers are told it was cancelled. */
    public static synchronized void stopUpload(String uploadId) {
        Call call = TASKS.remove(uploadId);
        if (call != null) call.cancel();
    }

    static synchronized void started(String uploadId) {
        TASKS.put(uploadId, null);
    }

    /** Records the call now sending; false once the upload was stopped. */
    static synchronized boolean sending(String uploadId, Call call) {
        if (!TASKS.containsKey(uploadId)) return false;
        TASKS.put(uploadId, call);
        return true;
    }

    static synchronized boolean isRunning(String uploadId) {
        return TASKS.containsKey(uploadId);
    }

    static synchronized void finished(String uploadId) {
        TASKS.remove(uploadId);
    }

    static String getActionBroadcast() {
        return NAMESPACE + ".uploadservice.broadcast.status";
    }
}

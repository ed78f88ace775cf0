/*
 * Replacement for the upload service library (net.gotev:uploadservice), which no registry serves:
 * the classes and members the app calls, doing the real work. MultipartUploadRequest sends a file
 * as a multipart POST on UploadService.HTTP_STACK's OkHttpClient, off the main thread, retrying up
 * to its maximum; progress, completion, errors and cancelling reach every registered
 * UploadServiceBroadcastReceiver as broadcasts under UploadService.NAMESPACE. Notifications are the
 * device's part: their settings are kept, not shown.
 */
package net.gotev.uploadservice;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class MultipartUploadRequest {
    private final Context context;
    private final String serverUrl;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private String filePath;
    private String parameterName;
    private int maxRetries;
    private UploadNotificationConfig notificationConfig;

    public MultipartUploadRequest(Context context, String serverUrl) {
        this.context = context.getApplicationContext();
        this.serverUrl = serverUrl;
    }

    /** path: a content or file URI string, or a file's path. */
    public MultipartUploadRequest addFileToUpload(String path, String parameterName) {
        // Nothing is checked here, unlike the library, which throws FileNotFoundException at once.
        // In this stub, a missing file fails only inside the upload, after the retries, as an
        // error broadcast.
        this.filePath = path;
        this.parameterName = parameterName;
        return this;
    }

    public MultipartUploadRequest setNotificationConfig(UploadNotificationConfig config) {
        this.notificationConfig = config;
        return this;
    }

    public MultipartUploadRequest setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
        return this;
    }

    public MultipartUploadRequest addHeader(String name, String value) {
        headers.put(name, value);
        return this;
    }

    /** Part names and file names are sent in UTF-8 (OkHttp's multipart always does). */
    public MultipartUploadRequest setUtf8Charset() {
        return this;
    }

    /** Starts the upload on its own thread and returns its id at once. */
    public String startUpload() {
        final String uploadId = UUID.randomUUID().toString();
        UploadService.started(uploadId);
        // The upload runs on a plain thread in the app's process, not in a foreground Android
        // service as in the library, so it ends with the process.
        new Thread(() -> run(uploadId), "upload-" + uploadId).start();
        return uploadId;
    }

    private void run(String uploadId) {
        Exception lastError = null;
        // A failed try is retried at once; the library waits between tries, with a growing delay.
        for (int attempt = 0; attempt <= maxRetries && UploadService.isRunning(uploadId); attempt++) {
            try {
                final long total = length();
                RequestBody file = new RequestBody() {
                    @Override
                    public MediaType contentType() {
                        String type = context.getContentResolver().getType(uri());
                        return MediaType.parse(type == null ? "application/octet-stream" : type);
                    }

                    @Override
                    public long contentLength() {
                        return total;
                    }

                    @Override
                    public void writeTo(BufferedSink sink) throws IOException {
                        long sent = 0;
                        try (Source source = Okio.source(open())) {
                            long read;
                            while ((read = source.read(sink.buffer(), 8192)) != -1) {
                                sink.flush();
                                sent += read;
                                broadcast("progress", new UploadInfo(uploadId, sent, total), null);
                            }
                        }
                    }
                };
                MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart(parameterName, fileName(), file).build();
                Request.Builder request = new Request.Builder().url(serverUrl).post(body);
                for (Map.Entry<String, String> h : headers.entrySet()) request.header(h.getKey(), h.getValue());
                OkHttpClient client = UploadService.HTTP_STACK != null ? UploadService.HTTP_STACK.getClient() : new OkHttpClient();
                Call call = client.newCall(request.build());
                if (!UploadService.sending(uploadId, call)) break;
                try (Response response = call.execute()) {
                    if (response.isSuccessful()) {
                        UploadService.finished(uploadId);
                        broadcast("completed", new UploadInfo(uploadId, total, total), null);
                        return;
                    }
                    lastError = new IOException("HTTP " + response.code());
                }
            } catch (IOException e) {
                lastError = e;
            }
        }
        if (!UploadService.isRunning(uploadId)) {
            broadcast("cancelled", new UploadInfo(uploadId, 0, 0), null);
            return;
        }
        UploadService.finished(uploadId);
        broadcast("error", new UploadInfo(uploadId, 0, 0), lastError);
    }

    private Uri uri() {
        Uri uri = Uri.parse(filePath);
        return uri.getScheme() == null ? Uri.fromFile(new File(filePath)) : uri;
    }

    private InputStream open() throws IOException {
        Uri uri = uri();
        if ("file".equals(uri.getScheme())) return new FileInputStream(uri.getPath());
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) throw new IOException("cannot open " + filePath);
        return in;
    }

    private long length() throws IOException {
        try (Cursor c = context.getContentResolver().query(uri(), null, null, null, null)) {
            if (c != null && c.moveToFirst() && c.getColumnIndex(OpenableColumns.SIZE) >= 0
                    && !c.isNull(c.getColumnIndex(OpenableColumns.SIZE))) {
                return c.getLong(c.getColumnIndex(OpenableColumns.SIZE));
            }
        } catch (RuntimeException ignored) {
            // not every provider answers queries; the stream is counted instead
        }
        long n = 0;
        try (InputStream in = open()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) n += read;
        }
        return n;
    }

    private String fileName() {
        try (Cursor c = context.getContentResolver().query(uri(), null, null, null, null)) {
            if (c != null && c.moveToFirst() && c.getColumnIndex(OpenableColumns.DISPLAY_NAME) >= 0) {
                String name = c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                if (name != null) return name;
            }
        } catch (RuntimeException ignored) {
            // fall back to the last path segment
        }
        return uri().getLastPathSegment();
    }

    private void broadcast(String status, UploadInfo info, Exception error) {
        Intent intent = new Intent(UploadService.getActionBroadcast());
        intent.setPackage(context.getPackageName());
        intent.putExtra("status", status);
        intent.putExtra("uploadId", info.getUploadId());
        intent.putExtra("uploadedBytes", info.getUploadedBytes());
        intent.putExtra("totalBytes", info.getTotalBytes());
        if (error != null) intent.putExtra("error", String.valueOf(error.getMessage()));
        context.sendBroadcast(intent);
    }
}

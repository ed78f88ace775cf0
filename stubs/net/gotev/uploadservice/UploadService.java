/*
 * Replacement for net.gotev:uploadservice, which no registry serves: the settings the app gives
 * the upload service.
 */
package net.gotev.uploadservice;

import net.gotev.uploadservice.okhttp.OkHttpStack;

public final class UploadService {
    /** Prefix of the broadcasts that report upload progress. */
    public static String NAMESPACE = "net.gotev";
    /** The HTTP stack uploads are sent on. */
    public static OkHttpStack HTTP_STACK = null;

    private UploadService() {
    }
}

/*
 * One multipart upload part: field name, media type and file.
 */
package vaka.com.networking.caller;

import java.io.File;

public class FileParam {
    public String paramName;
    public String fileType;
    public File fileToUpload;
}

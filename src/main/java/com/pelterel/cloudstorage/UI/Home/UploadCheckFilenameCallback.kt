/*
 * Checks one queued upload's filename. A "valid" reply starts that file's multipart upload through
 * the owner's activity. Any other reply hands this callback to a runnable on the UI thread, and a
 * failure shows an alert.
 */
package com.pelterel.cloudstorage.UI.Home

import android.content.DialogInterface
import com.pelterel.cloudstorage.ApiManager.CommonCallback
import com.pelterel.cloudstorage.Common.AlertMessage
import com.pelterel.cloudstorage.Common.AppError

class UploadCheckFilenameCallback(val owner: UploadCheckSpaceCallback, val element: MainActivity.UploadFileInfo) : CommonCallback {
    override fun onSuccess(obj: Any?) {
        // A null or non-String result makes the cast throw. Only the exact string "valid" starts
        // the upload.
        if (obj as String == "valid") {
            owner.activity.uploadMultipart(owner.activity, element)
        } else {
            owner.activity.runOnUiThread(CheckFilenameSuccessRunnable(this))
        }
    }

    override fun onFail(error: AppError) {
        AlertMessage.show(owner.activity, error, DialogInterface.OnClickListener { _, _ -> })
    }
}

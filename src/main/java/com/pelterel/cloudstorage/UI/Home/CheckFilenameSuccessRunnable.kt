/*
 * Asks the user to confirm with a yes/no AlertDialog before an upload goes ahead. It reaches the
 * activity through the callback's owner. The yes button calls uploadMultipart with the callback's
 * element, and the no button does nothing.
 */
package com.pelterel.cloudstorage.UI.Home

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.pelterel.cloudstorage.R

class CheckFilenameSuccessRunnable(private val checkFilenameCallback: UploadCheckFilenameCallback) : Runnable {
    override fun run() {
        val activity = this.checkFilenameCallback.owner.activity
        AlertDialog.Builder(activity).setTitle(activity.getTextByLang(R.array.file_upload)).setPositiveButton(
            activity.getTextByLang(R.array.btn_yes), DialogInterface.OnClickListener { dialog, which ->
                activity.uploadMultipart(activity, checkFilenameCallback.element)
            }
        ).setNegativeButton(activity.getTextByLang(R.array.btn_no), DialogInterface.OnClickListener { dialog, which ->
        }).setMessage(
            activity.getTextByLang(R.array.file_override).replace("##1",
                checkFilenameCallback.element.filename
            )
        ).show()
    }
}

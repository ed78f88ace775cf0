/*
 * Runs once the space check succeeds. It hides the loading view, starts one filename check per
 * entry in the activity's upload list, shows the bottom bar and schedules a fragment refresh.
 */
package com.pelterel.cloudstorage.UI.Home

import android.content.DialogInterface
import com.pelterel.cloudstorage.ApiManager.ApiRequest
import com.pelterel.cloudstorage.ApiManager.CommonCallback
import com.pelterel.cloudstorage.Common.AlertMessage
import com.pelterel.cloudstorage.Common.AppError

class UploadCheckSpaceCallback(val activity: MainActivity) : CommonCallback {
    override fun onSuccess(obj: Any?) {

        activity.loading(false)

        // uploadList must be non-null here or `!!` throws. Each file gets its own
        // UploadCheckFilenameCallback, which points back to this object for the activity.
        activity.uploadList!!.forEach {
            ApiRequest.checkFilename(activity.app, UploadCheckFilenameCallback(this, it), it.filename)
        }

        activity.showBottomBar()

        // The refresh is posted 2000 ms later without waiting on the filename checks this method
        // started.
        activity.handler.postDelayed(activity.refreshCurrentFragment, 2000)
    }

    override fun onFail(error: AppError) {
        AlertMessage.show(activity, error, DialogInterface.OnClickListener { _, _ -> })
        activity.loading(false)
    }
}

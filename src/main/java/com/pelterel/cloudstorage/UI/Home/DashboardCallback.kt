/*
 * Handles the result of a storage-usage request for MainActivity. On success it stores the
 * CheckStorageUsageData on the app object, sets the activity's dashboard flag and posts the drawer
 * usage text and progress-bar updates to the UI thread. On failure it clears canProceed and shows
 * an error alert whose button finishes the activity.
 */
package com.pelterel.cloudstorage.UI.Home

import android.content.DialogInterface
import android.widget.ProgressBar
import android.widget.TextView
import com.pelterel.cloudstorage.ApiManager.ApiModel.CheckStorageUsageData
import com.pelterel.cloudstorage.ApiManager.CommonCallback
import com.pelterel.cloudstorage.Common.AlertMessage
import com.pelterel.cloudstorage.Common.AppError
import com.pelterel.cloudstorage.R

class DashboardCallback(private val activity: MainActivity) : CommonCallback {
    override fun onSuccess(obj: Any?) {
        // The cast throws if obj is null or is not CheckStorageUsageData, and it runs before any
        // state is set.
        this.activity.app.dashboardData = obj as CheckStorageUsageData
        this.activity.dashboard = true
        // View updates are posted with runOnUiThread so that they run on the main thread.
        this.activity.runOnUiThread(Runnable {
            val usedPercentDesc = activity.findViewById<TextView>(R.id.usedPercentDesc)
            usedPercentDesc?.text = activity.getTextByLang(R.array.drawer_used_text).replace("##1",
                activity.app.dashboardData!!.totalData
            )
            val usedPercentText = activity.findViewById<TextView>(R.id.usedPercentText)
            usedPercentText?.text = activity.app.dashboardData!!.usedPercentage + " "
            val usedSpace = activity.findViewById<ProgressBar>(R.id.usedSpace)
            // Strips the percent sign, parses the rest as a float and truncates it, so "42.7%"
            // gives 42.7 and then progress 42. Text that is still not numeric after stripping
            // throws NumberFormatException.
            usedSpace?.progress = activity.app.dashboardData!!.usedPercentage.replace("%",
                ""
            ).toFloat().toInt()
        })
    }

    override fun onFail(appError: AppError) {
        // Clearing canProceed comes before the alert, and dismissing the alert ends the activity.
        activity.canProceed = false
        AlertMessage.show(
            this.activity,
            appError,
            DialogInterface.OnClickListener { dialog, which -> activity.finish() })
    }
}

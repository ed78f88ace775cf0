/*
 * Sends debug log lines to Android's Log.d under shared flow tags, but only while Config.printLog
 * is on.
 */
package com.pelterel.cloudstorage.LogManager

import android.util.Log
import com.rensaren.Config

object MyLog {
    val API_REQUEST = "API_REQUEST"
    val LOGIN_FLOW = "LOGIN_FLOW"
    val DOWNLOAD_FLOW = "DOWNLOAD_FLOW"
    val UPLOAD_FLOW = "UPLOAD_FLOW"
    val VIEW_FILE = "VIEW_FILE"
    val APPLY_PLAN = "APPLY_PLAN"
    val CAPTURE_PHOTO = "CAPTURE_PHOTO"

    fun print(tag:String, content:String) {
        // Any other value silently drops the message.
        if (Config.printLog) {
            Log.d(tag, content)
        }
    }
}

/*
 * Holds app-wide helpers that read the installed version name, format byte counts for display, and
 * reset the shared refresh and upload flags on the application object.
 */
package com.pelterel.cloudstorage.Common

import android.content.Context
import android.content.pm.PackageManager

import com.pelterel.cloudstorage.CloudStorageApplication

/**
 * Description: App setting manager
 */

object AppManager {

    fun getAppVersionName(context: Context): String {
        try {
            return context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            // A missing package becomes an unchecked exception, so callers need no try block.
            throw RuntimeException("Could not get package name: $e")
        }
    }

    /**
     * Example: "1536" with si false gives unit 1024 and exp 1 (log 1536 / log 1024 ≈ 1.06), so the
     * prefix is K and the result is "1.5 KB"; values under the unit print as plain bytes, and a
     * non-numeric string throws from toLong.
     */
    fun humanReadableByteCount(byte: String, si: Boolean = false): String {
        val bytes = byte.toLong()
        val unit = if (si) 1000 else 1024
        if (bytes < unit) return "$bytes B"
        val exp = (Math.log(bytes.toDouble()) / Math.log(unit.toDouble())).toInt()
        val pre = "" + (if (si) "kMGTPE" else "KMGTPE")[exp - 1]
        return String.format("%.1f %sB", bytes / Math.pow(unit.toDouble(), exp.toDouble()), pre)
    }

    /**
     * Marks every list, dashboard and plan cache as stale and clears the uploading state, so
     * screens reload their data on next use.
     */
    fun resetAllFlag(app: CloudStorageApplication) {
        app.catListNeedRefresh = true
        app.photoListNeedRefresh = true
        app.audioListNeedRefresh = true
        app.videoListNeedRefresh = true
        app.otherListNeedRefresh = true
        app.recentListNeedRefresh = true
        app.favouriteListNeedRefresh = true
        app.dashboardDataNeedRefresh = true
        app.planListNeedRefresh = true
        app.isUploading = false
    }
}

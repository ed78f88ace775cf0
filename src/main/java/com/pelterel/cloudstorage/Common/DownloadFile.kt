/*
 * Downloads selected files through the system DownloadManager after storage write permission is
 * granted and the download API call succeeds. start drives the flow, and enqueue queues each
 * eligible item. enqueue also records the item in the local FileInfo store with its
 * DownloadManager reference and a downloading flag. enqueueToDownloadManager builds the request,
 * which saves into the public Download directory under the file's last path segment.
 */
package com.pelterel.cloudstorage.Common

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.DialogInterface
import android.net.Uri

import com.gun0912.tedpermission.PermissionListener
import com.gun0912.tedpermission.TedPermission
import com.pelterel.cloudstorage.ApiManager.ApiModel.FileItem
import com.pelterel.cloudstorage.ApiManager.ApiRequest
import com.pelterel.cloudstorage.ApiManager.CommonCallback
import com.pelterel.cloudstorage.CloudStorageApplication
import com.pelterel.cloudstorage.GreenDao.Model.FileInfo
import com.pelterel.cloudstorage.GreenDao.Service.FileInfoService
import com.pelterel.cloudstorage.LogManager.MyLog
import com.pelterel.cloudstorage.R
import com.pelterel.cloudstorage.UI.Common.BaseActivity

object DownloadFile {

    /**
     * Public external directory name passed to setDestinationInExternalPublicDir.
     */
    val DIRECTORY = "Download"

    /**
     * Write permission is requested first. If it is denied or the API call fails, nothing is
     * queued, selections are kept and an alert tells why.
     */
    fun start(ctx: BaseActivity, app: CloudStorageApplication, list: List<FileItem>) {
        TedPermission.with(ctx).setPermissionListener(object : PermissionListener {
            override fun onPermissionGranted() {
                ApiRequest.downLoadFile(app, object : CommonCallback {
                    override fun onSuccess(obj: Any?) {
                        // Only selected items with a non-empty URL are queued, but every item is
                        // deselected afterward, including ones that were skipped.
                        list.filter { it.selected && it.downloadUrl.isNotEmpty() }.forEach {
                            enqueue(ctx, app, it)
                        }
                        list.forEach { it.selected = false }
                    }

                    override fun onFail(error: AppError) {
                        AlertMessage.show(ctx, error, DialogInterface.OnClickListener { _, _ -> })
                    }
                }, list)
            }

            override fun onPermissionDenied(deniedPermissions: List<String>) {
                AlertMessage.show(ctx, AppError(AppError.Type.DOWNLOAD_PERMISSION), DialogInterface.OnClickListener { _, _ -> })
            }
        }).setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE).check()
    }

    fun enqueue(ctx: BaseActivity, app: CloudStorageApplication, item: FileItem) {
        // Any failure, including an invalid name from destinationName, is printed and skips this
        // item without saving, so the caller's loop goes on with the rest.
        try {
            val id = enqueueToDownloadManager(ctx, item)
            MyLog.print(MyLog.DOWNLOAD_FLOW, "downloadRef = $id")
            // An existing record for the same fileId is reused, so repeated downloads update it
            // instead of adding another.
            var f = FileInfoService.getFileByFileId(app, item.fileId)
            if (f !is FileInfo) f = FileInfo()
            f.downloadRef = id
            f.fileId = item.fileId
            f.filename = item.filename
            f.isDownloading = true
            FileInfoService.save(app, f)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Returns the id that DownloadManager assigns; enqueue stores it as downloadRef.
     */
    fun enqueueToDownloadManager(ctx: BaseActivity, item: FileItem): Long {
        val downloadManager = ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val uri = Uri.parse(item.downloadUrl)
        val request = DownloadManager.Request(uri)
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        request.setVisibleInDownloadsUi(true)
        request.setTitle(item.filename)
        request.setDescription(ctx.getTextByLang(R.array.download_desc))
        request.setDestinationInExternalPublicDir(DIRECTORY, destinationName(item.filename))
        return downloadManager.enqueue(request)
    }

    private fun destinationName(filename: String): String {
        // Keeps only the last path segment, so "docs/report.pdf" becomes "report.pdf"; a name
        // ending in '/' leaves an empty segment and fails the check with IllegalArgumentException.
        val name = filename.substringAfterLast('/')
        require(name.isNotEmpty() && name != "." && name != "..") { "Invalid file name: $filename" }
        return name
    }

}

/*
 * Reads and updates FileInfo rows through the application's fileInfoDao, calling app.openDB()
 * before every query or save. A finished download is matched by its DownloadRef, and the row's
 * isDownloading flag drives the check for any download still in progress.
 */
package com.pelterel.cloudstorage.GreenDao.Service

import com.pelterel.cloudstorage.CloudStorageApplication
import com.pelterel.cloudstorage.GreenDao.Model.FileInfo
import com.pelterel.cloudstorage.GreenDao.Model.FileInfoDao
import com.pelterel.cloudstorage.LogManager.MyLog

object FileInfoService {

    fun save(app: CloudStorageApplication, fileInfo: FileInfo) {
        app.openDB()
        app.fileInfoDao.save(fileInfo)
    }

    fun getFileByFileId(app: CloudStorageApplication, fileId: String) : FileInfo? {
        app.openDB()
        val fileList = app.fileInfoDao.queryBuilder().where(FileInfoDao.Properties.FileId.eq(fileId)).list()

        // Only the first matching row is returned, and null when no row has this fileId.
        return if (fileList.isNotEmpty()) fileList[0] else null
    }

    fun saveFilePathByRefId(app: CloudStorageApplication, refId: Long, filePath: String, fileUri: String = "") {
        app.openDB()
        val fileList = app.fileInfoDao.queryBuilder().where(FileInfoDao.Properties.DownloadRef.eq(refId)).list()

        MyLog.print(MyLog.DOWNLOAD_FLOW, "refId = $refId")
        MyLog.print(MyLog.DOWNLOAD_FLOW, "fileList.size = ${fileList.size}")
        MyLog.print(MyLog.DOWNLOAD_FLOW, "filePath = $filePath")

        // With no row for refId nothing is written; otherwise the first match gets downloadRef
        // reset to -1 and isDownloading cleared, so it no longer answers this ref or counts toward
        // isDownloading.
        if (fileList.isNotEmpty()) {
            val fileInfo = fileList[0]
            fileInfo.downloadRef = -1
            fileInfo.filePath = filePath
            fileInfo.fileUri = fileUri
            fileInfo.isDownloading = false

            app.fileInfoDao.save(fileInfo)
        }
    }

    fun isDownloading(app: CloudStorageApplication) : Boolean {
        app.openDB()
        val fileList = app.fileInfoDao.queryBuilder().where(FileInfoDao.Properties.IsDownloading.eq(true)).list()

        // True when at least one row still has IsDownloading set, however many there are.
        return fileList.isNotEmpty()
    }
}

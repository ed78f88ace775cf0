/*
 * Keeps upload progress in the UploadStatus table through uploadStatusDao, and each method opens
 * the database first. Rows are looked up by uploadId and move through percentage updates to either
 * a finished or a failed state; only the first row matching an uploadId is changed.
 * getUploadingListByFileType turns the non-failed rows of one file type into FileItem entries,
 * while removeAll and getAll clear or return the whole table.
 */
package com.pelterel.cloudstorage.GreenDao.Service

import com.pelterel.cloudstorage.ApiManager.ApiModel.FileItem
import com.pelterel.cloudstorage.CloudStorageApplication
import com.pelterel.cloudstorage.GreenDao.Model.UploadStatus
import com.pelterel.cloudstorage.GreenDao.Model.UploadStatusDao

object UploadStatusService {

    fun save(app: CloudStorageApplication, uploadStatus: UploadStatus) {
        app.openDB()
        app.uploadStatusDao.save(uploadStatus)
    }

    /**
     * Returns an empty list when no rows match. Failed uploads are left out, while finished ones
     * stay with uploadFinished set. Each item carries its upload id in uploadId.
     */
    fun getUploadingListByFileType(app: CloudStorageApplication, fileType: String) : ArrayList<FileItem> {
        app.openDB()
        val list = app.uploadStatusDao.queryBuilder().where(UploadStatusDao.Properties.FileType.eq(fileType)).list()

        val resultList = ArrayList<FileItem>()

        list?.let {
            for (uploadStatus in it) {
                if (!uploadStatus.uploadFail) {
                    // Among the positional arguments only fileType and filename come from the row;
                    // the rest are fixed values, and isFromUpload marks the item as built from an
                    // upload record.
                    resultList.add(
                        FileItem(
                            0,
                            "",
                            uploadStatus.fileType,
                            "",
                            uploadStatus.filename,
                            "",
                            "3",
                            "",
                            isFavourite = false,
                            uploadId = uploadStatus.uploadId,
                            isFromUpload = true,
                            uploadFinished = uploadStatus.finishUpload,
                            uploadPercent = uploadStatus.percentage
                        )
                    )
                }
            }
        }

        return resultList
    }

    fun getPercentageByFileId(app: CloudStorageApplication, uploadId: String) : Int {
        app.openDB()
        val list = app.uploadStatusDao.queryBuilder().where(UploadStatusDao.Properties.UploadId.eq(uploadId)).list()
        
        // When no row matches, 100 is returned, so a missing record reads the same as a finished
        // one, which updateFlagAfterUploadComplete also sets to 100.
        return if (list.isNotEmpty()) list[0].percentage else 100
    }

    fun updateUploadFail(app: CloudStorageApplication, uploadId: String) {
        app.openDB()
        val list = app.uploadStatusDao.queryBuilder().where(UploadStatusDao.Properties.UploadId.eq(uploadId)).list()

        // An unknown uploadId is ignored; for a match, both uploading and finishUpload are
        // cleared, and setting uploadFail drops the row out of getUploadingListByFileType.
        if (list.isNotEmpty()) {
            val uploadStatus = list[0]
            uploadStatus.uploading = false
            uploadStatus.finishUpload = false
            uploadStatus.uploadFail = true
            app.uploadStatusDao.save(uploadStatus)
        }
    }

    fun updatePercentage(app: CloudStorageApplication, uploadId: String, percentage: Int) {
        app.openDB()
        val list = app.uploadStatusDao.queryBuilder().where(UploadStatusDao.Properties.UploadId.eq(uploadId)).list()

        // An unknown uploadId is ignored, and the value is stored as given without clamping to
        // 0..100.
        if (list.isNotEmpty()) {
            val uploadStatus = list[0]
            uploadStatus.percentage = percentage
            app.uploadStatusDao.save(uploadStatus)
        }
    }

    fun updateFlagAfterUploadComplete(app: CloudStorageApplication, uploadId: String) {
        app.openDB()
        val list = app.uploadStatusDao.queryBuilder().where(UploadStatusDao.Properties.UploadId.eq(uploadId)).list()

        if (list.isNotEmpty()) {
            val uploadStatus = list[0]
            uploadStatus.uploading = false
            uploadStatus.finishUpload = true
            // Completion forces the percentage to 100 whatever the last update was, so
            // getPercentageByFileId reports 100 for both finished and missing rows.
            uploadStatus.percentage = 100
            app.uploadStatusDao.save(uploadStatus)
        }
    }

    fun removeAll(app: CloudStorageApplication) {
        app.openDB()
        // Deletes every row, including finished and failed uploads.
        app.uploadStatusDao.deleteAll()
    }

    fun getAll(app: CloudStorageApplication) : MutableList<UploadStatus> {
        app.openDB()
        return app.uploadStatusDao.loadAll()
    }
}

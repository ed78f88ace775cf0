package com.pelterel.cloudstorage

import org.robolectric.RuntimeEnvironment
import com.pelterel.cloudstorage.GreenDao.Model.FileInfo
import com.pelterel.cloudstorage.GreenDao.Model.UploadStatus
import com.pelterel.cloudstorage.GreenDao.Model.User
import com.pelterel.cloudstorage.GreenDao.Service.FileInfoService
import com.pelterel.cloudstorage.GreenDao.Service.UploadStatusService
import com.pelterel.cloudstorage.GreenDao.Service.UserService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.API

@RunWith(RobolectricTestRunner::class)
class DataServicesTest {
    private val app: CloudStorageApplication = RuntimeEnvironment.getApplication() as CloudStorageApplication

    @Test
    fun userIsSavedAndGivesAuthInfoOnlyWithRefreshToken() {
        assertNull(UserService.getAuthInfo(app))

        val user = User()
        user.deviceId = "device-1"
        user.accessToken = "access-1"
        UserService.save(app, user)
        assertNull(UserService.getAuthInfo(app))

        user.refreshToken = "refresh-1"
        UserService.save(app, user)
        UserService.updateAccessToken(app, "access-2")
        val auth = UserService.getAuthInfo(app)!!
        assertEquals("device-1", auth.deviceId)
        assertEquals("access-2", auth.accessToken)
        assertEquals("refresh-1", auth.refreshToken)
        assertEquals(API.getApi(API.refreshToken), auth.refreshTokenApi)

        UserService.clearUserData(app)
        assertNull(UserService.getUser(app))
    }

    @Test
    fun uploadRowsFollowProgressFailureAndCompletion() {
        for ((id, type) in listOf("u1" to "Photos", "u2" to "Photos", "u3" to "Audio")) {
            val row = UploadStatus()
            row.uploadId = id
            row.filename = "$id.file"
            row.fileType = type
            row.uploading = true
            UploadStatusService.save(app, row)
        }
        UploadStatusService.updatePercentage(app, "u1", 40)
        assertEquals(40, UploadStatusService.getPercentageByFileId(app, "u1"))
        assertEquals(100, UploadStatusService.getPercentageByFileId(app, "unknown"))

        UploadStatusService.updateUploadFail(app, "u2")
        UploadStatusService.updateFlagAfterUploadComplete(app, "u3")

        val photos = UploadStatusService.getUploadingListByFileType(app, "Photos")
        assertEquals(listOf("u1"), photos.map { it.uploadId })
        assertTrue(photos[0].isFromUpload)
        assertEquals(40, photos[0].uploadPercent)
        val audio = UploadStatusService.getUploadingListByFileType(app, "Audio").single()
        assertTrue(audio.uploadFinished)
        assertEquals(100, audio.uploadPercent)

        UploadStatusService.removeAll(app)
        assertTrue(UploadStatusService.getAll(app).isEmpty())
    }

    @Test
    fun downloadedFileIsRecordedByItsDownloadRef() {
        val info = FileInfo()
        info.fileId = "f1"
        info.filename = "a.pdf"
        info.downloadRef = 7
        info.isDownloading = true
        FileInfoService.save(app, info)
        assertTrue(FileInfoService.isDownloading(app))

        FileInfoService.saveFilePathByRefId(app, 99, "/elsewhere")
        assertNull(FileInfoService.getFileByFileId(app, "f1")!!.filePath)

        FileInfoService.saveFilePathByRefId(app, 7, "/sdcard/Download/a.pdf", "content://x")
        val saved = FileInfoService.getFileByFileId(app, "f1")!!
        assertEquals("/sdcard/Download/a.pdf", saved.filePath)
        assertEquals(-1L, saved.downloadRef)
        assertFalse(FileInfoService.isDownloading(app))
    }
}

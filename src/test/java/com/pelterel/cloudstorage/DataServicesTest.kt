/*
 * Calls the greenDAO services directly on the app's database. Auth info needs both a stored user
 * and a refresh token. A failed upload drops out of the uploading list. Lookups by an unknown
 * upload id or download reference leave the rows unchanged.
 */
package com.pelterel.cloudstorage

import org.robolectric.RuntimeEnvironment
import com.pelterel.cloudstorage.GreenDao.Model.FileInfo
import com.pelterel.cloudstorage.GreenDao.Model.UploadStatus
import com.pelterel.cloudstorage.GreenDao.Model.User
import com.pelterel.cloudstorage.GreenDao.Service.FileInfoService
import com.pelterel.cloudstorage.GreenDao.Service.UploadStatusService
import com.pelterel.cloudstorage.GreenDao.Service.UserService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The database services' branches that no screen flow takes. */
@RunWith(RobolectricTestRunner::class)
class DataServicesTest {
    private val app: CloudStorageApplication = RuntimeEnvironment.getApplication() as CloudStorageApplication

    @Test
    fun noAuthInfoWithoutAUserOrARefreshToken() {
        // Before anything is saved there is no user, so there is no auth info.
        assertNull(UserService.getAuthInfo(app))
        val user = User()
        user.deviceId = "device-1"
        user.accessToken = "access-1"
        UserService.save(app, user)
        // The saved user has an access token but no refresh token, which still gives null.
        assertNull(UserService.getAuthInfo(app))
    }

    @Test
    fun failedUploadRowIsHiddenAndUnknownIdsChangeNothing() {
        val row = UploadStatus()
        row.uploadId = "u1"
        row.filename = "u1.jpg"
        row.fileType = "Photos"
        row.uploading = true
        UploadStatusService.save(app, row)
        UploadStatusService.updateUploadFail(app, "u1")
        assertTrue(UploadStatusService.getUploadingListByFileType(app, "Photos").isEmpty())
        // An upload id with no row reports 100.
        assertEquals(100, UploadStatusService.getPercentageByFileId(app, "unknown"))

        val info = FileInfo()
        info.fileId = "f1"
        info.downloadRef = 7
        info.isDownloading = true
        FileInfoService.save(app, info)
        // Reference 99 matches no row, since f1 holds 7. So f1 keeps a null path and stays
        // downloading.
        FileInfoService.saveFilePathByRefId(app, 99, "/elsewhere")
        assertNull(FileInfoService.getFileByFileId(app, "f1")!!.filePath)
        assertTrue(FileInfoService.isDownloading(app))
    }
}

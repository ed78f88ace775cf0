package com.pelterel.cloudstorage

import com.pelterel.cloudstorage.ApiManager.ApiModel.CatFolderListData
import com.pelterel.cloudstorage.ApiManager.ApiModel.CheckStorageUsageData
import com.pelterel.cloudstorage.ApiManager.ApiModel.FileItem
import com.pelterel.cloudstorage.ApiManager.ApiModel.PlanOption
import com.pelterel.cloudstorage.ApiManager.ApiRequest
import com.pelterel.cloudstorage.Common.AppError
import com.pelterel.cloudstorage.GreenDao.Service.UserService
import com.pelterel.cloudstorage.TestBackend.call
import com.pelterel.cloudstorage.TestBackend.signIn
import com.pelterel.cloudstorage.TestBackend.upload
import java.net.URL
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@Suppress("UNCHECKED_CAST")
@RunWith(RobolectricTestRunner::class)
class BackendApiTest {
    private val app = RuntimeEnvironment.getApplication() as CloudStorageApplication

    @Test
    fun pinRequestConfirmAndLoginStoreTheUser() {
        val msisdn = "85290000001"
        assertEquals(true, call { ApiRequest.checkSmcSimType(app, it, msisdn) }.value)
        assertEquals(false, call { ApiRequest.checkSmcSimType(app, it, "85255555555") }.value)

        assertNull(call { ApiRequest.requestOneTimePin(app, it, msisdn) }.error)
        val pin = TestBackend.server.pinFor(msisdn)
        val wrong = if (pin == "000000") "111111" else "000000"
        assertEquals(AppError.Type.INVALID_PIN, call { ApiRequest.confirmPin(app, it, msisdn, wrong) }.error!!.type)
        assertNull(call { ApiRequest.confirmPin(app, it, msisdn, pin) }.error)
        assertNull(call { ApiRequest.loginAuth(app, it, msisdn, "") }.error)

        val user = UserService.getUser(app)!!
        assertEquals(msisdn, user.msisdn)
        assertTrue(user.accessToken.isNotEmpty() && user.refreshToken.isNotEmpty() && user.deviceId.isNotEmpty())
        assertEquals("en", user.lang)
        // The PIN is spent: logging in again needs a new one.
        assertEquals(AppError.Type.API_RETURN, call { ApiRequest.loginAuth(app, it, msisdn, "") }.error!!.type)
    }

    @Test
    fun uploadedFilesShowInDashboardCategoriesAndLists() {
        signIn(app, "85290000002")
        upload(app, "beach.jpg", ByteArray(3000) { 1 })
        upload(app, "song.mp3", ByteArray(1000) { 2 })
        upload(app, "notes.pdf", ByteArray(500) { 3 })

        val dashboard = call { ApiRequest.getDashboard(app, it) }.value as CheckStorageUsageData
        assertEquals("20GB", dashboard.totalData)
        assertEquals("4500", dashboard.usedData)

        val cats = call { ApiRequest.getCatFolderList(app, it) }.value as ArrayList<CatFolderListData>
        assertEquals(listOf("Audio", "Others", "Photos", "Video"), cats.map { it.categoryName })
        assertEquals(listOf("1", "1", "1", "0"), cats.map { it.noOfFile })
        assertEquals("3000", cats[2].usedSpace)

        val photos = call { ApiRequest.getFolderList(app, it, cats[2].categoryId) }.value as ArrayList<FileItem>
        assertEquals("beach.jpg", photos.single().filename)
        assertEquals("Photos", photos.single().folderName)
        assertTrue(photos.single().thumbnail.isNotEmpty())

        assertEquals(null, call { ApiRequest.checkHasEnoughSpace(app, it, 1000) }.error)
        assertEquals(AppError.Type.NO_ENOUGH_SPACE,
            call { ApiRequest.checkHasEnoughSpace(app, it, 21L * 1024 * 1024 * 1024) }.error!!.type)
    }

    @Test
    fun fileActionsRenameFavouriteShareDownloadAndRemove() {
        signIn(app, "85290000004")
        val content = "hello cloud".toByteArray()
        upload(app, "memo.txt", content)
        val others = call { ApiRequest.getFolderList(app, it, "2") }.value as ArrayList<FileItem>
        val file = others.single { it.filename == "memo.txt" }

        assertEquals("exist", call { ApiRequest.checkFilename(app, it, "memo.txt") }.value)
        assertEquals("valid", call { ApiRequest.checkFilename(app, it, "memo%202.txt") }.value)
        assertNull(call { ApiRequest.renameFile(app, it, file.fileId, "memo%202.txt") }.error)
        val longName = "n".repeat(120) + ".txt"
        assertEquals(AppError.Type.INVALID_FILE_NAME_LENGTH,
            call { ApiRequest.renameFile(app, it, file.fileId, longName) }.error!!.type)

        assertNull(call { ApiRequest.addFavourite(app, it, file.fileId) }.error)
        val favourites = call { ApiRequest.getFavouriteList(app, it) }.value as ArrayList<FileItem>
        assertEquals("memo 2.txt", favourites.single().filename)
        assertTrue(favourites.single().isFavourite)

        ApiRequest.addToRecent(app, file.fileId)
        val link = call { ApiRequest.shareFile(app, it, file.fileId) }.value as String
        assertArrayEquals(content, URL(link).readBytes())
        val recent = call { ApiRequest.getRecentList(app, it) }.value as ArrayList<FileItem>
        assertEquals(file.fileId, recent.first().fileId)

        file.selected = true
        assertNull(call { ApiRequest.downLoadFile(app, it, listOf(file)) }.error)
        assertArrayEquals(content, URL(file.downloadUrl).readBytes())

        assertNull(call { ApiRequest.removeFile(app, it, file.fileId) }.error)
        assertTrue((call { ApiRequest.getFavouriteList(app, it) }.value as ArrayList<FileItem>).isEmpty())
        assertEquals(AppError.Type.API_RETURN, call { ApiRequest.shareFile(app, it, file.fileId) }.error!!.type)
    }

    @Test
    fun expiredTokenIsRefreshedAndTheCallGoesOn() {
        signIn(app, "85291234567")
        val before = UserService.getUser(app)!!.accessToken
        TestBackend.server.expireTokens()

        val dashboard = call { ApiRequest.getDashboard(app, it) }
        assertNull(dashboard.error)
        assertEquals("20GB", (dashboard.value as CheckStorageUsageData).totalData)
        assertNotEquals(before, UserService.getUser(app)!!.accessToken)

        val user = UserService.getUser(app)!!
        user.accessToken = "unknown"
        user.refreshToken = "unknown"
        UserService.save(app, user)
        assertEquals(AppError.Type.REFRESH_TOKEN, call { ApiRequest.getDashboard(app, it) }.error!!.type)
    }

    @Test
    fun subscriptionStatusApplyAndChange() {
        signIn(app, "85290000003")
        assertEquals("N", call { ApiRequest.checkSubStatus(app, it) }.value)
        val plans = call { ApiRequest.getPlanOption(app, it) }.value as List<PlanOption>
        assertEquals(listOf("P20", "P40", "P60", "P80"), plans.map { it.planCode })

        assertNull(call { ApiRequest.applySubscription(app, it, "P40") }.error)
        assertEquals("Y", call { ApiRequest.checkSubStatus(app, it) }.value)
        assertEquals("P40", UserService.getUser(app)!!.subscriptionPlan)

        assertNull(call { ApiRequest.changeSubscriptionStatus(app, it, "P20", "change") }.error)
        call { ApiRequest.checkSubStatus(app, it) }
        assertEquals("P20", UserService.getUser(app)!!.subscriptionPlan)
        assertEquals("P40", UserService.getUser(app)!!.deActivatedPlan)
        assertEquals(AppError.Type.HAS_PENDING_DEACTIVATE_PLAN_IN_SMC,
            call { ApiRequest.changeSubscriptionStatus(app, it, "P60", "change") }.error!!.type)

        assertNull(call { ApiRequest.changeSubscriptionStatus(app, it, "P20", "unsub") }.error)
        assertEquals("N", call { ApiRequest.checkSubStatus(app, it) }.value)
        assertEquals("P40,P20", UserService.getUser(app)!!.deActivatedPlan)
    }

    @Test
    fun plainUrlsReportVersionPriorityAndNetworkNumber() {
        assertEquals("22", call { ApiRequest.checkVersionCode(app, it) }.value)
        assertEquals("none", call { ApiRequest.checkPriority(app, it) }.value)
        assertEquals("91234567", call { ApiRequest.getHKMsisdn(app, it) }.value)
        assertEquals("", call { ApiRequest.getMacauMsisdn(app, it) }.value)
    }
}

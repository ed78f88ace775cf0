/*
 * Runs downloads end to end against Robolectric's DownloadManager shadow and checks what
 * DownloadSaveService records. home signs a subscriber in, uploads the named files, starts the
 * service, opens MainActivity and taps the cat4 tile. downloadSelected then selects every row and
 * picks Download from the more menu. The tests finish the shadow's requests by hand with
 * completion broadcasts, withhold the storage permission, flip app.main so the service may stop,
 * and switch networks while an upload waits on a socket that never answers.
 */
package com.pelterel.cloudstorage

import android.Manifest
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.pelterel.cloudstorage.ApiManager.ApiRequest
import com.pelterel.cloudstorage.Common.DownloadSaveService
import com.pelterel.cloudstorage.GreenDao.Service.FileInfoService
import com.pelterel.cloudstorage.UI.Home.MainActivity
import java.net.ServerSocket
import net.gotev.uploadservice.MultipartUploadRequest
import net.gotev.uploadservice.UploadService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class DownloadServiceTest {
    private val app = RuntimeEnvironment.getApplication() as CloudStorageApplication
    private val downloads get() = app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

    /**
     * Settles after activity setup and again after the tile tap, so each screen's backend replies
     * have been handled before the caller acts.
     */
    private fun home(msisdn: String, vararg files: String): MainActivity {
        app.lang = "en"
        TestBackend.deviceStorage()
        TestBackend.signIn(app, msisdn)
        TestBackend.call { ApiRequest.checkSubStatus(app, it) }
        files.forEach { TestBackend.upload(app, it, ByteArray(100)) }
        Robolectric.buildService(DownloadSaveService::class.java).create()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestBackend.settle()
        main.findViewById<View>(R.id.cat4).performClick()
        TestBackend.settle()
        return main
    }

    private fun downloadSelected(main: MainActivity) {
        main.findViewById<View>(R.id.selectBtn).performClick()
        main.findViewById<View>(R.id.selectAllBtn).performClick()
        main.findViewById<View>(R.id.moreBtn).performClick()
        // A popup window is not part of the activity's view tree, so it is fetched from the app
        // shadow.
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.downloadAll).performClick()
        TestBackend.settle()
    }

    @Test
    fun selectedFilesDownloadAndTheServiceRecordsTheirPaths() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val main = home("85290000019", "a.txt", "b.txt")
        downloadSelected(main)

        val shadow = shadowOf(downloads)
        // There is one request per file, since both a.txt and b.txt were selected.
        assertEquals(2, shadow.requestCount)
        // Each file row's downloadRef is the DownloadManager id its request received. That id
        // links the shadow request and the broadcast below to the file.
        val ids = app.otherList!!.map { FileInfoService.getFileByFileId(app, it.fileId)!!.downloadRef }
        assertTrue(FileInfoService.isDownloading(app))
        for (id in ids) {
            val request = shadowOf(shadow.getRequest(id))
            assertTrue(request.uri.toString().contains("/download/"))
            // The file is saved under a Download directory, named by the request's title.
            assertTrue(request.destination.path!!.endsWith("Download/" + request.title))
            // The request is marked successful before the broadcast, so the download reads as
            // finished when the broadcast arrives.
            request.status = DownloadManager.STATUS_SUCCESSFUL
            app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        }
        TestBackend.settle(2)
        val saved = app.otherList!!.map { FileInfoService.getFileByFileId(app, it.fileId)!! }
        assertEquals(listOf("a.txt", "b.txt"), saved.map { it.filePath.substringAfterLast('/') }.sorted())
        // Each file also gets a content URI under the app's own authority and is no longer marked
        // as downloading.
        assertTrue(saved.all { it.fileUri.startsWith("content://com.pelterel.cloudstorage/") && !it.isDownloading })
        assertFalse(FileInfoService.isDownloading(app))
    }

    @Test
    fun aSingleDownloadLeavesEarlierSelectionsOut() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val main = home("85290000025", "a.txt", "b.txt")
        main.findViewById<View>(R.id.selectBtn).performClick()
        main.findViewById<View>(R.id.selectAllBtn).performClick()
        // Leaving select mode after selecting all must clear the selection. The single-row
        // download below then enqueues one request, not two.
        main.findViewById<View>(R.id.backBtn).performClick()
        TestBackend.settle()
        val list = main.supportFragmentManager.findFragmentById(R.id.fragmentContainer)!!.requireView()
            .findViewById<RecyclerView>(R.id.recyclerView)
        list.getChildAt(0).findViewById<View>(R.id.actionBtn).performClick()
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.download).performClick()
        TestBackend.settle()
        assertEquals(1, shadowOf(downloads).requestCount)
    }

    @Test
    fun deniedStoragePermissionAlerts() {
        // No storage permission is granted here, unlike in the tests above.
        val main = home("85290000020", "a.txt")
        val list = main.supportFragmentManager.findFragmentById(R.id.fragmentContainer)!!.requireView()
            .findViewById<RecyclerView>(R.id.recyclerView)
        list.getChildAt(0).findViewById<View>(R.id.actionBtn).performClick()
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.download).performClick()
        TestBackend.settle()
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.resources.getStringArray(R.array.download_permission)[0],
            alert.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The refusal stops before DownloadManager receives any request.
        assertEquals(0, shadowOf(downloads).requestCount)
    }

    @Test
    fun serviceStopsOnceNothingIsOpenOrMoving() {
        // While app.main is true the service keeps running through settling. Once it turns false
        // the service stops itself and the database is closed, leaving app.helper null.
        app.main = true
        val service = Robolectric.buildService(DownloadSaveService::class.java).create().get()
        app.openDB()
        TestBackend.settle(10)
        assertFalse(shadowOf(service).isStoppedBySelf)
        app.main = false
        TestBackend.settle(15)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertEquals(null, app.helper)
    }

    @Test
    fun networkTypeChangeDuringAnUploadPostsANotice() {
        Robolectric.buildService(DownloadSaveService::class.java).create()
        val cm = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        fun switchTo(type: Int) {
            val info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED)
            // Sets the private type name by reflection so the info's type name agrees with its
            // numeric type.
            NetworkInfo::class.java.getDeclaredField("mTypeName").apply { isAccessible = true }
                .set(info, if (type == ConnectivityManager.TYPE_WIFI) "WIFI" else "MOBILE")
            cm.setActiveNetworkInfo(info)
            // The broadcast reports the network as connected, and settling lets the app's receiver
            // handle it.
            app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false))
            TestBackend.settle(1)
        }
        val notices = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        switchTo(ConnectivityManager.TYPE_WIFI)
        switchTo(ConnectivityManager.TYPE_MOBILE)
        // Switching networks while no upload runs posts nothing.
        assertEquals(0, notices.allNotifications.size)

        // The socket is bound but never accepted on, so the upload to it stays in progress while
        // the network changes.
        ServerSocket(0).use { silent ->
            val file = java.io.File.createTempFile("slow", ".bin").apply { writeBytes(ByteArray(10)) }
            val id = MultipartUploadRequest(app, "http://127.0.0.1:${silent.localPort}/up").addFileToUpload(file.path, "file").startUpload()
            switchTo(ConnectivityManager.TYPE_WIFI)
            assertEquals(1, notices.allNotifications.size)
            // Cancels the upload before use closes the socket.
            UploadService.stopUpload(id)
        }
    }
}

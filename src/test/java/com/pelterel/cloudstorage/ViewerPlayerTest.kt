package com.pelterel.cloudstorage

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.github.chrisbanes.photoview.PhotoView
import com.google.android.exoplayer2.ui.PlayerView
import com.pelterel.cloudstorage.ApiManager.ApiModel.FileItem
import com.pelterel.cloudstorage.ApiManager.ApiRequest
import com.pelterel.cloudstorage.UI.Enlarge.PlayerActivity
import com.pelterel.cloudstorage.UI.Enlarge.ViewImageActivity
import com.pelterel.cloudstorage.UI.Home.MainActivity
import java.io.ByteArrayOutputStream
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ViewerPlayerTest {
    private val app = RuntimeEnvironment.getApplication() as CloudStorageApplication

    /** Signs in with these files, opens the folder and taps the file's row; returns what it starts. */
    private fun openFromRow(msisdn: String, folder: Int, name: String, content: ByteArray): Intent {
        app.lang = "en"
        TestBackend.deviceStorage()
        TestBackend.signIn(app, msisdn)
        TestBackend.call { ApiRequest.checkSubStatus(app, it) }
        TestBackend.upload(app, name, content)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestBackend.settle()
        main.findViewById<View>(folder).performClick()
        TestBackend.settle()
        val list = main.supportFragmentManager.findFragmentById(R.id.fragmentContainer)!!.requireView()
            .findViewById<RecyclerView>(R.id.recyclerView)
        list.getChildAt(0).findViewById<View>(R.id.listItemBg).performClick()
        TestBackend.settle()
        return shadowOf(main).nextStartedActivity
    }

    private fun click(view: View) {
        view.performClick()
        TestBackend.settle()
    }

    private fun Activity.click(id: Int) = click(findViewById<View>(id))

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun popup(id: Int) = click(shadowOf(app).latestPopupWindow.contentView.findViewById<View>(id))

    /** The viewers' shared actions: share, favourite, info, rename, download, remove. */
    private fun barActions(viewer: Activity, fileItem: () -> FileItem) {
        viewer.click(R.id.viewShareBtn)
        val chooser = shadowOf(viewer).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertTrue(chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.contains("/share/"))

        viewer.click(R.id.viewFavBtn)
        assertTrue(fileItem().isFavourite)
        assertTrue(app.favouriteListNeedRefresh)
        assertEquals(fileItem().fileId, (TestBackend.call { ApiRequest.getFavouriteList(app, it) }.value as List<*>).map { (it as FileItem).fileId }.single())
        viewer.click(R.id.viewFavBtn)
        assertTrue(!fileItem().isFavourite)

        viewer.click(R.id.viewMoreBtn)
        popup(R.id.info)
        assertEquals(fileItem().filename, dialog().findViewById<TextView>(R.id.subContent1)!!.text.toString())
        click(dialog().getButton(DialogInterface.BUTTON_POSITIVE))

        viewer.click(R.id.viewMoreBtn)
        popup(R.id.rename)
        val renamed = "renamed." + fileItem().filename.substringAfterLast('.')
        dialog().findViewById<EditText>(R.id.newName)!!.setText(renamed)
        click(dialog().getButton(DialogInterface.BUTTON_POSITIVE))
        assertEquals(renamed, viewer.findViewById<TextView>(R.id.topBarDesc).text.toString())

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        viewer.click(R.id.viewMoreBtn)
        popup(R.id.download)
        assertEquals(1, shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).requestCount)

        viewer.click(R.id.viewMoreBtn)
        popup(R.id.remove)
        click(dialog().getButton(DialogInterface.BUTTON_POSITIVE))
        assertTrue(viewer.isFinishing)
    }

    @Test
    fun imageViewerShowsThePhotoAndActsOnIt() {
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val intent = openFromRow("85290000022", R.id.cat1, "beach.png", png)
        assertEquals(ViewImageActivity::class.java.name, intent.component!!.className)
        val viewer = Robolectric.buildActivity(ViewImageActivity::class.java, intent).setup().get()
        TestBackend.settle(30)
        assertEquals("beach.png", viewer.findViewById<TextView>(R.id.topBarDesc).text.toString())
        assertNotNull(viewer.findViewById<PhotoView>(R.id.enlargeImage).drawable)
        barActions(viewer) { viewer.fileItem!! }
    }

    @Test
    fun playerStreamsTheFileWithControlsAndActsOnIt() {
        val intent = openFromRow("85290000023", R.id.cat2, "song.mp3", ByteArray(2048) { 3 })
        assertEquals(PlayerActivity::class.java.name, intent.component!!.className)
        val controller = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup()
        val player = controller.get()
        TestBackend.settle()
        val view = player.findViewById<PlayerView>(R.id.playerView)
        assertEquals(View.GONE, player.findViewById<View>(R.id.playBtn).visibility)
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.videoImg).visibility)

        // Left at 5 s or more and opened again, it goes on from there.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        controller.pause().stop().restart().start().resume().pause().stop()
        assertTrue(Bundle().also { controller.saveInstanceState(it) }.getLong("playbackPosition") >= 5000)
        controller.restart().start().resume()

        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1f, 1f, 0))
        assertEquals(View.GONE, player.findViewById<View>(R.id.playerTorBar).visibility)
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1f, 1f, 0))
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.playerTorBar).visibility)

        val fileItem = app.audioList!!.single()
        player.click(R.id.viewShareBtn)
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.playBtn).visibility)
        player.click(R.id.playBtn)
        assertEquals(View.GONE, player.findViewById<View>(R.id.playBtn).visibility)
        barActions(player) { fileItem }
    }

    @Test
    fun videoFolderOpensItsFileInThePlayer() {
        val intent = openFromRow("85290000024", R.id.cat3, "clip.mp4", ByteArray(2048) { 4 })
        assertEquals(PlayerActivity::class.java.name, intent.component!!.className)
        val player = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get()
        TestBackend.settle()
        assertEquals("clip.mp4", player.findViewById<TextView>(R.id.topBarDesc).text.toString())
        assertEquals(View.GONE, player.findViewById<View>(R.id.videoImg).visibility)
    }
}

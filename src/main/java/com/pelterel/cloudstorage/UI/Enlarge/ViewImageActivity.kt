/*
 * Shows one stored file as a zoomable full-screen image and lets the user share it, toggle its
 * favourite state, download it or open a menu for it. onCreate reads the source list name, file id
 * and image URL from the intent, finds the matching FileItem in that list on app, and wires the
 * buttons. onResume then loads the image with Glide. Each server request shows the loading overlay
 * first and hides it in both callbacks, and a favourite change updates the item and icon only
 * after the server reports success.
 */
package com.pelterel.cloudstorage.UI.Enlarge

import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.signature.StringSignature
import com.github.chrisbanes.photoview.PhotoView
import com.pelterel.cloudstorage.ApiManager.ApiModel.FileItem
import com.pelterel.cloudstorage.ApiManager.ApiRequest
import com.pelterel.cloudstorage.ApiManager.CommonCallback
import com.pelterel.cloudstorage.Common.AlertMessage
import com.pelterel.cloudstorage.Common.AppError
import com.pelterel.cloudstorage.Common.DownloadFile
import com.pelterel.cloudstorage.R
import com.pelterel.cloudstorage.UI.Common.EnlargeViewActivity
import com.pelterel.cloudstorage.UI.Common.PopUp

class ViewImageActivity : EnlargeViewActivity() {

    /**
     * Set once in onCreate and then dereferenced with !! throughout, so it must be non-null after
     * onCreate: "from" has to name one of the six known lists and the id must appear in it exactly
     * once.
     */
    internal var fileItem: FileItem? = null
    /**
     * Kept so that onDownloadSingleClick can choose the same list the item was found in.
     */
    private var from: String? = null
    private var url: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_view_image)

        // A launching intent with no extras bundle throws here because of the !!.
        from = intent.extras!!.getString("from")
        val fileId = intent.extras!!.getString("fileId")
        url = intent.extras!!.getString("url")

        // The lookup must come before refreshTitle and refreshIcon, since both read fileItem.
        fileItem = getFileItemInfo(from!!, fileId)
        refreshTitle()
        refreshIcon()

        findViewById<View>(R.id.backBtn).setOnClickListener { finish() }
        // The empty listener makes the bar clickable, so taps on it are consumed instead of
        // reaching the views behind it.
        findViewById<View>(R.id.imageTorBar).setOnClickListener { }
        findViewById<View>(R.id.viewShareBtn).setOnClickListener {
            loading(true)

            ApiRequest.shareFile(app, object : CommonCallback{
                override fun onSuccess(result: Any?) {
                    loading(false)
                    // The success result is cast straight to String, so any other result type
                    // throws a ClassCastException.
                    val url = result as String
                    val uri = Uri.parse(url)
                    // The link goes out as plain text through a chooser, with the app name as the
                    // subject.
                    val shareIntent = Intent(Intent.ACTION_SEND, uri)
                    shareIntent.type = "text/plain"
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, getTextByLang(R.array.app_name))
                    shareIntent.putExtra(Intent.EXTRA_TEXT, url)
                    startActivity(Intent.createChooser(shareIntent, getTextByLang(R.array.item_share)))
                }

                override fun onFail(error: AppError) {
                    // The dialog's click listener does nothing; the only recovery is hiding the
                    // overlay below.
                    AlertMessage.show(this@ViewImageActivity, error, DialogInterface.OnClickListener { dialog, id -> }, null, false, null, null, true)
                    loading(false)
                }
            }, fileItem!!.fileId)
        }
        findViewById<View>(R.id.viewFavBtn).setOnClickListener {
            loading(true)

            // The current local flag decides which request is sent, so the flag must match the
            // server state for the toggle to go the right way.
            if (fileItem!!.isFavourite) {

                ApiRequest.removeFavourite(app, object : CommonCallback{
                    override fun onSuccess(result: Any?) {
                        fileItem!!.isFavourite = !fileItem!!.isFavourite
                        // Marks the photo and favourite lists for reloading, since the favourite
                        // list no longer holds this file (adding marks them too).
                        refreshFlag()
                        refreshIcon()
                        loading(false)
                    }

                    override fun onFail(error: AppError) {
                        AlertMessage.show(this@ViewImageActivity, error, DialogInterface.OnClickListener { dialog, id -> }, null, false, null, null, true)
                        loading(false)
                    }
                }, fileItem!!.fileId)
            } else {

                ApiRequest.addFavourite(app, object : CommonCallback{
                    override fun onSuccess(result: Any?) {
                        // Same flip as in the remove branch; the flag is never changed before the
                        // server confirms.
                        fileItem!!.isFavourite = !fileItem!!.isFavourite
                        refreshFlag()
                        refreshIcon()
                        loading(false)
                    }

                    override fun onFail(error: AppError) {
                        AlertMessage.show(this@ViewImageActivity, error, DialogInterface.OnClickListener { dialog, id -> }, null, false, null, null, true)
                        loading(false)
                    }
                }, fileItem!!.fileId)
            }
        }
        findViewById<View>(R.id.viewMoreBtn).setOnClickListener { view -> PopUp.show(this@ViewImageActivity, view, PopUp.Type.EnlargeViewList, this@ViewImageActivity, fileItem) }
        // A clickable overlay takes every tap while it is visible, which blocks the buttons during
        // a request.
        findViewById<View>(R.id.loadingView).setOnClickListener { }
    }

    override fun refreshFlag() {
        app.photoListNeedRefresh = true
        app.favouriteListNeedRefresh = true
    }

    fun refreshIcon() {
        // Posting to the UI thread lets this be called from the API callbacks as well as from
        // onCreate.
        runOnUiThread {
            if (fileItem!!.isFavourite) {
                findViewById<ImageButton>(R.id.viewFavBtn).setImageResource(R.mipmap.fav_on)
            } else {
                findViewById<ImageButton>(R.id.viewFavBtn).setImageResource(R.mipmap.fav_off)
            }
        }
    }

    override fun refreshTitle() {
        runOnUiThread {
            findViewById<TextView>(R.id.topBarDesc).text = fileItem!!.filename
        }
    }

    /**
     * Filters the list named by "from" on fileId and takes the one match. For example,
     * "VideoFragment" with an id found once in videoList returns that item. An unknown name
     * returns null, a null list throws at !!, and zero or two or more matches make single() throw.
     */
    fun getFileItemInfo(from: String, fileId: String): FileItem? {
        var fileItem : FileItem? = null
        when(from){
            "PhotoFragment" -> {
                val photoList = app.photoList!!
                val photos = photoList.filter { it.fileId == fileId }
                fileItem = photos.single()
            }
            "VideoFragment" -> {
                val videoList = app.videoList!!
                val videos = videoList.filter { it.fileId == fileId }
                fileItem = videos.single()
            }
            "AudioFragment" -> {
                val audioList = app.audioList!!
                val audios = audioList.filter { it.fileId == fileId }
                fileItem = audios.single()
            }
            "OthersFragment" -> {
                val otherList = app.otherList!!
                val others = otherList.filter { it.fileId == fileId }
                fileItem = others.single()
            }
            "FavouriteFragment" -> {
                val favouriteList = app.favouriteList!!
                val favourites = favouriteList.filter { it.fileId == fileId }
                fileItem = favourites.single()
            }
            "RecentFragment" -> {
                val recentList = app.recentList!!
                val recents = recentList.filter { it.fileId == fileId }
                fileItem = recents.single()
            }
            else -> {
                fileItem = null
            }
        }
        return fileItem
    }

    override fun onResume() {
        super.onResume()

        // The upload time serves as the Glide signature, so a changed upload time gives a new
        // cache key, and an image cached under the old time is not reused.
        val uploadDateTime = fileItem!!.uploadDateTime
        val signature = StringSignature(uploadDateTime)

        Glide.with(this).load(url).crossFade().signature(signature)
                .diskCacheStrategy(DiskCacheStrategy.ALL).into(findViewById<PhotoView>(R.id.enlargeImage))
    }

    override fun loading(show: Boolean) {
        // GONE rather than INVISIBLE removes the overlay from layout and from touch handling.
        runOnUiThread { if (show) findViewById<View>(R.id.loadingView).visibility = View.VISIBLE else findViewById<View>(R.id.loadingView).visibility = View.GONE }
    }

    override fun onDownloadSingleClick(fileItem: FileItem) {
        // The whole source list is passed to DownloadFile, not just this item, with this item's
        // isSelected set first.
        // Selections left from an earlier select mode are not downloaded with it.
        getDownloadList(from!!)?.forEach { it.selected = false }
        // This assumes the passed item is an element of the list returned below; otherwise nothing
        // in that list is left selected.
        fileItem.selected = true
        // The lookup is repeated here; an unknown "from" gives null and nothing is downloaded.
        val downloadList = getDownloadList(from!!)
        if (downloadList != null) {
            DownloadFile.start(this, app, downloadList)
        }
    }

    /**
     * Uses the same six names as getFileItemInfo, but an unknown name falls through the when and
     * returns null without throwing.
     */
    fun getDownloadList(from: String): ArrayList<FileItem>?{
        var downloadList: ArrayList<FileItem>? = null
        when(from){
            "PhotoFragment" -> {
                downloadList = app.photoList!!
            }
            "VideoFragment" -> {
                downloadList = app.videoList!!
            }
            "AudioFragment" -> {
                downloadList = app.audioList!!
            }
            "OthersFragment" -> {
                downloadList = app.otherList!!
            }
            "FavouriteFragment" -> {
                downloadList = app.favouriteList!!
            }
            "RecentFragment" -> {
                downloadList = app.recentList!!
            }
        }
        return downloadList
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (newConfig != null) {
            // Landscape hides the top bar so the image gets the full screen, and portrait shows it
            // again. Any other orientation value leaves the bar as it was.
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                findViewById<View>(R.id.imageTorBar).visibility = View.GONE
            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                findViewById<View>(R.id.imageTorBar).visibility = View.VISIBLE
            }
        }
    }
}

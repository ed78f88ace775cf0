/*
 * Plays one audio or video file from the cloud storage lists in a full-screen ExoPlayer view, and
 * lets the user share, favourite or download it. onCreate looks up the FileItem in the app list
 * named by the "from" extra. It then wires the top-bar buttons, whose ApiRequest callbacks toggle
 * the loading overlay and refresh the icon and the list-reload flags. The lifecycle methods create
 * and release the player, and releasePlayer stores the position, window and play state in fields
 * that the next initializePlayer seeks back to.
 */
package com.pelterel.cloudstorage.UI.Enlarge

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.pelterel.cloudstorage.ApiManager.ApiModel.FileItem
import com.pelterel.cloudstorage.ApiManager.ApiRequest
import com.pelterel.cloudstorage.ApiManager.CommonCallback
import com.pelterel.cloudstorage.Common.AlertMessage
import com.pelterel.cloudstorage.Common.AppError
import com.pelterel.cloudstorage.Common.DownloadFile
import com.pelterel.cloudstorage.R
import com.pelterel.cloudstorage.UI.Common.EnlargeViewActivity
import com.pelterel.cloudstorage.UI.Common.PopUp
import kotlinx.android.synthetic.main.activity_player.*

class PlayerActivity : EnlargeViewActivity() {

    // Element taken from the app's source list itself, so flipping isFavourite here changes the
    // item that list holds.
    private var fileItem: FileItem? = null
    private var url: String? = null
    // Name of the fragment that opened this screen; it selects which app list is used, both for
    // the lookup and for downloads.
    private var from: String? = null
    private var player: SimpleExoPlayer? = null
    // Starts true so that the first prepare begins playing at once; after that it holds the state
    // captured by releasePlayer.
    private var playWhenReady = true
    private var currentWindow = 0
    // Position in milliseconds within currentWindow, as read from the player.
    private var playbackPosition: Long = 0
    // Decides which list is marked for reload and whether videoImg is shown; only an "Audio"
    // folder sets it true.
    private var isAudio = false


    public override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // Restores the saved position before any player exists, so initializePlayer seeks back to
        // it; playWhenReady is not saved and goes back to true.
        if (savedInstanceState != null) {
            playbackPosition = savedInstanceState.getLong("playbackPosition")
            currentWindow = savedInstanceState.getInt("currentWindow")
        }

        setContentView(R.layout.activity_player)

        from = intent.extras!!.getString("from")
        val fileId = intent.extras!!.getString("fileId")
        url = intent.extras!!.getString("url")

        // Throws if fileId is not found exactly once in the chosen list, because the lookup uses
        // single().
        fileItem = getFileItemInfo(from!!, fileId!!)
        setIsAudio(fileItem!!)
        // Audio files show videoImg over the player area; video files hide it.
        if (isAudio) { videoImg.visibility = View.VISIBLE } else { videoImg.visibility = View.GONE }
        refreshTitle()
        refreshIcon()

        backBtn.setOnClickListener{
            finish()
        }


        // An empty listener makes the top bar consume taps, so they do not reach the views beneath
        // it.
        playerTorBar.setOnClickListener{}
        viewShareBtn.setOnClickListener{
            // Pauses playback before the share request; playBtn is shown here and again by
            // onPlayerStateChanged.
            player!!.playWhenReady = false
            playBtn?.visibility = View.VISIBLE
            loading(true)
            val callback = object : CommonCallback {
                override fun onSuccess(obj: Any?) {
                    loading(false)
                    // The result is cast to the share link string, which is sent both as the
                    // intent data and as the plain text body.
                    val resp = obj as String
                    var sendIntent = Intent(Intent.ACTION_SEND, Uri.parse(resp))
                    sendIntent.type = "text/plain"
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, getTextByLang(R.array.app_name))
                    sendIntent.putExtra(Intent.EXTRA_TEXT, resp)
                    val shareIntent = Intent.createChooser(sendIntent,
                        getTextByLang(R.array.item_share))
                    startActivity(shareIntent)
                }

                override fun onFail(error: AppError) {
                    AlertMessage.show(this@PlayerActivity, error,
                        DialogInterface.OnClickListener { p0, p1 ->  }, immersiveMode = true)
                    loading(false)

                }
            }
            ApiRequest.shareFile(app, callback, fileItem!!.fileId)
        }
        viewFavBtn.setOnClickListener{
            loading(true)
            // The current flag chooses between remove and add, and both success paths flip the
            // local flag the same way.
            if (fileItem!!.isFavourite) {
                val callback = object : CommonCallback {
                    override fun onSuccess(obj: Any?) {
                        // Also marks the lists for reload, because a favourite changes what they
                        // show (adding marks them too).
                        fileItem!!.isFavourite = !fileItem!!.isFavourite
                        refreshFlag()
                        refreshIcon()

                        loading(false)
                    }

                    override fun onFail(error: AppError) {
                        AlertMessage.show(this@PlayerActivity, error,
                            DialogInterface.OnClickListener { p0, p1 ->  }, immersiveMode = true)
                        loading(false)
                    }
                }
                ApiRequest.removeFavourite(app, callback, fileItem!!.fileId)
            } else {
                val callback = object : CommonCallback {
                    override fun onSuccess(obj: Any?) {
                        fileItem!!.isFavourite = !fileItem!!.isFavourite
                        refreshFlag()
                        refreshIcon()
                        loading(false)
                    }

                    override fun onFail(error: AppError) {
                        AlertMessage.show(this@PlayerActivity, error,
                            DialogInterface.OnClickListener { p0, p1 ->  }, immersiveMode = true)
                        loading(false)
                    }
                }
                ApiRequest.addFavourite(app, callback, fileItem!!.fileId)
            }
        }

        viewMoreBtn.setOnClickListener{ v ->
            PopUp.show(this@PlayerActivity, v, PopUp.Type.EnlargeViewList, this@PlayerActivity, fileItem)
        }

        // Keeps the top bar in step with the player controls, so it shows and hides along with
        // them.
        playerView.setControllerVisibilityListener(PlayerControlView.VisibilityListener { visibility ->
            playerTorBar?.visibility = visibility
        })

        // Resumes playback; onPlayerStateChanged also hides playBtn once the change is reported.
        playBtn.setOnClickListener{
            player!!.playWhenReady = true
            playBtn?.visibility = View.GONE
        }

        // An empty listener lets the loading overlay swallow taps while a request runs.
        loadingView.setOnClickListener{}
    }

    // Always marks the favourites list for reload, plus the audio or video list chosen by isAudio.
    override fun refreshFlag() {
        if (isAudio) {
            app.audioListNeedRefresh = true
        } else {
            app.videoListNeedRefresh = true
        }
        app.favouriteListNeedRefresh = true
    }

    fun refreshIcon() {
        // Runs through runOnUiThread so that the API callbacks can call it from whatever thread
        // they run on; refreshTitle and loading do the same.
        runOnUiThread(object: Runnable {
            override fun run() {
                if (fileItem!!.isFavourite) { viewFavBtn.setImageResource(R.mipmap.fav_on) }
                else { viewFavBtn.setImageResource(R.mipmap.fav_off) }
            }
        })
    }

    override fun refreshTitle() {
        runOnUiThread(object: Runnable {
            override fun run() {
                topBarDesc.text = fileItem!!.filename
            }
        })
    }

    // Each branch returns the one item whose fileId matches, and single() throws when there are
    // none or several. Any other value of from gives null.
    fun getFileItemInfo(from: String, fileId: String): FileItem? {
        var fileItem: FileItem? = null
        if (from == "OthersFragment") {
            fileItem = app.otherList!!.filter { it.fileId == fileId } .single()
        } else if (from == "VideoFragment") {
            fileItem = app.videoList!!.filter { it.fileId == fileId } .single()
        } else if (from == "PhotoFragment") {
            fileItem = app.photoList!!.filter { it.fileId == fileId } .single()
        } else if (from == "RecentFragment") {
            fileItem = app.recentList!!.filter { it.fileId == fileId } .single()
        } else if (from == "FavouriteFragment") {
            fileItem = app.favouriteList!!.filter { it.fileId == fileId } .single()
        } else if (from == "AudioFragment") {
            fileItem = app.audioList!!.filter { it.fileId == fileId } .single()
        }
        return fileItem
    }

    fun setIsAudio(fileItem: FileItem) {
        // Other folder names leave isAudio unchanged, so it keeps its default of false.
        when(fileItem.folderName) {
            "Audio" -> isAudio = true
            "Video" -> isAudio = false
        }
    }

    // Saves the values last captured by releasePlayer, not a fresh read from the player.
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("currentWindow", currentWindow)
        outState.putLong("playbackPosition", playbackPosition)
        super.onSaveInstanceState(outState)
    }

    // Above API 23 the player lives from onStart to onStop, otherwise from onResume to onPause
    public override fun onStart() {
        super.onStart()
        if (Util.SDK_INT > 23) {
            initializePlayer()
        }
    }

    public override fun onResume() {
        super.onResume()
        // On newer versions onStart has already built the player, so this only acts when none
        // exists.
        if (Util.SDK_INT <= 23 || player == null) {
            initializePlayer()
        }
    }

    public override fun onPause() {
        super.onPause()
        if (Util.SDK_INT <= 23) {
            releasePlayer()
        }
    }

    public override fun onStop() {
        super.onStop()
        if (Util.SDK_INT > 23) {
            releasePlayer()
        }
    }

    // Builds the player only when none exists, restoring the saved play state and position, but
    // prepares a new media source on every call.
    private fun initializePlayer() {

        if (player == null) {
            player = ExoPlayerFactory.newSimpleInstance(
                this,
                DefaultRenderersFactory(this),
                DefaultTrackSelector(),
                DefaultLoadControl()
            )

            playerView?.setPlayer(player)
            player!!.playWhenReady = playWhenReady
            // The seek happens before prepare, and the prepare call below passes resetPosition
            // false, so this position is kept.
            player!!.seekTo(currentWindow, playbackPosition)
            player!!.addListener(object : Player.EventListener {

                // Mirrors playWhenReady onto playBtn whatever the playback state: paused shows the
                // button and playing hides it.
                override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                    if (playWhenReady) {
                        playBtn?.visibility = View.GONE
                    } else {
                        playBtn?.visibility = View.VISIBLE
                    }
                }

                // The remaining listener callbacks do nothing here.
                override fun onTracksChanged(
                    trackGroups: TrackGroupArray,
                    trackSelections: TrackSelectionArray
                ) {}
                override fun onLoadingChanged(isLoading: Boolean) {}
                override fun onPlayerError(error: ExoPlaybackException) {}
                override fun onPositionDiscontinuity(reason: Int) {}
                override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {}
                override fun onTimelineChanged(timeline: Timeline, manifest: Any?, reason: Int) {}
            })
        }
        val uri = Uri.parse(url)
        val mediaSource = buildMediaSource(uri)
        // Both reset flags are false, so the seek above and the existing player state survive the
        // prepare.
        player!!.prepare(mediaSource, false, false)
    }

    private fun releasePlayer() {
        if (player != null) {
            // These three fields are the only record of playback between a release and the next
            // initializePlayer.
            playbackPosition = player!!.currentPosition
            currentWindow = player!!.currentWindowIndex
            playWhenReady = player!!.playWhenReady
            player!!.release()
            // Set to null so that initializePlayer and onResume know they must build a new player.
            player = null
        }
    }

    private fun buildMediaSource(uri: Uri): MediaSource {
        // Streams the file progressively over HTTP with the default extractors; no event handler
        // or listener is attached.
        return ExtractorMediaSource(
            uri,
            DefaultHttpDataSourceFactory("exampleco_cloudstorage"),
            DefaultExtractorsFactory(), null, null
        )
    }



    override fun loading(show: Boolean) {
        // Shows or hides the overlay on the UI thread, because the request callbacks call this
        // too.
        runOnUiThread(object: Runnable {
            override fun run() {
                if (show) { loadingView.visibility = View.VISIBLE }
                else { loadingView.visibility = View.GONE }
            }
        })
    }

    override fun onDownloadSingleClick(fileItem: FileItem) {
        // Marks this item as selected inside the whole source list that is passed to DownloadFile.
        // Selections left from an earlier select mode are not downloaded with it.
        getDownloadList(from!!)?.forEach { it.selected = false }
        fileItem.selected = true
        // The list is looked up again, and a from value with no matching list skips the download
        // without notice.
        getDownloadList(from!!)?.let {
            DownloadFile.start(this, app, it)
        }
    }

    // Returns the app's list object itself, so the selection flags set here are the ones
    // DownloadFile reads; other values of from give null.
    fun getDownloadList(from: String): ArrayList<FileItem>? {
        var list: ArrayList<FileItem>? = null
        when(from) {
            "OthersFragment" -> list = app.otherList!!
            "VideoFragment" -> list = app.videoList!!
            "PhotoFragment" -> list = app.photoList!!
            "RecentFragment" -> list = app.recentList!!
            "FavouriteFragment" -> list = app.favouriteList!!
            "AudioFragment" -> list = app.audioList!!
        }
        return list
    }

}

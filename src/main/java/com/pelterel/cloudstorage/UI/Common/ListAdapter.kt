/*
 * Binds each FileItem in the list to a row in a RecyclerView, showing it in one of three states:
 * an upload in progress, a selectable row with a tick box, or a normal row with view, favourite
 * and menu actions. Thumbnails load through Glide with the stored user's token as a bearer header,
 * and items without a thumbnail get an icon chosen by folder name. onCreateViewHolder must run
 * before any binding or popup, because it sets the activity, application, callback and token
 * fields that they read. Row actions go to the fragment as an AdapterCallBack, and view events
 * carry the from string given to the adapter.
 */
package com.pelterel.cloudstorage.UI.Common

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.bumptech.glide.signature.StringSignature
import com.pelterel.cloudstorage.ApiManager.ApiModel.FileItem
import com.pelterel.cloudstorage.CloudStorageApplication
import com.pelterel.cloudstorage.GreenDao.Service.UploadStatusService
import com.pelterel.cloudstorage.GreenDao.Service.UserService
import com.pelterel.cloudstorage.R

import net.gotev.uploadservice.UploadService

/**
 * isSelectMode is a val, so a row's mode is fixed for the life of this adapter, and changing modes
 * needs a new adapter instance.
 */
class ListAdapter(private val fileList: ArrayList<FileItem>, private val fragment: BaseFragment, private val from: String, private val isSelectMode: Boolean = false) : RecyclerView.Adapter<ListAdapter.ListViewHolder>(){

    private var app: CloudStorageApplication? = null
    private var callBack: AdapterCallBack? = null
    private var glideFragment: BaseFragment? = null
    private var ctx: BaseActivity? = null
    /**
     * Access token of the stored user, sent as the bearer header on every thumbnail request.
     */
    private var token:String? = null

    /**
     * Sets the fields read by binding and the popup, so the parent context must be a BaseActivity
     * and a stored user must exist. Otherwise the casts or !! throw. The token is read again for
     * each new holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListViewHolder {
        app = (parent.context as BaseActivity).application as CloudStorageApplication
        ctx = parent.context as BaseActivity
        callBack = fragment
        glideFragment = fragment
        val user = UserService.getUser(app!!)
        token = user!!.accessToken

        return ListViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_list_file_row, parent, false))
    }

    override fun onBindViewHolder(holder: ListViewHolder, position: Int) {
        val fileItem = fileList[position]

        holder.apply {
            filename.text = fileItem.filename

            if(fileItem.thumbnail.isNotEmpty()) {
                val glideUrl = GlideUrl(
                    fileItem.thumbnail,
                    LazyHeaders.Builder()
                        .addHeader("Authorization", "Bearer $token")
                        .build())
                // The upload time is part of Glide's cache key. The same URL with a new
                // uploadDateTime misses the disk cache and is fetched again, while an unchanged
                // time reuses the cached image.
                val signature: StringSignature = StringSignature(fileItem.uploadDateTime)
                glideFragment?.let {
                    // Glide 3 knows no androidx fragments, so the request follows the hosting
                    // activity's lifecycle. If no fragment is set, nothing is loaded.
                    Glide.with(it.activity).load(glideUrl).crossFade().signature(signature).diskCacheStrategy(DiskCacheStrategy.ALL).into(fileImg)
                }
            } else {
                // A recycled holder may still have another file's thumbnail on its way.
                Glide.clear(fileImg)
                // A folder name outside these four sets no icon in this branch.
                when(fileItem.folderName){
                    "Others" -> fileImg.setImageResource(R.mipmap.icon_other2)
                    "Photos" -> fileImg.setImageResource(R.mipmap.icon_photos2)
                    "Audio" -> fileImg.setImageResource(R.mipmap.icon_audio2)
                    "Video" -> fileImg.setImageResource(R.mipmap.icon_video2)
                }
            }

            // Upload rows show progress and cancel and hide the menu button. tickImg visibility is
            // not set here.
            if(fileItem.isFromUpload){
                progressBar.visibility = View.VISIBLE
                cancelUploadBtn.visibility = View.VISIBLE
                actionBtn.visibility = View.GONE

                // Empty listeners replace handlers left by an earlier bind of this recycled
                // holder, so taps do nothing during an upload.
                listItemBg.setOnClickListener {}
                tickImg.setOnClickListener {}
                fileImg.setOnClickListener {}
                starImg.setOnClickListener {}

                starImg.setImageResource(R.mipmap.icon_fav_b)

                // The bar shows the uploadPercent stored on the item, so it only moves when the
                // row is bound again.
                progressBar.progress = fileItem.uploadPercent

                cancelUploadBtn.setOnClickListener {
                    // Stops the upload by its id, then records it as failed through
                    // UploadStatusService. That call needs app, which onCreateViewHolder sets.
                    UploadService.stopUpload(fileItem.uploadId)
                    UploadStatusService.updateUploadFail(app!!, fileItem.uploadId)
                }

            } else {

                progressBar.visibility = View.GONE
                cancelUploadBtn.visibility = View.GONE

                if(fileItem.isFavourite){
                    starImg.setImageResource(R.mipmap.icon_fav)
                } else {
                    starImg.setImageResource(R.mipmap.icon_fav_b)
                }

                // In select mode the tick box replaces the menu button, and the star and image
                // keep any listeners from an earlier bind.
                if(isSelectMode){
                    tickImg.visibility = View.VISIBLE
                    actionBtn.visibility = View.GONE

                    if(fileItem.selected){
                        tickImg.setImageResource(R.mipmap.checkbox_on)
                    } else {
                        tickImg.setImageResource(R.mipmap.checkbox_off)
                    }

                    // The toggle changes the FileItem inside fileList, so the selection survives
                    // scrolling and rebinding. The icon is set directly and the adapter is not
                    // notified. The tick listener below does the same.
                    listItemBg.setOnClickListener {
                        fileItem.selected = !fileItem.selected
                        if(fileItem.selected){
                            tickImg.setImageResource(R.mipmap.checkbox_on)
                        } else {
                            tickImg.setImageResource(R.mipmap.checkbox_off)
                        }
                    }

                    tickImg.setOnClickListener {
                        fileItem.selected = !fileItem.selected
                        if(fileItem.selected){
                            tickImg.setImageResource(R.mipmap.checkbox_on)
                        } else {
                            tickImg.setImageResource(R.mipmap.checkbox_off)
                        }
                    }

                } else {

                    tickImg.visibility = View.GONE
                    actionBtn.visibility = View.VISIBLE

                    actionBtn.setOnClickListener {
                        // Opens the per-file menu anchored to the tapped button.
                        makePopupChoice(it, fileItem, callBack)
                    }

                    fileImg.setOnClickListener {
                        // position is the one captured at bind time.
                        callBack?.onViewFile(from, position, fileItem)
                    }

                    listItemBg.setOnClickListener {
                        callBack?.onViewFile(from, position, fileItem)
                    }

                    // Setting a listener makes the layout clickable, so taps on it do nothing
                    // instead of reaching elsewhere.
                    actionBtnLayout.setOnClickListener {}

                    starImg.setOnClickListener {
                        callBack?.onFavouriteClick(fileItem)
                    }
                }

            }
        }

    }

    /**
     * With a null callback nothing happens. Otherwise the callback is asked to dim the background
     * before the popup opens. ctx must already be set by onCreateViewHolder.
     */
    fun makePopupChoice(v: View, fileItem: FileItem, callback: AdapterCallBack?) {
        if (callback is AdapterCallBack) {
            callback.onBackgroundNeedDim(true)
            PopUp.show(ctx!!, v, PopUp.Type.FileList, callback, fileItem)
        }
    }

    override fun getItemCount(): Int {
        return fileList.size
    }

    /**
     * Each view is looked up once, when the row is inflated, and reused on every rebind.
     */
    inner class ListViewHolder(view: View) : RecyclerView.ViewHolder(view){
        internal var listItemBg: RelativeLayout = itemView.findViewById(R.id.listItemBg)
        internal var actionBtnLayout: RelativeLayout = itemView.findViewById(R.id.actionBtnLayout)
        internal var fileImg: ImageView = itemView.findViewById(R.id.fileImg)
        internal var actionBtn: ImageButton = itemView.findViewById(R.id.actionBtn)
        internal var tickImg: ImageButton = itemView.findViewById(R.id.tickImg)
        internal var starImg: ImageView = itemView.findViewById(R.id.starImg)
        internal var filename: TextView = itemView.findViewById(R.id.filename)
        internal var progressBar: ProgressBar = itemView.findViewById(R.id.progressBar)
        internal var cancelUploadBtn:ImageView = itemView.findViewById(R.id.cancelUploadBtn)
    }
}

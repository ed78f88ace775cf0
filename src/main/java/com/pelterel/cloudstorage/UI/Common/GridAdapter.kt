/*
 * Shows a list of FileItem as a grid of thumbnails, each fetched by Glide with a bearer token from
 * the stored user. onCreateViewHolder fills the shared context, callback and token fields that
 * onBindViewHolder then reads. With isSelectMode set, tapping a thumbnail or its tick flips the
 * item's selected flag in the caller's list and redraws the tick. Otherwise a tap hands the item,
 * its position and the from tag to the fragment's onViewFile.
 */
package com.pelterel.cloudstorage.UI.Common

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.bumptech.glide.signature.StringSignature
import com.pelterel.cloudstorage.ApiManager.ApiModel.FileItem
import com.pelterel.cloudstorage.CloudStorageApplication
import com.pelterel.cloudstorage.GreenDao.Service.UserService
import com.pelterel.cloudstorage.R

/**
 * fileList is kept by reference, so selections made here show up for whoever holds the same list;
 * isSelectMode stays fixed for the adapter's life.
 */
class GridAdapter(private val fileList: ArrayList<FileItem>, private val fragment: BaseFragment, private val from: String, private val isSelectMode: Boolean = false) : RecyclerView.Adapter<GridAdapter.GridViewHolder>() {
    private lateinit var ctx: BaseActivity
    private lateinit var app: CloudStorageApplication
    private var token: String? = null
    private var glideFragment: BaseFragment? = null
    private var callBack: AdapterCallBack? = null

    /**
     * A holder is created before any bind, so these fields are set before onBindViewHolder reads
     * them. The context must be a BaseActivity, or the casts throw.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GridViewHolder {
        app = (parent.context as BaseActivity).application as CloudStorageApplication
        ctx = parent.context as BaseActivity
        callBack = fragment
        glideFragment = fragment
        // The token is read again each time a holder is created; the !! throws if no user is
        // stored.
        token = UserService.getUser(app)!!.accessToken
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_grid_item, parent, false)
        return GridViewHolder(v)
    }

    override fun onBindViewHolder(holder: GridViewHolder, position: Int) {
        val fileItem = fileList[position]
        val glideUrl = GlideUrl(fileItem.thumbnail, LazyHeaders.Builder().addHeader("Authorization", "Bearer $token").build())
        // Keying the cache on uploadDateTime means a changed upload time fetches a new thumbnail
        // instead of reusing the cached one.
        val signature = StringSignature(fileItem.uploadDateTime)
        glideFragment?.let { Glide.with(it.activity).load(glideUrl).crossFade().signature(signature).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.fileImg) }
        // Holders are recycled, so each bind sets the tick image from the item's own flag rather
        // than trusting the view's last state.
        if (isSelectMode) {
            holder.tickImg.visibility = View.VISIBLE
            if (fileItem.selected)
                holder.tickImg.setImageResource(R.mipmap.checkbox_on)
            else
                holder.tickImg.setImageResource(R.mipmap.checkbox_off)
            // Both listeners toggle the same flag. No notify call is made, so only this holder's
            // tick is redrawn.
            holder.fileImg.setOnClickListener {
                fileItem.selected = !fileItem.selected
                if (fileItem.selected)
                    holder.tickImg.setImageResource(R.mipmap.checkbox_on)
                else
                    holder.tickImg.setImageResource(R.mipmap.checkbox_off)
            }
            holder.tickImg.setOnClickListener {
                fileItem.selected = !fileItem.selected
                if (fileItem.selected)
                    holder.tickImg.setImageResource(R.mipmap.checkbox_on)
                else
                    holder.tickImg.setImageResource(R.mipmap.checkbox_off)
            }
        } else {
            holder.tickImg.visibility = View.GONE
            holder.fileImg.setOnClickListener {callBack?.onViewFile(from, position, fileItem)}
        }
    }

    override fun getItemCount(): Int = fileList.size

    inner class GridViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        internal var fileImg: ImageView = view.findViewById(R.id.fileImg)
        internal var tickImg: ImageButton = view.findViewById(R.id.tickImg)
    }
}

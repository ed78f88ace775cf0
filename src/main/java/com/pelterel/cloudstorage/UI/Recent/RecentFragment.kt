/*
 * Shows the recent-files list kept on app.recentList in a vertical RecyclerView, and fetches it
 * again through ApiRequest.getRecentList on every resume and every pull-to-refresh. When the fetch
 * succeeds, the list is stored on app and setLayout runs, which builds a new ListAdapter on the UI
 * thread, filtered by searchString when search mode is on. Select, search, download and delete
 * actions arrive through the overridden callbacks. Each one changes isSelectMode, isSearchMode or
 * the items' selected flags, then redraws through setLayout, so the adapter always reflects the
 * current mode.
 */
package com.pelterel.cloudstorage.UI.Recent

import android.content.DialogInterface
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.pelterel.cloudstorage.ApiManager.ApiModel.FileItem
import com.pelterel.cloudstorage.ApiManager.ApiRequest
import com.pelterel.cloudstorage.ApiManager.CommonCallback
import com.pelterel.cloudstorage.Common.AlertMessage
import com.pelterel.cloudstorage.Common.AppError
import com.pelterel.cloudstorage.Common.DownloadFile
import com.pelterel.cloudstorage.R
import com.pelterel.cloudstorage.UI.Common.BaseActivity
import com.pelterel.cloudstorage.UI.Common.BaseFragment
import com.pelterel.cloudstorage.UI.Common.ListAdapter

class RecentFragment : BaseFragment() {
    /**
     * Replaced with a new instance on every setLayout call instead of being updated in place.
     */
    var listAdapter: ListAdapter? = null
    /**
     * Passed to each new ListAdapter and to showTopBarTools, and also decides whether the upload
     * button is shown.
     */
    var isSelectMode = false
    var isSearchMode = false
    /**
     * Matched as a substring of each filename after the filename is lowercased; an empty value
     * shows the whole list.
     */
    var searchString = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_list, container, false)
    }

    /**
     * refreshText and setupHeader call requireView, so they can only run here, after onCreateView
     * has returned the inflated layout.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        refreshText()
        // Gives a two-level breadcrumb: the home label is underlined and leads home, and the
        // recent label is plain.
        this.setupHeader(R.array.dir_home, R.array.dir_recent, null)
        requireView().findViewById<RelativeLayout>(R.id.listTopBar).visibility = View.GONE

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener {
            this.getRecentList()
        }

        requireView().findViewById<TextView>(R.id.sortText).setOnClickListener {
            // Sorting is offered only when a list is loaded and no fetch is running, so a sort is
            // never applied to a list that is about to be replaced.
            if (app.recentList != null && !requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing) {
                this.showSortListDialog(app.recentList!!, this.javaClass.simpleName)
            }
        }
    }

    /**
     * Search mode takes priority over select mode, so selecting items while searching still shows
     * the search top bar.
     */
    fun refreshText() {
        if (isSearchMode) {
            callback?.refreshTopBar(R.array.top_bar_search_empty)
        } else if (isSelectMode) {
            callback?.refreshTopBar(R.array.top_bar_select_items)
        } else {
            callback?.refreshTopBar(R.array.top_bar_recent)
        }
        val sortText: TextView = requireView().findViewById(R.id.sortText)
        sortText.text = getTextByLang(R.array.list_sort)
    }

    /**
     * All optional breadcrumb views are hidden first, so a shorter path leaves no stale labels
     * from an earlier call. Every label that gets a following label is redrawn underlined and made
     * clickable. With only wordRes2 given, dirText1 leads home and dirText2 stays plain.
     */
    fun setupHeader(wordRes1: Int, wordRes2: Int?, wordRes3: Int?) {
        requireView().findViewById<TextView>(R.id.dirArrowText1).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.dirText2).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.dirArrowText2).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.dirText3).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.dirText1).text = this.getTextByLang(wordRes1)

        if (wordRes2 != null) {
            requireView().findViewById<TextView>(R.id.dirText1).text = Html.fromHtml("<u>" + this.getTextByLang(wordRes1) + "</u>")
            requireView().findViewById<TextView>(R.id.dirArrowText1).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.dirText2).text = this.getTextByLang(wordRes2)
            requireView().findViewById<TextView>(R.id.dirText2).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.dirText1).setOnClickListener {
                callback?.onHomeClick()
            }

            if (wordRes3 != null) {
                requireView().findViewById<TextView>(R.id.dirText2).text = Html.fromHtml("<u>" + this.getTextByLang(wordRes2) + "</u>")
                requireView().findViewById<TextView>(R.id.dirArrowText2).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.dirText3).text = this.getTextByLang(wordRes3)
                requireView().findViewById<TextView>(R.id.dirText3).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.dirText2).setOnClickListener {
                }
            }
        }
    }

    /**
     * Fetches the list on every return to the foreground, even when app.recentList is already
     * filled; the upload button is hidden while in select mode.
     */
    override fun onResume() {
        super.onResume()
        callback?.onRefreshDrawer()
        callback?.isShowBackBtn(true)
        callback?.isShowUploadButton(!isSelectMode)
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)?.setColorSchemeResources(R.color.loadingSpinner1, R.color.loadingSpinner2, R.color.loadingSpinner3)

        this.getRecentList()
    }

    fun getRecentList() {
        // Starts the spinner before the request. On success, setLayout stops it; on failure, the
        // explicit swipeRefresh(false) stops it.
        swipeRefresh(true)

        val getListCallback:CommonCallback = object : CommonCallback {
            override fun onSuccess(obj: Any?) {
                // An unchecked cast: if the result is not an ArrayList, this throws
                // ClassCastException. Clearing recentListNeedRefresh marks the stored list as
                // current.
                app.recentList = obj as ArrayList<FileItem>
                app.recentListNeedRefresh = false
                setLayout(isSelectMode)
            }
            override fun onFail(error: AppError) {
                // Posted through runOnUiThread so the alert is shown on the main thread whichever
                // thread calls onFail; nothing is shown if the fragment has no activity.
                activity?.runOnUiThread {
                    AlertMessage.show(this@RecentFragment.activity as BaseActivity, error, DialogInterface.OnClickListener { _, _ -> })
                }
                swipeRefresh(false)
            }
        }

        ApiRequest.getRecentList(app, getListCallback)
    }

    /**
     * When app.recentList is null, the only visible effects are the top bar tools and the spinner
     * being stopped; the old adapter stays attached.
     */
    fun setLayout(isSelectMode:Boolean = false) {
        activity?.runOnUiThread {
            // Nothing to draw once the view is gone.
            if (view == null) return@runOnUiThread
            callback?.showTopBarTools(true, isSelectMode, isSearchMode)

            if (app.recentList != null) {
                callback?.isShowUploadButton(!isSelectMode)

                if (isSearchMode) {
                    // Overrides the value set just above, so the upload button is always hidden
                    // while searching.
                    callback?.isShowUploadButton(false)

                    if (searchString != "") {
                        // For example, the search string "rep" keeps "Report.pdf", because its
                        // lowercased name contains it, and drops "Notes.txt".
                        listAdapter = ListAdapter(this.app.recentList!!.filter { it.filename.toLowerCase().contains(searchString) } as ArrayList<FileItem>, this, this.javaClass.simpleName, isSelectMode)
                    }
                    else {
                        listAdapter = ListAdapter(this.app.recentList!!, this, this.javaClass.simpleName, isSelectMode)
                    }
                }
                else {
                    listAdapter = ListAdapter(this.app.recentList!!, this, this.javaClass.simpleName, isSelectMode)
                }

                val linearLayoutManager = LinearLayoutManager(activity)
                linearLayoutManager.orientation = RecyclerView.VERTICAL
                requireView().findViewById<RecyclerView>(R.id.recyclerView)?.layoutManager = linearLayoutManager
                requireView().findViewById<RecyclerView>(R.id.recyclerView)?.adapter = listAdapter
            }

            // Runs even when there is no list, so a finished fetch never leaves the spinner
            // turning.
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)?.isRefreshing = false
        }
    }

    /**
     * Category lists are marked stale first. Then either the whole list is fetched again, or it is
     * redrawn from memory while keeping the scroll position. The position is saved before
     * setLayout replaces the adapter, and it is restored in a runnable queued after setLayout's
     * own runnable. The restore therefore applies to the new adapter.
     */
    override fun onFragmentListNeedFresh(withListRefresh: Boolean, fileItem: FileItem?) {
        updateList(fileItem)

        if (withListRefresh) {
            this.getRecentList()
        }
        else {
            val recyclerViewState = requireView().findViewById<RecyclerView>(R.id.recyclerView)?.layoutManager?.onSaveInstanceState()
            setLayout(isSelectMode)

            activity?.runOnUiThread {
                requireView().findViewById<RecyclerView>(R.id.recyclerView)?.layoutManager?.onRestoreInstanceState(recyclerViewState)
            }
        }
    }

    /**
     * Maps an item's folderName to the matching stale flag on app; a null item or any other folder
     * name changes nothing. For example, "Audio" sets audioListNeedRefresh only.
     */
    fun updateList(fileItem: FileItem?) {
        when (fileItem?.folderName) {
            "Photos" -> {
                app.photoListNeedRefresh = true
            }
            "Audio" -> {
                app.audioListNeedRefresh = true
            }
            "Video" -> {
                app.videoListNeedRefresh = true
            }
            "Others" -> {
                app.otherListNeedRefresh = true
            }
        }
    }

    /**
     * Entering select mode clears every selected flag, so checks from an earlier session do not
     * carry over. If the list is null, entering select mode does not redraw, while leaving it
     * always does.
     */
    override fun onChangeMode() {
        isSelectMode = !isSelectMode
        refreshText()

        if (isSelectMode) {
            if (app.recentList != null) {
                for (item in app.recentList!!) {
                    item.selected = false
                }
                setLayout(isSelectMode)
            }
        }
        else {
            setLayout(isSelectMode)
        }
    }

    /**
     * Forces select mode on, even when it was off, so the checked items are visible.
     */
    override fun onSelectAll() {
        if (app.recentList != null) {
            isSelectMode = true

            for (item in app.recentList!!) {
                item.selected = true
            }
            setLayout(isSelectMode)
        }
    }

    override fun onBackgroundNeedDim(need:Boolean) {
        callback?.dimBackground(need)
    }

    override fun onDownloadSingleClick(fileItem: FileItem) {
        // onDownloadClick hands over the whole recentList, so this item is flagged as selected
        // first.
        // Selections left from an earlier select mode are not downloaded with it.
        app.recentList?.forEach { it.selected = false }
        fileItem.selected = true
        onDownloadClick()
    }

    /**
     * Selected flags are left as they are here; only the mode is reset and the list redrawn.
     */
    override fun onDownloadClick() {
        if (app.recentList != null) {
            DownloadFile.start(activity as BaseActivity, app, app.recentList!!)

            isSelectMode = false
            setLayout(isSelectMode)
        }
    }

    /**
     * Select mode is turned off before deleteSelectedFile is given the whole list; no redraw
     * happens in this method.
     */
    override fun onDeleteClick() {
        if (app.recentList != null) {
            isSelectMode = false
            deleteSelectedFile(app.recentList!!)
        }
    }

    /**
     * Uses the nullable view instead of requireView, so a call arriving after the view is
     * destroyed does nothing.
     */
    fun swipeRefresh(show:Boolean) {
        activity?.runOnUiThread {
            view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)?.isRefreshing = show
        }
    }

    /**
     * Keeps the current select mode, so a search started while selecting still shows checkboxes.
     */
    override fun onSearch(isSearchMode:Boolean, searchString:String) {
        this.isSearchMode = isSearchMode
        this.searchString = searchString
        this.refreshText()
        setLayout(isSelectMode)
    }
}

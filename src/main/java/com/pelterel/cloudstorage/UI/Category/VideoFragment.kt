/*
 * Lists the videos of one folder, merging the server list cached in app.videoList with the
 * in-progress video uploads from UploadStatusService. getVideoList fetches the folder, stores the
 * result in app.videoList and calls setLayout, which picks the rows for the current select or
 * search mode and attaches a new ListAdapter. While not in search mode, setLayout starts a
 * Runnable that runs every 1.5 seconds to refresh upload rows in place or refetch the list. The
 * fragment's mode flags, filteredTotalList and runnableIsRunning are shared by these paths, and
 * the cached list and refresh flag on app are shared with other screens.
 */
package com.pelterel.cloudstorage.UI.Category

import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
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
import com.pelterel.cloudstorage.GreenDao.Service.UploadStatusService
import com.pelterel.cloudstorage.R
import com.pelterel.cloudstorage.UI.Common.BaseActivity
import com.pelterel.cloudstorage.UI.Common.BaseFragment
import com.pelterel.cloudstorage.UI.Common.ListAdapter
import java.util.Locale

class VideoFragment : BaseFragment() {

    /**
     * Set in onCreate to the argument value or "" when absent, so getVideoList's non-null
     * assertion holds after onCreate.
     */
    var folderId: String? = null
    /**
     * File type key passed to UploadStatusService to get only video uploads.
     */
    val TYPE_VIDEO = "Video"

    var listAdapter: ListAdapter? = null
    var isSelectMode: Boolean = false
    var isSearchMode: Boolean = false
    var searchString: String = ""
    /**
     * Set by the polling Runnable before a refetch so getVideoList restores the scroll position
     * afterwards.
     */
    var needUpdateListAfterUpload = false

    // for fresh uploading status
    val handler: Handler = Handler()
    /**
     * Guards against scheduling the polling Runnable twice; every exit of the Runnable that does
     * not reschedule clears it.
     */
    var runnableIsRunning = false
    /**
     * Rows shown in normal mode (unfinished items only); the Runnable compares its size against a
     * freshly merged list to detect added or finished uploads.
     */
    var filteredTotalList: ArrayList<FileItem> = ArrayList()


    /**
     * Polls upload progress while the fragment is visible and in normal mode. If the count of
     * unfinished rows changed, it refetches the whole list; otherwise it swaps in the updated
     * upload items row by row and repeats only while filteredTotalList is still larger than
     * app.videoList.
     */
    val run = Runnable {
        if (isVisible) {
            // Shallow copy, so merging and sorting do not reorder the list the service returned.
            var copyOfList = UploadStatusService.getUploadingListByFileType(app, TYPE_VIDEO)
                .clone() as ArrayList<FileItem>
            if (app.videoList != null && !isSelectMode && !isSearchMode) {
                combineTwoListsIntoOne(copyOfList, app.videoList!!)
                sortList(copyOfList, this.javaClass.simpleName)
                val newFileList = copyOfList.filter { !it.uploadFinished }
                if (newFileList.size != filteredTotalList.size) {
                    needUpdateListAfterUpload = true
                    // Cleared before the refetch so setLayout, run after the fetch, can schedule
                    // polling again.
                    runnableIsRunning = false
                    getVideoList()
                } else {
                    // Same size means indexes line up, e.g. three rows where only the second is
                    // from an upload: filteredTotalList[1] is replaced and only row 1 is redrawn.
                    if (newFileList.isNotEmpty()) {
                        // refresh the items that come from uploads
                        var index = 0
                        for (fileItem in newFileList) {
                            if (fileItem.isFromUpload) {
                                filteredTotalList[index] = fileItem
                                listAdapter?.notifyItemChanged(index)
                            }
                            index++
                        }
                        if (isVisible && app.videoList != null && filteredTotalList.size > app.videoList!!.size) {
                            prepareRunnable()
                        } else {
                            runnableIsRunning = false
                        }
                    } else {
                        runnableIsRunning = false
                    }
                }
            } else {
                runnableIsRunning = false
            }
        } else {
            runnableIsRunning = false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before any fetch, so folderId is set when onResume calls getVideoList.
        folderId = arguments?.getString("folderId", "") ?: ""
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_list, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        refreshText()
        // Breadcrumb of three levels: home, category, video.
        setupHeader(R.array.dir_home, R.array.dir_category, R.array.dir_video)

        this.requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener {
            getVideoList()
        }

        // Sorting is offered only once a list is loaded and no fetch is in progress.
        this.requireView().findViewById<TextView>(R.id.sortText).setOnClickListener {
            if (app.videoList != null) {
                val isRefreshing =
                    this.requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing
                if (!isRefreshing) {
                    showSortListDialog(app.videoList!!, this.javaClass.simpleName)
                }
            }
        }
    }

    /**
     * Posts to handler, which takes the looper of the thread that constructed the fragment.
     */
    fun prepareRunnable() {
        runnableIsRunning = true
        handler.postDelayed(run, 1500)
    }

    /**
     * Top bar title priority: search mode, then select mode, then the plain video title.
     */
    fun refreshText() {
        if (isSearchMode) {
            callback?.refreshTopBar(R.array.top_bar_search_empty)
        } else if (isSelectMode) {
            callback?.refreshTopBar(R.array.top_bar_select_items)
        } else {
            callback?.refreshTopBar(R.array.top_bar_video)
        }
        this.requireView().findViewById<TextView>(R.id.sortText).text = getTextByLang(R.array.list_sort)
    }

    /**
     * Builds a breadcrumb of up to three levels. It first hides levels 2 and 3 and their arrows,
     * then shows each level that is given. When a deeper level exists, the level before it is
     * underlined and made clickable: level 1 goes home and level 2 goes to the category.
     */
    fun setupHeader(wordRes1: Int, wordRes2: Int?, wordRes3: Int?) {
        this.requireView().findViewById<TextView>(R.id.dirArrowText1).visibility = View.GONE
        this.requireView().findViewById<TextView>(R.id.dirText2).visibility = View.GONE
        this.requireView().findViewById<TextView>(R.id.dirArrowText2).visibility = View.GONE
        this.requireView().findViewById<TextView>(R.id.dirText3).visibility = View.GONE
        this.requireView().findViewById<TextView>(R.id.dirText1).text = getTextByLang(wordRes1)

        if (wordRes2 != null) {
            this@VideoFragment.requireView().findViewById<TextView>(R.id.dirText1).text =
                Html.fromHtml("<u>" + getTextByLang(wordRes1) + "</u>")
            this@VideoFragment.requireView().findViewById<TextView>(R.id.dirArrowText1).visibility = View.VISIBLE
            this@VideoFragment.requireView().findViewById<TextView>(R.id.dirText2).text = getTextByLang(wordRes2)
            this@VideoFragment.requireView().findViewById<TextView>(R.id.dirText2).visibility = View.VISIBLE
            this@VideoFragment.requireView().findViewById<TextView>(R.id.dirText1).setOnClickListener {
                callback?.onHomeClick()
            }
            if (wordRes3 != null) {
                this@VideoFragment.requireView().findViewById<TextView>(R.id.dirText2).text =
                    Html.fromHtml("<u>" + getTextByLang(wordRes2) + "</u>")
                this@VideoFragment.requireView().findViewById<TextView>(R.id.dirArrowText2).visibility = View.VISIBLE
                this@VideoFragment.requireView().findViewById<TextView>(R.id.dirText3).text = getTextByLang(wordRes3)
                this@VideoFragment.requireView().findViewById<TextView>(R.id.dirText3).visibility = View.VISIBLE
                this@VideoFragment.requireView().findViewById<TextView>(R.id.dirText2).setOnClickListener {
                    callback?.onCategoryClick()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        callback?.isShowBackBtn(true)
        callback?.isShowUploadButton(!isSelectMode)
        this.requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)?.setColorSchemeResources(
            R.color.loadingSpinner1,
            R.color.loadingSpinner2,
            R.color.loadingSpinner3
        )

        // Refetches when another screen flagged the list stale, an upload is running, or nothing
        // is cached yet; otherwise it rebuilds from the cached list.
        if (app.videoListNeedRefresh || app.isUploading || app.videoList == null) {
            getVideoList()
        } else {
            setLayout(isSelectMode = isSelectMode)
        }
    }

    fun getVideoList() {
        // Spinner is cleared by setLayout on success or by onFail.
        swipeRefresh(true)
        val responseCallback = object : CommonCallback {
            override fun onSuccess(result: Any?) {
                app.videoList = result as ArrayList<FileItem>
                app.videoListNeedRefresh = false
                // try to back to original position of recyclerview after fresh list; the view is
                // gone once the user has left this screen, and the list is still kept
                val recyclerViewState =
                    this@VideoFragment.view?.findViewById<RecyclerView>(R.id.recyclerView)?.layoutManager?.onSaveInstanceState()
                setLayout(isSelectMode = isSelectMode)
                if (needUpdateListAfterUpload) {
                    activity?.let {
                        // Queued after setLayout's own runOnUiThread block, so the restore applies
                        // to the new layout manager whether or not this callback runs on the UI
                        // thread.
                        it.runOnUiThread {
                            this@VideoFragment.view?.findViewById<RecyclerView>(R.id.recyclerView)?.layoutManager?.onRestoreInstanceState(
                                recyclerViewState
                            )
                        }
                    }
                    needUpdateListAfterUpload = false
                }
            }

            override fun onFail(error: AppError) {
                activity?.let {
                    it.runOnUiThread {
                        AlertMessage.show(
                            activity as BaseActivity,
                            error,
                            DialogInterface.OnClickListener { _, _ -> },
                        )
                    }
                }
                swipeRefresh(false)
            }
        }
        // Folder listing serves as the video list; folderId comes from the fragment arguments.
        ApiRequest.getFolderList(
            app,
            responseCallback,
            folderId!!
        )
    }

    /**
     * The parameter shadows the field; callers pass the field. It runs on the UI thread and builds
     * a new adapter from one of three lists. In select mode it uses all of app.videoList. In
     * search mode it uses the server list, filtered by name when a search string is set. In normal
     * mode it uses the merged list, keeping only items whose upload has not finished.
     */
    fun setLayout(isSelectMode: Boolean = false) {
        activity?.runOnUiThread {
            // Nothing to draw once the view is gone.
            if (view == null) return@runOnUiThread
            callback?.showTopBarTools(true, isSelectMode = isSelectMode, isSearchMode = isSearchMode)

            var copyOfList = UploadStatusService.getUploadingListByFileType(app, TYPE_VIDEO)
                .clone() as ArrayList<FileItem>

            if (app.videoList != null) {
                // Merging runs before the mode check, though only normal mode displays copyOfList.
                combineTwoListsIntoOne(copyOfList, app.videoList!!)
                callback?.isShowUploadButton(!isSelectMode)

                if (isSelectMode) {
                    // Select mode sorts and shows app.videoList itself, so selected flags set on
                    // these items are the ones that download and delete read.
                    sortList(app.videoList!!, this.javaClass.simpleName)
                    this.requireView().findViewById<RelativeLayout>(R.id.listTopBar)?.visibility = View.GONE
                    this.listAdapter = ListAdapter(
                        fileList = app.videoList!!,
                        fragment = this,
                        from = this.javaClass.simpleName,
                        isSelectMode = isSelectMode
                    )
                } else {
                    sortList(copyOfList, this.javaClass.simpleName)
                    this.requireView().findViewById<RelativeLayout>(R.id.listTopBar)?.visibility = View.VISIBLE
                    if (isSearchMode) {
                        callback?.isShowUploadButton(false)
                        if (searchString != "") {
                            this.listAdapter = ListAdapter(
                                fileList = app.videoList!!.filter {
                                    // The file name is lowercased before the contains check;
                                    // searchString is used as stored.
                                    it.filename.lowercase(Locale.getDefault()).contains(searchString)
                                } as ArrayList<FileItem>,
                                fragment = this,
                                from = this.javaClass.simpleName,
                                isSelectMode = isSelectMode
                            )
                        } else {
                            this.listAdapter = ListAdapter(
                                fileList = app.videoList!!,
                                fragment = this,
                                from = this.javaClass.simpleName,
                                isSelectMode = isSelectMode
                            )
                        }
                    } else {
                        // Kept in the field so the polling Runnable can detect changes against it.
                        this.filteredTotalList = copyOfList.filter { !it.uploadFinished } as ArrayList<FileItem>
                        this.listAdapter = ListAdapter(
                            fileList = this.filteredTotalList,
                            fragment = this,
                            from = this.javaClass.simpleName,
                            isSelectMode = isSelectMode
                        )
                    }
                }
                // A new layout manager each call is why callers save and restore the scroll state
                // around setLayout.
                val linearLayoutManager = LinearLayoutManager(activity)
                linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
                this.requireView().findViewById<RecyclerView>(R.id.recyclerView)?.layoutManager =
                    linearLayoutManager
                this.requireView().findViewById<RecyclerView>(R.id.recyclerView)?.adapter = this.listAdapter
                // Search results are static, so upload polling is not started in search mode.
                if (!runnableIsRunning && !isSearchMode) {
                    prepareRunnable()
                }
            }
            // Ends a pull-to-refresh started by the swipe listener or by getVideoList.
            if (this.requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh) != null && this.requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing) {
                this.requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing =
                    false
            }
        }
    }

    /**
     * A refresh flag of true refetches from the server; false redraws from the cache and keeps the
     * scroll position using the same save-before and restore-after order as getVideoList.
     */
    override fun onFragmentListNeedFresh(withListRefresh: Boolean, fileItem: FileItem?) {
        if (withListRefresh) {
            getVideoList()
        } else {
            val recyclerViewState =
                this@VideoFragment.requireView().findViewById<RecyclerView>(R.id.recyclerView)?.layoutManager?.onSaveInstanceState()
            setLayout(isSelectMode = isSelectMode)
            activity?.let {
                it.runOnUiThread {
                    this@VideoFragment.requireView().findViewById<RecyclerView>(R.id.recyclerView)?.layoutManager?.onRestoreInstanceState(
                        recyclerViewState
                    )
                }
            }
        }
    }

    /**
     * Entering select mode clears previous selections before showing checkboxes; leaving just
     * redraws.
     */
    override fun onChangeMode() {
        isSelectMode = !isSelectMode
        refreshText()
        if (isSelectMode) {
            if (app.videoList != null) {
                app.videoList!!.forEach { it.selected = false }
                setLayout(isSelectMode)
            }
        } else {
            setLayout(isSelectMode)
        }
    }

    /**
     * Forces select mode even if it was off, and marks every cached item.
     */
    override fun onSelectAll() {
        if (app.videoList != null) {
            this.isSelectMode = true
            app.videoList!!.forEach { it.selected = true }
            setLayout(isSelectMode)
        }
    }

    override fun onBackgroundNeedDim(need: Boolean) {
        callback?.dimBackground(need)
    }

    override fun onDownloadSingleClick(fileItem: FileItem) {
        // Marks the row selected so the batch download path picks it up.
        // Selections left from an earlier select mode are not downloaded with it.
        app.videoList?.forEach { it.selected = false }
        fileItem.selected = true
        onDownloadClick()
    }

    /**
     * The whole cached list is passed; the existing comment on the single-download path says
     * selected flags decide what is downloaded. Select mode is then left and the list redrawn.
     */
    override fun onDownloadClick() {
        if (app.videoList != null) {
            DownloadFile.start(activity as BaseActivity, app, app.videoList!!)
            isSelectMode = false
            setLayout(isSelectMode)
        }
    }

    /**
     * Select mode is switched off before deleteSelectedFile runs; no redraw happens here.
     */
    override fun onDeleteClick() {
        if (app.videoList != null) {
            isSelectMode = false
            deleteSelectedFile(app.videoList!!)
        }
    }

    /**
     * Safe to call from the network callback thread; does nothing once the view is gone.
     */
    fun swipeRefresh(show: Boolean) {
        activity?.let {
            it.runOnUiThread {
                this.view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)?.isRefreshing =
                    show
            }
        }
    }

    /**
     * Both values are stored before setLayout reads them to filter; refreshText switches the top
     * bar to the search title.
     */
    override fun onSearch(isSearchMode: Boolean, searchString: String) {
        this.isSearchMode = isSearchMode
        this.searchString = searchString
        refreshText()
        setLayout(isSelectMode = isSelectMode)
    }
}

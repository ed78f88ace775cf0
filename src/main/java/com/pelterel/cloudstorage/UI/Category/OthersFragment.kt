/*
 * Shows the Others file list of one folder, fetched through ApiRequest.getFolderList into the
 * shared app.otherList cache and merged with this file type's in-progress uploads from
 * UploadStatusService. onResume either fetches again or redraws from the cache, and every redraw
 * goes through setLayout, which picks the adapter's list from the select and search flags. Host
 * callbacks for select mode, select all, search, download and delete change those flags or the
 * items' selected field, then call setLayout again. While upload rows are shown, a Handler
 * runnable repeats every 1500 ms, updating those rows in place and fetching again when their count
 * changes.
 */
package com.pelterel.cloudstorage.UI.Category

import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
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
import kotlinx.android.synthetic.main.fragment_list.*

class OthersFragment: BaseFragment() {
    var folderId: String? = null
    var isSelectMode: Boolean = false
    var isSearchMode: Boolean = false
    var listAdapter: ListAdapter? = null
    // Set by the polling runnable when the count of unfinished rows changes, so the next
    // successful fetch restores the scroll position and then clears it.
    var needUpdateListAfterUpload: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An absent argument becomes an empty string, so the non-null assertion in getOthersList
        // holds once onCreate has run.
        folderId = arguments?.getString("folderId", "") ?: ""
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_list, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        refreshText()
        setupHeader(R.array.dir_home, R.array.dir_category, R.array.dir_other)

        swipeRefresh.setOnRefreshListener {
            getOthersList()
        }

        // Sorting is ignored until a list is cached and while a fetch is in progress.
        sortText.setOnClickListener {
            if (app.otherList == null) return@setOnClickListener
            if (swipeRefresh.isRefreshing) return@setOnClickListener

            showSortListDialog(app.otherList!!, this.javaClass.simpleName)
        }
    }

    // Search mode is checked first, so with both flags set the search top bar is shown.
    fun refreshText() {
        if (isSearchMode) {
            callback?.refreshTopBar(R.array.top_bar_search_empty)
        } else {
            if (isSelectMode) {
                callback?.refreshTopBar(R.array.top_bar_select_items)
            } else {
                callback?.refreshTopBar(R.array.top_bar_other)
            }
        }

        sortText.text = getTextByLang(R.array.list_sort)
    }

    // Builds a breadcrumb of up to three levels: all later parts are hidden first, then each level
    // that has a following level is underlined and made clickable, dirText1 going home and
    // dirText2 to the category. Here all three are passed, so Home and Category link back and
    // Others is plain text.
    fun setupHeader(word1: Int, word2: Int?, word3: Int?) {
        dirArrowText1.visibility = View.GONE
        dirText2.visibility = View.GONE
        dirArrowText2.visibility = View.GONE
        dirText3.visibility = View.GONE

        dirText1.text = getTextByLang(word1)
        if (word2 != null) {
            dirText1.text = Html.fromHtml("<u>" + getTextByLang(word1) + "</u>")
            dirArrowText1.visibility = View.VISIBLE
            dirText2.text = getTextByLang(word2)
            dirText2.visibility = View.VISIBLE

            dirText1.setOnClickListener {
                callback?.onHomeClick()
            }

            if (word3 != null) {
                dirText2.text = Html.fromHtml("<u>" + getTextByLang(word2) + "</u>")
                dirArrowText2.visibility = View.VISIBLE
                dirText3.text = getTextByLang(word3)
                dirText3.visibility = View.VISIBLE

                dirText2.setOnClickListener {
                    callback?.onCategoryClick()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        callback?.isShowBackBtn(true)
        callback?.isShowUploadButton(!isSelectMode)

        swipeRefresh?.setColorSchemeResources(R.color.loadingSpinner1, R.color.loadingSpinner2, R.color.loadingSpinner3)

        // The cached list is reused only when it exists, nothing flags it stale and no upload is
        // running; otherwise it is fetched again.
        if (app.otherListNeedRefresh || app.isUploading || app.otherList == null) {
            getOthersList()
        } else {
            setLayout(isSelectMode)
        }
    }

    fun getOthersList() {
        swipeRefresh(true)

        val getListCallback = object: CommonCallback {
            override fun onSuccess(obj: Any?) {
                // The result is cast unchecked to ArrayList<FileItem>; on success the spinner is
                // stopped at the end of setLayout rather than here.
                app.otherList = obj as ArrayList<FileItem>
                app.otherListNeedRefresh = false
                // The scroll position is saved before setLayout replaces the layout manager. The
                // restore goes through runOnUiThread after setLayout's own block, so it applies to
                // the new layout manager.
                val recyclerViewState = recyclerView?.layoutManager?.onSaveInstanceState()
                setLayout(isSelectMode)
                if (needUpdateListAfterUpload) {
                    activity?.runOnUiThread {
                        recyclerView?.layoutManager?.onRestoreInstanceState(recyclerViewState)
                    }
                    needUpdateListAfterUpload = false
                }
            }

            override fun onFail(error: AppError) {
                activity?.runOnUiThread {
                    // The alert's click listener does nothing.
                    AlertMessage.show(activity as BaseActivity, error, DialogInterface.OnClickListener { _, _ ->
                    })
                }
                swipeRefresh(false)
            }
        }

        ApiRequest.getFolderList(app, getListCallback, folderId!!)
    }

    // Runs on the UI thread. Select mode shows the sorted app.otherList, search mode shows
    // app.otherList or its entries whose lowercased filename contains searchString, and normal
    // mode shows the merged list keeping only items whose uploadFinished is false, also stored in
    // filteredTotalList for the polling runnable.
    fun setLayout(isSelectMode: Boolean = false) {
        activity?.runOnUiThread {
            callback?.showTopBarTools(true, isSelectMode, isSearchMode)

            val tempList = ArrayList(UploadStatusService.getUploadingListByFileType(app, TYPE_OTHER))
            if (app.otherList != null) {
                combineTwoListsIntoOne(tempList, app.otherList!!)
                // The upload button is hidden in select mode and, further down, also in search
                // mode.
                callback?.isShowUploadButton(isSelectMode.not())
                if (isSelectMode) {
                    sortList(app.otherList!!, this.javaClass.simpleName)
                    listTopBar?.visibility = View.GONE

                    listAdapter = ListAdapter(app.otherList!!, this, this.javaClass.simpleName, isSelectMode)
                } else {
                    sortList(tempList, this.javaClass.simpleName)
                    listTopBar?.visibility = View.VISIBLE

                    if (this.isSearchMode) {
                        callback?.isShowUploadButton(false)
                        if (searchString != "") {
                            val filterList = ArrayList(app.otherList!!.filter { it.filename.toLowerCase().contains(searchString) })
                            listAdapter = ListAdapter(filterList, this, this.javaClass.simpleName, isSelectMode)
                        } else {
                            listAdapter = ListAdapter(app.otherList!!, this, this.javaClass.simpleName, isSelectMode)
                        }
                    } else {
                        filteredTotalList = ArrayList(tempList.filter { it.uploadFinished.not() })
                        listAdapter = ListAdapter(filteredTotalList, this, this.javaClass.simpleName, isSelectMode)
                    }
                }
                // A new layout manager is set on each redraw, which drops the scroll position;
                // callers that keep it save and restore it around setLayout.
                val layoutManager = LinearLayoutManager(activity)
                layoutManager.orientation = RecyclerView.VERTICAL
                recyclerView?.layoutManager = layoutManager
                recyclerView?.adapter = listAdapter
                // Polling starts only if none is pending and search mode is off; the runnable
                // itself also stops in select mode.
                if (runnableIsRunning.not() && this.isSearchMode.not()) {
                    prepareRunnable()
                }
            }
            // Ends the spinner started by getOthersList, even when app.otherList is still null.
            if (swipeRefresh != null && swipeRefresh.isRefreshing) {
                swipeRefresh.isRefreshing = false
            }
        }
    }

    // With withListRefresh the list is fetched again; otherwise it is only redrawn from the cache,
    // keeping the scroll position. fileItem is not used.
    override fun onFragmentListNeedFresh(withListRefresh: Boolean, fileItem: FileItem?) {
        if (withListRefresh) {
            getOthersList()
        } else {
            val recyclerViewState = recyclerView?.layoutManager?.onSaveInstanceState()
            setLayout(isSelectMode)
            activity?.runOnUiThread {
                recyclerView?.layoutManager?.onRestoreInstanceState(recyclerViewState)
            }
        }
    }

    override fun onChangeMode() {
        isSelectMode = !isSelectMode
        refreshText()
        // Entering select mode clears every item's selection; with nothing cached it returns
        // without redrawing, though the top bar has already changed.
        if (isSelectMode) {
            if (app.otherList == null) return
            app.otherList!!.forEach {
                it.selected = false
            }

            setLayout(isSelectMode)
        } else {
            setLayout(isSelectMode)
        }
    }

    override fun onSelectAll() {
        if (app.otherList == null) return
        // Selecting all also enters select mode when called outside it.
        isSelectMode = true
        app.otherList!!.forEach {
            it.selected = true
        }
        setLayout(isSelectMode)
    }

    override fun onBackgroundNeedDim(isDim: Boolean) {
        callback?.dimBackground(isDim)
    }

    override fun onDownloadSingleClick(fileItem: FileItem) {
        // The item is marked selected before the shared download path runs over app.otherList.
        // Selections left from an earlier select mode are not downloaded with it.
        app.otherList?.forEach { it.selected = false }
        fileItem.selected = true
        onDownloadClick()
    }

    override fun onDownloadClick() {
        if (app.otherList == null) return
        // The whole cached list is passed to DownloadFile.start, then select mode ends and the
        // list is redrawn.
        DownloadFile.start(activity as BaseActivity, app, app.otherList!!)
        isSelectMode = false
        setLayout(isSelectMode)
    }

    override fun onDeleteClick() {
        if (app.otherList == null) return
        // The flag is cleared before deleteSelectedFile runs; no redraw is made here.
        isSelectMode = false
        deleteSelectedFile(app.otherList!!)
    }

    fun swipeRefresh(isRefresh: Boolean) {
        activity?.runOnUiThread {
            // Inside the lambda swipeRefresh names the layout's view, not this method; the safe
            // call skips it when the view is absent.
            swipeRefresh?.isRefreshing = isRefresh
        }
    }

    override fun onSearch(isSearchMode: Boolean, searchString: String) {
        // Both values are stored before the redraw, since setLayout reads this.isSearchMode and
        // searchString.
        this.isSearchMode = isSearchMode
        this.searchString = searchString
        refreshText()
        setLayout(isSelectMode)
    }

    // File type key passed to UploadStatusService to get only this category's uploads.
    val TYPE_OTHER = "Others"

    // Handler() binds to the looper of the thread that constructs the fragment, and the runnable
    // runs there.
    val handler = Handler()
    // Rows shown in normal mode; the runnable compares its size and replaces its entries by index.
    var filteredTotalList: ArrayList<FileItem> = ArrayList()
    // Keeps setLayout from posting a second polling chain; every exit of the runnable that does
    // not post again clears it.
    var runnableIsRunning: Boolean = false
    fun prepareRunnable() {
        runnableIsRunning = true
        handler.postDelayed(run, 1500)
    }

    // Polls the upload status and refreshes the list items while uploads are in progress
    val run = object: Runnable {
        override fun run() {
            // Polling stops once the fragment is not visible; a later setLayout can start it
            // again.
            if (isVisible.not()) {
                runnableIsRunning = false
                return
            }

            val tempList = ArrayList(UploadStatusService.getUploadingListByFileType(app, TYPE_OTHER))
            if (app.otherList == null || isSelectMode || isSearchMode) {
                runnableIsRunning = false
                return
            }

            combineTwoListsIntoOne(tempList, app.otherList!!)
            sortList(tempList, this@OthersFragment.javaClass.simpleName)

            val updateTempList = ArrayList(tempList.filter { it.uploadFinished.not() })
            // A change in the number of unfinished rows, for example an upload finishing so that 5
            // rows become 4, triggers a full fetch with scroll restore instead of an in-place
            // update.
            if (updateTempList.size != filteredTotalList.size) {
                needUpdateListAfterUpload = true
                runnableIsRunning = false
                getOthersList()
            } else if (updateTempList.size > 0) {
                // Rows are matched by position, which relies on both lists being merged and sorted
                // the same way as in setLayout; only rows from uploads are replaced and redrawn.
                var index = 0
                updateTempList.forEach {
                    if (it.isFromUpload) {
                        filteredTotalList[index] = it
                        listAdapter?.notifyItemChanged(index)
                    }
                    index += 1
                }

                // Polling continues while more rows are shown than the cache holds: with 3 cached
                // items and 5 rows it posts again after 1500 ms, with 3 rows it stops.
                if (isVisible && app.otherList != null && filteredTotalList.size > app.otherList!!.size) {
                    prepareRunnable()
                } else {
                    runnableIsRunning = false
                }
            } else {
                runnableIsRunning = false
            }
        }
    }
    // Search text from onSearch, used as the substring in setLayout's filename filter; an empty
    // string shows the whole cached list.
    var searchString: String = ""
}

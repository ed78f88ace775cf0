/*
 * Shows the user's favourite files in a swipe-to-refresh list. The list is fetched through
 * ApiRequest.getFavouriteList and cached on app.favouriteList, and app.favouriteListNeedRefresh
 * decides on resume whether to fetch again or reuse the cache. setLayout is the one place that
 * rebuilds the adapter from the cache, applying sort, select mode and the search filter on the UI
 * thread. The callback overrides change isSelectMode, isSearchMode or searchString and then call
 * setLayout to redraw. Download and delete receive the whole cached list, with the choice carried
 * in each item's selected flag.
 */
package com.pelterel.cloudstorage.UI.Favourite

import android.content.DialogInterface
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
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
import kotlinx.android.synthetic.main.fragment_list.*

class FavouriteFragment : BaseFragment() {

    // Replaced by a new adapter on every setLayout call; stays null until a list has been loaded.
    var listAdapter : ListAdapter? = null

    var isSelectMode : Boolean = false
    var isSearchMode : Boolean = false
    // Matched as given against lowercased file names; an empty string means no filtering.
    var searchString : String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_list, container, false)
    }

    // The synthetic view references exist only after onCreateView has inflated the layout, so
    // listeners are wired here.
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        refreshText()
        setupHeader(R.array.dir_home, R.array.dir_favourite, null)

        swipeRefresh.setOnRefreshListener {
            getFavouriteList()
        }

        sortText.setOnClickListener {
            // Sorting is ignored while there is no list or while a fetch is running, so the list
            // being replaced is not sorted.
            if(app.favouriteList == null) return@setOnClickListener
            if(swipeRefresh.isRefreshing) return@setOnClickListener
            showSortListDialog(app.favouriteList!!, this::class.java.simpleName)
        }
    }

    // Search mode takes priority over select mode when choosing the top bar text.
    fun refreshText() {

        if(isSearchMode) {
            callback?.refreshTopBar(R.array.top_bar_search_empty)
        } else if(isSelectMode) {
            callback?.refreshTopBar(R.array.top_bar_select_items)
        } else {
            callback?.refreshTopBar(R.array.top_bar_favourite)
        }

        sortText.text = getTextByLang(R.array.list_sort)
    }

    // Builds a breadcrumb of up to three levels. The optional parts are hidden first so a shorter
    // path leaves none of them visible. A level that has a level after it is underlined and
    // clickable. Example: (dir_home, dir_favourite, null) gives an underlined home label that
    // calls onHomeClick, one arrow, then a plain favourite label.
    fun setupHeader(wordRes1: Int, wordRes2: Int?, wordRes3: Int?) {

        dirArrowText1.visibility = View.GONE
        dirText2.visibility = View.GONE
        dirArrowText2.visibility = View.GONE
        dirText3.visibility = View.GONE

        dirText1.text = getTextByLang(wordRes1)

        if(wordRes2 != null) {
            dirText1.text = Html.fromHtml("<u>" + getTextByLang(wordRes1) + "</u>")
            dirArrowText1.visibility = View.VISIBLE
            dirText2.text = getTextByLang(wordRes2)
            dirText2.visibility = View.VISIBLE
            dirText1.setOnClickListener {
                callback?.onHomeClick()
            }

            if(wordRes3 != null) {
                dirText2.text = Html.fromHtml("<u>" + getTextByLang(wordRes2) + "</u>")
                dirArrowText2.visibility= View.VISIBLE
                dirText3.text = getTextByLang(wordRes3)
                dirText3.visibility = View.VISIBLE
                dirText2.setOnClickListener {

                }
            }

        }
    }

    override fun onResume() {
        super.onResume()

        callback?.isShowBackBtn(true)
        callback?.onRefreshDrawer()

        callback?.isShowUploadButton(!isSelectMode)

        swipeRefresh?.setColorSchemeResources(
            R.color.loadingSpinner1,
            R.color.loadingSpinner2,
            R.color.loadingSpinner3
        )

        // Fetches only when the cache is flagged stale or was never loaded; otherwise it redraws
        // from the cache and keeps the current select mode.
        if(app.favouriteListNeedRefresh || app.favouriteList == null) {
            getFavouriteList()
        } else {
            setLayout(isSelectMode)
        }
    }

    // Shows the spinner, then requests the list. On success, setLayout stops the spinner. On
    // failure, an alert is shown on the UI thread, the spinner is stopped, and the cached list is
    // left unchanged.
    fun getFavouriteList() {
        swipeRefresh(true)

        val getListCallback = object : CommonCallback {
            override fun onSuccess(obj: Any?) {

                app.favouriteList = obj as ArrayList<FileItem>

                // The stale flag is cleared only after the cache has been replaced.
                app.favouriteListNeedRefresh = false

                setLayout(isSelectMode)
            }

            override fun onFail(error: AppError) {
                activity?.runOnUiThread {
                    AlertMessage.show(activity as BaseActivity, error, DialogInterface.OnClickListener { _, _ -> })
                }

                swipeRefresh(false)
            }

        }

        ApiRequest.getFavouriteList(app, getListCallback)
    }

    // The parameter shadows the property of the same name, and callers pass the property. sortList
    // receives the cached list itself before the adapter is built.
    fun setLayout(isSelectMode: Boolean = false) {

        activity?.runOnUiThread {
            callback?.showTopBarTools(true, isSelectMode, isSearchMode)

            if (app.favouriteList != null) {
                val favouriteList = app.favouriteList!!
                sortList(favouriteList, this::class.java.simpleName)

                callback?.isShowUploadButton(!isSelectMode)

                if(isSelectMode) listTopBar?.visibility = View.GONE else listTopBar?.visibility = View.VISIBLE

                if(isSearchMode) {
                    // The upload button stays hidden while searching, whatever the select mode.
                    callback?.isShowUploadButton(false)

                    if(searchString != "") {
                        val searchList = ArrayList<FileItem>()
                        for(fileItem in favouriteList) {
                            // Example: the search text "rep" keeps "Report.pdf", because its
                            // lowercased name "report.pdf" contains it.
                            if(fileItem.filename.toLowerCase().contains(searchString)) {
                                searchList.add(fileItem)
                            }
                        }

                        listAdapter = ListAdapter(searchList, this, this::class.java.simpleName, isSelectMode)
                    } else {
                        listAdapter = ListAdapter(favouriteList, this, this::class.java.simpleName, isSelectMode)
                    }
                } else {
                    listAdapter = ListAdapter(favouriteList, this, this::class.java.simpleName, isSelectMode)
                }

                // A new layout manager resets the scroll position; onFragmentListNeedFresh saves
                // and restores it around this call.
                val layoutManager = LinearLayoutManager(activity)
                layoutManager.orientation = LinearLayoutManager.VERTICAL

                recyclerView?.layoutManager = layoutManager
                recyclerView?.adapter = listAdapter
            }

            // Runs even when there is no list, so a spinner started by a fetch is always stopped.
            swipeRefresh?.isRefreshing = false
        }

    }

    // Marks the item's category list stale first. It then either fetches again, or redraws while
    // keeping the scroll position.
    override fun onFragmentListNeedFresh(withListRefresh:Boolean, fileItem: FileItem?) {

        updateList(fileItem)
        if(withListRefresh) {
            getFavouriteList()
        } else {
            val recyclerViewState = recyclerView?.layoutManager?.onSaveInstanceState()
            setLayout(isSelectMode)
            // setLayout's block and this block both go through runOnUiThread in that order, so the
            // saved state is applied to the new layout manager.
            activity?.runOnUiThread {
                recyclerView?.layoutManager?.onRestoreInstanceState(recyclerViewState);
            }
        }

    }

    // A null item or a folder name outside these four changes no flag.
    fun updateList(fileItem: FileItem?) {
        when(fileItem?.folderName) {
            "Photos" -> app.photoListNeedRefresh = true
            "Audio" -> app.audioListNeedRefresh = true
            "Video" -> app.videoListNeedRefresh = true
            "Others" -> app.otherListNeedRefresh = true
        }
    }

    // Entering select mode clears every selection first; leaving it keeps the flags but redraws.
    // Entering with no list loaded does not redraw.
    override fun onChangeMode() {
        isSelectMode = !isSelectMode

        refreshText()

        if(isSelectMode) {

            if(app.favouriteList != null) {
                for(fileItem in app.favouriteList!!) {
                    fileItem.selected = false
                }

                setLayout(isSelectMode)
            }

        } else {
            setLayout(isSelectMode)
        }
    }

    // Always switches select mode on, even when it was off.
    override fun onSelectAll() {
        if(app.favouriteList == null) return

        isSelectMode =  true

        for(fileItem in app.favouriteList!!) {
            fileItem.selected = true
        }

        setLayout(isSelectMode)
    }

    override fun onBackgroundNeedDim(need: Boolean) {
        callback?.dimBackground(need)
    }

    override fun onDownloadSingleClick(fileItem: FileItem) {
        // onDownloadClick hands over the whole favourite list, so this item is marked selected
        // first.
        // Selections left from an earlier select mode are not downloaded with it.
        app.favouriteList?.forEach { it.selected = false }
        fileItem.selected = true

        onDownloadClick()
    }

    // Leaves select mode once the download has started; the selected flags are not cleared here.
    override fun onDownloadClick() {
        if(app.favouriteList != null) {
            DownloadFile.start((activity as BaseActivity), app, app.favouriteList!!)

            isSelectMode = false
            setLayout(isSelectMode)
        }
    }

    override fun onDeleteClick() {
        if (app.favouriteList != null) {
            // Select mode is switched off before deleteSelectedFile runs; this method itself does
            // not redraw.
            isSelectMode = false

            deleteSelectedFile(app.favouriteList!!)
        }
    }

    // Select mode is left as it is; only the filter and the top bar change.
    override fun onSearch(isSearchMode: Boolean, searchString: String) {
        this.isSearchMode = isSearchMode
        this.searchString = searchString

        refreshText()
        setLayout(isSelectMode)
    }

    // Posted to the UI thread because API callbacks call it. The view reference may be null once
    // the view is gone.
    fun swipeRefresh(show: Boolean) {
        activity?.runOnUiThread {
            swipeRefresh?.isRefreshing = show
        }
    }
}

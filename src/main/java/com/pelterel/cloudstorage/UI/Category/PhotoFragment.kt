/*
 * Shows the photo category as a vertical list or a three-column grid, built from the shared
 * `app.photoList` and the photo entries that `UploadStatusService` reports as uploading.
 * `getPhotoList` fetches the folder into `app.photoList`, and `setLayout` then rebuilds the
 * adapter on the UI thread from `isGrid`, `isSelectMode`, `isSearchMode` and `searchString`. In
 * plain list mode, a handler runnable re-checks uploads every 1500 ms. It redraws changed upload
 * rows in place, or refetches the whole list when the number of unfinished rows changes. Host
 * callbacks for select, select-all, download, delete and search flip these flags and then call
 * `setLayout` again.
 */
package com.pelterel.cloudstorage.UI.Category

import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.annotation.ArrayRes
import androidx.recyclerview.widget.GridLayoutManager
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
import com.pelterel.cloudstorage.UI.Common.FragmentCallback
import com.pelterel.cloudstorage.UI.Common.GridAdapter
import com.pelterel.cloudstorage.UI.Common.ListAdapter

import java.util.Locale

class PhotoFragment : BaseFragment() {

    /**
     * Key passed to `UploadStatusService.getUploadingListByFileType`, so only photo uploads are
     * merged into this screen.
     */
    val TYPE_PHOTO = "Photos"

    /**
     * The no-argument `Handler` binds to the looper of the thread that constructs the fragment,
     * and the upload poller runs there.
     */
    val handler = Handler()

    /**
     * Rows of the normal list view: entries whose `uploadFinished` is false after merging uploads
     * with `app.photoList` and sorting. The poller compares its size against a fresh merge.
     */
    var filteredTotalList = ArrayList<FileItem>()

    var folderId : String? = null
    var listAdapter: ListAdapter? = null
    var gridAdapter: GridAdapter? = null
    var isGrid = false
    var isSearchMode = false
    var isSelectMode = false

    /**
     * Set by the poller just before it refetches, so the fetch result restores the scroll position
     * instead of jumping to the top.
     */
    var needUpdateListAfterUpload = false

    /**
     * Keeps `setLayout` from posting a second poller. It is set in `prepareRunnable` and cleared
     * on every exit path of `run` that does not re-post.
     */
    var runnableIsRunning = false

    // Polls the upload status and refreshes pending rows until all uploads are listed
    val run = object: Runnable{
        override fun run() {
            // Leaving the screen ends polling; returning to it calls `setLayout`, which starts
            // polling again.
            if(isVisible) {
                // `clone` gives a separate `ArrayList`, so merging and sorting here change only
                // this copy, not the list the service returned.
                var verifyList = UploadStatusService.getUploadingListByFileType(app, TYPE_PHOTO).clone() as ArrayList<FileItem>
                // Polling stops with no fetched data, or in select or search mode, because those
                // views do not show `filteredTotalList`.
                if(app.photoList == null || isSelectMode || isSearchMode) {
                    runnableIsRunning = false
                }
                else{
                    combineTwoListsIntoOne(verifyList, app.photoList!!)
                    sortList(verifyList, this@PhotoFragment.javaClass.simpleName)
                    val unfinishedList = ArrayList<FileItem>()
                    for(x in verifyList) {
                        if (!x.uploadFinished)
                            unfinishedList.add(x)
                    }

                    // A different count means an upload finished or a new one appeared, so the
                    // whole list is refetched. For example, 5 shown rows against 4 unfinished now
                    // triggers `getPhotoList`.
                    if(unfinishedList.size != filteredTotalList.size){
                        needUpdateListAfterUpload = true
                        runnableIsRunning = false
                        getPhotoList()
                    }
                    else{
                        // Same count: upload rows are replaced at the same index and redrawn. This
                        // relies on both lists being built by the same merge, sort and filter, so
                        // index i names the same row in each.
                        if(unfinishedList.size > 0){
                            var i = 0
                            for(x in unfinishedList){
                                if(x.isFromUpload){
                                    filteredTotalList[i] = x
                                    listAdapter?.notifyItemChanged(i)
                                }
                                i++
                            }
                            // Polling continues only while the shown rows outnumber the fetched
                            // photos. For example, 12 rows against 10 photos re-posts, and 10
                            // against 10 stops.
                            if(isVisible && app.photoList != null
                                && filteredTotalList.size > app.photoList!!.size){
                                prepareRunnable()
                            }
                            else{
                                runnableIsRunning = false
                            }
                        }
                        else
                            runnableIsRunning = false
                    }
                }
            }
            else{
                runnableIsRunning = false
            }
        }
    }

    /**
     * Each call posts one more run 1500 ms later; callers check `runnableIsRunning` first, and
     * `run` re-posts itself this way.
     */
    fun prepareRunnable(){
        runnableIsRunning = true
        handler.postDelayed(run, 1500)
    }

    /**
     * Matched against lower-cased filenames; the string itself is not lower-cased here.
     */
    var searchString = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing argument becomes an empty string, so the `folderId!!` in `getPhotoList` does
        // not meet null after `onCreate`.
        folderId = arguments?.getString("folderId", "") ?: ""
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_list, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Three breadcrumb levels: home, category, photos.
        setupHeader(R.array.dir_home, R.array.dir_category, R.array.dir_photo)
        refreshText()

        // The toggle is shown here, and each of the four listeners below sets `isGrid`, swaps the
        // two icons and rebuilds the adapter.
        requireView().findViewById<RelativeLayout>(R.id.changeModeLayout).visibility = View.VISIBLE
        requireView().findViewById<RelativeLayout>(R.id.gridModeLayout).setOnClickListener {
            isGrid = true
            requireView().findViewById<ImageButton>(R.id.gridModeBtn).setImageResource(R.mipmap.icon_action_grid_a)
            requireView().findViewById<ImageButton>(R.id.listModeBtn).setImageResource(R.mipmap.icon_action_list_b)
            setLayout(isSelectMode)
        }
        requireView().findViewById<ImageButton>(R.id.gridModeBtn).setOnClickListener {
            isGrid = true
            requireView().findViewById<ImageButton>(R.id.gridModeBtn).setImageResource(R.mipmap.icon_action_grid_a)
            requireView().findViewById<ImageButton>(R.id.listModeBtn).setImageResource(R.mipmap.icon_action_list_b)
            setLayout(isSelectMode)
        }
        requireView().findViewById<ImageButton>(R.id.listModeBtn).setOnClickListener {
            isGrid = false
            requireView().findViewById<ImageButton>(R.id.gridModeBtn).setImageResource(R.mipmap.icon_action_grid_b)
            requireView().findViewById<ImageButton>(R.id.listModeBtn).setImageResource(R.mipmap.icon_action_list_a)
            setLayout(isSelectMode)
        }
        requireView().findViewById<RelativeLayout>(R.id.listModeLayout).setOnClickListener {
            isGrid = false
            requireView().findViewById<ImageButton>(R.id.gridModeBtn).setImageResource(R.mipmap.icon_action_grid_b)
            requireView().findViewById<ImageButton>(R.id.listModeBtn).setImageResource(R.mipmap.icon_action_list_a)
            setLayout(isSelectMode)
        }
        // Pull-to-refresh refetches the folder; `setLayout` or the failure path turns the spinner
        // off again.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener {
            getPhotoList()
        }

        requireView().findViewById<TextView>(R.id.sortText).setOnClickListener {
            // The sort dialog opens only once data exists and no fetch is in progress.
            if(app.photoList!= null && !requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing) {
                showSortListDialog(app.photoList!!, javaClass.simpleName)
            }
        }
    }

    fun refreshText() {

        // Search mode takes priority over select mode when choosing the top bar text.
        if(isSearchMode)
            callback?.refreshTopBar(R.array.top_bar_search_empty)
        else if(isSelectMode)
            callback?.refreshTopBar(R.array.top_bar_select_items)
        else
            callback?.refreshTopBar(R.array.top_bar_photos)

        requireView().findViewById<TextView>(R.id.sortText).text = getTextByLang(R.array.list_sort)
    }

    /**
     * All levels after the first are hidden first. Then each level that is present is shown, and
     * every level before the last is underlined and made clickable. With all three, the first
     * level goes home, the second goes to the category, and the third stays plain.
     */
    fun setupHeader(@ArrayRes wordRes1: Int, @ArrayRes wordRes2: Int?, @ArrayRes wordRes3: Int?) {
        requireView().findViewById<TextView>(R.id.dirArrowText1).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.dirText2).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.dirArrowText2).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.dirText3).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.dirText1).text = getTextByLang(wordRes1)
        if(wordRes2 != null){
            requireView().findViewById<TextView>(R.id.dirText1).text = Html.fromHtml("<u>" + getTextByLang(wordRes1) + "</u>")
            requireView().findViewById<TextView>(R.id.dirArrowText1).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.dirText2).text = getTextByLang(wordRes2)
            requireView().findViewById<TextView>(R.id.dirText2).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.dirText1).setOnClickListener {
                callback?.onHomeClick()
            }
            if(wordRes3 != null){
                requireView().findViewById<TextView>(R.id.dirText2).text = Html.fromHtml("<u>" + getTextByLang(wordRes2) + "</u>")
                requireView().findViewById<TextView>(R.id.dirArrowText2).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.dirText3).text = getTextByLang(wordRes3)
                requireView().findViewById<TextView>(R.id.dirText3).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.dirText2).setOnClickListener {
                    callback?.onCategoryClick()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()

        callback?.isShowBackBtn(true)
        callback?.isShowUploadButton(!isSelectMode)

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)?.setColorSchemeResources(R.color.loadingSpinner1, R.color.loadingSpinner2, R.color.loadingSpinner3)

        // The list is refetched when flagged stale, while an upload runs, or before any fetch;
        // otherwise it is rebuilt from the cached list.
        if(app.photoListNeedRefresh || app.isUploading || app.photoList == null){
            getPhotoList()
        }
        else{
            setLayout(isSelectMode)
        }
    }

    /**
     * Shows the spinner, then fetches the folder. On success the result is stored in `app` and
     * `setLayout` draws it and hides the spinner; on failure an alert is shown and the spinner is
     * hidden.
     */
    fun getPhotoList() {
        swipeRefresh(true)
        ApiRequest.getFolderList(app, object : CommonCallback {
            override fun onSuccess(result: Any?) {
                // Unchecked cast: the callback hands back `Any?` and the result is taken as the
                // photo list.
                app.photoList = result as ArrayList<FileItem>
                app.photoListNeedRefresh = false
                // Capture the scroll state before setLayout replaces the adapter and layout
                // manager. runOnUiThread runs at once on the UI thread and otherwise posts in
                // order. Either way, the restore below runs after setLayout's work.
                // The view is gone once the user has left this screen; the list is still kept.
                val state: Parcelable? = view?.findViewById<RecyclerView>(R.id.recyclerView)?.layoutManager?.onSaveInstanceState()
                setLayout(isSelectMode)
                if(needUpdateListAfterUpload){
                    activity?.runOnUiThread(object:Runnable{
                        override fun run() {
                            val rv = view?.findViewById<RecyclerView>(R.id.recyclerView)
                            if(rv != null && rv.layoutManager != null)
                                rv.layoutManager!!.onRestoreInstanceState(state)
                        }
                    })
                    // Cleared so that later fetches, such as pull-to-refresh, do not restore an
                    // old scroll state.
                    needUpdateListAfterUpload = false
                }
            }
            override fun onFail(error: AppError) {
                activity?.runOnUiThread(Runnable {
                    AlertMessage.show(activity as BaseActivity, error, DialogInterface.OnClickListener { _, _ -> })
                })
                // `swipeRefresh` posts to the UI thread itself, so it is safe to call from this
                // callback.
                swipeRefresh(false)
            }
        }, folderId!!)
    }

    /**
     * Does nothing once the activity or view is gone.
     */
    fun swipeRefresh(show : Boolean){
        activity?.runOnUiThread(Runnable {
            view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)?.isRefreshing = show
        })
    }

    /**
     * The parameter shadows the field of the same name; the callers shown pass the field. All work
     * is posted to the UI thread because callers include network callbacks.
     */
    fun setLayout(isSelectMode: Boolean = false) {

        activity?.runOnUiThread(object: Runnable{
            override fun run() {
                // Nothing to draw once the view is gone.
                if (view == null) return
                callback?.showTopBarTools(true, isSelectMode, isSearchMode)
                // A fresh copy of the uploading photos, to be merged with the fetched list for the
                // normal list view.
                var newList: ArrayList<FileItem> = UploadStatusService.getUploadingListByFileType(app, TYPE_PHOTO).clone() as ArrayList<FileItem>
                if(app.photoList != null) {
                    combineTwoListsIntoOne(newList, app.photoList!!)
                    // Sorts `app.photoList` in place, because the select, search and grid views
                    // read it directly.
                    sortList(app.photoList!!, this@PhotoFragment.javaClass.simpleName)
                    callback?.isShowUploadButton(!isSelectMode)

                    // In select mode `filteredTotalList` is left as it was, since the select list
                    // shows `app.photoList`.
                    if(isSelectMode)
                        requireView().findViewById<RelativeLayout>(R.id.listTopBar)?.visibility = View.GONE
                    else {
                        sortList(newList, this@PhotoFragment.javaClass.simpleName)
                        requireView().findViewById<RelativeLayout>(R.id.listTopBar)?.visibility = View.VISIBLE
                        val filList = ArrayList<FileItem>()
                        for(x in newList){
                            if (!x.uploadFinished)
                                filList.add(x)
                        }
                        filteredTotalList = filList
                    }
                    if(!isGrid) {
                        // List adapter source: select mode shows all photos, search mode shows
                        // photos filtered by name, and normal mode shows `filteredTotalList`.
                        listAdapter = if (isSelectMode)
                            ListAdapter(app.photoList!!, this@PhotoFragment, this@PhotoFragment.javaClass.simpleName, isSelectMode)
                        else if(isSearchMode){
                            callback?.isShowUploadButton(false)
                            // An empty search string shows every photo.
                            if(searchString != ""){
                                val searchList = ArrayList<FileItem>()
                                for(x in app.photoList!!){
                                    // Only the filename is lower-cased, with the default locale.
                                    // For example, "IMG_01.jpg" matches "img" but not "IMG".
                                    if(x.filename.lowercase(Locale.getDefault()).contains(searchString))
                                        searchList.add(x)
                                }
                                ListAdapter(searchList, this@PhotoFragment, this@PhotoFragment.javaClass.simpleName, isSelectMode)
                            }
                            else{
                                ListAdapter(app.photoList!!, this@PhotoFragment, this@PhotoFragment.javaClass.simpleName, isSelectMode)
                            }
                        }
                        else
                            ListAdapter(filteredTotalList, this@PhotoFragment, this@PhotoFragment.javaClass.simpleName, isSelectMode)

                        // A new layout manager resets scrolling, which is why `getPhotoList` and
                        // `onFragmentListNeedFresh` save and restore its state around this call.
                        requireView().findViewById<RecyclerView>(R.id.recyclerView)?.layoutManager = LinearLayoutManager(activity).apply { orientation = LinearLayoutManager.VERTICAL }
                        requireView().findViewById<RecyclerView>(R.id.recyclerView)?.adapter = listAdapter
                        requireView().findViewById<ImageButton>(R.id.gridModeBtn)?.setImageResource(R.mipmap.icon_action_grid_b)
                        requireView().findViewById<ImageButton>(R.id.listModeBtn)?.setImageResource(R.mipmap.icon_action_list_a)
                        // Polling starts only from the list view outside search mode.
                        if(!runnableIsRunning && !isSearchMode)
                            prepareRunnable()
                    }
                    else{
                        // The grid never uses `filteredTotalList`: outside search it shows all of
                        // `app.photoList`, in select mode too.
                        if(isSearchMode){
                            callback?.isShowUploadButton(false)
                            if(searchString != ""){
                                val searchList = ArrayList<FileItem>()
                                for(x in app.photoList!!){
                                    if(x.filename.lowercase(Locale.getDefault()).contains(searchString))
                                        searchList.add(x)
                                }
                                gridAdapter = GridAdapter(searchList, this@PhotoFragment, this@PhotoFragment.javaClass.simpleName, isSelectMode)
                            }
                            else{
                                gridAdapter = GridAdapter(app.photoList!!, this@PhotoFragment, this@PhotoFragment.javaClass.simpleName, isSelectMode)
                            }
                        }
                        else
                            gridAdapter = GridAdapter(app.photoList!!, this@PhotoFragment, this@PhotoFragment.javaClass.simpleName, isSelectMode)
                        // Three columns per row.
                        val layoutManager = GridLayoutManager(activity, 3)
                        requireView().findViewById<RecyclerView>(R.id.recyclerView)?.layoutManager = layoutManager
                        requireView().findViewById<RecyclerView>(R.id.recyclerView)?.adapter = gridAdapter
                        requireView().findViewById<ImageButton>(R.id.gridModeBtn)?.setImageResource(R.mipmap.icon_action_grid_a)
                        requireView().findViewById<ImageButton>(R.id.listModeBtn)?.setImageResource(R.mipmap.icon_action_list_b)
                    }
                }
                // This is how a successful fetch clears the pull-to-refresh spinner.
                if(requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh) != null && requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing)
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)?.isRefreshing = false
            }

        })
    }

    /**
     * With `withListRefresh` the folder is refetched. Otherwise the cached list is redrawn and the
     * scroll position is kept by saving the state, letting `setLayout` post its rebuild, then
     * posting the restore behind it.
     */
    override fun onFragmentListNeedFresh(withListRefresh: Boolean, fileItem: FileItem?) {
        if (withListRefresh)
            getPhotoList()
        else {
            val state: Parcelable? =
                requireView().findViewById<RecyclerView>(R.id.recyclerView)?.layoutManager?.onSaveInstanceState()
            setLayout(isSelectMode)
            // `runOnUiThread` runs at once on the UI thread and otherwise posts in order, so the
            // restore always follows the rebuild.
            activity?.runOnUiThread(object : Runnable {
                override fun run() {
                    val rv =
                        requireView().findViewById<RecyclerView>(R.id.recyclerView)
                    if (rv != null && rv.layoutManager != null)
                        rv.layoutManager!!.onRestoreInstanceState(state)
                }
            })
        }
    }

    /**
     * Entering select mode clears every selection first. If nothing is loaded, entering select
     * mode skips the rebuild, while leaving select mode always rebuilds.
     */
    override fun onChangeMode() {
        isSelectMode = !isSelectMode
        refreshText()
        if(isSelectMode) {
            if (app.photoList != null) {
                for (f in app.photoList!!) {
                    f.selected = false
                }
                setLayout(isSelectMode)
            }
        }
        else {
            setLayout(isSelectMode)
        }
    }

    /**
     * Selecting all forces select mode on, marks every loaded photo selected, and redraws.
     */
    override fun onSelectAll() {
        if (app.photoList != null) {
            isSelectMode = true
            for (f in app.photoList!!) {
                f.selected = true
            }
            setLayout(isSelectMode)
        }
    }

    override fun onBackgroundNeedDim(need: Boolean) {
        callback?.dimBackground(need)
    }

    override fun onDownloadSingleClick(fileItem: FileItem) {
        // The item is marked selected first, then the shared download path runs with the whole
        // list.
        // Selections left from an earlier select mode are not downloaded with it.
        app.photoList?.forEach { it.selected = false }
        fileItem.selected = true
        onDownloadClick()
    }

    /**
     * The whole list goes to `DownloadFile.start`, then select mode ends and the view is rebuilt.
     */
    override fun onDownloadClick() {
        if (app.photoList != null) {
            DownloadFile.start(activity as BaseActivity, app, app.photoList!!)
            isSelectMode = false
            setLayout(isSelectMode)
        }
    }

    /**
     * Select mode is turned off before the delete starts; this method makes no `setLayout` call of
     * its own.
     */
    override fun onDeleteClick() {
        if (app.photoList != null) {
            isSelectMode = false
            deleteSelectedFile(app.photoList!!)
        }
    }

    /**
     * Stores the search flag and text, updates the top bar, and rebuilds. Search mode also blocks
     * the poller and hides the upload button.
     */
    override fun onSearch(isSearchMode: Boolean, searchString : String) {
        this.isSearchMode = isSearchMode
        this.searchString = searchString
        refreshText()
        setLayout(isSelectMode)
    }
}

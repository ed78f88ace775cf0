/*
 * Shows the audio files of one folder in a RecyclerView. It loads them with
 * ApiRequest.getFolderList and keeps the result in app.audioList, so resumes and other screens
 * reuse it. onResume either reloads or rebuilds from that stored list. setLayout merges
 * in-progress uploads from UploadStatusService, picks the list for select, search or normal mode,
 * and installs a fresh adapter. While uploads are pending, a Runnable polls every 1.5 seconds,
 * updating upload rows in place or reloading when the number of unfinished rows changes.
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

class AudioFragment : BaseFragment() {

    /**
     * Set in onCreate from the arguments, falling back to an empty string, so the non-null
     * assertion in getAudioList holds once onCreate has run.
     */
    var folderId: String? = null
    /**
     * File-type key passed to UploadStatusService so only audio uploads are merged into this list.
     */
    val TYPE_AUDIO = "Audio"
    var isSelectMode = false
    var listAdapter: ListAdapter? = null

    var isSearchMode = false
    var searchString = ""
    /**
     * Keeps the polling Runnable from being posted twice: prepareRunnable sets it, and run clears
     * it on every exit except when it re-posts itself.
     */
    var runnableIsRunning = false
    /**
     * Handler() binds to the looper of the thread that constructs the fragment, and run executes
     * there.
     */
    val handler = Handler()
    /**
     * The list behind the adapter in normal mode: stored audio plus unfinished uploads. run
     * compares its size with a freshly computed list to detect uploads that started or finished.
     */
    var filteredTotalList = ArrayList<FileItem>()
    /**
     * Set by run before the reload it triggers, so getAudioList restores the scroll position
     * afterwards. Reloads from pull-to-refresh or resume start at the top instead.
     */
    var needUpdateListAfterUpload = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        folderId = arguments?.getString("folderId", "") ?: ""

    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_list, container, false)

    }
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // refreshText and setupHeader call requireView, so they run here, after onCreateView has
        // produced the view.
        refreshText()

        //setup header
        setupHeader(R.array.dir_home, R.array.dir_category, R.array.dir_audio)

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener {

            getAudioList()

        }

        requireView().findViewById<TextView>(R.id.sortText).setOnClickListener {

            if (app.audioList != null) {

                // Sorting is ignored while a refresh is in progress, so the dialog never sorts a
                // list that is about to be replaced.
                if (requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing)
                    return@setOnClickListener

                showSortListDialog(app.audioList!!,this.javaClass.simpleName)

            }

        }

    }
    fun refreshText() {

        if (isSearchMode) {
            callback?.refreshTopBar(R.array.top_bar_search_empty)
        }
        else if (isSelectMode) {
            callback?.refreshTopBar(R.array.top_bar_select_items)
        }
        else {
            callback?.refreshTopBar(R.array.top_bar_audio)
        }

        requireView().findViewById<TextView>(R.id.sortText).text = getTextByLang(R.array.list_sort)

    }
    /**
     * Builds a breadcrumb of up to three levels. Every optional part is hidden first. Each
     * non-null level shows its text and arrow and turns the level before it into an underlined
     * link. Called with home, category and audio, dirText1 leads home, dirText2 leads to the
     * category screen, and dirText3 stays plain.
     */
    fun setupHeader(wordRes1: Int, wordRes2: Int?, wordRes3: Int?) {

        requireView().findViewById<TextView>(R.id.dirArrowText1).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.dirText2).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.dirArrowText2).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.dirText3).visibility = View.GONE

        requireView().findViewById<TextView>(R.id.dirText1).text = getTextByLang(wordRes1)

        if (wordRes2 != null) {

            requireView().findViewById<TextView>(R.id.dirText1).text = Html.fromHtml("<u>${getTextByLang(wordRes1)}</u>")
            requireView().findViewById<TextView>(R.id.dirArrowText1).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.dirText2).text = getTextByLang(wordRes2)
            requireView().findViewById<TextView>(R.id.dirText2).visibility = View.VISIBLE

            //header click event
            requireView().findViewById<TextView>(R.id.dirText1).setOnClickListener {

                callback?.onHomeClick()

            }

            if (wordRes3 != null) {

                requireView().findViewById<TextView>(R.id.dirText2).text = Html.fromHtml("<u>${getTextByLang(wordRes2)}</u>")
                requireView().findViewById<TextView>(R.id.dirArrowText2).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.dirText3).text = getTextByLang(wordRes3)
                requireView().findViewById<TextView>(R.id.dirText3).visibility = View.VISIBLE

                //header click event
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

        // Reloads when another screen marked the list stale, an upload is in progress, or nothing
        // has loaded yet. Otherwise it redraws from the stored list with no network call.
        if (app.audioListNeedRefresh || app.isUploading || app.audioList == null) {

            getAudioList()

        }
        else {

            setLayout(isSelectMode)

        }

    }
    /**
     * Shows the spinner and requests the folder listing. On success the result replaces
     * app.audioList and clears the stale flag, and setLayout redraws and hides the spinner. On
     * failure an alert is shown and the spinner stops, leaving the old list in place.
     */
    fun getAudioList() {

        swipeRefresh(true)

        val callback = object : CommonCallback {
            override fun onSuccess(obj: Any?) {

                app.audioList = obj as ArrayList<FileItem>
                app.audioListNeedRefresh = false

                // Saved before setLayout installs a new layout manager, which would reset
                // scrolling. Both steps go through runOnUiThread, so the restore is queued after
                // the new manager is set. The view is gone once the user has left this screen.
                val recyclerViewState =  view?.findViewById<RecyclerView>(R.id.recyclerView)?.layoutManager?.onSaveInstanceState()

                setLayout(isSelectMode)

                if (needUpdateListAfterUpload) {

                    activity?.runOnUiThread {

                        view?.findViewById<RecyclerView>(R.id.recyclerView)?.layoutManager?.onRestoreInstanceState(recyclerViewState)

                    }

                    needUpdateListAfterUpload = false
                }

            }

            override fun onFail(error: AppError) {

                if (activity != null) {
                    activity!!.runOnUiThread {

                        //show fail message
                        AlertMessage.show(activity as BaseActivity, error, DialogInterface.OnClickListener { dialog, which -> })

                    }
                }

                // swipeRefresh posts to the UI thread itself, so it can be called from this
                // callback.
                swipeRefresh(false)

            }
        }

        //api request
        ApiRequest.getFolderList(app, callback, folderId!!)

    }
    /**
     * All work is posted through runOnUiThread so API callbacks can call this, and nothing happens
     * without an activity. Each call installs a new adapter and layout manager, which resets
     * scrolling. Callers that need the position save it before the call and restore it afterwards.
     */
    fun setLayout(isSelectMode: Boolean = false) {

        if (activity != null) {
            activity!!.runOnUiThread {
                // Nothing to draw once the view is gone.
                if (view == null) return@runOnUiThread

                callback?.showTopBarTools(true, isSelectMode, isSearchMode)

                //add uploading files to list, avoid duplicate
                val uploadingList = UploadStatusService.getUploadingListByFileType(app, TYPE_AUDIO).clone() as ArrayList<FileItem>
                if (app.audioList != null) {

                    combineTwoListsIntoOne(uploadingList, app.audioList!!)

                    callback?.isShowUploadButton(!isSelectMode)

                    if (isSelectMode) {

                        // Select mode shows only the stored list, with no upload rows. It is
                        // sorted in place, so the selected flags stay on the same FileItem objects
                        // that download and delete later read.
                        sortList(app.audioList!!, this@AudioFragment.javaClass.simpleName)

                        //hide top bar
                        requireView().findViewById<RelativeLayout>(R.id.listTopBar)?.visibility = View.GONE

                        listAdapter = ListAdapter(app.audioList!!, this@AudioFragment, this@AudioFragment.javaClass.simpleName, isSelectMode)

                    }
                    else {

                        //sort the list
                        sortList(uploadingList, this@AudioFragment.javaClass.simpleName)

                        requireView().findViewById<RelativeLayout>(R.id.listTopBar)?.visibility = View.VISIBLE

                        if (isSearchMode) {

                            //hide upload button
                            callback?.isShowUploadButton(false)

                            if (searchString != "") {

                                // Keeps files whose lowercased name contains searchString. For
                                // example "Song.mp3" matches "song". An empty query shows the
                                // whole stored list.
                                listAdapter = ListAdapter(ArrayList(app.audioList!!.filter {it.filename.toLowerCase().contains(searchString)}), this@AudioFragment, this@AudioFragment.javaClass.simpleName, isSelectMode)

                            }
                            else {
                                listAdapter = ListAdapter(app.audioList!!, this@AudioFragment, this@AudioFragment.javaClass.simpleName, isSelectMode)

                            }


                        }
                        else {

                            //filter out finished uploads
                            filteredTotalList = ArrayList(uploadingList.filter {!it.uploadFinished})

                            listAdapter = ListAdapter(filteredTotalList, this@AudioFragment, this@AudioFragment.javaClass.simpleName, isSelectMode)

                        }

                    }

                    val layoutManager = LinearLayoutManager(activity)
                    layoutManager.orientation = RecyclerView.VERTICAL

                    requireView().findViewById<RecyclerView>(R.id.recyclerView)?.layoutManager = layoutManager
                    requireView().findViewById<RecyclerView>(R.id.recyclerView)?.adapter = listAdapter

                    // Polling starts outside search mode if no tick is pending. In select mode a
                    // tick stops at once, because run skips its work when isSelectMode is set.
                    if (!runnableIsRunning && !isSearchMode)
                        prepareRunnable()

                }

                // The spinner is stopped even when app.audioList is null, so a redraw never leaves
                // it spinning.
                if (requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh) != null) {
                    if (requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing) {
                        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
                    }
                }

            }


        }

    }
    /**
     * Each tick recomputes the merged, sorted list of unfinished rows. Example: 5 stored files
     * plus 2 unfinished uploads give 7 rows against 5 stored, so it keeps polling. When one upload
     * finishes the count drops to 6, which differs from 7, so it reloads from the server and keeps
     * the scroll position. At equal sizes, upload rows are copied in by index and redrawn one by
     * one.
     */
    val run: Runnable = object: Runnable {
        override fun run() {

            // Stops while the fragment is hidden or detached. setLayout in onResume starts it
            // again.
            if (!isVisible) {
                runnableIsRunning = false
                return
            }

            //add uploading files to list, avoid duplicate
            val uploadingList = UploadStatusService.getUploadingListByFileType(app, TYPE_AUDIO).clone() as ArrayList<FileItem>

            if (app.audioList != null && !isSelectMode && !isSearchMode) {

                combineTwoListsIntoOne(uploadingList, app.audioList!!)

                //sort the list
                sortList(uploadingList, this@AudioFragment.javaClass.simpleName)

                //filter out finished uploads
                val filteredList = ArrayList(uploadingList.filter {!it.uploadFinished})

                if (filteredList.size != filteredTotalList.size) {

                    needUpdateListAfterUpload = true

                    // Cleared before getAudioList so the setLayout that follows the reload may
                    // post a fresh tick.
                    runnableIsRunning = false

                    getAudioList()

                    return

                }
                else if (filteredList.size > 0) {

                    var index = 0
                    for (uploadFile in filteredList) {
                        if (uploadFile.isFromUpload) {

                            // Replacing by index relies on both lists having the same size and
                            // sort order. Rows that are not uploads are left untouched.
                            filteredTotalList[index] = uploadFile

                            listAdapter?.notifyItemChanged(index)

                        }
                        index++
                    }

                    //check again later while uploading files are still in the list
                    if (isVisible && (app.audioList != null) && (filteredTotalList.size > app.audioList!!.size)) {

                        prepareRunnable()

                        return

                    }

                }

            }

            runnableIsRunning = false

        }

    }
    /**
     * The flag is set before posting, so a setLayout that runs during the 1500 ms delay does not
     * post a second copy.
     */
    fun prepareRunnable() {

        runnableIsRunning = true
        handler.postDelayed(run, 1500L)

    }
    /**
     * Either reloads from the server or redraws from the stored list, keeping the scroll.
     * runOnUiThread runs at once on the UI thread and queues otherwise, so the restore always
     * follows setLayout's work.
     */
    override fun onFragmentListNeedFresh(withListRefresh: Boolean, fileItem: FileItem?) {

        if (withListRefresh) {

            getAudioList()

        }
        else {

            val recyclerViewState = requireView().findViewById<RecyclerView>(R.id.recyclerView)?.layoutManager?.onSaveInstanceState()

            setLayout(isSelectMode)

            if (activity != null) {
                activity!!.runOnUiThread {

                    requireView().findViewById<RecyclerView>(R.id.recyclerView)?.layoutManager?.onRestoreInstanceState(recyclerViewState)

                }
            }

        }

    }
    /**
     * Toggles select mode. Entering it clears old selections so none carry over. If no list is
     * loaded, entering select mode does not redraw.
     */
    override fun onChangeMode() {

        //toggle mode
        isSelectMode = !isSelectMode

        refreshText()

        if (isSelectMode) {

            //entering select mode, clear selected items
            if (app.audioList != null) {

                for (file in app.audioList!!) {
                    file.selected = false
                }

                setLayout(isSelectMode)

            }

        }
        else {

            setLayout(isSelectMode)

        }


    }
    /**
     * Forces select mode on and marks every stored file, so the next download or delete covers the
     * whole list.
     */
    override fun onSelectAll() {

        if (app.audioList != null) {

            isSelectMode = true

            for (file in app.audioList!!) {
                file.selected = true
            }

            setLayout(isSelectMode)

        }

    }
    override fun onBackgroundNeedDim(need: Boolean) {

        callback?.dimBackground(need)

    }
    override fun onDownloadSingleClick(fileItem: FileItem) {

        // Marks just this row, then uses the shared path, which downloads whatever is selected in
        // the stored list.
        // Selections left from an earlier select mode are not downloaded with it.
        app.audioList?.forEach { it.selected = false }
        fileItem.selected = true

        onDownloadClick()

    }
    override fun onDownloadClick() {

        // DownloadFile.start gets the whole stored list; which entries are downloaded rests on
        // their selected flags.
        if (app.audioList != null) {

            //start download
            DownloadFile.start(activity as BaseActivity, app, app.audioList!!)

            //leave select mode
            isSelectMode = false

            setLayout(isSelectMode)

        }

    }
    override fun onDeleteClick() {

        // isSelectMode is cleared first, so any redraw that follows the delete uses the normal
        // layout.
        if (app.audioList != null) {

            //leave select mode
            isSelectMode = false

            deleteSelectedFile(app.audioList!!)

        }

    }
    /**
     * Checks the view inside the posted block, because callbacks can arrive after the view is
     * destroyed.
     */
    fun swipeRefresh(show: Boolean) {

        if (activity != null) {
            activity!!.runOnUiThread {

                if (view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh) != null)
                    view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)?.isRefreshing = show

            }


        }

    }
    /**
     * Stores the query and redraws. refreshText switches the top bar to its search variant, and
     * polling is not started while searching.
     */
    override fun onSearch(isSearchMode: Boolean, searchString: String) {
        this.isSearchMode = isSearchMode
        this.searchString = searchString

        refreshText()

        setLayout(isSelectMode)

    }

}

/*
 * Gives the app's file-list fragments shared behaviour: item actions (delete, info, share, rename,
 * favourite, open), text in the chosen language, and list sorting that is saved per list. Adapter
 * and selection-mode events arrive through the AdapterCallBack and SelectModeCallback overrides.
 * Each server call goes through ApiRequest with the application object. On failure it shows
 * AlertMessage on the host activity, and while a request runs it toggles the host's loading state
 * through FragmentCallback. Subclasses override onFragmentListNeedFresh to redraw after items or
 * their order change. Cross-list staleness is signalled by setting the *NeedRefresh flags on the
 * application.
 */
package com.pelterel.cloudstorage.UI.Common

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.pelterel.cloudstorage.ApiManager.ApiModel.FileItem
import com.pelterel.cloudstorage.ApiManager.ApiRequest
import com.pelterel.cloudstorage.ApiManager.CommonCallback
import com.pelterel.cloudstorage.CloudStorageApplication
import com.pelterel.cloudstorage.Common.AlertMessage
import com.pelterel.cloudstorage.Common.AppError
import com.pelterel.cloudstorage.Common.AppManager
import com.pelterel.cloudstorage.GreenDao.Service.FileInfoService
import com.pelterel.cloudstorage.LogManager.MyLog
import com.pelterel.cloudstorage.R
import com.pelterel.cloudstorage.UI.Enlarge.PlayerActivity
import com.pelterel.cloudstorage.UI.Enlarge.ViewImageActivity
import com.pelterel.cloudstorage.UI.Home.MainActivity
import java.io.File

/**
 * Adapter callbacks that the base class does not need (dimming, download, bulk delete) are empty
 * here, so subclasses override only the ones they use.
 */
open class BaseFragment : Fragment(), AdapterCallBack, SelectModeCallback{

    /**
     * Holds a placeholder until onCreate swaps in the running application, so any call before
     * onCreate reads language, preference name and flags from the placeholder.
     */
    var app: CloudStorageApplication = CloudStorageApplication()
        protected set

    /**
     * Set in onAttach from the host activity and used to show or hide its loading indicator around
     * server requests.
     */
    var callback: FragmentCallback? = null

    /**
     * Hook that subclasses override to redraw. The sort dialog calls it with no arguments after
     * reordering, and onFavouriteClick passes the changed item.
     */
    open fun onFragmentListNeedFresh(
            withListRefresh: Boolean = false,
            fileItem: FileItem? = null){
    }

    open fun onSearch(isSearchMode:Boolean,searchString:String){
    }

    open fun onChangeMode(){
    }

    open fun onSelectAll(){
    }

    override fun onBackgroundNeedDim(need: Boolean) {
    }

    override fun onDownloadSingleClick(fileItem: FileItem) {
    }

    override fun onDeleteClick() {
    }

    override fun onDownloadClick() {
    }

    /**
     * Compared with app.lang to choose the index into each language string array.
     */
    val LANG_EN = "en"
    val LANG_TAGALOG = "tagalog"
    val LANG_BAHASA = "bahasa"

    /**
     * Values saved under the per-list order keys in shared preferences and read back by
     * showSortListDialog and sortList.
     */
    val orderAZ = "orderAZ"
    val orderZA = "orderZA"
    val orderNewOld = "orderNewOld"
    val orderOldNew = "orderOldNew"

    // string arrays hold the english, tagalog and bahasa texts in that order
    fun getTextByLang(resId: Int): String {
        val value:String
        // The index is chosen by exact string equality, so a language code with different case or
        // spelling falls through to the fixed message.
        val lang = app.lang
        if(lang == LANG_EN){
            value = resources.getStringArray(resId)[0]
        } else if(lang == LANG_TAGALOG){
            value = resources.getStringArray(resId)[1]
        } else if(lang == LANG_BAHASA){
            value = resources.getStringArray(resId)[2]
        } else {
            // An unknown language returns this English text for every resource instead of
            // throwing.
            value = "You don't have this language"
        }
        return value
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        try {
            // The host must implement FragmentCallback. Otherwise the cast failure is rethrown
            // with the activity's name, so attaching fails at once rather than later when loading
            // is toggled.
            this.callback = activity as FragmentCallback
        } catch (e: ClassCastException) {
            throw ClassCastException(activity.toString()
                    + " must implement FragmentCallback")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws if the fragment has no activity, and the cast assumes the process application is
        // a CloudStorageApplication.
        app = activity!!.application as CloudStorageApplication
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    override fun onRemoveClick(fileItem: FileItem) {
        // The title and message templates use "##1" as the slot for the file name. OK hands the
        // deletion to RemoveClickListener with this fragment and the item.
        AlertDialog.Builder(activity!!)
                .setTitle(getTextByLang(R.array.file_delete_title).replace("##1", fileItem.filename))
                .setPositiveButton(getTextByLang(R.array.btn_ok), RemoveClickListener(this, fileItem))
                .setNegativeButton(getTextByLang(R.array.btn_cancel)) { dialog, _ -> dialog.dismiss() }
                .setMessage(getTextByLang(R.array.file_delete_message).replace("##1", fileItem.filename))
                .show()
    }

    override fun onInfoClick(fileItem: FileItem) {
        val view = activity!!.layoutInflater.inflate(R.layout.item_dialog_info, null)
        val subTitle1 = view.findViewById<TextView>(R.id.subTitle1)
        val subTitle2 = view.findViewById<TextView>(R.id.subTitle2)
        val subTitle3 = view.findViewById<TextView>(R.id.subTitle3)
        val subTitle4 = view.findViewById<TextView>(R.id.subTitle4)
        val subTitle5 = view.findViewById<TextView>(R.id.subTitle5)
        val subContent1 = view.findViewById<TextView>(R.id.subContent1)
        val subContent2 = view.findViewById<TextView>(R.id.subContent2)
        val subContent3 = view.findViewById<TextView>(R.id.subContent3)
        val subContent4 = view.findViewById<TextView>(R.id.subContent4)
        val subContent5 = view.findViewById<TextView>(R.id.subContent5)

        subTitle1.text = getTextByLang(R.array.file_info_name)
        subContent1.text = fileItem.filename
        subTitle2.text = getTextByLang(R.array.file_info_cat)
        subContent2.text = fileItem.folderName
        subTitle3.text = getTextByLang(R.array.file_info_type)
        // The type row shows the lower-cased extension from fileExt, for example "Song.MP3" shows
        // "mp3", and a name with no dot shows an empty string.
        subContent3.text = fileExt(fileItem.filename)
        subTitle4.text = getTextByLang(R.array.file_info_size)
        // The raw byte count is formatted by AppManager.humanReadableByteCount before display.
        subContent4.text = AppManager.humanReadableByteCount(fileItem.fileSize)
        subTitle5.text = getTextByLang(R.array.file_info_modify)
        subContent5.text = fileItem.uploadDateTime

        AlertDialog.Builder(activity!!)
                .setTitle(getTextByLang(R.array.file_info_title))
                .setView(view)
                .setPositiveButton(getTextByLang(R.array.btn_ok)) { dialog, _ -> dialog.dismiss() }
                .show()
    }


    override fun onShareClick(fileItem: FileItem){
        // The loading indicator goes on before the request, and each callback below switches it
        // off again, so it does not stay on after success or failure.
        if(callback != null) callback!!.fragmentLoading(true)
        ApiRequest.shareFile(app, object : CommonCallback{
            override fun onSuccess(data: Any?) {
                if(callback != null) callback!!.fragmentLoading(false)
                // The success payload is cast to String as the share link, and a non-String
                // payload makes this cast throw.
                val url = data as String
                val uri: Uri = Uri.parse(url)
                // The link goes both in the intent data and as EXTRA_TEXT, and the chooser lets
                // the user pick the target app.
                val intent = Intent(Intent.ACTION_SEND, uri)
                intent.type = "text/plain"
                intent.putExtra(Intent.EXTRA_SUBJECT, getTextByLang(R.array.app_name))
                intent.putExtra(Intent.EXTRA_TEXT, url)
                startActivity(Intent.createChooser(intent, getTextByLang(R.array.item_share)))
            }

            override fun onFail(error: AppError) {
                // The activity is cast to a nullable BaseActivity, so a detached fragment passes
                // null to AlertMessage rather than failing at the cast.
                AlertMessage.show(activity as BaseActivity?, error, DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
                if(callback != null) callback!!.fragmentLoading(false)
            }
        }, fileItem.fileId)

    }

    override fun onRenameClick(fileItem: FileItem){
        val view = activity!!.layoutInflater.inflate(R.layout.item_dialog_rename, null)
        val newName = view.findViewById<EditText>(R.id.newName)
        newName.setText(fileItem.filename)
        AlertDialog.Builder(activity!!)
                .setTitle(getTextByLang(R.array.file_rename_title))
                .setView(view)
                .setPositiveButton(getTextByLang(R.array.btn_ok), RenameClickListener(this, newName, fileItem))
                .setNegativeButton(getTextByLang(R.array.btn_cancel)) { dialog, _ -> dialog.dismiss() }
                .show()
    }

    override fun onFavouriteClick(fileItem: FileItem){
        // The flag is flipped and the row redrawn before the server answers, so the star changes
        // at once.
        fileItem.isFavourite = !fileItem.isFavourite
        onFragmentListNeedFresh(fileItem = fileItem)
        // The new flag picks the request: now false means remove from favourites, now true means
        // add.
        if(!fileItem.isFavourite){
            ApiRequest.removeFavourite(app, object : CommonCallback{
                override fun onSuccess(data: Any?) {
                    // The favourites list is marked stale so it reloads the next time it is shown.
                    app.favouriteListNeedRefresh = true
                }

                override fun onFail(error: AppError) {
                    // On failure the flag is flipped back and redrawn, undoing the earlier local
                    // change.
                    fileItem.isFavourite = !fileItem.isFavourite
                    onFragmentListNeedFresh(fileItem = fileItem)
                    // The alert appears only while the fragment still has an activity, because a
                    // request can finish after detachment.
                    if(activity != null) AlertMessage.show(activity as BaseActivity, error, DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
                }
            }, fileItem.fileId)
        } else {
            ApiRequest.addFavourite(app, object : CommonCallback{
                override fun onSuccess(data: Any?) {
                    app.favouriteListNeedRefresh = true
                }

                override fun onFail(error: AppError) {
                    fileItem.isFavourite = !fileItem.isFavourite
                    onFragmentListNeedFresh(fileItem = fileItem)
                    if(activity != null) AlertMessage.show(activity as BaseActivity, error, DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
                }
            }, fileItem.fileId)
        }
    }

    override fun onViewFile(from: String, position: Int, fileItem: FileItem) {
        MyLog.print(MyLog.VIEW_FILE, "view file")
        // The file is recorded as recent before it is opened, whether it opens locally or online.
        ApiRequest.addToRecent(app, fileItem.fileId)
        val fileInfo = FileInfoService.getFileByFileId(app, fileItem.fileId)
        // Looks up a locally stored copy by file id. With no record or no stored path, the file is
        // viewed online.
        if(fileInfo != null && fileInfo.filePath != null){
            MyLog.print(MyLog.VIEW_FILE, "fileInfo.filePath = "+fileInfo.filePath!!)
            val file = File(fileInfo.filePath!!)
            if(file.exists()){
                try{
                    MyLog.print(MyLog.VIEW_FILE, "file exists")
                    val mime: MimeTypeMap = MimeTypeMap.getSingleton()
                    val openFile = Intent(Intent.ACTION_VIEW)
                    // The extension from the local path goes to MimeTypeMap, which returns null
                    // for unknown extensions, leaving the intent without a type.
                    val extension = fileExt(fileInfo.filePath!!)
                    val type = mime.getMimeTypeFromExtension(extension)
                    MyLog.print(MyLog.VIEW_FILE, "extension = "+extension)
                    if(Build.VERSION.SDK_INT > 23) openFile.setDataAndType(Uri.parse(fileInfo.fileUri), type)
                    else openFile.setDataAndType(Uri.fromFile(file), type)
                    // Lets the receiving app read the URI it is given.
                    openFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    context?.startActivity(openFile)
                } catch (e: ActivityNotFoundException){
                    // Reached when no installed app handles the file's type.
                    Toast.makeText(context, getTextByLang(R.array.err_file_cannot_open), Toast.LENGTH_LONG).show()
                }
            } else {
                //if file is not exists, go to view online
                viewOnline(from, position, fileItem)
            }
        } else {
            //if file is not exists, go to view online
            viewOnline(from, position, fileItem)
        }
    }

    /**
     * Called when no local copy exists, either because there is no stored record or the stored
     * path is missing on disk.
     */
    fun viewOnline(from: String, position: Int, fileItem: FileItem){
        MyLog.print(MyLog.VIEW_FILE, "view online")
        // Folder names must match exactly; any other value does nothing.
        when(fileItem.folderName){
            "Photos" -> viewImageOnline(from, fileItem)
            "Audio" -> streamOnline(from, fileItem)
            "Video" -> streamOnline(from, fileItem)
            "Others" -> viewIfPdf(fileItem)
        }
    }

    /**
     * Asks the server for a share link and opens it in ViewImageActivity, passing url, from and
     * fileId as bundle extras.
     */
    fun viewImageOnline(from: String, fileItem: FileItem){
        MyLog.print(MyLog.VIEW_FILE, "view image online")
        if(callback != null) callback!!.fragmentLoading(true)
        ApiRequest.shareFile(app, object : CommonCallback{
            override fun onSuccess(data: Any?) {
                if(callback != null) callback!!.fragmentLoading(false)
                val url = data as String
                val intent = Intent(activity, ViewImageActivity::class.java)
                val bundle = Bundle()
                bundle.putString("url", url)
                bundle.putString("from", from)
                bundle.putString("fileId", fileItem.fileId)
                intent.putExtras(bundle)
                // Qualified with this@BaseFragment because inside the anonymous callback a plain
                // call would need the outer receiver.
                this@BaseFragment.startActivity(intent)
            }

            override fun onFail(error: AppError) {
                AlertMessage.show(activity as BaseActivity?, error, DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
                if(callback != null) callback!!.fragmentLoading(false)
            }
        }, fileItem.fileId)
    }

    /**
     * Uses the same share-link request as images but opens PlayerActivity, used for both audio and
     * video.
     */
    fun streamOnline(from: String, fileItem: FileItem){
        MyLog.print(MyLog.VIEW_FILE, "stream online")
        if(callback != null) callback!!.fragmentLoading(true)
        ApiRequest.shareFile(app, object : CommonCallback{
            override fun onSuccess(data: Any?) {
                if(callback != null) callback!!.fragmentLoading(false)
                val url = data as String
                val intent = Intent(activity, PlayerActivity::class.java)
                val bundle = Bundle()
                bundle.putString("url", url)
                bundle.putString("from", from)
                bundle.putString("fileId", fileItem.fileId)
                intent.putExtras(bundle)
                this@BaseFragment.startActivity(intent)
            }

            override fun onFail(error: AppError) {
                AlertMessage.show(activity as BaseActivity?, error, DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
                if(callback != null) callback!!.fragmentLoading(false)
            }
        }, fileItem.fileId)
    }

    fun viewIfPdf(fileItem: FileItem){
        if(checkIsPdf(fileItem)) showErrorDialog()
        else showErrorDialog()
    }

    /**
     * fileExt lower-cases its result, so "Report.PDF" also counts as pdf.
     */
    fun checkIsPdf(fileItem: FileItem):Boolean{
        val extension = fileExt(fileItem.filename)
        return extension == "pdf"
    }

    fun showErrorDialog(){
        // The cast to non-null BaseActivity throws if the fragment is no longer attached.
        AlertMessage.show(activity as BaseActivity, AppError(AppError.Type.CANNOT_VIEW_ONLINE), DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
    }

    fun deleteSelectedFile(list:ArrayList<FileItem>){
        // Only items with selected set are counted, and with none selected no dialog is shown.
        val selectedList = list.filter{it.selected}
        if(selectedList.isNotEmpty()){
            // "##1" in the title becomes the number of selected items, for example 3 selected
            // gives "3" in the title.
            AlertDialog.Builder(activity!!)
                    .setTitle(getTextByLang(R.array.file_delete_select_title).replace("##1", selectedList.size.toString()))
                    .setPositiveButton(getTextByLang(R.array.btn_ok), DeleteSelectedFileListener(this, selectedList))
                    .setNegativeButton(getTextByLang(R.array.btn_cancel)) { dialog, _ -> dialog.dismiss() }
                    .setMessage(getTextByLang(R.array.file_delete_select_message))
                    .show()
        }
    }

    fun updateFlagAfterDelete(fileItem: FileItem){
        // Only the list of the deleted item's own category is marked stale. A folder name outside
        // the four listed marks none.
        when (fileItem.folderName) {
            "Photos" -> app.photoListNeedRefresh = true
            "Audio" -> app.audioListNeedRefresh = true
            "Video" -> app.videoListNeedRefresh = true
            "Others" -> app.otherListNeedRefresh = true
        }
        // Favourites are marked stale after every deletion, since the deleted file may have been a
        // favourite.
        app.favouriteListNeedRefresh = true
    }

    fun showSortListDialog(list:ArrayList<FileItem>, from:String){
        val view = activity!!.layoutInflater.inflate(R.layout.item_sort_list_dialog, null)
        val sortAToZImg = view.findViewById<ImageView>(R.id.sortAToZImg)
        val sortAToZText = view.findViewById<TextView>(R.id.sortAToZText)
        val sortAToZ = view.findViewById<RelativeLayout>(R.id.sortAToZ)

        val sortZToAImg = view.findViewById<ImageView>(R.id.sortZToAImg)
        val sortZToAText = view.findViewById<TextView>(R.id.sortZToAText)
        val sortZToA = view.findViewById<RelativeLayout>(R.id.sortZToA)

        val sortNewToOldImg = view.findViewById<ImageView>(R.id.sortNewToOldImg)
        val sortNewToOldText = view.findViewById<TextView>(R.id.sortNewToOldText)
        val sortNewToOld= view.findViewById<RelativeLayout>(R.id.sortNewToOld)

        val sortOldToNewImg = view.findViewById<ImageView>(R.id.sortOldToNewImg)
        val sortOldToNewText = view.findViewById<TextView>(R.id.sortOldToNewText)
        val sortOldToNew = view.findViewById<RelativeLayout>(R.id.sortOldToNew)

        sortAToZText.text = getTextByLang(R.array.dialog_sort_a_to_z)
        sortZToAText.text = getTextByLang(R.array.dialog_sort_z_to_a)
        sortNewToOldText.text = getTextByLang(R.array.dialog_sort_new_to_old)
        sortOldToNewText.text = getTextByLang(R.array.dialog_sort_old_to_new)

        // Sort orders live in the application's named preferences file, and the keys match those
        // read in sortList.
        val prefs = activity!!.getSharedPreferences(app.spName, Context.MODE_PRIVATE)
        // Each list has its own key. Recent defaults to newest first, every other list to A to Z,
        // and unknown callers share the orderUnknown key.
        var defaultOrder = when(from){
            "FavouriteFragment" ->
                prefs.getString("favouriteListOrder", orderAZ)
            "OthersFragment" ->
                prefs.getString("otherListOrder", orderAZ)
            "VideoFragment" ->
                prefs.getString("videoListOrder", orderAZ)
            "PhotoFragment" ->
                prefs.getString("photoListOrder", orderAZ)
            "RecentFragment" ->
                prefs.getString("recentListOrder", orderNewOld)
            "AudioFragment" ->
                prefs.getString("audioListOrder", orderAZ)
            else -> prefs.getString("orderUnknown", orderAZ)
        }

        // Only the saved order's radio image is switched on, and an unrecognised saved value
        // leaves all four off.
        when(defaultOrder){
            orderAZ -> sortAToZImg.setImageResource(R.mipmap.radio_button_on)
            orderZA -> sortZToAImg.setImageResource(R.mipmap.radio_button_on)
            orderNewOld -> sortNewToOldImg.setImageResource(R.mipmap.radio_button_on)
            orderOldNew -> sortOldToNewImg.setImageResource(R.mipmap.radio_button_on)
        }

        val alertDialog = AlertDialog.Builder(activity!!, R.style.alertDialogStyle).create()
        alertDialog.setTitle(getTextByLang(R.array.dialog_title_sort))
        alertDialog.setView(view)
        // A single listener serves all four rows and tells them apart by view id.
        val listener = View.OnClickListener{
            when(it.id){
                R.id.sortAToZ -> defaultOrder = orderAZ
                R.id.sortZToA -> defaultOrder = orderZA
                R.id.sortNewToOld -> defaultOrder = orderNewOld
                R.id.sortOldToNew -> defaultOrder = orderOldNew
            }
            // The choice is saved before sorting, so sortList applies the same order when the list
            // is later reloaded.
            val editor = prefs.edit()
            when(from){
                "FavouriteFragment" ->
                    editor.putString("favouriteListOrder", defaultOrder)
                "OthersFragment" ->
                    editor.putString("otherListOrder",defaultOrder)
                "VideoFragment" ->
                    editor.putString("videoListOrder",defaultOrder)
                "PhotoFragment" ->
                    editor.putString("photoListOrder",defaultOrder)
                "RecentFragment" ->
                    editor.putString("recentListOrder",defaultOrder)
                "AudioFragment" ->
                    editor.putString("audioListOrder",defaultOrder)
                else ->
                    editor.putString("orderUnknown", defaultOrder)
            }
            editor.apply()

            // Sorts the caller's list in place by file name or upload time, using the natural
            // order of those values.
            when(defaultOrder){
                orderAZ -> {
                    // The sort runs only when the list has at least two items.
                    if(list.size>1)list.sortWith(compareBy { it.filename })
                }
                orderZA -> {
                    if(list.size>1)list.sortWith(compareByDescending { it.filename })
                }
                orderNewOld -> {
                    if(list.size>1)list.sortWith(compareByDescending { it.uploadDateTime })
                }
                orderOldNew -> {
                    if(list.size>1)list.sortWith(compareBy { it.uploadDateTime })
                }
            }

            // The subclass redraws from the reordered list before the dialog closes.
            onFragmentListNeedFresh()
            alertDialog.dismiss()
        }

        sortAToZ.setOnClickListener(listener)
        sortZToA.setOnClickListener(listener)
        sortNewToOld.setOnClickListener(listener)
        sortOldToNew.setOnClickListener(listener)

        alertDialog.show()
    }

    /**
     * Reapplies the saved order, for example after a reload, using the same keys and defaults as
     * showSortListDialog.
     */
    fun sortList(list:ArrayList<FileItem>, from:String){
        // Does nothing while the fragment is not visible, so a hidden list keeps its current order
        // until sorted again.
        if(isVisible) {
            val prefs = activity!!.getSharedPreferences(app.spName, Context.MODE_PRIVATE)
            var defaultOrder = when(from){
                "FavouriteFragment" ->
                    prefs.getString("favouriteListOrder", orderAZ)
                "OthersFragment" ->
                    prefs.getString("otherListOrder", orderAZ)
                "VideoFragment" ->
                    prefs.getString("videoListOrder", orderAZ)
                "PhotoFragment" ->
                    prefs.getString("photoListOrder", orderAZ)
                "RecentFragment" ->
                    prefs.getString("recentListOrder", orderNewOld)
                "AudioFragment" ->
                    prefs.getString("audioListOrder", orderAZ)
                else -> prefs.getString("orderUnknown", orderAZ)
            }
            when(defaultOrder){
                orderAZ -> {
                    if(list.size>1)list.sortWith(compareBy { it.filename })
                }
                orderZA -> {
                    if(list.size>1)list.sortWith(compareByDescending { it.filename })
                }
                orderNewOld -> {
                    if(list.size>1)list.sortWith(compareByDescending { it.uploadDateTime })
                }
                orderOldNew -> {
                    if(list.size>1)list.sortWith(compareBy { it.uploadDateTime })
                }
            }
        }
    }
    
    internal fun fileExt(fileUrl: String): String {
        // With no dot, the result is an empty string. For "a.b/c.Mp4%20x" the text after the last
        // dot is "Mp4%20x", which is cut at "%" to "Mp4" and returned as "mp4".
        if (fileUrl.lastIndexOf(".") == -1) {
            return ""
        } else {
            var ext = fileUrl.substring(fileUrl.lastIndexOf(".") + 1)
            // Cuts any percent-encoded tail that follows the extension in a URL.
            if (ext.indexOf("%") > -1) {
                ext = ext.substring(0, ext.indexOf("%"))
            }
            // Cuts any path part after the last dot, so "dir.v2/file" gives "v2".
            if (ext.indexOf("/") > -1) {
                ext = ext.substring(0, ext.indexOf("/"))
            }
            return ext.toLowerCase()

        }
    }

    /**
     * Merges in place: original entries matched by name to an upload entry are dropped, and the
     * rest of original is appended to uploadList, which becomes the combined list.
     */
    fun combineTwoListsIntoOne(uploadList: ArrayList<FileItem>, original:ArrayList<FileItem>){
        for(fileItem in uploadList){
            // The uploadFinished check reads the upload entry, so an upload still in progress
            // hides the original entry with the same name.
            val filterList = original.filter { it.filename == fileItem.filename && !fileItem.uploadFinished }
            // single() throws when two or more original entries share the name, and removes the
            // one entry otherwise.
            if(filterList.isNotEmpty())   original.remove(filterList.single())
        }
        // Upload entries come first, followed by the remaining original entries in their old
        // order.
        uploadList.addAll(original)
    }

    internal fun refreshUsedSpaceAfterDelete(){
        // Only a MainActivity host refreshes its dashboard, and with any other host the cast
        // exception is caught and printed.
        try {
            (activity as MainActivity).getDashboard()
        } catch (e:Exception){
            e.printStackTrace()
        }
        // The category list is marked stale whether or not the dashboard refresh succeeded.
        app.catListNeedRefresh = true
    }

}

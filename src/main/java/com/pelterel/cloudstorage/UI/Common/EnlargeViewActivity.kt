/*
 * Base activity for a full-screen file viewer that reacts to file-item actions from an adapter. It
 * shows an info dialog, a rename dialog and a delete confirmation, keeping the screen immersive
 * throughout. Rename and delete run server requests through ApiRequest callbacks. Those requests
 * report back through three open hooks: loading wraps each request, refreshFlag runs after a
 * rename or delete succeeds, and refreshTitle runs after a rename. Subclasses supply what those
 * hooks do, because here their bodies are empty, as are the share, favourite, download and view
 * handlers.
 */
package com.pelterel.cloudstorage.UI.Common

import android.os.Build
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.pelterel.cloudstorage.ApiManager.ApiModel.FileItem
import com.pelterel.cloudstorage.ApiManager.ApiRequest
import com.pelterel.cloudstorage.ApiManager.CommonCallback
import com.pelterel.cloudstorage.Common.AlertMessage
import com.pelterel.cloudstorage.Common.AppError
import com.pelterel.cloudstorage.Common.AppManager
import com.pelterel.cloudstorage.R

import java.net.URLEncoder

open class EnlargeViewActivity : BaseActivity(),AdapterCallBack {
    override fun onBackgroundNeedDim(need: Boolean) {

    }

    /**
     * Fills five title/content rows from the item. The type row comes from fileExt, which returns
     * null for a name with no dot, so the row is left blank.
     */
    override fun onInfoClick(fileItem: FileItem) {
        val v = layoutInflater.inflate(R.layout.item_dialog_info, null)

        val subTitle1 = v.findViewById<TextView>(R.id.subTitle1)
        val subTitle2 = v.findViewById<TextView>(R.id.subTitle2)
        val subTitle3 = v.findViewById<TextView>(R.id.subTitle3)
        val subTitle4 = v.findViewById<TextView>(R.id.subTitle4)
        val subTitle5 = v.findViewById<TextView>(R.id.subTitle5)
        val subContent1 = v.findViewById<TextView>(R.id.subContent1)
        val subContent2 = v.findViewById<TextView>(R.id.subContent2)
        val subContent3 = v.findViewById<TextView>(R.id.subContent3)
        val subContent4 = v.findViewById<TextView>(R.id.subContent4)
        val subContent5 = v.findViewById<TextView>(R.id.subContent5)

        subTitle1.text = getTextByLang(R.array.file_info_name)
        subContent1.text = fileItem.filename
        subTitle2.text = getTextByLang(R.array.file_info_cat)
        subContent2.text = fileItem.folderName
        subTitle3.text = getTextByLang(R.array.file_info_type)
        subContent3.text = fileExt(fileItem.filename)
        subTitle4.text = getTextByLang(R.array.file_info_size)
        subContent4.text = AppManager.humanReadableByteCount(fileItem.fileSize)
        subTitle5.text = getTextByLang(R.array.file_info_modify)
        subContent5.text = fileItem.uploadDateTime

        val dialog = AlertDialog.Builder(this, R.style.alertDialogStyle).create()
        dialog.window!!.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        )
        dialog.window!!.addFlags(
            WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )

        // On SDK 19 and above, fullscreen and immersive-sticky are added so the bars stay hidden.
        // Older versions only get the layout and hide-navigation flags.
        if (Build.VERSION.SDK_INT >= 19) {
            dialog.window!!.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        } else {
            dialog.window!!.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        }

        dialog.setTitle(getTextByLang(R.array.file_info_title))
        dialog.setView(v)
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getTextByLang(R.array.btn_ok)) { _, _ -> }
        dialog.show()

        // This must run after show. Clearing the flag before show would let the dialog take focus
        // while it appears.
        dialog.window!!.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)

    }

    override fun onShareClick(fileItem: FileItem) {

    }

    /**
     * Checks the new name in a fixed order, and every failed check shows the same INVALID_FILENAME
     * alert. Example: "a.txt" to "b.pdf" fails the extension check, while "a.txt" to "b.TXT"
     * passes because fileExt lowercases both sides. An empty name for "a.txt" fails on the
     * extension check. The length check is only reached when both names have no extension, for
     * example "README" to "".
     */
    override fun onRenameClick(fileItem: FileItem) {
        val v = layoutInflater.inflate(R.layout.item_dialog_rename, null)
        val newName = v.findViewById<EditText>(R.id.newName)
        newName.setText(fileItem.filename)
        val dialog = AlertDialog.Builder(this, R.style.alertDialogStyle).create()
        dialog.setTitle(getTextByLang(R.array.file_rename_title))
        dialog.setView(v)
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getTextByLang(R.array.btn_ok)) { _, _ ->
            val newFilename = newName.text.toString()
            // A slash is rejected before any extension check.
            if (newFilename.contains("/")) {
                AlertMessage.show(this, AppError(AppError.Type.INVALID_FILENAME), { _, _ ->  }, immersiveMode = true)
            } else if (fileExt(fileItem.filename) != fileExt(newFilename)) {
                AlertMessage.show(this, AppError(AppError.Type.INVALID_FILENAME), { _, _ ->  }, immersiveMode = true)
            } else if (newFilename == fileItem.filename) {
                AlertMessage.show(this, AppError(AppError.Type.INVALID_FILENAME), { _, _ ->  }, immersiveMode = true)
            } else if (newFilename.length <= 0) {
                AlertMessage.show(this, AppError(AppError.Type.INVALID_FILENAME), { _, _ ->  }, immersiveMode = true)
            } else {
                // URLEncoder encodes a space as '+', so "my file.txt" is sent as "my+file.txt". The
                // plain name is kept for the local FileItem; only the server gets the encoded form.
                val encodedFilename = URLEncoder.encode(newFilename, "UTF-8")
                // Every path that ends a request calls loading(false), whether it succeeds, fails,
                // or the server does not answer "valid".
                loading(true)
                // Two requests run in sequence. checkFilename must return the exact String "valid"
                // before renameFile is sent. Both requests receive the URL-encoded name. The
                // success result is cast to String, so any other result type throws here.
                ApiRequest.checkFilename(
                    app,
                    object : CommonCallback {
                        override fun onSuccess(result: Any?) {
                            val message = result as String
                            if (message == "valid") {
                                ApiRequest.renameFile(
                                    app,
                                    object : CommonCallback {
                                        override fun onSuccess(result: Any?) {
                                            // The in-memory item is renamed only after the server
                                            // confirms, so a failed rename leaves the old name on
                                            // screen.
                                            fileItem.filename = newFilename
                                            refreshFlag()
                                            refreshTitle()
                                            loading(false)
                                        }

                                        override fun onFail(error: AppError) {
                                            AlertMessage.show(
                                                this@EnlargeViewActivity,
                                                error,
                                                { _, _ ->  },
                                                immersiveMode = true)
                                            loading(false)
                                        }
                                    },
                                    fileItem.fileId,
                                    encodedFilename
                                )
                            } else {
                                // This path covers a check result other than "valid". It shows the
                                // same alert as the local checks.
                                AlertMessage.show(this@EnlargeViewActivity,
                                    AppError(AppError.Type.INVALID_FILENAME),
                                    { _, _ -> },
                                    immersiveMode = true)
                                loading(false)
                            }
                        }

                        override fun onFail(error: AppError) {
                            AlertMessage.show(this@EnlargeViewActivity, error, { _, _ -> }, immersiveMode = true)
                            loading(false)
                        }
                    },
                    encodedFilename
                )
            }
        }
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getTextByLang(R.array.btn_cancel)) { _, _ -> }
        dialog.show()
    }

    override fun onFavouriteClick(fileItem: FileItem) {

    }

    /**
     * Uses the same focus and immersive setup as the info dialog. The request is sent only when
     * the user confirms with OK.
     */
    override fun onRemoveClick(fileItem: FileItem) {
        val dialog = AlertDialog.Builder(this, R.style.alertDialogStyle).create()
        dialog.window!!.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        )
        dialog.window!!.addFlags(
            WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )

        if (Build.VERSION.SDK_INT >= 19) {
            dialog.window!!.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        } else {
            dialog.window!!.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        }

        // "##1" in the localized title and message is replaced by the file name, for example
        // "Delete ##1?" becomes "Delete a.txt?" when the string reads that way.
        dialog.setTitle(getTextByLang(R.array.file_delete_title).replace("##1", fileItem.filename))
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getTextByLang(R.array.btn_ok)) { v, i ->
            loading(true)
            ApiRequest.removeFile(
                app,
                object : CommonCallback {
                    override fun onSuccess(result: Any?) {
                        // refreshFlag runs before finish so the subclass hook runs while this
                        // activity is still active.
                        refreshFlag()
                        loading(false)
                        // After a successful delete the viewer closes, since the item it showed no
                        // longer exists on the server.
                        this@EnlargeViewActivity.finish()
                    }

                    override fun onFail(error: AppError) {
                        AlertMessage.show(this@EnlargeViewActivity, error, { _, _ -> }, immersiveMode = true)
                        loading(false)
                    }
                },
                fileItem.fileId
            )
        }
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getTextByLang(R.array.btn_cancel)) { v, i -> }
        dialog.setMessage(getTextByLang(R.array.file_delete_message).replace("##1", fileItem.filename))
        dialog.show()
        dialog.window!!.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
    }

    override fun onDownloadSingleClick(fileItem: FileItem) {

    }

    /**
     * Immersive flags are applied again each time the window regains focus, for example after a
     * dialog closes. Below SDK 19 nothing is applied here.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            if (Build.VERSION.SDK_INT >= 19) {
                window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            }
        }
    }

    override fun onViewFile(
        from: String,
        position: Int,
        fileItem: FileItem
    ) {

    }

    /**
     * Hook called after a successful rename or delete. The empty body does nothing unless a
     * subclass overrides it.
     */
    open fun refreshFlag() {

    }

    /**
     * Hook called after a successful rename, once the item already carries the new name.
     */
    open fun refreshTitle() {

    }

    /**
     * Called with true before a request starts and with false on every completion path.
     */
    open fun loading(show:Boolean) {

    }

    /**
     * Extracts a lowercase extension from a name or URL. It cuts at the first "?", takes the text
     * after the last ".", then cuts at the first "%" and then at the first "/". Examples:
     * "photo.JPG?x=1" gives "jpg", "clip.mp4%20a" gives "mp4", and "README" gives null.
     */
    fun fileExt(fileUrl:String): String? {
        var newFileUrl = fileUrl

        if(newFileUrl.indexOf("?") > -1) {
            newFileUrl = newFileUrl.substring(0,newFileUrl.indexOf("?"))
        }

        // A string with no dot before the query part returns null rather than an empty string.
        // Callers compare results with !=, so null equals null.
        if(newFileUrl.lastIndexOf(".")== -1)
            return null
        else {
            var ext = newFileUrl.substring(newFileUrl.lastIndexOf(".") + 1)

            if (ext.indexOf("%") > -1) {
                ext = ext.substring(0, ext.indexOf("%"))
            }

            // A dot in a directory part yields that segment. For example, "dir.v2/file" gives "v2"
            // rather than null.
            if (ext.indexOf("/") > -1) {
                ext = ext.substring(0, ext.indexOf("/"))
            }

            // A trailing dot, as in "a.", gives an empty string, which is not equal to null.
            return ext.toLowerCase()
        }
    }
}

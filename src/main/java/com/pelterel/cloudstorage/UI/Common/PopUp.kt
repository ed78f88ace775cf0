/*
 * Builds and shows one anchored action menu, for a file list, for multi-selection mode or for an
 * enlarged viewer, depending on Type. show() calls setUpPopupView() to inflate the layout for that
 * type and to wire each entry to AdapterCallBack or SelectModeCallback. It then wraps the view in
 * a PopupWindow, stores it in popWindow and places it relative to the anchor view. Each entry's
 * click handler forwards to its callback and then calls dismiss(), which closes whatever popWindow
 * holds at that moment. Because popWindow is one shared field, a later show() replaces the
 * reference, and dismiss() must not run before the first show().
 */
package com.pelterel.cloudstorage.UI.Common

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import com.pelterel.cloudstorage.ApiManager.ApiModel.FileItem
import com.pelterel.cloudstorage.R

object PopUp {
    /**
     * Chooses the inflated layout, which callback arguments are required, and which width
     * dimension is used for horizontal placement.
     */
    enum class Type {
        FileList,
        SelectModeChoice,
        EnlargeViewList
    }
    /**
     * Holds the window from the latest show(); it is null until show() first runs, and dismiss()
     * reads it with !!.
     */
    private var popWindow: PopupWindow? = null
    /**
     * Preconditions depend on type: FileList and EnlargeViewList need adapterCallBack and
     * fileItem, and SelectModeChoice needs selectModeCallback. If one is missing, setUpPopupView
     * throws NullPointerException before any window is created.
     */
    fun show(
        c: BaseActivity,
        v: View,
        type: Type,
        adapterCallBack: AdapterCallBack? = null,
        fileItem: FileItem? = null,
        selectModeCallback: SelectModeCallback? = null
    ) {
        val view = setUpPopupView(c, type, adapterCallBack, fileItem, selectModeCallback)
        // The fourth argument makes the window focusable, so it receives key input such as the
        // back button while it is open.
        popWindow = PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        // Transparent, so only the inflated layout's own drawing is visible while the window still
        // has a background set.
        popWindow!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        popWindow!!.isTouchable = true
        // Returning false leaves every touch unconsumed, so touches reach the popup's views as
        // usual.
        popWindow!!.setTouchInterceptor(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                return false
            }
        })
        // Closing the popup by any route asks the adapter callback to drop background dimming. For
        // SelectModeChoice, adapterCallBack may be null, and then nothing is called.
        popWindow!!.setOnDismissListener {
            adapterCallBack?.onBackgroundNeedDim(false)
        }
        // Moves left by the popup's width and right by four thirds of the anchor's width. For
        // example, a 150px dimension and a 48px anchor give -150 + 48*4/3 = -150 + 64 = -86
        // pixels; the multiplication happens before the integer division.
        val xOffset = when (type) {
            Type.FileList -> {
                (c.resources.getDimension(R.dimen.item_popup_width).toInt() * -1) + (v.width * 4/3)
            }
            Type.SelectModeChoice -> {
                (c.resources.getDimension(R.dimen.item_select_popup_width).toInt() * -1) + (v.width * 4/3)

            }
            Type.EnlargeViewList -> {
                (c.resources.getDimension(R.dimen.item_popup_width).toInt() * -1) + (v.width * 4/3)
            }
        }
        // A negative anchor height, so the dropdown starts at the anchor's top edge instead of
        // below it.
        val yOffset = getViewHeightByType(c, type, v)
        popWindow!!.showAsDropDown(v, xOffset, yOffset)
        // Only the enlarged viewer hides the system bars. These changes come after the window is
        // shown, so update() is called to apply the focusability to the open window.
        if (type == Type.EnlargeViewList) {
            val pop = popWindow!!.getContentView()
            fullScreenImmersive(pop);
            popWindow!!.setFocusable(true);
            popWindow!!.update();
        }
    }

    fun fullScreenImmersive(view: View) {
        // API 19 and above also hide the status bar and use sticky immersive mode. Lower levels
        // only hide navigation and keep the stable, fullscreen layout flags.
        if (Build.VERSION.SDK_INT >= 19) {
            view.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
        } else {
            view.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
        }
    }

    /**
     * Inflates the layout for the type with no parent and sets labels from array resources through
     * getTextByLang. It then attaches listeners that pass fileItem to the callback and close the
     * popup.
     */
    private fun setUpPopupView(
        c: BaseActivity,
        type: Type,
        adapterCallBack: AdapterCallBack? = null,
        fileItem: FileItem? = null,
        selectModeCallback: SelectModeCallback? = null
    ): View {
        return when (type) {
            Type.FileList -> {
                // These explicit checks smart-cast the nullable parameters, so the listeners below
                // can use them without further null handling.
                if (adapterCallBack == null) throw NullPointerException()
                if (fileItem == null) throw NullPointerException()
                val popup = LayoutInflater.from(c).inflate(R.layout.item_list_popup, null, false)
                val info = popup.findViewById<TextView>(R.id.info)
                val share = popup.findViewById<TextView>(R.id.share)
                val rename = popup.findViewById<TextView>(R.id.rename)
                val remove = popup.findViewById<TextView>(R.id.remove)
                val download = popup.findViewById<TextView>(R.id.download)
                info.setText(c.getTextByLang(R.array.item_popup_info))
                share.setText(c.getTextByLang(R.array.item_popup_share))
                rename.setText(c.getTextByLang(R.array.item_popup_rename))
                remove.setText(c.getTextByLang(R.array.item_popup_remove))
                download.setText(c.getTextByLang(R.array.item_popup_download))
                info.setOnClickListener( object : View.OnClickListener{
                    override fun onClick(view: View) {
                        adapterCallBack.onInfoClick(fileItem)
                        // Runs after the callback and closes the window now held in popWindow,
                        // which is this one unless show() ran again in the meantime.
                        dismiss()
                    }
                })
                share.setOnClickListener( object : View.OnClickListener{
                    override fun onClick(view: View) {
                        adapterCallBack.onShareClick(fileItem)
                        dismiss()
                    }
                })
                rename.setOnClickListener( object : View.OnClickListener{
                    override fun onClick(view: View) {
                        adapterCallBack.onRenameClick(fileItem)
                        dismiss()
                    }
                })
                remove.setOnClickListener( object : View.OnClickListener{
                    override fun onClick(view: View) {
                        adapterCallBack.onRemoveClick(fileItem)
                        dismiss()
                    }
                })
                download.setOnClickListener( object : View.OnClickListener{
                    override fun onClick(view: View) {
                        adapterCallBack.onDownloadSingleClick(fileItem)
                        dismiss()
                    }
                })
                popup
            }
            // Acts on the current selection rather than on one file, so no fileItem is needed, and
            // the labels reuse the single-file download and remove texts.
            Type.SelectModeChoice -> {
                if (selectModeCallback == null) throw NullPointerException()
                val popup = LayoutInflater.from(c).inflate(R.layout.item_list_select_popup, null, false)
                val downloadAll = popup.findViewById<TextView>(R.id.downloadAll)
                val deleteAll = popup.findViewById<TextView>(R.id.deleteAll)
                downloadAll.setText(c.getTextByLang(R.array.item_popup_download))
                deleteAll.setText(c.getTextByLang(R.array.item_popup_remove))
                downloadAll.setOnClickListener( object : View.OnClickListener{
                    override fun onClick(view: View) {
                        selectModeCallback.onDownloadClick()
                        dismiss()
                    }
                })
                deleteAll.setOnClickListener( object : View.OnClickListener{
                    override fun onClick(view: View) {
                        selectModeCallback.onDeleteClick()
                        dismiss()
                    }
                })
                popup
            }
            // Offers the same actions as FileList without share, using the player list layout.
            Type.EnlargeViewList -> {
                if (adapterCallBack == null) throw NullPointerException()
                if (fileItem == null) throw NullPointerException()
                val popup = LayoutInflater.from(c).inflate(R.layout.item_player_list_popup, null, false)
                val info = popup.findViewById<TextView>(R.id.info)
                val rename = popup.findViewById<TextView>(R.id.rename)
                val remove = popup.findViewById<TextView>(R.id.remove)
                val download = popup.findViewById<TextView>(R.id.download)
                info.setText(c.getTextByLang(R.array.item_popup_info))
                rename.setText(c.getTextByLang(R.array.item_popup_rename))
                remove.setText(c.getTextByLang(R.array.item_popup_remove))
                download.setText(c.getTextByLang(R.array.item_popup_download))
                info.setOnClickListener( object : View.OnClickListener{
                    override fun onClick(view: View) {
                        adapterCallBack.onInfoClick(fileItem)
                        dismiss()
                    }
                })
                rename.setOnClickListener( object : View.OnClickListener{
                    override fun onClick(view: View) {
                        adapterCallBack.onRenameClick(fileItem)
                        dismiss()
                    }
                })
                remove.setOnClickListener( object : View.OnClickListener{
                    override fun onClick(view: View) {
                        adapterCallBack.onRemoveClick(fileItem)
                        dismiss()
                    }
                })
                download.setOnClickListener( object : View.OnClickListener{
                    override fun onClick(view: View) {
                        adapterCallBack.onDownloadSingleClick(fileItem)
                        dismiss()
                    }
                })
                popup
            }
        }
    }
    /**
     * Every type yields the anchor's height negated; for example, a 48px anchor gives -48.
     */
    private fun getViewHeightByType(c: BaseActivity, type: Type, v: View): Int {
        return (when (type) {
            Type.FileList -> {
                v.height
            }
            Type.SelectModeChoice -> {
                v.height
            }
            Type.EnlargeViewList -> {
                v.height
            }
        }) * -1
    }

    /**
     * Throws NullPointerException if called before any show().
     */
    fun dismiss() {
        popWindow!!.dismiss()
    }
}

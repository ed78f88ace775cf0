/*
 * Shows four category tiles and passes a tapped tile's category name and id to the host callback.
 * The category list is cached on app. onResume binds the cached list through setLayout. It fetches
 * a new list first when the list is missing or flagged for refresh. getCategoryList stores the
 * result, clears the flag and then binds. It turns on the host's loading indicator before the
 * request and turns it off in both outcomes. A failure shows an alert dialog instead.
 */
package com.pelterel.cloudstorage.UI.Category

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.rensaren.Config
import com.pelterel.cloudstorage.ApiManager.ApiModel.CatFolderListData
import com.pelterel.cloudstorage.ApiManager.ApiModel.FileItem
import com.pelterel.cloudstorage.ApiManager.ApiRequest
import com.pelterel.cloudstorage.ApiManager.CommonCallback
import com.pelterel.cloudstorage.Common.AlertMessage
import com.pelterel.cloudstorage.Common.AppError
import com.pelterel.cloudstorage.R
import com.pelterel.cloudstorage.UI.Common.BaseActivity
import com.pelterel.cloudstorage.UI.Common.BaseFragment

class CategoryFragment:BaseFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_category, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        refreshText()
    }

    fun refreshText() {
        callback?.refreshTopBar(R.array.top_bar_all_files)
    }

    override fun onResume() {
        super.onResume()

        callback?.onRefreshDrawer()
        callback?.isShowUploadButton(true)
        callback?.isShowBackBtn(false)

        // Reusing the cache avoids a network call on every resume.
        if (app.catListNeedRefresh || app.categoryList == null)
            getCategoryList()
        else
            setLayout()
    }

    fun getCategoryList() {
        callback?.fragmentLoading(true)
        ApiRequest.getCatFolderList(app, object: CommonCallback {
            override fun onSuccess(obj: Any?) {
                // The flag is cleared only after a successful fetch, so after a failure the next
                // resume tries again.
                app.categoryList = obj as ArrayList<CatFolderListData>
                app.catListNeedRefresh = false
                setLayout()
                callback?.fragmentLoading(false)
            }

            override fun onFail(error: AppError) {
                // The dialog is posted to the UI thread, as is all of setLayout's view work.
                activity?.runOnUiThread {
                    AlertMessage.show(
                        activity as BaseActivity,
                        error,
                        DialogInterface.OnClickListener { _, _ -> }
                    )
                }
                callback?.fragmentLoading(false)
            }

        })
    }

    fun setLayout() {
        // The posted block uses view!!, so the fragment's view must still exist when it runs.
        activity?.runOnUiThread {
            // Hiding the video tile does not stop its click listener from being attached below.
            if (Config.enableUploadVideo) {
                view!!.findViewById<RelativeLayout>(R.id.cat3).visibility = View.VISIBLE
            } else {
                view!!.findViewById<RelativeLayout>(R.id.cat3).visibility = View.GONE
            }

            callback?.showTopBarTools(false)
            // Tiles map to list positions out of order: tile 1 uses index 2, tile 2 uses 0, tile 3
            // uses 3 and tile 4 uses 1. The list needs at least four entries or indexing throws.
            val catItem1 = app.categoryList!![2]
            val catItem2 = app.categoryList!![0]
            val catItem3 = app.categoryList!![3]
            val catItem4 = app.categoryList!![1]
            // Tile labels come from localized arrays, not from the list. Only categoryName and
            // categoryId from the list reach the callback.
            view!!.findViewById<TextView>(R.id.catName1)?.text =
                getTextByLang(R.array.cloud_file_type_photo)
            view!!.findViewById<TextView>(R.id.catName2)?.text =
                getTextByLang(R.array.cloud_file_type_audio)
            view!!.findViewById<TextView>(R.id.catName3)?.text =
                getTextByLang(R.array.cloud_file_type_video)
            view!!.findViewById<TextView>(R.id.catName4)?.text =
                getTextByLang(R.array.cloud_file_type_other)
            view!!.findViewById<RelativeLayout>(R.id.cat1)?.setOnClickListener{
                callback?.onFolderChoose(catItem1.categoryName, catItem1.categoryId)
            }
            view!!.findViewById<RelativeLayout>(R.id.cat2)?.setOnClickListener{
                callback?.onFolderChoose(catItem2.categoryName, catItem2.categoryId)
            }
            view!!.findViewById<RelativeLayout>(R.id.cat3)?.setOnClickListener{
                callback?.onFolderChoose(catItem3.categoryName, catItem3.categoryId)
            }
            view!!.findViewById<RelativeLayout>(R.id.cat4)?.setOnClickListener{
                callback?.onFolderChoose(catItem4.categoryName, catItem4.categoryId)
            }
        }
    }

    /**
     * Both arguments are ignored, and every call refetches the list.
     */
    override fun onFragmentListNeedFresh(withListRefresh: Boolean, fileItem: FileItem?) {
        getCategoryList()
    }
}

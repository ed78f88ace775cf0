/*
 * Shows how used storage splits among photo, audio, video and other files. On each resume it asks
 * the host, through callback, to refresh the drawer, hide the upload button and show the back
 * button, then loads the category folder list from the API. The success handler stores that list
 * on the shared app object and calls setLayout, which fills the category names, percentage texts
 * and stacked progress bars. refreshText sets the fixed texts once the activity exists, and
 * onFragmentListNeedFresh runs the same load again.
 */
package com.pelterel.cloudstorage.UI.Category

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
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

class ViewDetailFragment : BaseFragment() {


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_view_detail, container, false)
    }

    /**
     * refreshText and the listener both need the inflated view, so they run here after
     * onCreateView; the button only forwards to the host through onPlanClick.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        refreshText()
        requireView().findViewById<Button>(R.id.changeStorageBtn).setOnClickListener {
            callback?.onPlanClick()
        }
    }



    override fun onResume() {
        super.onResume()
        callback?.onRefreshDrawer()
        callback?.isShowUploadButton(false)
        callback?.isShowBackBtn(true)

        // Loading on every resume means that coming back to this screen always reads usage again.
        getCategoryList()
    }

    /**
     * Texts come from string arrays through getTextByLang; the used-space description is set only
     * when dashboardData is loaded, with its "##1" placeholder replaced by totalData.
     */
    fun refreshText(){
        requireView().findViewById<TextView>(R.id.usedSpaceText).text = getTextByLang(R.array.drawer_used_space)
        if(app.dashboardData != null){
            requireView().findViewById<TextView>(R.id.usedPercentDesc).text = getTextByLang(R.array.drawer_used_text).replace("##1", app.dashboardData!!.totalData)
        }
        callback?.refreshTopBar(R.array.top_bar_view_detail)
        requireView().findViewById<Button>(R.id.changeStorageBtn).text = getTextByLang(R.array.view_details_btn)
    }

    fun getCategoryList(){
        // The loading indicator is turned on here and turned off in both the success and the
        // failure branch.
        callback?.fragmentLoading(true)
        val getCatListCallback = object: CommonCallback {
            override fun onSuccess(data: Any?) {
                // The result is cast unchecked to a list of CatFolderListData, which setLayout
                // then indexes by position.
                app.categoryList = data as ArrayList<CatFolderListData>
                app.catListNeedRefresh = false
                setLayout()
                callback?.fragmentLoading(false)
            }

            override fun onFail(error: AppError) {
                // On failure an alert with a no-op listener is shown, and app.categoryList and the
                // layout keep their earlier state.
                AlertMessage.show(activity as BaseActivity?, error, DialogInterface.OnClickListener { _, _ -> })
                callback?.fragmentLoading(false)
            }

        }
        ApiRequest.getCatFolderList(app, getCatListCallback)
    }

    fun setLayout(){

        // Views are touched only on the UI thread; if the fragment is detached, activity is null
        // and nothing is updated, nor once its view is gone.
        activity?.runOnUiThread {
            if (view == null) return@runOnUiThread
            // The cat3 row is VISIBLE only when Config.enableUploadVideo is set; GONE removes it
            // from the layout entirely.
            if(Config.enableUploadVideo) {
                requireView().findViewById<RelativeLayout>(R.id.cat3).visibility = View.VISIBLE
            } else {
                requireView().findViewById<RelativeLayout>(R.id.cat3).visibility = View.GONE
            }

            callback?.showTopBarTools(false)
            // Categories are taken by fixed position (0 audio, 1 other, 2 photo, 3 video), so the
            // list must hold at least four entries or indexing throws.
            val photo = app.categoryList!![2]
            val audio = app.categoryList!![0]
            val video = app.categoryList!![3]
            val other = app.categoryList!![1]

            // The "%" is stripped, the rest is parsed as a float and then truncated, so "12.7%"
            // gives 12; text that is not a number throws NumberFormatException.
            val photoPercentage = photo.usedSpacePercentage.replace("%","").toFloat().toInt()
            val audioPercentage =  audio.usedSpacePercentage.replace("%","").toFloat().toInt()
            val videoPercentage =  video.usedSpacePercentage.replace("%","").toFloat().toInt()
            val otherPercentage =  other.usedSpacePercentage.replace("%","").toFloat().toInt()

            requireView().findViewById<TextView>(R.id.catName1)?.text = getTextByLang(R.array.cloud_file_type_photo)
            requireView().findViewById<TextView>(R.id.catName2)?.text = getTextByLang(R.array.cloud_file_type_audio)
            requireView().findViewById<TextView>(R.id.catName3)?.text = getTextByLang(R.array.cloud_file_type_video)
            requireView().findViewById<TextView>(R.id.catName4)?.text = getTextByLang(R.array.cloud_file_type_other)

            // The indicator texts show the server strings unchanged, "%" included.
            requireView().findViewById<TextView>(R.id.indicatorText1)?.text = photo.usedSpacePercentage
            requireView().findViewById<TextView>(R.id.indicatorText2)?.text = audio.usedSpacePercentage
            requireView().findViewById<TextView>(R.id.indicatorText3)?.text = video.usedSpacePercentage
            requireView().findViewById<TextView>(R.id.indicatorText4)?.text = other.usedSpacePercentage
            // The usage texts wait for the dashboard data, as in refreshText.
            if (app.dashboardData != null) {
                requireView().findViewById<TextView>(R.id.usedPercentDesc)?.text = getTextByLang(R.array.drawer_used_text).replace("##1", app.dashboardData!!.totalData)

                // A space is appended to the value before it is shown.
                val usedPercentText = app.dashboardData!!.usedPercentage + " "
                requireView().findViewById<TextView>(R.id.usedPercentText)?.text = usedPercentText
            }
            // The bars are stacked, so each one shows the running total of the categories before it
            requireView().findViewById<ProgressBar>(R.id.photoUsedSpace)?.progress = photoPercentage
            // Example: photo 10, audio 5, video 20, other 3 give bars of 10, 15, 35 and 38;
            // because each value is truncated first, the last bar can fall below the true total.
            requireView().findViewById<ProgressBar>(R.id.audioUsedSpace)?.progress = photoPercentage + audioPercentage
            requireView().findViewById<ProgressBar>(R.id.videoUsedSpace)?.progress = photoPercentage + audioPercentage + videoPercentage
            requireView().findViewById<ProgressBar>(R.id.otherUsedSpace)?.progress = photoPercentage + audioPercentage + videoPercentage + otherPercentage
        }
    }

    /**
     * Both parameters are ignored, and every call simply reloads the category list.
     */
    override fun onFragmentListNeedFresh(
        withListRefresh: Boolean,
        tempFileItem: FileItem?
    ) {
        getCategoryList()
    }
}

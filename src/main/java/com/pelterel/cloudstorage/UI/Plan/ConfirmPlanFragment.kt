/*
 * Shows a confirmation screen for changing or cancelling a subscription plan. The plan name, code,
 * price and an unsubscribe flag come from the fragment arguments. Once the view exists, the
 * fragment fills in localized text and a breadcrumb header, then wires three buttons. Confirm
 * sends the request and, on success, swaps the confirm layout for the done layout. Done and cancel
 * hand control back to the host through callback. refreshText and setupHeader use requireView(),
 * so they only work after onCreateView has returned a view.
 */
package com.pelterel.cloudstorage.UI.Plan

import android.content.DialogInterface
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import com.pelterel.cloudstorage.ApiManager.ApiRequest
import com.pelterel.cloudstorage.ApiManager.CommonCallback
import com.pelterel.cloudstorage.Common.AlertMessage
import com.pelterel.cloudstorage.Common.AppError
import com.pelterel.cloudstorage.LogManager.MyLog
import com.pelterel.cloudstorage.R
import com.pelterel.cloudstorage.UI.Common.BaseActivity
import com.pelterel.cloudstorage.UI.Common.BaseFragment

class ConfirmPlanFragment : BaseFragment() {

    var planName = ""
    var planCode = ""
    var price = ""
    var isUnSubscribe = false

    /**
     * Set to true only in the confirm success handler and never reset in this class.
     */
    var needToRefreshWholeApp = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The !! calls throw if planName, planCode or price is missing, so the fragment must be
        // created with all three strings. isUnSubscribe falls back to false when absent.
        planName = arguments!!.getString("planName")!!
        planCode = arguments!!.getString("planCode")!!
        price = arguments!!.getString("price")!!
        isUnSubscribe = arguments!!.getBoolean("isUnSubscribe")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_confirm_plan, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Runs here rather than in onCreateView because both calls need requireView() to return
        // the inflated layout.
        refreshText()
        setupHeader(R.array.dir_home, R.array.dir_plan, null)

        requireView().findViewById<TextView>(R.id.confirmBtn).setOnClickListener {
            // The loading indicator is turned on before the request, and both onSuccess and onFail
            // turn it off again.
            callback?.fragmentLoading(true)
            ApiRequest.changeSubscriptionStatus(app, object : CommonCallback {
                override fun onSuccess(data: Any?) {
                    // The view changes are posted to the UI thread. With no attached activity,
                    // nothing in this block runs.
                    activity?.runOnUiThread {
                        requireView().findViewById<RelativeLayout>(R.id.confirmLayout).visibility = View.GONE
                        requireView().findViewById<RelativeLayout>(R.id.doneLayout).visibility = View.VISIBLE

                        requireView().findViewById<TextView>(R.id.planDesc1).visibility = View.GONE
                        requireView().findViewById<TextView>(R.id.planDesc2).visibility = View.GONE
                        requireView().findViewById<TextView>(R.id.planDesc3).visibility = View.GONE
                        requireView().findViewById<RelativeLayout>(R.id.planDetail).visibility = View.GONE


                        callback?.refreshTopBar(R.array.top_bar_change_plan)

                            // questionText is reused as the result message. For a plan change, the
                            // "##1" placeholder becomes planName, so "##1" with "Gold" reads
                            // "Gold" in the localized sentence.
                            if (isUnSubscribe) {
                                requireView().findViewById<TextView>(R.id.questionText).text = getTextByLang(R.array.confirm_unsubscribe_plan)
                            } else {
                                requireView().findViewById<TextView>(R.id.questionText).text = getTextByLang(R.array.confirm_change_plan).replace("##1", planName)
                            }

                        needToRefreshWholeApp = true

                        MyLog.print(MyLog.APPLY_PLAN, "Change Subscription success")

                        callback?.fragmentLoading(false)
                    }
                }

                override fun onFail(error: AppError) {
                    // The error dialog gets a button listener that does nothing, and price is
                    // passed as the final argument.
                    AlertMessage.show((activity as BaseActivity?), error, DialogInterface.OnClickListener { di: DialogInterface, i: Int -> }, null, false, null, null, false, price)
                    callback?.fragmentLoading(false)
                }
            }, planCode, if (isUnSubscribe) "unsub" else "change")
        }

        requireView().findViewById<TextView>(R.id.doneBtn).setOnClickListener {
            callback?.onRefreshSubscriptionStatus()
        }

        requireView().findViewById<TextView>(R.id.cancelBtn).setOnClickListener {
            callback?.onReturnToChoosePlan()
        }
    }

    /**
     * Sets every label for the confirm state; the views are looked up again on each call.
     */
    fun refreshText() {
        callback?.refreshTopBar(R.array.top_bar_plan_confirmation)

        requireView().findViewById<TextView>(R.id.questionText)?.text = getTextByLang(R.array.confirm_plan_question)

        requireView().findViewById<TextView>(R.id.planNameText)?.text = planName
        requireView().findViewById<TextView>(R.id.planPriceText)?.text = getTextByLang(R.array.confirm_plan_price_text).replace("##1", price)

        // Prefixes a literal dollar sign and adds a trailing space, so price "4.99" displays as
        // "$4.99 ".
        requireView().findViewById<TextView>(R.id.planDesc1)?.text = "\$$price "
        requireView().findViewById<TextView>(R.id.planDesc2)?.text = getTextByLang(R.array.confirm_plan_desc2)

        requireView().findViewById<TextView>(R.id.cancelBtn)?.text = getTextByLang(R.array.btn_cancel_big)
        requireView().findViewById<TextView>(R.id.confirmBtn)?.text = getTextByLang(R.array.btn_ok)

        requireView().findViewById<TextView>(R.id.doneBtn)?.text = getTextByLang(R.array.btn_done_big)

        // Unsubscribe overrides the question set above and replaces planDesc3 text. It hides the
        // first two descriptions with INVISIBLE, so they still take up layout space.
        if (isUnSubscribe) {
            requireView().findViewById<TextView>(R.id.questionText)?.text = getTextByLang(R.array.confirm_plan_question_un_sub)

            requireView().findViewById<TextView>(R.id.planDesc1)?.visibility = View.INVISIBLE
            requireView().findViewById<TextView>(R.id.planDesc2)?.visibility = View.INVISIBLE
            requireView().findViewById<TextView>(R.id.planDesc3)?.text = getTextByLang(R.array.un_sub_plan_desc3)
        }
    }

    /**
     * Builds a breadcrumb of up to three levels and hides levels two and three first. With
     * (dir_home, dir_plan, null), dirText1 shows underlined home text that calls onHomeClick, the
     * first arrow and dirText2 appear, and level three stays hidden.
     */
    fun setupHeader(wordRes1: Int, wordRes2: Int?, wordRes3: Int?) {
        requireView().findViewById<TextView>(R.id.dirArrowText1)?.visibility = View.GONE
        requireView().findViewById<TextView>(R.id.dirText2)?.visibility = View.GONE
        requireView().findViewById<TextView>(R.id.dirArrowText2)?.visibility = View.GONE
        requireView().findViewById<TextView>(R.id.dirText3)?.visibility = View.GONE

        requireView().findViewById<TextView>(R.id.dirText1)?.text = getTextByLang(wordRes1)

        if (wordRes2 != null) {
            // A level is underlined only when a deeper level follows it, marking it as a link
            // back.
            requireView().findViewById<TextView>(R.id.dirText1)?.text = Html.fromHtml("<u>${getTextByLang(wordRes1)}</u>")
            requireView().findViewById<TextView>(R.id.dirArrowText1)?.visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.dirText2)?.text = getTextByLang(wordRes2)
            requireView().findViewById<TextView>(R.id.dirText2)?.visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.dirText1)?.setOnClickListener{
                callback?.onHomeClick()
            }

            if (wordRes3 != null) {
                requireView().findViewById<TextView>(R.id.dirText2)?.text = Html.fromHtml("<u>${getTextByLang(wordRes2)}</u>")
                requireView().findViewById<TextView>(R.id.dirArrowText2)?.visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.dirText3)?.text = getTextByLang(wordRes3)
                requireView().findViewById<TextView>(R.id.dirText3)?.visibility = View.VISIBLE
                // The middle level gets an empty click listener, so tapping it does nothing.
                requireView().findViewById<TextView>(R.id.dirText2)?.setOnClickListener {}
            }
        }
    }

    /**
     * Host chrome is reconfigured on every resume: the drawer is refreshed, the upload button is
     * hidden, and the back button is shown.
     */
    override fun onResume() {
        super.onResume()
        callback?.onRefreshDrawer()
        callback?.isShowUploadButton(false)
        callback?.isShowBackBtn(true)
        setLayout()
    }

    /**
     * Hides the top bar tools through the host callback; onResume calls it each time.
     */
    fun setLayout() {
        callback?.showTopBarTools(false)
    }
}

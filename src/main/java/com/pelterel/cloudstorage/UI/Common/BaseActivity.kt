/*
 * Provides an activity base that caches the application object, logs in through the API, then
 * opens either the plan chooser or the main screen depending on subscription status. It also picks
 * localized text out of string arrays. onCreate must run before the other methods, because each of
 * them reads app. Every failure shows an alert whose button closes the activity.
 */
package com.pelterel.cloudstorage.UI.Common

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.pelterel.cloudstorage.ApiManager.ApiRequest
import com.pelterel.cloudstorage.ApiManager.CommonCallback
import com.pelterel.cloudstorage.CloudStorageApplication
import com.pelterel.cloudstorage.Common.AlertMessage
import com.pelterel.cloudstorage.Common.AppError
import com.pelterel.cloudstorage.UI.Home.MainActivity
import com.pelterel.cloudstorage.UI.Plan.ChoosePlan

open class BaseActivity : AppCompatActivity() {

    lateinit var app: CloudStorageApplication

    val LANG_EN:String = "en"
    val LANG_TAGALOG:String = "tagalog"
    val LANG_BAHASA:String = "bahasa"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = application as CloudStorageApplication
    }

    /**
     * A successful login goes straight into the subscription check, so the login ends in one of
     * the two redirects.
     */
    fun loginAuth(msisdn:String,pin:String){
        ApiRequest.loginAuth(app,object :CommonCallback{
            override fun onSuccess(obj: Any?) {
                redirectBySubscriptionStatus()
            }

            override fun onFail(error: AppError) {
                AlertMessage.show(this@BaseActivity, error, DialogInterface.OnClickListener { _, _ ->
                    finish()
                })
            }
        },msisdn,pin)
    }

    fun redirectBySubscriptionStatus() {
        ApiRequest.checkSubStatus(app,object :CommonCallback{
            // The cast expects a String result, and a status other than "N" or "Y" matches no
            // branch, so this activity stays open.
            override fun onSuccess(obj: Any?) {
                // "N": not subscribed, "Y": subscribed
                when (obj as String) {
                    "N" -> {
                        redirectToNonSubscriberFlow()
                    }
                    "Y" -> {
                        redirectToSubscriberFlow()
                    }
                }
            }

            override fun onFail(error: AppError) {
                AlertMessage.show(this@BaseActivity, error, DialogInterface.OnClickListener { _, _ ->
                    finish()
                })
            }
        })
    }

    fun redirectToNonSubscriberFlow() {
        startActivity(Intent(this, ChoosePlan::class.java))
        // Finishing removes this activity, so going back does not return to it.
        finish()
    }

    fun redirectToSubscriberFlow() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    /**
     * Each array resource is indexed by language: 0 for English, 1 for Tagalog, 2 for Bahasa. For
     * example, lang "bahasa" returns element 2, and any other lang returns a fixed notice instead.
     */
    fun getTextByLang(resId:Int):String{
        var text = ""
        if(app.lang == LANG_EN){
            text = resources.getStringArray(resId)[0]
        }else if(app.lang == LANG_TAGALOG){
            text = resources.getStringArray(resId)[1]
        }else if(app.lang == LANG_BAHASA){
            text = resources.getStringArray(resId)[2]
        }else{
            text = "You don't have this language"
        }
        return text
    }
}

/*
 * Shows a non-cancelable error dialog on the given activity's UI thread, built from an AppError: a
 * localized title carrying the error's API and code, a localized message with placeholder
 * substitution, and either one OK button or OK plus Cancel. Optional immersive flags hide the
 * system bars, and when Config.printLog is set the raw origin, code and description are appended
 * to the message. Exceptions raised while building the dialog are printed rather than rethrown.
 */
package com.pelterel.cloudstorage.Common

import android.content.DialogInterface
import android.os.Build
import android.view.View
import android.view.WindowManager

import androidx.appcompat.app.AlertDialog

import com.rensaren.Config
import com.pelterel.cloudstorage.R
import com.pelterel.cloudstorage.UI.Common.BaseActivity

import unnamed.API

/**
 * Description: Alert message to ui
 */

object AlertMessage {

    fun show(activity: BaseActivity?, error: AppError, okCallback: DialogInterface.OnClickListener,
             title: Int? = null, doubleBtn: Boolean = false, okBtnName: String? = null, cancelBtnName: String? = null,
             immersiveMode: Boolean = false, money: String = "", planName: String = "", cancelCallback: DialogInterface.OnClickListener? = null) {
        // A null activity shows nothing; inside run, getTextByLang and runOnUiThread resolve
        // against the activity.
        activity?.run {
            try {
                runOnUiThread {
                    // Default title: an error with code 12 gives the localized error text followed
                    // by [apiCode-12], where apiCode comes from API.getApiCode for the error's
                    // origin.
                    var titleText = "${getTextByLang(R.array.error)} [${API.getApiCode(error.origin)}-${error.code}]"
                    if (title is Int) titleText = getTextByLang(title)
                    val dlg = AlertDialog.Builder(activity, R.style.alertDialogStyle).create()
                    // The window stays non-focusable until after show(), and the flag is cleared
                    // at the end, so the dialog does not take focus while it appears but can
                    // receive input afterward.
                    dlg.window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    dlg.window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                            or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

                    // Immersive flags are set only on API 19 and up, and only on the dialog's own
                    // decor view.
                    if (immersiveMode && Build.VERSION.SDK_INT >= 19) {
                        val decorView = dlg.window.decorView
                        val uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                                View.SYSTEM_UI_FLAG_FULLSCREEN or
                                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        decorView.systemUiVisibility = uiOptions
                    }

                    var message = getTextByLang(error.errorMessage)
                    // Only these two messages get their ##1 placeholder filled: planName for the
                    // downgrade-limit message and money for the insufficient-balance one; other
                    // messages are used as they are.
                    when (error.errorMessage) {
                        R.array.data_usage_exceed_downgrade_limit -> message = message.replace("##1", planName)
                        R.array.insufficient_balance -> message = message.replace("##1", money)
                        else -> {
                        }
                    }

                    if (Config.printLog) message += "\n\n" +
                            "Origin = [${error.origin}]" + "\n" +
                            "Code = [${error.code}]" + "\n" +
                            "Description = [${error.description}]"

                    // Without a cancelCallback, the negative button gets a no-op listener, so
                    // tapping it just closes the dialog.
                    if (doubleBtn) {

                        dlg.setTitle(titleText)
                        dlg.setCancelable(false)
                        dlg.setMessage(message)
                        dlg.setButton(DialogInterface.BUTTON_POSITIVE, okBtnName
                                ?: getTextByLang(R.array.btn_ok), okCallback)
                        dlg.setButton(DialogInterface.BUTTON_NEGATIVE, cancelBtnName
                                ?: getTextByLang(R.array.btn_cancel), cancelCallback ?: DialogInterface.OnClickListener { dialogInterface, i -> })
                        dlg.show()
                    } else {
                        dlg.setTitle(titleText)
                        dlg.setCancelable(false)
                        dlg.setMessage(message)
                        dlg.setButton(DialogInterface.BUTTON_POSITIVE, okBtnName ?: getTextByLang(R.array.btn_ok), okCallback)
                        dlg.show()
                    }
                    dlg.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

}

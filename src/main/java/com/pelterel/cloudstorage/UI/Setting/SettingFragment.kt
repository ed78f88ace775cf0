/*
 * Runs the settings screen: it shows text in the chosen language, a breadcrumb header, a
 * keep-screen-on switch saved in shared preferences, a language picker dialog, and a WebView that
 * shows the terms or privacy page in place. onActivityCreated sets all of this up once the view
 * exists. A language change re-runs refreshText and asks the host, through callback, to redraw its
 * own text. isShowingWebView and closeWebView track and undo the WebView state, and MyBrowser
 * keeps link clicks inside that WebView.
 */
package com.pelterel.cloudstorage.UI.Setting

import android.content.Context
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat

import com.pelterel.cloudstorage.Common.AppManager
import com.pelterel.cloudstorage.R
import com.pelterel.cloudstorage.UI.Common.BaseFragment

class SettingFragment : BaseFragment() {

    /**
     * Set to true when the terms or privacy row is tapped, and set back to false only by
     * closeWebView.
     */
    var isShowingWebView: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_setting, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // refreshText and setupHeader both look up views through view!!, so they can only run
        // here, after onCreateView has inflated the layout.
        refreshText()
        // Passing two words and null gives a two-level trail: home is underlined and tappable,
        // settings is plain text, and the third level stays hidden.
        setupHeader(R.array.dir_home, R.array.dir_setting, null)

        view!!.findViewById<WebView>(R.id.webView).webViewClient = MyBrowser()

        val sharedPreferences = app.getSharedPreferences(app.spName, Context.MODE_PRIVATE)
        val spEditor = sharedPreferences.edit()
        // If nothing has been saved under "lockScreen" yet, the switch starts off.
        val isScreenLock = sharedPreferences.getBoolean("lockScreen", false)
        val screenLockSwitch = view!!.findViewById<SwitchCompat>(R.id.screenLockSwitch)
        // The switch state is restored before its listener is attached at the end of this method,
        // so restoring it does not call the listener or write the preference again.
        screenLockSwitch.isChecked = isScreenLock

        view!!.findViewById<RelativeLayout>(R.id.langBtn).setOnClickListener { showLangDialog() }
        // Each tap changes the top bar title, shows the back button and marks the WebView as open.
        // It then shows the WebView, sets it up again and loads app.TNC, with JavaScript enabled.
        view!!.findViewById<RelativeLayout>(R.id.tncBtn).setOnClickListener {
            callback?.refreshTopBar(R.array.top_bar_tnc)
            callback?.isShowBackBtn(true)
            isShowingWebView = true
            val webView = view!!.findViewById<WebView>(R.id.webView)
            webView.visibility = View.VISIBLE
            val webSettings = webView.settings
            webSettings.loadsImagesAutomatically = true
            webSettings.javaScriptEnabled = true
            webSettings.builtInZoomControls = true
            webSettings.useWideViewPort = true
            webView.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
            webView.loadUrl(app.TNC)
        }
        // Works the same way as the terms row, but uses the privacy title and loads
        // app.privacyPolicy.
        view!!.findViewById<RelativeLayout>(R.id.ppBtn).setOnClickListener {
            callback?.refreshTopBar(R.array.top_bar_pp)
            callback?.isShowBackBtn(true)
            isShowingWebView = true
            val webView = view!!.findViewById<WebView>(R.id.webView)
            webView.visibility = View.VISIBLE
            val webSettings = webView.settings
            webSettings.loadsImagesAutomatically = true
            webSettings.javaScriptEnabled = true
            webSettings.builtInZoomControls = true
            webSettings.useWideViewPort = true
            webView.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
            webView.loadUrl(app.privacyPolicy)
        }
        // The single spEditor created above is reused for every toggle. Each change first adds or
        // clears FLAG_KEEP_SCREEN_ON on the host window, then saves the new value. apply() writes
        // to disk in the background.
        view!!.findViewById<SwitchCompat>(R.id.screenLockSwitch).setOnCheckedChangeListener { _, b ->
            if (b) {
                activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                spEditor.putBoolean("lockScreen", true)
                spEditor.apply()
            } else {
                activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                spEditor.putBoolean("lockScreen", false)
                spEditor.apply()
            }
        }
    }

    /**
     * Builds a three-row language dialog each time it is called. The row for the current language
     * gets the filled radio image. Picking a row sets app.lang, saves it, refreshes all
     * language-dependent text and closes the dialog.
     */
    fun showLangDialog() {
        val mInflater = activity!!.layoutInflater
        val dialogView = mInflater.inflate(R.layout.item_choose_lang_dialog, null)
        val tagalogImg = dialogView.findViewById<ImageView>(R.id.tagalogImg)
        val bahasaImg = dialogView.findViewById<ImageView>(R.id.bahasaImg)
        val englishImg = dialogView.findViewById<ImageView>(R.id.englishImg)

        val tagalogBtn = dialogView.findViewById<RelativeLayout>(R.id.tagalogBtn)
        val bahasaBtn = dialogView.findViewById<RelativeLayout>(R.id.bahasaBtn)
        val englishBtn = dialogView.findViewById<RelativeLayout>(R.id.englishBtn)

        val lang = app.lang
        // If app.lang matches none of the three constants, no row is marked.
        if (lang == LANG_TAGALOG) {
            tagalogImg.setImageResource(R.mipmap.radio_button_on)
        } else if (lang == LANG_BAHASA) {
            bahasaImg.setImageResource(R.mipmap.radio_button_on)
        } else if (lang == LANG_EN) {
            englishImg.setImageResource(R.mipmap.radio_button_on)
        }

        val alertDialog = AlertDialog.Builder(activity!!, R.style.alertDialogStyle).create()
        alertDialog.setTitle(getTextByLang(R.array.dialog_title_language))
        alertDialog.setView(dialogView)


        // One listener serves all three rows and tells them apart by view id. Because it is only
        // attached to these rows, one branch always runs.
        val listener = View.OnClickListener {
            when (it.id) {
                tagalogBtn.id -> {
                    app.lang = LANG_TAGALOG
                }
                bahasaBtn.id -> {
                    app.lang = LANG_BAHASA
                }
                englishBtn.id -> {
                    app.lang = LANG_EN
                }
            }

            // The value is saved after app.lang is set, so the stored "lang" always equals the
            // value just chosen.
            val sharedPreferences = activity!!.getSharedPreferences(app.spName, Context.MODE_PRIVATE)
            val spEditor = sharedPreferences.edit()
            spEditor.putString("lang", app.lang)
            spEditor.apply()

            // getTextByLang now reads the new app.lang, so this screen and the drawer and upload
            // views (refreshed through callback) switch language together.
            refreshText()
            callback?.refreshDrawerText()
            callback?.refreshUploadViewText()
            alertDialog.dismiss()
        }

        tagalogBtn.setOnClickListener(listener)
        bahasaBtn.setOnClickListener(listener)
        englishBtn.setOnClickListener(listener)

        alertDialog.show()
    }

    fun refreshText() {
        callback?.refreshTopBar(R.array.top_bar_settings)
        view!!.findViewById<TextView>(R.id.versionText).text = getTextByLang(R.array.setting_version)
        // Shows the translated version label followed by the installed version name that
        // AppManager reads from the activity.
        view!!.findViewById<TextView>(R.id.appVersionText).text = getTextByLang(R.array.setting_version_name) + AppManager.getAppVersionName(activity!!)
        view!!.findViewById<TextView>(R.id.lockScreenText).text = getTextByLang(R.array.setting_screen_lock)
        view!!.findViewById<TextView>(R.id.langText).text = getTextByLang(R.array.setting_language)
        view!!.findViewById<TextView>(R.id.lang).text = getTextByLang(R.array.setting_lang)
        view!!.findViewById<TextView>(R.id.tncText).text = getTextByLang(R.array.setting_tnc)
        view!!.findViewById<TextView>(R.id.ppText).text = getTextByLang(R.array.setting_pp)
    }

    /**
     * First hides every part after the first word, then shows only the levels that were passed.
     * With (home, setting, null), home is underlined and calls onHomeClick when tapped, the first
     * arrow and "setting" appear, and the second arrow and third word stay hidden. wordRes3 is
     * only used when wordRes2 is not null.
     */
    fun setupHeader(wordRes1: Int, wordRes2: Int?, wordRes3: Int?) {
        val dirArrowText1 = view!!.findViewById<TextView>(R.id.dirArrowText1)
        dirArrowText1.visibility = View.GONE
        val dirText2 = view!!.findViewById<TextView>(R.id.dirText2)
        dirText2.visibility = View.GONE
        val dirArrowText2 = view!!.findViewById<TextView>(R.id.dirArrowText2)
        dirArrowText2.visibility = View.GONE
        val dirText3 = view!!.findViewById<TextView>(R.id.dirText3)
        dirText3.visibility = View.GONE
        val dirText1 = view!!.findViewById<TextView>(R.id.dirText1)
        dirText1.text = getTextByLang(wordRes1)

        if (wordRes2 != null) {
            // When a next level exists, the underline marks this word as a tappable link.
            dirText1.text = Html.fromHtml("<u>" + getTextByLang(wordRes1) + "</u>")
            dirArrowText1.visibility = View.VISIBLE
            dirText2.text = getTextByLang(wordRes2)
            dirText2.visibility = View.VISIBLE
            dirText1.setOnClickListener {
                callback?.onHomeClick()
            }
            if (wordRes3 != null) {
                dirText2.text = Html.fromHtml("<u>" + getTextByLang(wordRes2) + "</u>")
                dirArrowText2.visibility = View.VISIBLE
                dirText3.text = getTextByLang(wordRes3)
                dirText3.visibility = View.VISIBLE
                dirText2.setOnClickListener { }
            }
        }
    }

    /**
     * Runs every time the screen comes back into view, so the drawer is refreshed and the upload
     * button and top bar tools are hidden again each time.
     */
    override fun onResume() {
        super.onResume()
        callback?.onRefreshDrawer()
        callback?.isShowUploadButton(false)
        setLayout()
    }

    fun setLayout() {
        callback?.showTopBarTools(false)

    }

    /**
     * Undoes the terms or privacy tap: restores the settings title, hides the back button and the
     * WebView, and loads about:blank so the old page does not stay loaded.
     */
    fun closeWebView() {
        callback?.refreshTopBar(R.array.top_bar_settings)
        callback?.isShowBackBtn(false)
        isShowingWebView = false
        val webView = view!!.findViewById<WebView>(R.id.webView)
        webView.visibility = View.GONE
        view!!.findViewById<WebView>(R.id.webView).loadUrl("about:blank")
    }

    /**
     * Both versions of the method load the requested address in the same WebView and return true,
     * so links open in place rather than in another app. The String version is used by older
     * Android releases and the request version by newer ones.
     */
    private inner class MyBrowser : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            view.loadUrl(url)
            return true
        }

        override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest?
        ): Boolean {
            view?.loadUrl(request?.url.toString())
            return true
        }
    }
}

/*
 * Drives the plan-choosing, plan-change, unsubscribe and settings screens under Robolectric
 * against TestBackend's server. Each test signs in through the app's own API calls, builds an
 * activity, and calls settle so that backend requests and the work they post to the main thread
 * finish before it checks anything. Clicks go through helpers that assert a listener handled the
 * click and then settle again. Expected texts come from string-array resources that hold one entry
 * per language, and dialogs are read from the latest shown AlertDialog.
 */
package com.pelterel.cloudstorage

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.pelterel.cloudstorage.ApiManager.ApiRequest
import com.pelterel.cloudstorage.GreenDao.Service.UserService
import com.pelterel.cloudstorage.UI.Home.MainActivity
import com.pelterel.cloudstorage.UI.Login.RedirectActivity
import com.pelterel.cloudstorage.UI.Plan.ChoosePlan
import com.pelterel.cloudstorage.UI.Plan.ConfirmPlan
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PlanSettingsTest {
    /**
     * The cast fails if the test application is not CloudStorageApplication, which lang, spName
     * and mHttpCaller rely on.
     */
    private val app = RuntimeEnvironment.getApplication() as CloudStorageApplication

    /**
     * Fixes the language to English so words(...) at index 0 matches. It then checks the
     * subscription status so the stored user has the subscription before any screen opens.
     */
    private fun signIn(msisdn: String) {
        app.lang = "en"
        TestBackend.signIn(app, msisdn)
        TestBackend.call { ApiRequest.checkSubStatus(app, it) }
    }

    private fun click(view: View) {
        // performClick returns true only when an OnClickListener ran, so a view with no handler
        // fails here rather than passing silently.
        assertTrue(view.performClick())
        TestBackend.settle()
    }

    private fun Activity.click(id: Int) = click(findViewById<View>(id))

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Fails with a cast error if the latest dialog is not an AlertDialog, and with !! if it has no
     * message view.
     */
    private fun message() = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()

    /**
     * Index 0 is the English text; the settings test uses index 1 after switching to Tagalog.
     */
    private fun words(resId: Int, lang: Int = 0) = app.resources.getStringArray(resId)[lang]

    /** The plan rows shown under a view: name to its description. */
    private fun plans(root: View): Map<String, View> {
        val list = root.findViewById<RecyclerView>(R.id.planRecyclerView)
        // Only rows the RecyclerView has currently laid out are included. If two rows share a
        // name, associate keeps the later one.
        return (0 until list.childCount).associate { list.getChildAt(it).findViewById<TextView>(R.id.planName).text.toString() to list.getChildAt(it) }
    }

    /**
     * Fails with !! if nothing has been added to the container yet.
     */
    private fun MainActivity.fragment() = supportFragmentManager.findFragmentById(R.id.fragmentContainer)!!

    /** The home screen of a signed-in subscriber, showing the plans from the drawer's change plan. */
    private fun plansAtHome(msisdn: String): MainActivity {
        signIn(msisdn)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestBackend.settle()
        // Opens the plan list in the fragment container, which choose and plans read from.
        main.click(R.id.changePlanBtn)
        return main
    }

    /** Taps a plan's row and the change plan button. */
    private fun MainActivity.choose(plan: String) {
        // Tapping the row's background is what selects the plan.
        click(plans(fragment().requireView()).getValue(plan).findViewById(R.id.planListBg))
        click(R.id.choosePlanBtn)
    }

    @Test
    fun newSubscriberChoosesConfirmsAndReachesHome() {
        signIn("85290000030")
        val choose = Robolectric.buildActivity(ChoosePlan::class.java).setup().get()
        TestBackend.settle()
        // This subscriber is seeded with no plan, so the chooser lists the four plans in this
        // order.
        assertEquals(listOf("20GB", "40GB", "60GB", "80GB"), plans(choose.window.decorView).keys.toList())
        // With no row selected, choosing shows the no_chosen_plan dialog instead of moving on.
        choose.click(R.id.choosePlanBtn)
        assertEquals(words(R.array.no_chosen_plan), message())

        click(plans(choose.window.decorView).getValue("40GB").findViewById(R.id.planListBg))
        assertTrue(choose.text(R.id.welcomeText).contains("40GB"))
        choose.click(R.id.choosePlanBtn)
        // ChoosePlan starts ConfirmPlan for a result, passing the selected plan's code as
        // "planCode".
        val toConfirm = shadowOf(choose).nextStartedActivityForResult
        assertEquals("P40", toConfirm.intent.getStringExtra("planCode"))

        val confirm = Robolectric.buildActivity(ConfirmPlan::class.java, toConfirm.intent).setup().get()
        assertEquals("$45 / month", confirm.text(R.id.planPriceText))
        confirm.click(R.id.confirmBtn)
        assertEquals(View.VISIBLE, confirm.findViewById<View>(R.id.doneLayout).visibility)
        // "##1" in the resource text is replaced by the plan name.
        assertEquals(words(R.array.confirm_plan_thanks).replace("##1", "40GB"), confirm.text(R.id.questionText))
        confirm.click(R.id.doneBtn)
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).resultCode)

        // Robolectric does not deliver results between activities by itself, so the result is
        // handed back to ChoosePlan, which then starts MainActivity.
        shadowOf(choose).receiveResult(toConfirm.intent, Activity.RESULT_OK, shadowOf(confirm).resultIntent)
        TestBackend.settle()
        assertEquals(MainActivity::class.java.name, shadowOf(choose).nextStartedActivity.component!!.className)
        assertEquals("P40", UserService.getUser(app)!!.subscriptionPlan)
    }

    @Test
    fun planChangeRefusedOverUsageThenChangedAndRefreshed() {
        // This subscriber is on P80 and is seeded in TestBackend with a stored file, which is what
        // the downgrade check below refuses.
        val main = plansAtHome("85290000040")
        val rows = plans(main.fragment().requireView())
        assertEquals(words(R.array.plan_list_current_plan), rows.getValue("80GB").findViewById<TextView>(R.id.planDesc).text)

        main.choose("20GB")
        // Choosing 20GB is refused with the usage-limit message, with the plan name put in for
        // "##1".
        assertEquals(words(R.array.data_usage_exceed_downgrade_limit).replace("##1", "20GB"), message())

        main.choose("40GB")
        // An allowed change shows the confirmation as a fragment inside MainActivity rather than
        // as ConfirmPlan.
        assertEquals("ConfirmPlanFragment", main.fragment().javaClass.simpleName)
        main.click(R.id.confirmBtn)
        assertEquals(words(R.array.confirm_change_plan).replace("##1", "40GB"), main.text(R.id.questionText))
        main.click(R.id.doneBtn)
        // After the change, the app starts RedirectActivity and finishes the home screen.
        assertEquals(RedirectActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(main.isFinishing)
        // A fresh status check stores the new plan and records the old one as deactivated.
        TestBackend.call { ApiRequest.checkSubStatus(app, it) }
        assertEquals("P40", UserService.getUser(app)!!.subscriptionPlan)
        assertEquals("P80", UserService.getUser(app)!!.deActivatedPlan)
    }

    @Test
    fun unsubscribingGoesThroughConfirmPlan() {
        val main = plansAtHome("85290000041")
        // This subscriber is already on P20, so choosing 20GB leads to the unsubscribe question
        // rather than a change.
        main.choose("20GB")
        assertEquals(words(R.array.confirm_plan_question_un_sub), main.text(R.id.questionText))
        main.click(R.id.confirmBtn)
        assertEquals(words(R.array.confirm_unsubscribe_plan), main.text(R.id.questionText))
        main.click(R.id.doneBtn)
        // After unsubscribing, the status check returns "N".
        assertEquals("N", TestBackend.call { ApiRequest.checkSubStatus(app, it) }.value)
    }

    @Test
    fun settingsLanguageScreenLockAndPages() {
        signIn("85290000021")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestBackend.settle()
        // Opens settings the same way the drawer menu would, by running the item's action.
        main.findViewById<NavigationView>(R.id.navView).menu.performIdentifierAction(R.id.drawerSetting, 0)
        TestBackend.settle()

        main.click(R.id.langBtn)
        click((ShadowDialog.getLatestDialog() as AlertDialog).findViewById<View>(R.id.tagalogBtn)!!)
        assertEquals("tagalog", app.lang)
        // The choice is saved in the app's shared preferences under "lang" as well as in app.lang.
        assertEquals("tagalog", app.getSharedPreferences(app.spName, Context.MODE_PRIVATE).getString("lang", ""))
        assertEquals(words(R.array.top_bar_settings, 1), main.text(R.id.topBarDesc))
        assertEquals(words(R.array.setting_language, 1), main.text(R.id.langText))
        assertEquals(words(R.array.drawer_used_space, 1), main.text(R.id.usedSpaceText))
        // The drawer menu titles are relabelled too, not just the settings screen.
        assertEquals(words(R.array.drawer_menu_setting, 1), main.findViewById<NavigationView>(R.id.navView).menu.getItem(3).title)

        // Clicked directly without settling. Each click flips both the saved "lockScreen" flag and
        // the window's FLAG_KEEP_SCREEN_ON.
        main.findViewById<View>(R.id.screenLockSwitch).performClick()
        assertTrue(app.getSharedPreferences(app.spName, Context.MODE_PRIVATE).getBoolean("lockScreen", false))
        assertTrue(main.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        main.findViewById<View>(R.id.screenLockSwitch).performClick()
        assertTrue(main.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON == 0)

        val web = main.findViewById<WebView>(R.id.webView)
        // Each button shows the shared WebView with its page, and back hides it again and leaves
        // SettingFragment in place.
        for ((button, url) in listOf(R.id.tncBtn to app.TNC, R.id.ppBtn to app.privacyPolicy)) {
            main.click(button)
            assertEquals(View.VISIBLE, web.visibility)
            assertEquals(url, shadowOf(web).lastLoadedUrl)
            main.click(R.id.backBtn)
            assertEquals(View.GONE, web.visibility)
            assertEquals("SettingFragment", main.fragment().javaClass.simpleName)
        }
    }
}

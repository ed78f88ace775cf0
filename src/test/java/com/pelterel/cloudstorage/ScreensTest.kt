package com.pelterel.cloudstorage

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.fragment.app.Fragment
import com.pelterel.cloudstorage.ApiManager.ApiModel.FileItem
import com.pelterel.cloudstorage.ApiManager.ApiModel.PlanOption
import com.pelterel.cloudstorage.ApiManager.ApiRequest
import com.pelterel.cloudstorage.UI.Enlarge.PlayerActivity
import com.pelterel.cloudstorage.UI.Enlarge.ViewImageActivity
import com.pelterel.cloudstorage.UI.Home.MainActivity
import com.pelterel.cloudstorage.UI.Login.ConfirmPinActivity
import com.pelterel.cloudstorage.UI.Login.RedirectActivity
import com.pelterel.cloudstorage.UI.Login.RequestPinActivity
import com.pelterel.cloudstorage.UI.Plan.ChoosePlan
import com.pelterel.cloudstorage.UI.Plan.ConfirmPlan
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app = RuntimeEnvironment.getApplication() as CloudStorageApplication

    @Before
    fun signedInUser() {
        app.lang = "en"
        TestBackend.signIn(app, "85290000005")
        TestBackend.call { ApiRequest.checkSubStatus(app, it) }
    }

    private fun <T : Activity> open(type: Class<T>, vararg extras: Pair<String, String>): T {
        val intent = Intent(app, type)
        extras.forEach { intent.putExtra(it.first, it.second) }
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        TestBackend.settle()
        return activity
    }

    private fun texts(activity: Activity) = LaunchApp.visibleTexts(activity.window.decorView)

    @Test
    fun everyActivityOpensWithItsLayout() {
        assertTrue(texts(open(RequestPinActivity::class.java)).contains("Request PIN"))
        assertTrue(texts(open(ConfirmPinActivity::class.java, "msisdn" to "85291234567")).contains("9123 4567"))
        assertTrue(open(RedirectActivity::class.java).findViewById<View>(R.id.versionText).isShown)
        assertTrue(texts(open(ChoosePlan::class.java)).contains("Subscribe"))
        assertTrue(texts(open(ConfirmPlan::class.java, "planCode" to "P20", "planName" to "20GB", "planPrice" to "25"))
            .containsAll(listOf("20GB", "$25 / month")))

        val photo = FileItem(0, "3", "Photos", "f1", "a.jpg", "10", "2026-01-01 10:00:00", "", false)
        app.photoList = arrayListOf(photo)
        assertTrue(texts(open(ViewImageActivity::class.java, "from" to "PhotoFragment", "fileId" to "f1", "url" to "http://127.0.0.1/x"))
            .contains("a.jpg"))
        val video = FileItem(0, "4", "Video", "f2", "b.mp4", "10", "2026-01-01 10:00:00", "", false)
        app.videoList = arrayListOf(video)
        assertTrue(texts(open(PlayerActivity::class.java, "from" to "VideoFragment", "fileId" to "f2", "url" to "http://127.0.0.1/y"))
            .contains("b.mp4"))
    }

    @Test
    fun everyFragmentOpensInMainActivity() {
        val main = open(MainActivity::class.java)
        fun shown(): Fragment = main.supportFragmentManager.findFragmentById(R.id.fragmentContainer)!!
        fun check(name: String) {
            TestBackend.settle()
            assertEquals(name, shown().javaClass.simpleName)
            assertNotNull(shown().view)
            assertTrue(shown().isVisible)
        }
        check("CategoryFragment")
        for ((folder, fragment) in listOf("Photos" to "PhotoFragment", "Audio" to "AudioFragment",
                "Video" to "VideoFragment", "Others" to "OthersFragment")) {
            main.onFolderChoose(folder, "1")
            check(fragment)
        }
        main.replaceFragment(main.viewDetailFragment)
        check("ViewDetailFragment")
        main.onPlanClick()
        check("ChoosePlanFragment")
        main.onConfirmPlan(PlanOption("40GB", "P40", "45"))
        check("ConfirmPlanFragment")
        main.onSettingClick()
        check("SettingFragment")
        for ((item, fragment) in listOf(R.id.drawerRecent to "RecentFragment", R.id.drawerFavourite to "FavouriteFragment")) {
            main.isLoading = false
            main.findViewById<com.google.android.material.navigation.NavigationView>(R.id.navView).menu.performIdentifierAction(item, 0)
            check(fragment)
        }
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.topBarDesc).visibility)
    }
}

/*
 * Walks a signed-in subscriber through the home screen under Robolectric, driving the real views.
 * home uploads files through the backend and opens MainActivity. Every tap, drawer choice, popup
 * item and dialog button is followed by TestBackend.settle, so the app's backend replies are
 * handled before the next assertion. shown returns the fragment in fragmentContainer, and list,
 * rows and row read filenames from that fragment's RecyclerView children. The tests cover
 * navigation, folder lists, refresh, sorting, search, selection, favourites, recents, the row menu
 * and access-token refresh.
 */
package com.pelterel.cloudstorage

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.navigation.NavigationView
import com.pelterel.cloudstorage.ApiManager.ApiModel.FileItem
import com.pelterel.cloudstorage.ApiManager.ApiRequest
import com.pelterel.cloudstorage.GreenDao.Service.UserService
import com.pelterel.cloudstorage.UI.Common.BaseFragment
import com.pelterel.cloudstorage.UI.Common.ListAdapter
import com.pelterel.cloudstorage.UI.Home.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HomeFlowTest {
    private val app = RuntimeEnvironment.getApplication() as CloudStorageApplication
    private lateinit var main: MainActivity

    /** A subscriber signed in through the app's own log-in, with these files, on the home screen. */
    private fun home(msisdn: String, vararg files: String) {
        app.lang = "en"
        TestBackend.signIn(app, msisdn)
        TestBackend.call { ApiRequest.checkSubStatus(app, it) }
        // Each file is 1000 bytes, which the info dialog later shows as 1000 B.
        files.forEach { TestBackend.upload(app, it, ByteArray(1000) { 7 }) }
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestBackend.settle()
    }

    private fun shown() = main.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as BaseFragment

    private fun click(view: View) {
        // Asserting that performClick returned true catches a view with no click listener.
        assertTrue(view.performClick())
        TestBackend.settle()
    }

    private fun click(id: Int) = click(main.findViewById<View>(id))

    private fun drawer(item: Int) {
        // Runs the menu item's action without opening the drawer.
        main.findViewById<NavigationView>(R.id.navView).menu.performIdentifierAction(item, 0)
        TestBackend.settle()
    }

    private fun list() = shown().requireView().findViewById<RecyclerView>(R.id.recyclerView)

    /**
     * Only the RecyclerView's attached children are read, so these are the rows laid out on
     * screen, in display order.
     */
    private fun rows(): List<String> = (0 until list().childCount).map { list().getChildAt(it).findViewById<TextView>(R.id.filename).text.toString() }

    /**
     * single fails the test unless exactly one row shows that name.
     */
    private fun row(name: String): View = (0 until list().childCount).map { list().getChildAt(it) }
        .single { it.findViewById<TextView>(R.id.filename).text.toString() == name }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun dialogOk() = click(dialog().getButton(DialogInterface.BUTTON_POSITIVE))

    /**
     * A popup window is not in the activity's view tree, so the latest one is taken from the app
     * shadow.
     */
    private fun popup(id: Int) = click(shadowOf(app).latestPopupWindow.contentView.findViewById<View>(id))

    private fun text(id: Int) = main.findViewById<TextView>(id).text.toString()

    private fun type(text: String) {
        main.findViewById<EditText>(R.id.searchEditText).setText(text)
        TestBackend.settle()
    }

    private fun sort(option: Int) {
        click(shown().requireView().findViewById<View>(R.id.sortText))
        // The sort option is a view inside the dialog that the sort text opens.
        click(dialog().findViewById<View>(option)!!)
    }

    private fun startRefresh() {
        val layout = shown().requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        // Reads SwipeRefreshLayout's private listener by reflection and calls it, running the
        // app's refresh without a swipe gesture. startRefresh does not settle, so a test can act
        // while the reply is still pending.
        val field = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (field.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    private fun pullToRefresh() {
        startRefresh()
        TestBackend.settle()
    }

    @Test
    fun homeShowsStorageUsedAndNavigatesFromTheDrawerAndTopBar() {
        home("85290000010", "beach.jpg")
        assertEquals("used of 20GB", text(R.id.usedPercentDesc))
        // 1000 bytes of 20GB is far below 0.005 percent, so the figure rounds to 0.00 and is shown
        // with a trailing space.
        assertEquals("0.00% ", text(R.id.usedPercentText))
        assertEquals("CategoryFragment", shown().javaClass.simpleName)

        // The last drawer entry, All files, returns to the category screen.
        for ((item, name) in listOf(R.id.drawerRecent to "RecentFragment", R.id.drawerFavourite to "FavouriteFragment",
                R.id.drawerSetting to "SettingFragment", R.id.drawerAllFile to "CategoryFragment")) {
            drawer(item)
            assertEquals(name, shown().javaClass.simpleName)
        }
        click(R.id.viewDetailBtn)
        assertEquals("ViewDetailFragment", shown().javaClass.simpleName)
        click(R.id.changePlanBtn)
        assertEquals("ChoosePlanFragment", shown().javaClass.simpleName)
        drawer(R.id.drawerAllFile)

        click(R.id.cat1)
        assertEquals(listOf("beach.jpg"), rows())
        click(R.id.searchBtn)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.searchLayout).visibility)
        click(R.id.searchCancelBtn)
        click(R.id.selectBtn)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.selectAllBtn).visibility)
        click(R.id.moreBtn)
        assertEquals("Download", (shadowOf(app).latestPopupWindow.contentView.findViewById<TextView>(R.id.downloadAll)).text)
        shadowOf(app).latestPopupWindow.dismiss()
        // The first back leaves select mode and brings back the select button. The second leaves
        // the folder.
        click(R.id.backBtn)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.selectBtn).visibility)
        click(R.id.backBtn)
        assertEquals("CategoryFragment", shown().javaClass.simpleName)
    }

    @Test
    fun categoriesListTheFoldersByNameAndOpenThem() {
        home("85290000011", "beach.jpg", "song.mp3", "notes.pdf", "memo.txt")
        // app.categoryList is ordered by name, while the tiles on screen follow their own order.
        assertEquals(listOf("Audio", "Others", "Photos", "Video"), app.categoryList!!.map { it.categoryName })
        assertEquals(listOf("Photos", "Audio", "Others"), LaunchApp.visibleTexts(shown().requireView()))
        click(R.id.cat4)
        assertEquals("OthersFragment", shown().javaClass.simpleName)
        assertEquals(listOf("memo.txt", "notes.pdf"), rows())
        // dirText1 leads back to the category screen.
        click(shown().requireView().findViewById<View>(R.id.dirText1))
        assertEquals("CategoryFragment", shown().javaClass.simpleName)
        click(R.id.cat2)
        assertEquals(listOf("song.mp3"), rows())

        click(R.id.viewDetailBtn)
        assertEquals("ViewDetailFragment", shown().javaClass.simpleName)
        // Index 2 of the name-ordered list is Photos, so the first indicator shows the Photos
        // figure.
        assertEquals(app.categoryList!![2].usedSpacePercentage, text(R.id.indicatorText1))
        assertEquals("Change storage plan", text(R.id.changeStorageBtn))

        // Without dashboard data the details still show the categories.
        app.dashboardData = null
        // Reloading with dashboardData null still fills the indicator from app.categoryList.
        shown().onFragmentListNeedFresh(true)
        TestBackend.settle()
        assertEquals(app.categoryList!![2].usedSpacePercentage, text(R.id.indicatorText1))

        // Leaving a folder while its list reloads leaves the late reply nothing to draw on.
        for (tile in listOf(R.id.cat1, R.id.cat2, R.id.cat3)) {
            drawer(R.id.drawerAllFile)
            click(tile)
            startRefresh()
            // Back is pressed before the refresh reply is handled. Running the pending transaction
            // removes the folder fragment at once, so the reply only arrives after the fragment is
            // gone.
            main.onBackPressed()
            main.supportFragmentManager.executePendingTransactions()
            TestBackend.settle()
            assertEquals("CategoryFragment", shown().javaClass.simpleName)
        }
    }

    @Test
    fun fileListsRefreshSortSearchAndSelect() {
        home("85290000012", "b.pdf", "c.pdf")
        // Waits over a second so a.pdf's upload time is later than that of b.pdf and c.pdf, which
        // the date sorts below rely on.
        Thread.sleep(1100)
        TestBackend.upload(app, "a.pdf", ByteArray(10))
        click(R.id.cat4)
        // a.pdf was uploaded after the home screen settled, and the folder lists it only after a
        // refresh.
        assertEquals(listOf("b.pdf", "c.pdf"), rows())
        pullToRefresh()
        assertEquals(listOf("a.pdf", "b.pdf", "c.pdf"), rows())

        sort(R.id.sortZToA)
        assertEquals(listOf("c.pdf", "b.pdf", "a.pdf"), rows())
        sort(R.id.sortNewToOld)
        // For the date sorts only a.pdf's place is asserted, since it is the one later upload.
        assertEquals("a.pdf", rows().first())
        sort(R.id.sortOldToNew)
        assertEquals("a.pdf", rows().last())
        sort(R.id.sortAToZ)
        assertEquals(listOf("a.pdf", "b.pdf", "c.pdf"), rows())

        click(R.id.searchBtn)
        // Typing c. leaves only c.pdf. Cancelling the search brings all three rows back.
        type("c.")
        assertEquals(listOf("c.pdf"), rows())
        click(R.id.searchCancelBtn)
        assertEquals(3, rows().size)

        click(R.id.selectBtn)
        assertEquals(View.VISIBLE, row("b.pdf").findViewById<View>(R.id.tickImg).visibility)
        // Selection is recorded on the entries of app.otherList.
        click(row("b.pdf").findViewById<View>(R.id.tickImg))
        assertEquals(listOf("b.pdf"), app.otherList!!.filter { it.selected }.map { it.filename })
        click(R.id.selectAllBtn)
        assertTrue(app.otherList!!.all { it.selected })

        click(R.id.backBtn)
        // Back once leaves select mode and again leaves the folder, before the cat1 folder is
        // opened and switched to a grid layout.
        click(R.id.backBtn)
        click(R.id.cat1)
        click(shown().requireView().findViewById<View>(R.id.gridModeBtn))
        assertTrue(list().layoutManager is GridLayoutManager)
    }

    @Test
    fun favouriteAndRecentListsFollowTheFiles() {
        home("85290000013", "notes.pdf", "memo.txt")
        click(R.id.cat4)
        // A holder that showed a file and is bound again to an upload row drops the file's
        // thumbnail request and taps.
        val shownFile = app.otherList!!.first { it.filename == "memo.txt" }.copy(thumbnail = "http://127.0.0.1:1/t.jpg")
        val uploadRow = FileItem(0, "", "Others", "", "new.txt", "", "3", "", isFavourite = false, uploadId = "u1", isFromUpload = true)
        val adapter = ListAdapter(arrayListOf(shownFile, uploadRow), shown(), "OthersFragment")
        val holder = adapter.onCreateViewHolder(list(), 0)
        // The same holder is bound first to the file and then to the upload row, so only the
        // second binding's state should remain.
        adapter.onBindViewHolder(holder, 0)
        adapter.onBindViewHolder(holder, 1)
        assertNull(holder.itemView.findViewById<View>(R.id.fileImg).tag)
        val dialogs = ShadowDialog.getShownDialogs().size
        click(holder.itemView.findViewById<View>(R.id.starImg))
        click(holder.itemView.findViewById<View>(R.id.fileImg))
        assertFalse(shownFile.isFavourite)
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size)

        click(row("memo.txt").findViewById<View>(R.id.starImg))
        // Tapping the PDF row's body tries to open it. The app refuses with cannot_view_online,
        // yet the attempt still puts notes.pdf on the recent list.
        click(row("notes.pdf").findViewById<View>(R.id.listItemBg))
        assertEquals(app.resources.getStringArray(R.array.cannot_view_online)[0],
            dialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialogOk()

        drawer(R.id.drawerFavourite)
        assertEquals(listOf("memo.txt"), rows())
        drawer(R.id.drawerRecent)
        assertEquals(listOf("notes.pdf"), rows())

        drawer(R.id.drawerFavourite)
        // Unstars the file from the favourites screen. Going to All files and back rebuilds that
        // screen, which is now empty.
        click(row("memo.txt").findViewById<View>(R.id.starImg))
        drawer(R.id.drawerAllFile)
        drawer(R.id.drawerFavourite)
        assertEquals(emptyList<String>(), rows())
    }

    @Test
    fun rowMenuAndSelectBarActOnTheFiles() {
        home("85290000014", "notes.pdf", "memo.txt", "plan.pdf")
        click(R.id.cat4)

        click(row("memo.txt").findViewById<View>(R.id.actionBtn))
        popup(R.id.info)
        // subContent1 holds the name and subContent4 the size in readable form.
        assertEquals("memo.txt", dialog().findViewById<TextView>(R.id.subContent1)!!.text.toString())
        assertEquals("1000 B", dialog().findViewById<TextView>(R.id.subContent4)!!.text.toString())
        dialogOk()

        click(row("memo.txt").findViewById<View>(R.id.actionBtn))
        popup(R.id.rename)
        // A new name with a different extension is refused with invalid_filename. The later name
        // my memo.txt keeps .txt, is accepted and sorts first.
        dialog().findViewById<EditText>(R.id.newName)!!.setText("memo.pdf")
        dialogOk()
        assertEquals(app.resources.getStringArray(R.array.invalid_filename)[0],
            dialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialogOk()
        click(row("memo.txt").findViewById<View>(R.id.actionBtn))
        popup(R.id.rename)
        dialog().findViewById<EditText>(R.id.newName)!!.setText("my memo.txt")
        dialogOk()
        assertEquals(listOf("my memo.txt", "notes.pdf", "plan.pdf"), rows())

        click(row("notes.pdf").findViewById<View>(R.id.actionBtn))
        popup(R.id.share)
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the share intent. Its text is a link that downloads the file itself,
        // 1000 bytes.
        val link = (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertEquals(1000, java.net.URL(link).readBytes().size)

        click(row("notes.pdf").findViewById<View>(R.id.actionBtn))
        popup(R.id.remove)
        dialogOk()
        assertEquals(listOf("my memo.txt", "plan.pdf"), rows())

        click(R.id.selectBtn)
        click(R.id.selectAllBtn)
        click(R.id.moreBtn)
        popup(R.id.deleteAll)
        dialogOk()
        assertEquals(emptyList<String>(), rows())
        // After every file is deleted, the dashboard reports zero bytes used.
        TestBackend.call { ApiRequest.getDashboard(app, it) }.value.let {
            assertEquals("0", (it as com.pelterel.cloudstorage.ApiManager.ApiModel.CheckStorageUsageData).usedData)
        }
    }

    @Test
    fun expiredTokenIsRefreshedAndAFailedRefreshEndsInAnAlert() {
        home("85290000015", "memo.txt")
        click(R.id.cat4)
        val before = UserService.getUser(app)!!.accessToken
        // Invalidates the backend's current access tokens. The list refresh then obtains a new
        // access token for the stored user and still shows the file.
        TestBackend.server.expireTokens()
        pullToRefresh()
        assertNotEquals(before, UserService.getUser(app)!!.accessToken)
        assertEquals(listOf("memo.txt"), rows())

        TestBackend.server.expireTokens()
        val user = UserService.getUser(app)!!
        // A refresh token the backend never issued makes the token refresh fail as well.
        user.refreshToken = "revoked"
        UserService.save(app, user)
        pullToRefresh()
        // The refresh's failure (its HTTP-level code 0 in the title) is alerted once on the list's call (1014).
        assertEquals(listOf("Error [1014-0]"), ShadowDialog.getShownDialogs().map {
            it.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text.toString()
        }.filter { it.startsWith("Error [1014") })
    }
}

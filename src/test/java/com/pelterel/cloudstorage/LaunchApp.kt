/*
 * Starts the launcher activity that the package manager resolves for this package, through
 * Robolectric's full setup. It then asserts that the first screen shows the app's name and version
 * text. visibleTexts is also used by other tests to read what a screen shows.
 */
package com.pelterel.cloudstorage

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Starts the program: the replacement backend, then the launcher activity under Robolectric, as
 * tapping the app's icon does, and prints the texts its first screen shows.
 * Run alone with: mvn -B test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {

    @Test
    fun launcherActivityStartsAndShowsItsTexts() {
        val activity = launch()
        val texts = visibleTexts(activity.window.decorView)
        println("${activity.javaClass.simpleName} shows: $texts")
        assertTrue(texts.toString(), texts.containsAll(listOf("Cloud Storage", "1.0.1")))
    }

    companion object {
        /** Starts the backend and the activity the launcher starts for this package. */
        fun launch(): Activity {
            // Reading the property is enough to start the backend; the value itself is not used.
            TestBackend.server
            val app = RuntimeEnvironment.getApplication()
            val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
            // single fails unless exactly one activity answers the launcher intent.
            val info = app.packageManager.queryIntentActivities(intent, 0).single().activityInfo
            intent.setClassName(info.packageName, info.name)
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(info.name) as Class<Activity>
            return Robolectric.buildActivity(type, intent).setup().get()
        }

        /** The texts of the visible text views under a view, in layout order. */
        fun visibleTexts(view: View): List<String> = when {
            // isShown is false when the view or any ancestor is hidden, so a hidden group drops
            // its whole subtree.
            !view.isShown -> emptyList()
            // Blank texts are left out.
            view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
            // Children are walked depth first, in child order.
            view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
            else -> emptyList()
        }
    }
}

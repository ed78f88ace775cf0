package com.pelterel.cloudstorage.UI.Login

import android.os.Bundle
import android.os.Handler
import com.pelterel.cloudstorage.R
import com.pelterel.cloudstorage.UI.Common.BaseActivity

class RedirectActivity : BaseActivity() {

    val DELAY: Long = 2000
    val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Stays true for the whole life of this activity and is cleared only in onDestroy.
        app.redirect = true // Set isRedirect to true when redirecting


        setContentView(R.layout.activity_splash)
    }

    override fun onResume() {
        super.onResume()

        val runnable = object : Runnable {
            override fun run() {
                redirectBySubscriptionStatus()
            }
        }

        // Every onResume posts another redirect, DELAY (2000 ms) later; onPause drops a pending one.
        handler.postDelayed(runnable, DELAY)

    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacksAndMessages(null)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Finally set isRedirect to false
        app.redirect = false
    }
}

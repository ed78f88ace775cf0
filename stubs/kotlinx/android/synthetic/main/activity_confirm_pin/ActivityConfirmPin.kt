/*
 * Replacement for the view accessors that the Kotlin Android Extensions plugin generates for
 * kotlinx.android.synthetic imports; the plugin cannot load under Maven. Each accessor looks its
 * view up by id, as the generated code does, and has the platform type the generated one had.
 */
package kotlinx.android.synthetic.main.activity_confirm_pin

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.pelterel.cloudstorage.R
import kotlinx.android.synthetic.main.SyntheticViews

/**
 * Only Activity receivers are given here, whereas the plugin also makes Fragment accessors for the
 * layout.
 */
val Activity.appName get() = SyntheticViews.find<TextView>(this, R.id.appName)
val Activity.requestPinDesc get() = SyntheticViews.find<TextView>(this, R.id.requestPinDesc)
val Activity.msisdnEt get() = SyntheticViews.find<EditText>(this, R.id.msisdnEt)
val Activity.enterPinDesc get() = SyntheticViews.find<TextView>(this, R.id.enterPinDesc)
val Activity.pinEt get() = SyntheticViews.find<EditText>(this, R.id.pinEt)
val Activity.confirmPinBtn get() = SyntheticViews.find<TextView>(this, R.id.confirmPinBtn)
val Activity.loadingView get() = SyntheticViews.find<View>(this, R.id.loadingView)

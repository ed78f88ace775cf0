/*
 * Replacement for the view accessors that the Kotlin Android Extensions plugin generates for
 * kotlinx.android.synthetic imports; the plugin cannot load under Maven. Each accessor looks its
 * view up by id, as the generated code does, and has the platform type the generated one had.
 */
package kotlinx.android.synthetic.main.fragment_list

import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.pelterel.cloudstorage.R
import kotlinx.android.synthetic.main.SyntheticViews

val Fragment.swipeRefresh get() = SyntheticViews.find<SwipeRefreshLayout>(this, R.id.swipeRefresh)
val Fragment.recyclerView get() = SyntheticViews.find<RecyclerView>(this, R.id.recyclerView)
val Fragment.listTopBar get() = SyntheticViews.find<RelativeLayout>(this, R.id.listTopBar)
val Fragment.sortText get() = SyntheticViews.find<TextView>(this, R.id.sortText)
val Fragment.dirText1 get() = SyntheticViews.find<TextView>(this, R.id.dirText1)
val Fragment.dirArrowText1 get() = SyntheticViews.find<TextView>(this, R.id.dirArrowText1)
val Fragment.dirText2 get() = SyntheticViews.find<TextView>(this, R.id.dirText2)
val Fragment.dirArrowText2 get() = SyntheticViews.find<TextView>(this, R.id.dirArrowText2)
val Fragment.dirText3 get() = SyntheticViews.find<TextView>(this, R.id.dirText3)

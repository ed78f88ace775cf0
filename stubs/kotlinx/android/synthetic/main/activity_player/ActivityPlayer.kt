/*
 * Replacement for the view accessors that the Kotlin Android Extensions plugin generates for
 * kotlinx.android.synthetic imports; the plugin cannot load under Maven. Each accessor looks its
 * view up by id, as the generated code does, and has the platform type the generated one had.
 */
package kotlinx.android.synthetic.main.activity_player

import android.app.Activity
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.google.android.exoplayer2.ui.PlayerView
import com.pelterel.cloudstorage.R
import kotlinx.android.synthetic.main.SyntheticViews

val Activity.videoImg get() = SyntheticViews.find<ImageView>(this, R.id.videoImg)
val Activity.backBtn get() = SyntheticViews.find<View>(this, R.id.backBtn)
val Activity.playerTorBar get() = SyntheticViews.find<View>(this, R.id.playerTorBar)
val Activity.viewShareBtn get() = SyntheticViews.find<ImageButton>(this, R.id.viewShareBtn)
val Activity.viewFavBtn get() = SyntheticViews.find<ImageButton>(this, R.id.viewFavBtn)
val Activity.viewMoreBtn get() = SyntheticViews.find<ImageButton>(this, R.id.viewMoreBtn)
val Activity.playBtn get() = SyntheticViews.find<TextView>(this, R.id.playBtn)
val Activity.playerView get() = SyntheticViews.find<PlayerView>(this, R.id.playerView)
val Activity.topBarDesc get() = SyntheticViews.find<TextView>(this, R.id.topBarDesc)
val Activity.loadingView get() = SyntheticViews.find<View>(this, R.id.loadingView)

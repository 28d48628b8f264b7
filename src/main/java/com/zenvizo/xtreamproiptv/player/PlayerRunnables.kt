package com.zenvizo.xtreamproiptv.player

import android.view.View
import com.GOLD.R
import com.google.android.exoplayer2.Player

/** The player's pending seek: applies the presses added up in the activity's seekOffset, then clears them. */
class SeekRunnable(private val player: Player, private val activity: StreamPlayerActivity, private val forward: Boolean) : Runnable {
    override fun run() {
        player.seekTo(0, (player.contentPosition + activity.seekOffset).coerceAtLeast(0))
        activity.findViewById<View>(R.id.ll_seek_overlay)?.visibility = View.GONE
        activity.seekOffset = 0
    }
}

/** Hides the aspect-ratio overlay. */
class AspectHideRunnable(private val view: View) : Runnable {
    override fun run() {
        view.visibility = View.GONE
    }
}

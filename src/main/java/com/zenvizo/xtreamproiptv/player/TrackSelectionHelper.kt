/*
 * Shows the audio track dialog. It picks the first renderer that plays audio and has at least one
 * track group, then opens the library's selection dialog over it, with an option to turn audio
 * off.
 */
package com.zenvizo.xtreamproiptv.player

import android.app.Activity
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.TrackSelectionDialogBuilder
import com.GOLD.R

/** The players' track dialog: one audio track, or none, can be chosen. */
object TrackSelectionHelper {
    fun showTrackSelectionDialog(activity: Activity, selector: DefaultTrackSelector?, player: Player?) {
        // The selector has no mapped track info until tracks have been selected for some media,
        // and in that case nothing is shown.
        val info = selector?.currentMappedTrackInfo ?: return
        val renderer = (0 until info.rendererCount).firstOrNull {
            info.getRendererType(it) == C.TRACK_TYPE_AUDIO && info.getTrackGroups(it).length > 0
        } ?: return
        TrackSelectionDialogBuilder(activity, activity.getString(R.string.audio_tracks), selector, renderer)
            .setShowDisableOption(true)
            .build()
            .show()
    }
}

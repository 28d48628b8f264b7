package com.zenvizo.xtreamproiptv.utils

import android.app.Activity
import android.os.Handler
import androidx.appcompat.app.AlertDialog
import app.iptv.core.database.AccountStore
import app.iptv.core.database.AppPrefs
import com.GOLD.R
import com.zenvizo.xtreamproiptv.models.EpisodeSeasonModel
import com.zenvizo.xtreamproiptv.models.StreamDataModel
import iptv.app.core.listeners.PlayNextListener

/** The provider's addresses of streams and episodes, from the stored account; and the play-next question. */
object StreamUrlBuilder {
    private fun url(kind: String, id: String?, extension: String?) =
        "${AccountStore.serverUrl}/$kind/${AccountStore.username}/${AccountStore.password}/$id.$extension"

    fun movieUrl(id: String?, extension: String?) = url("movie", id, extension)

    /** The m3u login plays each stream's own url; the provider's API builds it from the account. */
    fun streamUrl(stream: StreamDataModel): String? = when {
        AppPrefs.Settings.getLoginType() == "xtream code m3u" -> stream.url
        stream.type == "movie" -> movieUrl(stream.streamId, stream.containerExtension)
        stream.type == "live" -> url("live", stream.streamId, "ts")
        else -> stream.url
    }

    fun episodeUrl(episode: EpisodeSeasonModel) = url("series", episode.id, episode.containerExtension)

    /** Asks whether to play the next title. */
    fun showNextDialog(activity: Activity, title: String, handler: Handler?, listener: PlayNextListener) {
        AlertDialog.Builder(activity)
            .setTitle(R.string.up_next)
            .setMessage(title)
            .setPositiveButton(R.string.play) { _, _ -> listener.onPlay() }
            .setNegativeButton(android.R.string.cancel) { _, _ -> listener.onCancel() }
            .setCancelable(false)
            .show()
    }
}

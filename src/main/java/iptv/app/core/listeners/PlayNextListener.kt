package iptv.app.core.listeners

/** The answer to the play-next dialog. */
interface PlayNextListener {
    fun onPlay()
    fun onCancel()
}

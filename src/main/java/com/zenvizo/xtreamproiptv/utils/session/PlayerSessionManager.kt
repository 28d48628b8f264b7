package com.zenvizo.xtreamproiptv.utils.session

import com.zenvizo.xtreamproiptv.models.StreamDataModel

/** The stream that the app shows as being watched; the player clears it once progress is saved. */
object PlayerSessionManager {
    private var watching: StreamDataModel? = null

    fun current(): PlayerSessionManager? = this

    fun setCurrent(stream: StreamDataModel?) {
        watching = stream
    }
}

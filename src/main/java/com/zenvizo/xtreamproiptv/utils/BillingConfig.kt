package com.zenvizo.xtreamproiptv.utils

/** Billing stand-in: no store is reached here, so nothing is purchased; only a test's own call sets it. */
object BillingConfig {
    var isPurchased = false

    @JvmField
    val flags = Flags

    /** Which kind of recents the player last saved: a movie or a series episode. */
    object Flags {
        private var movieMode = false
        private var seriesMode = false

        fun setMovieMode(on: Boolean) {
            movieMode = on
        }

        fun setSeriesMode(on: Boolean) {
            seriesMode = on
        }
    }
}

package com.zenvizo.xtreamproiptv.utils

/** Billing stand-in: no store is reached here, so nothing is purchased; only a test's own call sets it. */
object BillingConfig {
    var isPurchased = false
}

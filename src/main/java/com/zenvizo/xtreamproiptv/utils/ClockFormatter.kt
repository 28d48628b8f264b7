package com.zenvizo.xtreamproiptv.utils

import java.text.DateFormat
import java.util.Date

/** The date and time that the player's controller shows. */
object ClockFormatter {
    fun format(): String = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date())
}

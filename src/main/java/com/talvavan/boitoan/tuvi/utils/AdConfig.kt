/*
 * Fixed settings: the banner click window of 60 × 60 × 1000 = 3,600,000 ms, one hour, and the
 * bundle keys for the meaning screen's image, header and text.
 */
package com.talvavan.boitoan.tuvi.utils

object AdConfig {
    /** How long, in ms after the latest banner click, clicks keep counting towards hiding it. */
    fun adResetInterval(): Long = 60 * 60 * 1000L

    /** The argument keys of the meaning screen. */
    object MeaningArgumentKeys {
        fun imageKey() = "linkAnh"
        fun headerKey() = "title"
        fun meaningKey() = "giaiNghia"
    }
}

/*
 * The single callback a TarotResultCardView calls when its image is tapped.
 */
package com.talvavan.boitoan.tuvi.widget

interface ResultListener {
    fun showResultAd()
}

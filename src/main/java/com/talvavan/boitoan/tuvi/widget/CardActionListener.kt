/*
 * Reports a tap on a card and the end of its flip, each with the card's BaiChon.
 */
package com.talvavan.boitoan.tuvi.widget

import com.talvavan.boitoan.tuvi.model.BaiChon

interface CardActionListener {
    fun onCardClick(baiChon: BaiChon)
    fun onFlipFinished(baiChon: BaiChon)
}

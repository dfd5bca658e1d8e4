/*
 * Inflates layout_ket_qua into itself and forwards taps on its imvKetQua image to ketQuaListener;
 * loadImage fills that same image through Glide.
 */
package com.talvavan.boitoan.tuvi.widget

import android.content.Context
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.RelativeLayout
import com.bumptech.glide.Glide
import com.talvavan.boitoan.tuvi.R
import com.talvavan.boitoan.tuvi.ViewIds

/** A picked card on the results row; a tap asks its listener to show the meaning's ad. */
class TarotResultCardView(context: Context) : RelativeLayout(context) {
    var ketQuaListener: ResultListener? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_ket_qua, this, true)
        // The listener is read at tap time, so it can be set after construction; while it is null,
        // a tap does nothing.
        findViewById<ImageView>(ViewIds.imvKetQua).setOnClickListener { ketQuaListener?.showResultAd() }
    }

    fun loadImage(url: String?) {
        // Glide loads asynchronously, so the image stays empty until the load completes.
        Glide.with(context).load(url).into(findViewById<ImageView>(ViewIds.imvKetQua))
    }
}

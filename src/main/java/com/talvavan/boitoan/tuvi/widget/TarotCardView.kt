/*
 * A flippable card view. One face shows the card back image, and tapping it runs two inflated
 * animator sets that turn that face away and bring in the second face. The constructor inflates
 * the layout, loads the back image, prepares the animators and camera distances, and only then
 * wires the tap, so the animators exist before any click. The listener hears onCardClick at tap
 * time and onFlipFinished when the incoming animation ends; both receive the same baiChon
 * instance, held for the view's lifetime. loadBackImage fills the second face, and setFrontEnabled
 * can block further taps.
 */
package com.talvavan.boitoan.tuvi.widget

import android.animation.Animator
import android.animation.AnimatorInflater
import android.animation.AnimatorSet
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.RelativeLayout
import com.bumptech.glide.Glide
import com.talvavan.boitoan.tuvi.R
import com.talvavan.boitoan.tuvi.ViewIds
import com.talvavan.boitoan.tuvi.model.BaiChon

class TarotCardView : RelativeLayout {
    var mSetRightOut: AnimatorSet? = null
    var mSetLeftIn: AnimatorSet? = null

    var cardLabaiListener: CardActionListener? = null
    val baiChon = BaiChon()

    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.layout_labai, this, true)

        Glide.with(context)
                .load(R.drawable.ic_tarot_back)
                .into(findViewById<ImageView>(ViewIds.imvMatTruoc))

        loadAnimations()
        setCameraDistances()
        // Targets are set on every tap before the sets start. The out set animates imvMatTruoc
        // away while the in set brings imvMatSau in. onCardClick fires immediately, not after the
        // flip.
        findViewById<ImageView>(ViewIds.imvMatTruoc).setOnClickListener {
            mSetRightOut?.setTarget(findViewById<ImageView>(ViewIds.imvMatTruoc))
            mSetLeftIn?.setTarget(findViewById<ImageView>(ViewIds.imvMatSau))
            mSetRightOut?.start()
            mSetLeftIn?.start()
            cardLabaiListener?.onCardClick(baiChon)
        }
    }


    private fun loadAnimations() {
        mSetRightOut = AnimatorInflater.loadAnimator(context, R.animator.out_animation) as AnimatorSet
        mSetLeftIn = AnimatorInflater.loadAnimator(context, R.animator.in_animation) as AnimatorSet
        // This listener is added only once, here, so each time the in animation ends, on every
        // flip, onFlipFinished is reported.
        mSetLeftIn?.addListener(object: Animator.AnimatorListener{
            override fun onAnimationRepeat(animation: Animator?) {

            }

            override fun onAnimationEnd(animation: Animator?) {
                cardLabaiListener?.onFlipFinished(baiChon)
            }

            override fun onAnimationCancel(animation: Animator?) {
            }

            override fun onAnimationStart(animation: Animator?) {
            }
        })
    }

    // A large camera distance keeps the flip animation from looking distorted.
    fun setCameraDistances() {
        val distance = 8000
        // The distance is scaled by screen density. At density 2.0, for example, the camera sits
        // at 16000 pixels.
        val scale = resources.displayMetrics.density * distance
        findViewById<ImageView>(ViewIds.imvMatTruoc).cameraDistance = scale
        findViewById<ImageView>(ViewIds.imvMatSau).cameraDistance = scale
    }

    fun setFrontEnabled(enabled: Boolean){
        findViewById<ImageView>(ViewIds.imvMatTruoc).isEnabled = enabled
    }

    fun loadBackImage(url: String?) {
        Glide.with(context)
                .load(url)
                .into(findViewById<ImageView>(ViewIds.imvMatSau))
    }
}

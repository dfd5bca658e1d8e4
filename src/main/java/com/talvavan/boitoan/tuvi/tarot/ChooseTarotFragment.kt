/*
 * Runs a three-round tarot draw: each round lays out four face-down cards from one tarot entry in
 * shuffled order, and the user picks one card per round. resetState prepares the screen once the
 * view exists, and dealCards fills the card row and advances drawIndex. The inner listener records
 * a pick, either directly or after an ad depending on isPremium. One second after onFlipFinished,
 * it deals the next round or swaps the row for result cards of the picked ones. drawIndex and
 * pickedCards are shared by all of these; the refresh button clears both and starts over.
 */
package com.talvavan.boitoan.tuvi.tarot

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.google.gson.Gson

import com.talvavan.boitoan.tuvi.BaseActivity
import com.talvavan.boitoan.tuvi.BaseFragment
import com.talvavan.boitoan.tuvi.MyAppication
import com.talvavan.boitoan.tuvi.R
import com.talvavan.boitoan.tuvi.ViewIds
import com.talvavan.boitoan.tuvi.activity.MainActivity
import com.talvavan.boitoan.tuvi.widget.CardActionListener
import com.talvavan.boitoan.tuvi.widget.ResultListener
import com.talvavan.boitoan.tuvi.widget.TarotCardView
import com.talvavan.boitoan.tuvi.widget.TarotResultCardView
import com.talvavan.boitoan.tuvi.model.AdsModel
import com.talvavan.boitoan.tuvi.model.BaiChon
import com.talvavan.boitoan.tuvi.utils.AdConfig
import com.talvavan.boitoan.tuvi.utils.AppPrefs

class ChooseTarotFragment : BaseFragment() {
    /**
     * Index into the tarot info list for the next deal; dealCards uses it and then increments it,
     * so after the first deal it is 1, and it reaches 3 once three rounds have been dealt.
     */
    var drawIndex = 0
    /**
     * Positions 0 to 3 within the current entry's definition list, reshuffled on each deal, so the
     * card layout order changes between rounds; the entry needs at least four definitions.
     */
    private val cardOrder: ArrayList<Int> =
        arrayListOf(0, 1, 2, 3)
    /**
     * Cards chosen so far, in pick order; the "n/3" counter and the result cards are built from
     * it.
     */
    val pickedCards: ArrayList<BaiChon> = ArrayList()
    var title: String? = ""
    private val cardListener: CardActionListener = FragmentCardListener()

    /**
     * Must run after the view exists, because the header and card row are looked up through view
     * and silently skipped when it is null.
     */
    fun dealCards() {
        cardOrder.shuffle()
        title = MyAppication.getInstance()?.tarot?.info?.get(drawIndex)?.title?.trim()
        view?.findViewById<TextView>(ViewIds.tvHeader)?.text = title
        view?.findViewById<LinearLayout>(ViewIds.layoutCardBai)?.removeAllViews()
        for (i in cardOrder) {
            val tarotCardView = TarotCardView(activity as MainActivity)
            // Each card remembers which entry (posInfo) and which definition (posDinhNghia) it
            // stands for, so a later pick can look its image and meaning back up.
            tarotCardView.baiChon?.posInfo = drawIndex
            tarotCardView.baiChon?.posDinhNghia = i
            val linkAnh =
                MyAppication.getInstance()?.tarot?.info?.get(drawIndex)?.dsDinhNghia?.get(i)?.linkAnh
            tarotCardView.loadBackImage(linkAnh)
            tarotCardView.cardLabaiListener = cardListener
            view?.findViewById<LinearLayout?>(ViewIds.layoutCardBai)
                ?.addView(tarotCardView)
        }
        // Incremented after the cards are built, so the posInfo values above hold the
        // pre-increment index.
        drawIndex++
    }

    fun resetState() {
        // Restores the ads model from the saved JSON string only when none is loaded and the saved
        // value is non-empty.
        if (MyAppication.getInstance()?.adsModel == null) {
            if (!AppPrefs.getString(activity as BaseActivity, AppPrefs.adsKey()).isNullOrEmpty()) {
                MyAppication.getInstance()?.adsModel =
                    Gson().fromJson(
                        AppPrefs.getString(activity as BaseActivity, AppPrefs.adsKey()),
                        AdsModel::class.java
                    )
            }
        }
        view?.findViewById<LinearLayout>(ViewIds.layoutCardBai)?.removeAllViews()
        // Order matters: drawIndex and pickedCards are reset before dealCards so the first round
        // uses entry 0 and the counter shows 0/3.
        drawIndex = 0
        pickedCards.clear()
        dealCards()
        view?.findViewById<TextView>(ViewIds.tvNumber)?.text = "" + pickedCards.size + "/3"
        view?.findViewById<ImageView>(ViewIds.imvRefresh)?.setOnClickListener(this)
        view?.findViewById<RelativeLayout>(ViewIds.layoutTitle)?.setOnClickListener(this)
    }

    override fun onClick(view: View) {
        super.onClick(view)
        when (view.id) {
            R.id.imvRefresh -> {
                (activity as MainActivity).mediaPlayer?.start()
                this.view?.findViewById<TextView>(ViewIds.tvNumber)?.setVisibility(View.VISIBLE)
                this.view?.findViewById<ImageView>(ViewIds.imvRefresh)?.setVisibility(View.GONE)
                // Same restart as resetState, minus the ads restore and listener setup, and it
                // also hides the refresh button and shows the counter again.
                drawIndex = 0
                pickedCards.clear()
                dealCards()
                this.view?.findViewById<TextView>(ViewIds.tvNumber)?.text =
                    "" + pickedCards.size + "/3"
            }
            R.id.layoutTitle -> {
                val currentCount =
                    AppPrefs.getInt(activity as BaseActivity, AppPrefs.countKey())
                // Adds 2 to the stored count only while it is below 3, e.g. 0 becomes 2, 2 becomes
                // 4, and 3 or more stays unchanged.
                if (currentCount < 3) {
                    AppPrefs.putInt(
                        activity as BaseActivity,
                        AppPrefs.countKey(),
                        (currentCount + 2)
                    )
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_choose_tarot, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        resetState()
    }

    /**
     * Blocks back navigation until FlipCardRunnable lifts the block, and disables every card's
     * front in the row so only one card can be picked per round.
     */
    private fun addPickedCard(chon: BaiChon) {
        (activity as MainActivity).setBackBlocked(true)
        (activity as MainActivity).mediaPlayer?.start()
        pickedCards.add(chon)
        view
            ?.findViewById<TextView>(ViewIds.tvNumber)?.text = "" + pickedCards.size + "/3"
        view?.findViewById<LinearLayout>(ViewIds.layoutCardBai).also {
            // The double-bang throws if the card row is not found, so this must only run while the
            // view is attached.
            if (it!!.childCount > 0) {
                for (i in 0 until it.childCount) {
                    (it.getChildAt(i) as TarotCardView).setFrontEnabled(false)
                }
            }
        }
    }

    private inner class FragmentCardListener : CardActionListener {
        override fun onCardClick(baiChon: BaiChon) {
            // The double-bang throws when the application instance is null; when isPremium returns
            // true, the count is set to 4 and the card is recorded only once the ad reports it was
            // watched.
            if (MyAppication.getInstance()?.isPremium()!!) {
                AppPrefs.putInt(
                    activity as MainActivity,
                    AppPrefs.countKey(),
                    4
                )
                MyAppication.getInstance()?.showAd(PremiumAdCallback(baiChon))
            } else {
                addPickedCard(baiChon)
            }
        }

        override fun onFlipFinished(baiChon: BaiChon) {
            // A no-argument Handler posts to the calling thread's looper, so this is expected to
            // be called on the main thread.
            Handler().postDelayed(FlipCardRunnable(), 1000)
        }

        private inner class PremiumAdCallback(private val baiChon: BaiChon) :
            MyAppication.AdListener {
            /**
             * Dismissing the ad without watching records nothing, leaving the round open for
             * another pick.
             */
            override fun onAdDismissed() {}
            override fun onAdWatched() {
                addPickedCard(baiChon)
            }
        }

        private inner class FlipCardRunnable : Runnable {
            override fun run() {
                (activity as MainActivity).setBackBlocked(false)
                // After the third draw the picked cards are shown; otherwise a new set is dealt
                if (drawIndex != 3) {
                    // drawIndex is below 3 here, so another round is dealt from the next entry
                    // while the row animates.
                    val change = AnimationUtils.loadAnimation(
                        requireActivity(),
                        R.anim.change_layout_latbai
                    )
                    view?.findViewById<LinearLayout>(ViewIds.layoutCardBai)
                        ?.startAnimation(change)
                    dealCards()
                } else {
                    // Third round finished: the face-down row is replaced by one result card per
                    // picked card, the header changes to the result title, and refresh becomes
                    // available.
                    val slideRight =
                        AnimationUtils.loadAnimation(requireActivity(), R.anim.slide_in_right)
                    view?.findViewById<LinearLayout>(ViewIds.layoutCardBai)
                        ?.startAnimation(slideRight)
                    view?.findViewById<LinearLayout>(ViewIds.layoutCardBai)?.removeAllViews()
                    title = (getString(R.string.title_giai_nghia_labai))
                    view?.findViewById<TextView>(ViewIds.tvHeader)?.setText(title)
                    view?.findViewById<TextView>(ViewIds.tvNumber)
                        ?.setVisibility(View.GONE)
                    view?.findViewById<ImageView>(ViewIds.imvRefresh)
                        ?.setVisibility(View.VISIBLE)
                    for (chon in pickedCards) {
                        val resultCardView = TarotResultCardView(activity as MainActivity)
                        // Image for a result is looked up again through the pick's posInfo and
                        // posDinhNghia, so the tarot data must still be loaded when results are
                        // shown.
                        resultCardView.loadImage(
                            MyAppication.getInstance()?.tarot?.info?.get(chon.posInfo)?.dsDinhNghia?.get(
                                chon.posDinhNghia
                            )?.linkAnh
                                ?.trim()
                        )
                        resultCardView.ketQuaListener = ResultAdHandler(chon)
                        view?.findViewById<LinearLayout>(ViewIds.layoutCardBai)
                            ?.addView(resultCardView)
                    }
                }
            }

            /**
             * Opens a result's meaning only after an ad is watched; each result card gets its own
             * handler bound to its pick.
             */
            private inner class ResultAdHandler(private val chon: BaiChon) : ResultListener {
                override fun showResultAd() {
                    MyAppication.getInstance()?.showAd(object : MyAppication.AdListener {
                        override fun onAdDismissed() {}

                        override fun onAdWatched() {
                            (activity as MainActivity).mediaPlayer?.start()
                            // Fills the arguments for screen 1 with the picked definition's
                            // trimmed image link, the entry's trimmed title and the trimmed
                            // meaning text; absent data yields null values.
                            val bundle = Bundle()

                            bundle.putString(
                                AdConfig.MeaningArgumentKeys.imageKey(), MyAppication.getInstance()?.tarot?.info?.get(chon.posInfo)?.dsDinhNghia?.get(
                                    chon.posDinhNghia
                                )?.linkAnh
                                    ?.trim()
                            )
                            bundle.putString(
                                AdConfig.MeaningArgumentKeys.headerKey(), MyAppication.getInstance()?.tarot?.info?.get(chon.posInfo)?.title
                                    ?.trim()
                            )
                            bundle.putString(
                                AdConfig.MeaningArgumentKeys.meaningKey(), MyAppication.getInstance()?.tarot?.info?.get(chon.posInfo)?.dsDinhNghia?.get(
                                    chon.posDinhNghia
                                )?.giaiNghia
                                    ?.trim()
                            )
                            (activity as MainActivity).showFragment(1, bundle)
                        }
                    })
                }
            }
        }
    }
}

/*
 * Shows one tarot card's meaning screen: an image, an HTML-formatted meaning text and a header,
 * all read from the fragment's arguments, plus back, share and title-tap handling. onViewCreated
 * calls bindContent only after the layout from onCreateView has been inflated, so every
 * findViewById there works on an inflated view. bindContent makes this fragment the click listener
 * for three views, and onClick, after the base handling, dispatches on the view id. The arguments
 * bundle is the only input, and the same meaning string feeds both the displayed text and the
 * shared text.
 */
package com.talvavan.boitoan.tuvi.tarot

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.talvavan.boitoan.tuvi.BaseActivity
import com.talvavan.boitoan.tuvi.BaseFragment
import com.talvavan.boitoan.tuvi.R
import com.talvavan.boitoan.tuvi.ViewIds
import com.talvavan.boitoan.tuvi.activity.MainActivity
import com.talvavan.boitoan.tuvi.utils.AdConfig
import com.talvavan.boitoan.tuvi.utils.AppPrefs

class MeaningFragment : BaseFragment() {
    /**
     * Stays empty until bindContent reads the header argument. It becomes null if that argument is
     * missing, and the header TextView then shows nothing.
     */
    private var header: String? = ""
    @Suppress("DEPRECATION")
    fun bindContent() {
        Glide.with(activity as BaseActivity)
                .load(arguments?.getString(AdConfig.MeaningArgumentKeys.imageKey()))
                .into(requireView().findViewById<ImageView>(ViewIds.imvKetQua))
        val spanned: Spanned

        // A null meaning leaves the meaning TextView as the layout set it. Any other value is
        // rendered as HTML.
        var meaning = arguments?.getString(AdConfig.MeaningArgumentKeys.meaningKey())
        if(meaning != null){
            // Bolds everything up to and including the first colon. Limit 2 keeps any later colons
            // in the rest, so "Love: trust: calm" becomes "<b>Love:</b> trust: calm". The contains
            // check guarantees that index 1 exists.
            if(meaning.contains(":")){
                // FROM_HTML_MODE_LEGACY exists only from API 24, so older devices use the
                // one-argument form. Both branches render the same markup.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    meaning = "<b>${meaning.split(":", limit = 2)[0]}:</b>${meaning.split(":", limit = 2)[1]}"
                    spanned = Html.fromHtml(meaning, Html.FROM_HTML_MODE_LEGACY)
                    requireView().findViewById<TextView>(ViewIds.tvGiaiNghia).text = spanned
                } else {
                    meaning = "<b>${meaning.split(":", limit = 2)[0]}:</b>${meaning.split(":", limit = 2)[1]}"
                    spanned = Html.fromHtml(meaning)
                    requireView().findViewById<TextView>(ViewIds.tvGiaiNghia).text = spanned
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    spanned = Html.fromHtml(meaning, Html.FROM_HTML_MODE_LEGACY)
                    requireView().findViewById<TextView>(ViewIds.tvGiaiNghia).text = spanned
                } else {
                    spanned = Html.fromHtml(meaning)
                    requireView().findViewById<TextView>(ViewIds.tvGiaiNghia).text = spanned
                }
            }

        }


        header = arguments?.getString(AdConfig.MeaningArgumentKeys.headerKey())
        requireView().findViewById<TextView>(ViewIds.tvHeader)?.text = header
        // This fragment handles clicks for back, share and the title layout, and onClick tells
        // them apart by view id.
        requireView().findViewById<ImageView>(ViewIds.imvBack).setOnClickListener(this)
        requireView().findViewById<ImageView>(ViewIds.imvShare).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(ViewIds.layoutTitle).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.layoutTitle -> {
                // Adds 2 to the stored count only while it is below 3. From 0, repeated taps give
                // 0, 2, 4, and after that the value stops changing. The count is never read in
                // this file.
                val count = AppPrefs.getInt(activity as BaseActivity, AppPrefs.countKey())
                if (count < 3) {
                    AppPrefs.putInt(activity as BaseActivity, AppPrefs.countKey(), count + 2)
                }
            }
            R.id.imvShare -> {
                (activity as MainActivity).mediaPlayer?.start()
                val intent = Intent()
                intent.action = Intent.ACTION_SEND
                // Strips the bold tags first. fromHtml then turns any remaining markup into text,
                // and the store link for this app's package is appended after it.
                val plainMeaning = arguments?.getString(AdConfig.MeaningArgumentKeys.meaningKey())?.replace("<b>", "")?.replace("</b>", "")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("$plainMeaning http://play.google.com/store/apps/details?id=${activity?.packageName}"))
                } else {
                    @Suppress("DEPRECATION")
                    intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("$plainMeaning http://play.google.com/store/apps/details?id=${activity?.packageName}"))
                }
                intent.type = "text/plain"
                startActivity(intent)
            }
            R.id.imvBack -> {
                (activity as MainActivity).mediaPlayer?.start()
                (activity as MainActivity).onBackPressed()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_giai_nghia, container, false)

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindContent()
    }
}

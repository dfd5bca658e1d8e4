/*
 * Holds app-wide state for the screens: the loaded Tarot, the ads config, and the banner and exit
 * flags. They are read and written through the single instance that onCreate records. initAds
 * fills adsModel asynchronously, so readers see null until its answer has been posted to the main
 * thread.
 */
package com.talvavan.boitoan.tuvi

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.talvavan.boitoan.tuvi.data.DataRepository
import com.talvavan.boitoan.tuvi.model.AdsModel
import com.talvavan.boitoan.tuvi.model.Tarot
import com.talvavan.boitoan.tuvi.utils.AppPrefs
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class MyAppication : Application() {
    var tarot: Tarot? = null
    var adsModel: AdsModel? = null
    var isAutoExit: Boolean = false
    var autoExitMinutes: Int = 0
    var isAdEnabled: Boolean = true
    var adVisible: Boolean = true

    companion object {
        private var instance: MyAppication? = null

        /**
         * Java reaches this accessor as Companion.get(); it returns null until onCreate has run.
         */
        @JvmName("get")
        fun getInstance(): MyAppication? = instance
    }

    interface AdListener {
        fun onAdDismissed()
        fun onAdWatched()
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    fun footerID(): String = getString(R.string.footer_id)

    /**
     * Loads the house-ads config from the data server, keeps the raw JSON under adsKey and the
     * parsed model in memory. A failed load leaves both as they were.
     */
    fun initAds(context: Context) {
        DataRepository.get(context).fetch(DataRepository.dataUrl("ads.json")).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {}

            override fun onResponse(call: Call, response: Response) {
                // The return inside the inline use leaves onResponse before anything is stored,
                // and use still closes the response.
                val json = response.use { if (it.isSuccessful) it.body!!.string() else return }
                // Posting keeps the prefs write and the adsModel assignment on the main thread,
                // where the screens read them.
                Handler(Looper.getMainLooper()).post {
                    AppPrefs.putString(context, AppPrefs.adsKey(), json)
                    adsModel = Gson().fromJson(json, AdsModel::class.java)
                }
            }
        })
    }

    /** The ad gate is on while the stored count is below 3. */
    fun isPremium(): Boolean = AppPrefs.getInt(this, AppPrefs.countKey()) < 3

    /** No full-screen ad network is part of this app, so every ad is reported as watched. */
    fun showAd(listener: AdListener) {
        listener.onAdWatched()
    }
}

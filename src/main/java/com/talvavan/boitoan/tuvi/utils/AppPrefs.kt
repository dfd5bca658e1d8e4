/*
 * Wraps one private SharedPreferences file, "tuvi", with typed getters and setters, and names
 * every key the app stores. A missing key reads as 0, 0L or null. apply updates the in-memory copy
 * at once and writes to disk in the background, so a get right after a put sees the new value.
 */
package com.talvavan.boitoan.tuvi.utils

import android.content.Context
import android.content.SharedPreferences

object AppPrefs {
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("tuvi", Context.MODE_PRIVATE)

    /**
     * With this default of 0, a fresh install's count makes isPremium true.
     */
    fun getInt(context: Context, key: String): Int = prefs(context).getInt(key, 0)

    fun putInt(context: Context, key: String, value: Int) = prefs(context).edit().putInt(key, value).apply()

    fun getLong(context: Context, key: String): Long = prefs(context).getLong(key, 0L)

    fun putLong(context: Context, key: String, value: Long) = prefs(context).edit().putLong(key, value).apply()

    fun getString(context: Context, key: String): String? = prefs(context).getString(key, null)

    fun putString(context: Context, key: String, value: String) = prefs(context).edit().putString(key, value).apply()

    fun dataKey() = "data"
    fun adsKey() = "ads"
    fun firstRunKey() = "first_run"
    fun launchCountKey() = "launch_count"
    fun countKey() = "count"
    fun adCountKey() = "ad_count"
    fun adTimeKey() = "ad_time"
}

/*
 * Stores shown push notifications as one JSON array string in the default shared preferences, and
 * reads them back as objects. save appends one entry built by toJson, and getAll parses the whole
 * array and rebuilds each entry with fromJson, so the two must use the same field names. The push
 * bundle is kept as a nested object that holds only string values.
 */
package io.utk.ui.features.user.model

import android.content.Context
import android.os.Bundle
import android.preference.PreferenceManager

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * One shown push notification, kept for the notification list. The history is a JSON array in
 * the default preferences under "notifications"; the list reloads when that key changes.
 *
 * bundle holds the push data (string values), which a tap hands back to UTKActivity.
 */
class Notification(
    val bundle: Bundle?,
    val source: Int,
    val msgTypeId: Int,
    val status: Int,
    val meName: String,
    val iconUrl: String,
    val title: String,
    val message: String,
    val date: Long
) {
    /** Adds this notification to the stored history. */
    @Throws(JSONException::class)
    fun save(context: Context) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // Read, append and write happen under one class-wide lock, so two saves in this process
        // cannot both read the same array and lose each other's entry.
        synchronized(Notification::class.java) {
            // A missing key reads as an empty array, so the first save starts the history.
            val all = JSONArray(prefs.getString(KEY, "[]"))
            all.put(toJson())
            prefs.edit().putString(KEY, all.toString()).apply()
        }
    }

    private fun toJson(): JSONObject {
        val json = JSONObject()
            .put("source", source)
            .put("msgTypeId", msgTypeId)
            .put("status", status)
            .put("meName", meName)
            .put("iconUrl", iconUrl)
            .put("title", title)
            .put("message", message)
            .put("date", date)
        if (bundle != null) {
            val data = JSONObject()
            // getString gives null for a value that is not a string, and those keys are skipped,
            // so only string extras survive the round trip.
            bundle.keySet().forEach { key -> bundle.getString(key)?.let { data.put(key, it) } }
            json.put("bundle", data)
        }
        return json
    }

    companion object {
        private const val KEY = "notifications"

        /** Every stored notification, oldest first. */
        @JvmStatic
        @Throws(JSONException::class)
        fun getAll(context: Context): ArrayList<Notification> {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val all = JSONArray(prefs.getString(KEY, "[]"))
            val notifications = ArrayList<Notification>(all.length())
            for (i in 0 until all.length()) {
                // fromJson uses getInt, getString and getLong, which throw on a missing field, so
                // one incomplete entry makes the whole call throw.
                notifications.add(fromJson(all.getJSONObject(i)))
            }
            return notifications
        }

        private fun fromJson(json: JSONObject): Notification {
            // An entry saved without a bundle comes back with a null bundle.
            val bundle = json.optJSONObject("bundle")?.let { data ->
                Bundle().apply { data.keys().forEach { key -> putString(key, data.getString(key)) } }
            }
            return Notification(
                bundle,
                json.getInt("source"),
                json.getInt("msgTypeId"),
                json.getInt("status"),
                json.getString("meName"),
                json.getString("iconUrl"),
                json.getString("title"),
                json.getString("message"),
                json.getLong("date")
            )
        }
    }
}

/*
 * Property delegate that backs an Int with a SharedPreferences key, so a delegated var reads and
 * writes through the preferences.
 */
package io.utk.extensions

import android.content.SharedPreferences

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** An Int kept in these preferences under key; 0 until first written. */
fun SharedPreferences.int(key: String, defaultValue: Int = 0): ReadWriteProperty<Any?, Int> =
    object : ReadWriteProperty<Any?, Int> {
        override fun getValue(thisRef: Any?, property: KProperty<*>) = getInt(key, defaultValue)

        // apply() writes to disk in the background, and a read right afterwards already sees the
        // new value from memory.
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: Int) =
            edit().putInt(key, value).apply()
    }

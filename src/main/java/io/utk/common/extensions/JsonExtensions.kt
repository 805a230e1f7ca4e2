/*
 * Shortcuts over org.json arrays and strings.
 */
package io.utk.common.extensions

import org.json.JSONArray
import org.json.JSONObject

fun JSONArray.isEmpty() = length() == 0

/**
 * Throws JSONException when the string is not a JSON object.
 */
fun String.toJSONObject() = JSONObject(this)

/**
 * The array's entries as objects; an entry that is not an object comes back as null, and a null
 * array gives an empty list.
 */
fun JSONArray?.toJSONObjectList() =
    if (this == null) emptyList() else (0 until length()).map { optJSONObject(it) }

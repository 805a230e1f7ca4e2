/*
 * Models a group-conversation recipient built from JSON by parse, with its creation time kept as a
 * Long.
 */
package io.utk.ui.features.messaging

import io.utk.ui.features.messaging.model.Conversation
import io.utk.util.NumberUtils

import org.json.JSONObject

data class Group(val id: Long, val name: String, val avatar: String, val createdAt: Long)
    : Recipient(Conversation.Type.GROUP.type) {
    companion object {
        fun parse(groupJsonObject : JSONObject) : Group{
            val id = groupJsonObject.getLong("id")
            val name = groupJsonObject.getString("name")
            val avatar = groupJsonObject.getString("avatar")
            // created_at arrives as a string, and NumberUtils.getMillisecondsFromTimestamp turns
            // it into the Long stored here. The other keys use strict org.json getters that throw
            // when a key is missing.
            val createdAt = NumberUtils.getMillisecondsFromTimestamp(groupJsonObject.getString("created_at"))
            return Group(id, name, avatar, createdAt)
        }
    }
}

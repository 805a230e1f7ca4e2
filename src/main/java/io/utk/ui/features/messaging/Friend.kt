/*
 * Models a personal-conversation recipient and builds one from a JSON object through parse.
 */
package io.utk.ui.features.messaging

import io.utk.ui.features.messaging.model.Conversation

import org.json.JSONObject

data class Friend(val uid: Long, val name: String, val avatar: String, val rank: Int)
    : Recipient(Conversation.Type.PERSONAL.type) {
    companion object {
        /**
         * Uses the strict org.json getters, so a missing or mistyped uid, name, avatar or rank key
         * throws JSONException.
         */
        fun parse(friendJsonObject : JSONObject) : Friend{
            val uid = friendJsonObject.getLong("uid")
            val name = friendJsonObject.getString("name")
            val avatar = friendJsonObject.getString("avatar")
            val rank = friendJsonObject.getInt("rank")
            return Friend(uid, name, avatar, rank)
        }
    }
}

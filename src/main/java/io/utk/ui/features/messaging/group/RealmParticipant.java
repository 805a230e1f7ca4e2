/*
 * A group member stored with Realm, holding user id, display name and avatar URL, read through
 * getters only.
 */
package io.utk.ui.features.messaging.group;

import io.realm.RealmObject;

/**
 * A group member as stored with a group conversation (RealmConversation.groupParticipants).
 */
public class RealmParticipant extends RealmObject {

    /**
     * A boxed Long, so a stored member can have a null uid. Callers that unbox it must handle
     * null.
     */
    private Long uid;
    private String displayName;
    private String avatarUrl;

    /**
     * Realm creates instances through this constructor.
     */
    public RealmParticipant() {
    }

    public RealmParticipant(Long uid, String displayName, String avatarUrl) {
        this.uid = uid;
        this.displayName = displayName;
        this.avatarUrl = avatarUrl;
    }

    public Long getUid() {
        return uid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    @Override
    public String toString() {
        return "RealmParticipant{uid=" + uid + ", displayName='" + displayName + "', avatarUrl='" + avatarUrl + "'}";
    }
}

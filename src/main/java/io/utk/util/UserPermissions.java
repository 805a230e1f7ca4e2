/*
 * Answers permission questions against the accounts the activity holds in loggedInUsers, by
 * comparing each account's rank with a required level. canSelectText applies the fixed
 * text-selection level to a single user.
 */
package io.utk.util;

import io.utk.ui.activity.UTKActivity;
import io.utk.ui.features.user.model.LoggedInUser;

import java.util.ArrayList;

/**
 * What the accounts signed in on this device may do. A permission level is a rank: 8 moderator,
 * 9 senior moderator, 10 administrator; a user holds every level up to their rank.
 */
public class UserPermissions {

    /**
     * Ranks from this one up may select and copy the texts of content, comments and profiles.
     */
    private static final int SELECT_TEXT = 8;

    /**
     * @return the signed-in users whose rank reaches the level; empty when there are none
     */
    public static ArrayList<LoggedInUser> getUsersWithPermission(UTKActivity activity, int level) {
        ArrayList<LoggedInUser> users = new ArrayList<>();
        if (activity == null || activity.loggedInUsers == null) {
            return users;
        }
        // The loop works on a copy of the list, so later changes to loggedInUsers do not affect
        // the iteration.
        for (LoggedInUser user : new ArrayList<>(activity.loggedInUsers)) {
            // A rank at or above the level qualifies. For example, level 9 includes ranks 9 and 10
            // but not 8.
            if (user.getRank() >= level) {
                users.add(user);
            }
        }
        return users;
    }

    /**
     * @return the signed-in user with that uid, or null when none of the device's accounts is it
     */
    public static LoggedInUser getUserWithUid(UTKActivity activity, long uid) {
        if (activity == null || activity.loggedInUsers == null) {
            return null;
        }
        for (LoggedInUser user : new ArrayList<>(activity.loggedInUsers)) {
            // If the same uid appears twice, the first match is returned.
            if (user.getUid() == uid) {
                return user;
            }
        }
        return null;
    }

    public static boolean canSelectText(LoggedInUser user) {
        // A null user, such as getUserWithUid returns when nothing matches, is never allowed.
        return user != null && user.getRank() >= SELECT_TEXT;
    }
}

/*
 * Runs as a job that scheduleNow creates with a push message's extras, and turns those extras into
 * a user notification that is then recorded. onRunJob converts the persisted extras back into a
 * Bundle and hands them to prepareNotification. That method checks the user's notification
 * preference and the numeric msg_type_id, then picks a title, body, avatar URL, target user and
 * motive code for each message type. Private messages (type 6) are first written to the Realm
 * database by saveChatMessage, and the preview text is built from the returned Message. For a
 * nonzero target uid, doesMatchingAccountExist must find a matching device account before the
 * notification is shown and then saved.
 */
package io.utk.gcm;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;

import hugo.weaving.DebugLog;

import io.realm.Realm;
import io.utk.Constants;
import io.utk.android.R;
import io.utk.gcm.notification.NotificationHelperFactory;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.features.messaging.MessageListUtilities;
import io.utk.ui.features.messaging.model.Conversation;
import io.utk.ui.features.messaging.model.Message;
import io.utk.ui.features.messaging.model.RealmConversationFactory;
import io.utk.ui.features.upload.AddContentTabs;
import io.utk.ui.features.user.model.Notification;
import io.utk.util.API;
import io.utk.util.BundleUtils;
import io.utk.util.LogUtils;
import io.utk.util.NumberUtils;
import io.utk.util.PreferenceUtils;

import org.json.JSONException;

/**
 * A Job run by the job library; GcmJobCreator builds a new instance for the GCM_INTENT_SERVICE
 * tag.
 */
public class GcmIntentService extends Job {

    /**
     * Enqueues a request under the GCM_INTENT_SERVICE tag that carries the given extras and asks
     * to start at once; GcmJobCreator maps that tag back to this class when the job runs.
     */
    public static void scheduleNow(PersistableBundleCompat bundle) {
        new JobRequest.Builder(GcmJobCreator.GCM_INTENT_SERVICE)
                .addExtras(bundle)
                .startNow()
                .build()
                .schedule();
    }

    /**
     * Always returns SUCCESS, even when building or showing the notification threw, so a failure
     * is only logged and the job is not reported as failed or rescheduled.
     */
    @Override
    protected Result onRunJob(Params params) {
        PersistableBundleCompat extras = params.getExtras();

        try {
            // prepareNotification reads values with Bundle.getString, so the job's persistable
            // extras are converted back into a plain Bundle first.
            prepareNotification(BundleUtils.toBundle(extras));
        } catch (Exception e) {
            // Any runtime error from prepareNotification ends here. Examples are a
            // NumberFormatException from a missing id field read without a default, or an index of
            // -1 when a content type or rank parses to 0.
            LogUtils.log(GcmIntentService.class, "Failed to show notification", e);
        }

        return Result.SUCCESS;
    }

    /**
     * Big stuff happening here.
     * This method receives the gcm bundle and uses it to show a notification
     * based on the notification data received by the gcm server.
     *
     * @param bundle the gcm bundle
     */
    @DebugLog
    private void prepareNotification(Bundle bundle) {
        // check if notifications are disabled before taking any action
        if (!PreferenceUtils.getSavedBoolean(getContext(), "show_notifications", true)) {
            // The preference defaults to true, so a missing setting still lets notifications
            // through; only a saved false stops here.
            return;
        }

        // without a valid message type id there is nothing to show
        if (!bundle.containsKey("msg_type_id") || !NumberUtils.isInteger(bundle.getString("msg_type_id", ""))) {
            // A missing or non-integer msg_type_id is logged with its raw value, and processing
            // ends before anything is shown or saved.
            String msg_type_id = bundle.getString("msg_type_id", "");
            LogUtils.log(GcmIntentService.class, "GCM messages doesn't contain a valid message type id ("+msg_type_id+")");
            return;
        }

        // The tap intent opens UTKActivity with FLAG_ACTIVITY_SINGLE_TOP, so an instance already
        // on top receives it instead of a new one being created; it carries every gcm extra
        // unchanged.
        Intent notificationIntent = new Intent(getContext(), UTKActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.putExtras(bundle);

        // These are the values a case keeps when it sets nothing: empty strings, timestamp 0, and
        // uid 0, which skips the account check below.
        String picUrl = "";

        String userName = "";
        long uid = 0;

        String title = "";
        String body = "";
        long timestamp = 0;

        // add the message details to either the title or the body
        // "motive" corresponds to the event or action that triggered a notification
        int motive = 0;
        // Parses the id validated above; each case below fills the fields for one message type,
        // and those values feed both showNotification and the saved Notification.
        int msgTypeId = Integer.parseInt(bundle.getString("msg_type_id", "0"));

        switch (msgTypeId) {
            // new follower notification
            case 2:
                // other followed us
                if (bundle.getString("followed_by_id", "other_id").equals(bundle.getString("me_id", "id"))) {
                    // Reached when the follower and the followed user have the same id; the
                    // different defaults ("other_id" and "id") keep two missing ids from counting
                    // as a match.
                    return;
                }

                // The avatar is the follower's, put into the API.URL_USER_AVATAR format; a missing
                // follower id parses from "0" to 0.
                picUrl = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_USER_AVATAR, Long.parseLong(bundle.getString("followed_by_id", "0")));

                userName = bundle.getString("me_name", "");
                // me_id is read without a default, so a missing value makes Long.parseLong throw
                // and the whole notification is dropped in onRunJob's catch.
                uid = Long.parseLong(bundle.getString("me_id"));

                title = getContext().getString(R.string.notification_follow_title, bundle.getString("followed_by_name", ""));
                body = getContext().getString(R.string.notification_follow_body);
                timestamp = System.currentTimeMillis();
                // Motive codes are 242 to 248, 250, 260 and 300 depending on type (0 for type 20),
                // and they go unchanged to showNotification.
                motive = 242;
            break;

            // new like notification
            case 3:
                // other liked us
                if (bundle.getString("liked_who_id", "id").equals(bundle.getString("liker_id", "other_id"))) {
                    // Reached when the liker liked their own content, so no notification is shown
                    // for it.
                    return;
                }

                int likedContentType = Integer.parseInt(bundle.getString("liked_what_type", "0"));
                // Content types are 1-based: type 1 reads CONTENT_TITLES[0], while a missing type
                // parses to 0, gives index -1 and throws.
                String likedContentString = AddContentTabs.CONTENT_TITLES[likedContentType-1];

                picUrl = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_USER_AVATAR, Long.parseLong(bundle.getString("liker_id", "0")));

                userName = bundle.getString("liked_who_name", "");
                // The target uid is the owner of the liked content; that uid is the one checked
                // against accounts on the device.
                uid = Long.parseLong(bundle.getString("liked_who_id"));

                title = getContext().getString(R.string.notification_like_title, bundle.getString("liker_name", ""), likedContentString);
                body = getContext().getString(R.string.notification_like_body, likedContentString);
                timestamp = System.currentTimeMillis();
                motive = 243;
            break;

            // new comment notification
            case 4:
                // other commented on our content
                if (bundle.getString("commented_whose_id", "id").equals(bundle.getString("commenter_id", "other_id"))) {
                    // Reached when the commenter commented on their own content.
                    return;
                }

                int commentedContentType = Integer.parseInt(bundle.getString("commented_what_type", "0"));
                // This uses the same 1-based content-type lookup as for likes, so type 0 also
                // throws here.
                String commentedContentString = AddContentTabs.CONTENT_TITLES[commentedContentType-1];

                picUrl = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_USER_AVATAR, Long.parseLong(bundle.getString("commenter_id", "0")));

                userName = bundle.getString("commented_whose_name", "");
                uid = Long.parseLong(bundle.getString("commented_whose_id"));

                title = getContext().getString(R.string.notification_comment_title, bundle.getString("commenter_name", ""), commentedContentString);
                // The body quotes the comment text itself, while the title names the commenter and
                // the content kind.
                body = getContext().getString(R.string.notification_comment_body, bundle.getString("comment_msg", ""));
                timestamp = System.currentTimeMillis();
                motive = 244;
            break;

            // new comment replying notification
            case 5:
                // other replied on our comment
                if (bundle.getString("commented_parent_author_id", "id").equals(bundle.getString("commenter_id", "other_id"))) {
                    // Reached when someone replied to their own comment.
                    return;
                }

                picUrl = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_USER_AVATAR, Long.parseLong(bundle.getString("commenter_id", "0")));

                userName = bundle.getString("commented_parent_author_name", "");
                // The reply notifies the author of the parent comment, so that author's id decides
                // the account check.
                uid = Long.parseLong(bundle.getString("commented_parent_author_id"));

                motive = 245;
                title = getContext().getString(R.string.notification_comment_reply_title, bundle.getString("commenter_name", ""));
                body = getContext().getString(R.string.notification_comment_reply_body, bundle.getString("comment_msg", ""));
                timestamp = System.currentTimeMillis();
            break;

            // new private message
            case 6:
                // The message is stored before the notification text is built, and the body
                // preview is derived from the returned Message object.
                Message message = saveChatMessage(bundle);

                picUrl = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_USER_AVATAR, Long.parseLong(bundle.getString("messaging_sender_id", "0")));

                userName = bundle.getString("messaging_receiver_name", "");
                // The target is the message receiver, and the avatar above is the sender's.
                uid = Long.parseLong(bundle.getString("messaging_receiver_id"));

                motive = 246;
                title = getContext().getString(R.string.notification_new_message_title, bundle.getString("messaging_sender_name", ""));
                body = getContext().getString(R.string.notification_new_message_body, MessageListUtilities.getPreviewText(message, getContext()));
                timestamp = System.currentTimeMillis();
            break;

            // new rank
            case 10:
                int rank = Integer.parseInt(bundle.getString("rank_new_rank", "0"));
                // Ranks are 1-based into the ranks_names array: rank 3 reads element 2, while a
                // missing rank parses to 0 and throws.
                String rankTitle = getContext().getResources().getStringArray(R.array.ranks_names)[rank-1];

                // The avatar is the ranked user's own, because rank_new_who_id feeds both the
                // picture and the uid.
                picUrl = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_USER_AVATAR, Long.parseLong(bundle.getString("rank_new_who_id", "0")));

                userName = bundle.getString("rank_new_who_name", "");
                uid = Long.parseLong(bundle.getString("rank_new_who_id"));

                motive = 250;
                title = getContext().getString(R.string.notification_new_rank_title);
                body = getContext().getString(R.string.notification_new_rank_body, rankTitle);
                timestamp = System.currentTimeMillis();
            break;

            // new achievement
            case 30:
                String achievementUserName = bundle.getString("achievement_user_name", "");
                String achievementName = bundle.getString("achievement_name", "");

                // Unlike the other cases the default here is "", so a missing achievement_user_id
                // makes Long.parseLong throw at this line.
                picUrl = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_USER_AVATAR, Long.parseLong(bundle.getString("achievement_user_id", "")));

                userName = achievementUserName;
                uid = Long.parseLong(bundle.getString("achievement_user_id"));
                motive = 300;

                title = getContext().getString(R.string.notification_achievement_title);
                body = getContext().getString(R.string.notification_achievement_body, achievementName);

                timestamp = System.currentTimeMillis();
            break;

            // new diamonds
            case 7:
                String diamondsReceiverName = bundle.getString("diamonds_receiver_name", "");
                // The amount stays a string and is inserted into the title as received.
                String diamondsAmount = bundle.getString("diamonds_amount", "");

                // The avatar and uid both come from the receiver, while the sender only appears by
                // name in the body.
                picUrl = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_USER_AVATAR, Long.parseLong(bundle.getString("diamonds_receiver_id", "0")));

                userName = diamondsReceiverName;
                uid = Long.parseLong(bundle.getString("diamonds_receiver_id"));

                motive = 247;
                title = getContext().getString(R.string.notification_diamonds_receive_title, diamondsAmount);
                body = getContext().getString(R.string.notification_diamonds_receive_body, bundle.getString("diamonds_sender_name", ""));
                timestamp = System.currentTimeMillis();
                break;

            // new content deleted notification
            case 8:
                int deletedContentType = Integer.parseInt(bundle.getString("deleted_what_type", "0"));
                String deletedContentString = AddContentTabs.CONTENT_TITLES[deletedContentType-1];

                // No avatar is set for deletions, so picUrl stays empty in both the notification
                // and the saved record.
                userName = bundle.getString("deleted_whose_name", "");
                uid = Long.parseLong(bundle.getString("deleted_whose_id"));

                motive = 248;
                title = getContext().getString(R.string.notification_content_deleted_title, deletedContentString);
                body = getContext().getString(R.string.notification_content_deleted_body, bundle.getString("delete_reason", ""));
                timestamp = System.currentTimeMillis();
            break;

            // new upload notification via follow
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
                // Types 21 to 27 share one branch, and upload_type rather than msg_type_id picks
                // the content label.
                int uploadContentType = Integer.parseInt(bundle.getString("upload_type", "0"));
                long uploadId = Long.parseLong(bundle.getString("upload_id", "0"));
                // A blog (7, msg type 27) has no upload tab, so no entry in CONTENT_TITLES.
                String uploadContentString = uploadContentType == 7 ? getContext().getString(R.string.notification_new_upload_blog)
                        : AddContentTabs.CONTENT_TITLES[uploadContentType-1];
                // The uploader name and content label form the title; the upload's own name
                // becomes the body.
                String uploadTitle = bundle.getString("upload_name", "");

                String uploaderName = bundle.getString("uploader_name", "");
                picUrl = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_USER_AVATAR, Long.parseLong(bundle.getString("uploader_id", "0")));

                // uid stays 0 in this branch, so upload notifications skip the account check and
                // are shown whichever accounts exist on the device.
                motive = 260;
                title = getContext().getString(R.string.notification_new_upload_title, uploaderName, uploadContentString);
                body = getContext().getString(R.string.notification_new_upload_body, uploadTitle);

                timestamp = System.currentTimeMillis();
            break;

            // app update available
            case 20:
                // No fields are set here, so execution continues with empty texts, motive 0 and
                // uid 0, reaching showNotification and the save without an account check.
                LogUtils.log(GcmIntentService.class, "Update available gcm received!");
            break;

            // unknown message type
            default:
                // Unknown types return before anything is shown or saved.
                LogUtils.log(GcmIntentService.class, "Not showing notification because msg id is not implemented");
                return;
        }

        // skip notifications meant for a user that is not logged in on this device
        if (uid != 0 && !doesMatchingAccountExist(uid)) {
            // A nonzero uid must equal the USER_ID of some io.utk.account account on the device.
            // For example, a like for uid 42 is dropped when only uid 7 is signed in.
            return;
        }

        // The type id and motive go along with the texts, and the saved record below reuses the
        // same title, body, user name and picture.
        NotificationHelperFactory.create(getContext()).showNotification(msgTypeId, title, body, userName, picUrl, notificationIntent, motive);

        // Saving runs after showNotification returns, so a JSONException while building or saving
        // the record is logged and the notification already shown stays in place.
        try {
            // notification was successfully shown so we save it to the database
            new Notification(bundle, 1, msgTypeId, 0, userName, picUrl, title, body, timestamp).save(getContext());
        } catch (JSONException e) {
            // unless something went wrong in which case we should log this for debugging later
            LogUtils.log(GcmIntentService.class, "Failed to save gcm notification", e);
        }
    }

    /**
     * Saves a private message and its conversation to the realm database
     *
     * @param bundle the gcm message data bundle received by the gcm server
     * @return the message
     */
    private Message saveChatMessage(Bundle bundle) {
        // The numeric fields are read without defaults, so a missing or non-numeric id throws here
        // before anything is written, and the exception propagates out of prepareNotification.
        final Message message = new Message(Conversation.Type.PERSONAL.getType(),
                Long.parseLong(bundle.getString("messaging_message_id")),
                Long.parseLong(bundle.getString("messaging_sender_id")),
                bundle.getString("messaging_sender_name"),
                Long.parseLong(bundle.getString("messaging_receiver_id")),
                bundle.getString("messaging_receiver_name"),
                bundle.getString("messaging_message_text_full"),
                Integer.parseInt(bundle.getString("messaging_message_status")),
                NumberUtils.getMillisecondsFromTimestamp(bundle.getString("messaging_message_time")));

        // Declared outside the try so that finally can close whatever instance was opened.
        Realm realm = null;

        try {
            // get realm instance
            Realm.init(getContext());
            // Realm.init with this context runs before getDefaultInstance, which needs Realm
            // initialized first.
            realm = Realm.getDefaultInstance();

            // executeTransaction commits both writes together, or rolls both back if execute
            // throws. copyToRealmOrUpdate replaces a stored object that has the same primary key
            // instead of adding a second copy.
            realm.executeTransaction(new Realm.Transaction() {
                /**
                 * Add the new message to the database
                 * and add it to the conversation, or create a new conversation and add it to that one
                 */
                @Override
                public void execute(Realm realm) {
                    // add chat message to realm database
                    realm.copyToRealmOrUpdate(message);

                    // add it to the conversation, or create a new conversation and add it to that one
                    realm.copyToRealmOrUpdate(RealmConversationFactory.createPersonalConversation(message.realmGet$receiverUid(), message.getSenderUid(), message.getSenderName(), String.format(Constants.STRING_FORMAT_LOCALE, API.URL_USER_AVATAR, message.getSenderUid()), message));
                }
            });
        } catch (Throwable e) {
            // unless something went wrong in which case we should log this for debugging later
            LogUtils.log(GcmIntentService.class, "Failed to add message to realm database", e);
        } finally {
            // Any Throwable from init or the transaction is logged and swallowed; the instance is
            // closed only if getDefaultInstance returned one.
            if (realm != null) {
                realm.close();
            }
        }

        // Returned whether or not the Realm write succeeded, so the notification body can still be
        // built from it.
        return message;
    }

    /**
     * Checks if a account exists for a given uid
     *
     * @param uid the uid to look for
     * @return true if a account for the uid exists, else false
     */
    @SuppressLint("MissingPermission")
    private boolean doesMatchingAccountExist(long uid) {
        // Looks through io.utk.account accounts for one whose USER_ID user data parses to uid, and
        // returns true at the first match.
        AccountManager accountManager = AccountManager.get(getContext());
        Account[] accounts = accountManager.getAccountsByType("io.utk.account");
        // With no such accounts the loop is skipped, and false is returned after logging.
        if (accounts.length == 0) {
            LogUtils.log(GcmIntentService.class, "Skipping notification because no user is logged in.");
        } else{
            for (Account account : accounts) {
                String userIdString =  accountManager.getUserData(account, "USER_ID");
                // Accounts with a missing or non-numeric USER_ID are passed over instead of
                // causing a parse error; for example, "42" matches uid 42.
                if (userIdString != null && NumberUtils.isLong(userIdString) && Long.parseLong(userIdString) == uid) {
                    return true;
                }
            }
        }

        // Reached both when no accounts exist and when none of them matched.
        LogUtils.logv(GcmIntentService.class, "No matching logged in user for uid "+uid+" found.");
        return false;
    }
}

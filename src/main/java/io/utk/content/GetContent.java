/*
 * Fetches users, single content items and content lists from the remote API with Ion, parses the
 * JSON replies into User and Content model objects, and reports each outcome to one shared
 * GetContentListener. Callers set the listener through setLoadListener before starting a request,
 * because every callback reads the contentListener field when the reply arrives and drops the
 * result if it is null. Each request callback follows the same steps: an exception, an empty body
 * or an HTML page counts as an error; otherwise a body with success 1 and code 200 is parsed, code
 * 404 is reported as empty, and any other code is passed on as an error. Most request methods also
 * time the request and send the elapsed time to Google Analytics through sendTimingEvent, labelled
 * Success, Empty or Error.
 */
package io.utk.content;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import hugo.weaving.DebugLog;

import io.utk.Constants;
import io.utk.UTKApplication;
import io.utk.android.R;
import io.utk.content.model.Blog;
import io.utk.content.model.Content;
import io.utk.content.model.Map;
import io.utk.content.model.Mod;
import io.utk.content.model.Seed;
import io.utk.content.model.Server;
import io.utk.content.model.Skin;
import io.utk.content.model.TexturePack;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.features.contentlist.model.interaction.Interaction;
import io.utk.ui.features.contentlist.model.interaction.LikedByFriendInteraction;
import io.utk.ui.features.contentlist.model.interaction.UploadInteraction;
import io.utk.ui.features.user.model.User;
import io.utk.util.API;
import io.utk.util.Helper;
import io.utk.util.LocaleUtils;
import io.utk.util.NumberUtils;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for loading and getting content from the API.
 */
public class GetContent {
    /**
     * Receiver of every result, empty signal and error produced by this instance. It is read when
     * each reply arrives, not when the request starts, so replacing it while a request is pending
     * sends that reply to the new listener, and setting it to null makes the callbacks return
     * without reporting anything.
     */
    private GetContentListener contentListener;

    /**
     * Builds the three preview image URLs for a skin by filling API.URL_GET_SKIN_PREVIEW with the
     * skin id and an index from 1 to 3. For id 42 the list holds the pattern formatted with (42,
     * 1), (42, 2) and (42, 3), in that order. Nothing is requested from the network here; the URLs
     * come from the id alone.
     */
    private static List<String> getSkinPreviewUrls(long id) {
        List<String> list = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            // Formatting uses Constants.STRING_FORMAT_LOCALE rather than the device default, so
            // that the digits placed in the URL do not depend on the user's locale settings.
            list.add(String.format(Constants.STRING_FORMAT_LOCALE, API.URL_GET_SKIN_PREVIEW, id, i));
        }
        return list;
    }

    /**
     * Turns the optional "interaction" object of a listed map into an UploadInteraction or a
     * LikedByFriendInteraction. A null object, a missing "type" field or an unknown type value
     * gives null, so the caller has to accept a Content whose interaction is absent.
     */
    private static Interaction parseInteraction(JSONObject interactionJO) {
        if (interactionJO == null) {
            return null;
        }
        // optInt returns 0 when "type" is missing or cannot be read as a number, and 0 matches no
        // case, so such objects fall through to the default branch and yield null.
        int interactionType = interactionJO.optInt("type");
        switch (interactionType) {
            case 1: // upload
                // Upload interactions read the uploader fields; the "time" string is converted to
                // milliseconds by NumberUtils in the same way as the content timestamps elsewhere
                // in this class.
                return new UploadInteraction(
                        interactionJO.optLong("uploaderUid"),
                        interactionJO.optString("uploaderName"),
                        NumberUtils.getMillisecondsFromTimestamp(interactionJO.optString("time")));
            case 2: // liked by a friend
                // Liked-by-friend interactions carry the liker's id and name instead of the
                // uploader's, with the same "time" field converted the same way.
                return new LikedByFriendInteraction(
                        interactionJO.optLong("likerUid"),
                        interactionJO.optString("likerName"),
                        NumberUtils.getMillisecondsFromTimestamp(interactionJO.optString("time")));
            default:
                return null;
        }
    }

    /**
     * Builds only the first element of the first array found, checked in the order maps, mods,
     * seeds, servers, skins, texturepacks, blogs. Other arrays in the response are ignored. Returns null
     * when none of these arrays is present.
     */
    private static Content getContent(JSONObject contentJO) {
        // The presence of each array is checked in a fixed order, so a reply that holds both
        // "maps" and "mods" is built as a Map and the mods are never read. The array is looked up
        // a second time inside each branch to take its first element.
        if (contentJO.optJSONArray("maps") != null) {
            JSONObject mapJO = contentJO.optJSONArray("maps").optJSONObject(0);
            // The last argument is the interaction, which is always null for a single item; only
            // the list parser below reads "interaction". Every missing field falls back to the opt
            // defaults: 0 for numbers, an empty string for text and false for "liked".
            return new Map(mapJO.optLong("id"),
                    mapJO.optString("name"),
                    mapJO.optString("creator"),
                    mapJO.optLong("creator_uid"),
                    mapJO.optInt("creator_rank"),
                    mapJO.optString("description"),
                    mapJO.optString("video_id"),
                    mapJO.optString("version"),
                    mapJO.optInt("progress"),
                    mapJO.optLong("views"),
                    mapJO.optInt("downloads"),
                    mapJO.optInt("rating"), mapJO.optInt("featured"), mapJO.optInt("status"),
                    mapJO.optBoolean("liked", false),
                    NumberUtils.getMillisecondsFromTimestamp(mapJO.optString("created_at")),
                    NumberUtils.getMillisecondsFromTimestamp(mapJO.optString("updated_at")),
                    Helper.jsonArrayToArrayList(mapJO.optJSONArray("tags")),
                    Helper.jsonArrayToArrayList(mapJO.optJSONArray("screenshots")), null);
        } else if (contentJO.optJSONArray("mods") != null) {
            JSONObject modJO = contentJO.optJSONArray("mods").optJSONObject(0);
            // Mod adds "target_version" and "format" to the shared fields. The shared fields are
            // id, name, creator, creator id and rank, description, video id, counters, flags,
            // timestamps, tags and screenshots.
            return new Mod(modJO.optLong("id"),
                    modJO.optString("name"),
                    modJO.optString("creator"),
                    modJO.optLong("creator_uid"),
                    modJO.optInt("creator_rank"),
                    modJO.optString("description"),
                    modJO.optString("video_id"),
                    modJO.optString("version"),
                    modJO.optString("target_version"),
                    modJO.optInt("format"),
                    modJO.optInt("progress"),
                    modJO.optLong("views"),
                    modJO.optInt("downloads"),
                    modJO.optInt("rating"), modJO.optInt("featured"), modJO.optInt("status"),
                    modJO.optBoolean("liked", false),
                    NumberUtils.getMillisecondsFromTimestamp(modJO.optString("created_at")),
                    NumberUtils.getMillisecondsFromTimestamp(modJO.optString("updated_at")),
                    Helper.jsonArrayToArrayList(modJO.optJSONArray("tags")),
                    Helper.jsonArrayToArrayList(modJO.optJSONArray("screenshots")));
        } else if (contentJO.optJSONArray("seeds") != null) {
            JSONObject seedJO = contentJO.optJSONArray("seeds").optJSONObject(0);
            // Seed replaces the version fields with the "seed" string and has no progress value.
            return new Seed(seedJO.optLong("id"),
                    seedJO.optString("name"),
                    seedJO.optString("creator"),
                    seedJO.optLong("creator_uid"),
                    seedJO.optInt("creator_rank"),
                    seedJO.optString("description"),
                    seedJO.optString("video_id"),
                    seedJO.optString("seed"),
                    seedJO.optLong("views"),
                    seedJO.optInt("downloads"),
                    seedJO.optInt("rating"), seedJO.optInt("featured"), seedJO.optInt("status"),
                    seedJO.optBoolean("liked", false),
                    NumberUtils.getMillisecondsFromTimestamp(seedJO.optString("created_at")),
                    NumberUtils.getMillisecondsFromTimestamp(seedJO.optString("updated_at")),
                    Helper.jsonArrayToArrayList(seedJO.optJSONArray("tags")),
                    Helper.jsonArrayToArrayList(seedJO.optJSONArray("screenshots")));
        } else if (contentJO.optJSONArray("servers") != null) {
            JSONObject serverJO = contentJO.optJSONArray("servers").optJSONObject(0);
            // Server takes banner, country, ip and port, plus a status that
            // Server.getStatusFromJSON reads from the whole server object. This is separate from
            // the numeric "status" field passed further down.
            return new Server(serverJO.optLong("id"),
                    serverJO.optString("name"),
                    serverJO.optString("creator"),
                    serverJO.optLong("creator_uid"),
                    serverJO.optInt("creator_rank"),
                    serverJO.optString("description"),
                    serverJO.optString("video_id"),
                    serverJO.optString("banner"),
                    serverJO.optString("country"),
                    serverJO.optString("ip"),
                    serverJO.optInt("port"),
                    Server.getStatusFromJSON(serverJO),
                    serverJO.optLong("views"),
                    serverJO.optInt("downloads"),
                    serverJO.optInt("rating"), serverJO.optInt("featured"),
                    serverJO.optInt("status"), serverJO.optBoolean("liked", false),
                    NumberUtils.getMillisecondsFromTimestamp(serverJO.optString("created_at")),
                    NumberUtils.getMillisecondsFromTimestamp(serverJO.optString("updated_at")),
                    Helper.jsonArrayToArrayList(serverJO.optJSONArray("tags")),
                    Helper.jsonArrayToArrayList(serverJO.optJSONArray("screenshots")));
        } else if (contentJO.optJSONArray("skins") != null) {
            JSONObject skinJO = contentJO.optJSONArray("skins").optJSONObject(0);
            // Preview URLs are generated from the skin id by getSkinPreviewUrls rather than read
            // from the reply, so they exist even when the reply lists no screenshots.
            return new Skin(skinJO.optLong("id"),
                    skinJO.optString("name"),
                    skinJO.optString("creator"),
                    skinJO.optLong("creator_uid"),
                    skinJO.optInt("creator_rank"),
                    skinJO.optString("description"),
                    skinJO.optString("video_id"),
                    skinJO.optString("version"),
                    skinJO.optInt("template"),
                    skinJO.optInt("progress"),
                    getSkinPreviewUrls(skinJO.optLong("id")),
                    skinJO.optLong("views"),
                    skinJO.optInt("downloads"),
                    skinJO.optInt("rating"), skinJO.optInt("featured"), skinJO.optInt("status"),
                    skinJO.optBoolean("liked", false),
                    NumberUtils.getMillisecondsFromTimestamp(skinJO.optString("created_at")),
                    NumberUtils.getMillisecondsFromTimestamp(skinJO.optString("updated_at")),
                    Helper.jsonArrayToArrayList(skinJO.optJSONArray("tags")),
                    Helper.jsonArrayToArrayList(skinJO.optJSONArray("screenshots")));
        } else if (contentJO.optJSONArray("texturepacks") != null) {
            JSONObject texturePackJO = contentJO.optJSONArray("texturepacks").optJSONObject(0);
            // TexturePack puts "resolution" before "version", which is a different argument order
            // from Mod, although both also take "target_version".
            return new TexturePack(texturePackJO.optLong("id"),
                    texturePackJO.optString("name"),
                    texturePackJO.optString("creator"),
                    texturePackJO.optLong("creator_uid"),
                    texturePackJO.optInt("creator_rank"),
                    texturePackJO.optString("description"),
                    texturePackJO.optString("video_id"),
                    texturePackJO.optInt("resolution"),
                    texturePackJO.optString("version"),
                    texturePackJO.optString("target_version"),
                    texturePackJO.optInt("progress"),
                    texturePackJO.optLong("views"),
                    texturePackJO.optInt("downloads"),
                    texturePackJO.optInt("rating"), texturePackJO.optInt("featured"),
                    texturePackJO.optInt("status"),
                    texturePackJO.optBoolean("liked", false),
                    NumberUtils.getMillisecondsFromTimestamp(texturePackJO.optString("created_at")),
                    NumberUtils.getMillisecondsFromTimestamp(texturePackJO.optString("updated_at")),
                    Helper.jsonArrayToArrayList(texturePackJO.optJSONArray("tags")),
                    Helper.jsonArrayToArrayList(texturePackJO.optJSONArray("screenshots")));
        } else if (contentJO.optJSONArray("blogs") != null) {
            JSONObject blogJO = contentJO.optJSONArray("blogs").optJSONObject(0);
            // Blog uses a shorter constructor. It adds "creator_avatar" and a "comments" count,
            // reads "views" as an int rather than a long, and turns "featured" into a boolean that
            // is true only when the value is exactly 1. The remaining numeric arguments are fixed
            // at 0 and two references are passed as null.
            return new Blog(blogJO.optLong("id"), blogJO.optString("name"), blogJO.optString("description"),
                    blogJO.optLong("creator_uid"), blogJO.optInt("rating"), blogJO.optString("creator"),
                    blogJO.optString("creator_avatar"),
                    NumberUtils.getMillisecondsFromTimestamp(blogJO.optString("created_at")), blogJO.optInt("comments"), 0,
                    blogJO.optInt("views"), blogJO.optInt("featured") == 1, 0, 0, null,
                    Helper.jsonArrayToArrayList(blogJO.optJSONArray("tags")), null);
        } else {
            // Reached when the reply holds none of the seven arrays. The caller then passes this
            // null to loadFinished as the loaded content.
            return null;
        }
    }

    /**
     * Collects every entry of the "maps", "mods", "seeds", "servers", "skins" and "texturepacks"
     * arrays into one list, grouped by type in that order rather than mixed in any server-side
     * order. A "blogs" array is not read here, and a reply with none of these arrays gives an
     * empty list rather than null.
     */
    private static List<Content> getContentList(JSONObject contentJO) {
        List<Content> contentList = new ArrayList<>();
        // Each array is optional. A missing key or a value that is not an array makes optJSONArray
        // return null, and that type is skipped.
        JSONArray mapsJA = contentJO.optJSONArray("maps");
        if (mapsJA != null) {
            for (int i = 0; i < mapsJA.length(); i++) {
                JSONObject mapJO = mapsJA.optJSONObject(i);
                // Maps are the only listed type whose entries carry a parsed interaction, taken
                // from each entry's own "interaction" object.
                contentList.add(new Map(mapJO.optLong("id"),
                        mapJO.optString("name"),
                        mapJO.optString("creator"),
                        mapJO.optLong("creator_uid"),
                        mapJO.optInt("creator_rank"), mapJO.optString("description"),
                        mapJO.optString("video_id"),
                        mapJO.optString("version"),
                        mapJO.optInt("progress"),
                        mapJO.optLong("views"),
                        mapJO.optInt("downloads"),
                        mapJO.optInt("rating"), mapJO.optInt("featured"), mapJO.optInt("status"),
                        mapJO.optBoolean("liked", false),
                        NumberUtils.getMillisecondsFromTimestamp(mapJO.optString("created_at")),
                        NumberUtils.getMillisecondsFromTimestamp(mapJO.optString("updated_at")),
                        Helper.jsonArrayToArrayList(mapJO.optJSONArray("tags")),
                        Helper.jsonArrayToArrayList(mapJO.optJSONArray("screenshots")),
                        parseInteraction(mapJO.optJSONObject("interaction"))));
            }
        }
        JSONArray modsJA = contentJO.optJSONArray("mods");
        if (modsJA != null) {
            for (int i = 0; i < modsJA.length(); i++) {
                JSONObject modJO = modsJA.optJSONObject(i);
                // The mod fields are the same as in getContent, but there is no interaction
                // argument.
                contentList.add(new Mod(modJO.optLong("id"),
                        modJO.optString("name"),
                        modJO.optString("creator"),
                        modJO.optLong("creator_uid"), modJO.optInt("creator_rank"),
                        modJO.optString("description"),
                        modJO.optString("video_id"),
                        modJO.optString("version"),
                        modJO.optString("target_version"),
                        modJO.optInt("format"),
                        modJO.optInt("progress"),
                        modJO.optLong("views"),
                        modJO.optInt("downloads"),
                        modJO.optInt("rating"), modJO.optInt("featured"), modJO.optInt("status"),
                        modJO.optBoolean("liked", false),
                        NumberUtils.getMillisecondsFromTimestamp(modJO.optString("created_at")),
                        NumberUtils.getMillisecondsFromTimestamp(modJO.optString("updated_at")),
                        Helper.jsonArrayToArrayList(modJO.optJSONArray("tags")),
                        Helper.jsonArrayToArrayList(modJO.optJSONArray("screenshots"))));
            }
        }
        JSONArray seedsJA = contentJO.optJSONArray("seeds");
        if (seedsJA != null) {
            for (int i = 0; i < seedsJA.length(); i++) {
                JSONObject seedJO = seedsJA.optJSONObject(i);
                // Seed entries that are not JSON objects, such as null or a number inside the
                // array, are skipped instead of being passed to the constructor.
                if (seedJO != null) {
                    contentList.add(new Seed(seedJO.optLong("id"),
                            seedJO.optString("name"),
                            seedJO.optString("creator"), seedJO.optLong("creator_uid"),
                            seedJO.optInt("creator_rank"), seedJO.optString("description"),
                            seedJO.optString("video_id"),
                            seedJO.optString("seed"),
                            seedJO.optLong("views"),
                            seedJO.optInt("downloads"),
                            seedJO.optInt("rating"), seedJO.optInt("featured"),
                            seedJO.optInt("status"), seedJO.optBoolean("liked", false),
                            NumberUtils.getMillisecondsFromTimestamp(seedJO.optString("created_at")),
                            NumberUtils.getMillisecondsFromTimestamp(seedJO.optString("updated_at")),
                            Helper.jsonArrayToArrayList(seedJO.optJSONArray("tags")),
                            Helper.jsonArrayToArrayList(seedJO.optJSONArray("screenshots"))));
                }
            }
        }
        JSONArray serversJA = contentJO.optJSONArray("servers");
        if (serversJA != null) {
            for (int i = 0; i < serversJA.length(); i++) {
                JSONObject serverJO = serversJA.optJSONObject(i);
                // The server fields are the same as in the single-item parser, including the
                // status that Server.getStatusFromJSON derives from the whole object.
                contentList.add(new Server(serverJO.optLong("id"),
                        serverJO.optString("name"), serverJO.optString("creator"),
                        serverJO.optLong("creator_uid"),
                        serverJO.optInt("creator_rank"), serverJO.optString("description"),
                        serverJO.optString("video_id"),
                        serverJO.optString("banner"),
                        serverJO.optString("country"),
                        serverJO.optString("ip"),
                        serverJO.optInt("port"),
                        Server.getStatusFromJSON(serverJO),
                        serverJO.optLong("views"),
                        serverJO.optInt("downloads"), serverJO.optInt("rating"),
                        serverJO.optInt("featured"), serverJO.optInt("status"),
                        serverJO.optBoolean("liked", false),
                        NumberUtils.getMillisecondsFromTimestamp(serverJO.optString("created_at")),
                        NumberUtils.getMillisecondsFromTimestamp(serverJO.optString("updated_at")),
                        Helper.jsonArrayToArrayList(serverJO.optJSONArray("tags")),
                        Helper.jsonArrayToArrayList(serverJO.optJSONArray("screenshots"))));
            }
        }
        JSONArray skinsJA = contentJO.optJSONArray("skins");
        if (skinsJA != null) {
            for (int i = 0; i < skinsJA.length(); i++) {
                JSONObject skinJO = skinsJA.optJSONObject(i);
                // As with single skins, the preview list is built from the id of each entry.
                contentList.add(new Skin(skinJO.optLong("id"), skinJO.optString("name"),
                        skinJO.optString("creator"),
                        skinJO.optLong("creator_uid"), skinJO.optInt("creator_rank"),
                        skinJO.optString("description"),
                        skinJO.optString("video_id"),
                        skinJO.optString("version"),
                        skinJO.optInt("template"),
                        skinJO.optInt("progress"),
                        getSkinPreviewUrls(skinJO.optLong("id")),
                        skinJO.optLong("views"), skinJO.optInt("downloads"),
                        skinJO.optInt("rating"),
                        skinJO.optInt("featured"), skinJO.optInt("status"),
                        skinJO.optBoolean("liked", false),
                        NumberUtils.getMillisecondsFromTimestamp(skinJO.optString("created_at")),
                        NumberUtils.getMillisecondsFromTimestamp(skinJO.optString("updated_at")),
                        Helper.jsonArrayToArrayList(skinJO.optJSONArray("tags")),
                        Helper.jsonArrayToArrayList(skinJO.optJSONArray("screenshots"))));
            }
        }
        JSONArray texturePacksJA = contentJO.optJSONArray("texturepacks");
        if (texturePacksJA != null) {
            for (int i = 0; i < texturePacksJA.length(); i++) {
                JSONObject texturePackJO = texturePacksJA.optJSONObject(i);
                // Texture pack entries are read in the same argument order as in getContent, with
                // resolution ahead of version.
                contentList.add(new TexturePack(texturePackJO.optLong("id"),
                        texturePackJO.optString("name"), texturePackJO.optString("creator"),
                        texturePackJO.optLong("creator_uid"), texturePackJO.optInt("creator_rank"),
                        texturePackJO.optString("description"),
                        texturePackJO.optString("video_id"),
                        texturePackJO.optInt("resolution"), texturePackJO.optString("version"),
                        texturePackJO.optString("target_version"),
                        texturePackJO.optInt("progress"),
                        texturePackJO.optLong("views"),
                        texturePackJO.optInt("downloads"),
                        texturePackJO.optInt("rating"), texturePackJO.optInt("featured"),
                        texturePackJO.optInt("status"), texturePackJO.optBoolean("liked", false),
                        NumberUtils.getMillisecondsFromTimestamp(texturePackJO.optString("created_at")),
                        NumberUtils.getMillisecondsFromTimestamp(texturePackJO.optString("updated_at")),
                        Helper.jsonArrayToArrayList(texturePackJO.optJSONArray("tags")),
                        Helper.jsonArrayToArrayList(texturePackJO.optJSONArray("screenshots"))));
            }
        }
        // The list is always a new ArrayList, even when no array was present, so callers can tell
        // "parsed but nothing inside" apart from the null that getContent can return.
        return contentList;
    }

    /**
     * Loads the profile of userId as seen by the signed-in user myId and hands a User to
     * loadFinished. The call needs a non-zero myId and a non-null token. Otherwise no request is
     * made and the listener gets error code 432 at once.
     */
    @DebugLog
    public void getUser(final Context context, final long userId, final long myId,
                        final String token) {
        // The start time is taken before the request is built, so the reported duration covers the
        // whole request up to the callback, not only the network transfer.
        final long mStartTime = System.currentTimeMillis(); //for analytics

        if (myId != 0 && token != null) {
            // The boolean passed to API.getUrl is true when another user's profile is requested
            // and false for one's own, so the two cases can resolve to different URLs. The user id
            // then fills the format pattern.
            final String url = String.format(Constants.STRING_FORMAT_LOCALE,
                    API.getUrl(API.URL_GET_USER_INFO, userId != myId), userId);
            // Identity goes along as multipart parameters "me" and "token" instead of in the URL,
            // which keeps the token out of the URL string that is later reported to analytics.
            Ion.with(context).load(url)
                    .setMultipartParameter("me", Long.toString(myId))
                    .setMultipartParameter("token", token)
                    .asString()
                    .setCallback(new FutureCallback<String>() {
                        @Override
                        @DebugLog
                        public void onCompleted(Exception e, String result) {
                            // Checked first, before any parsing, so an instance whose listener has
                            // been cleared does no further work and sends no timing event.
                            if (contentListener == null) {
                                return;
                            }
                            // A body that starts with an HTML doctype is treated as a server or
                            // proxy error page rather than JSON, and is handled in the else branch
                            // below.
                            if (e == null && !TextUtils.isEmpty(result) && !result.startsWith("<!DOCTYPE html>")) {
                                try {
                                    JSONObject resultJO = new JSONObject(result);
                                    // getInt throws JSONException when "success" or "code" is
                                    // missing or not numeric. Because "success" is read first, a
                                    // body without it goes to the catch block before the 404 check
                                    // is reached.
                                    if (resultJO.getInt("success") == 1 && resultJO.getInt("code") == 200) {
                                        // Only the first element of the "user" array is used. An
                                        // empty or missing array throws JSONException, which the
                                        // catch below reports as error code 0.
                                        JSONObject userJO = resultJO.getJSONArray("user").getJSONObject(0);
                                        User user = new User(userJO.optLong("uid"), userJO.optString("displayName"),
                                                userJO.optString("avatarUrl"), userJO.optString("bannerUrl"),
                                                userJO.optString("bio"), userJO.optString("email"),
                                                userJO.optInt("diamonds"), userJO.optInt("followers"),
                                                userJO.optInt("totalLikes"), userJO.optInt("rank"),
                                                NumberUtils.getMillisecondsFromTimestamp(userJO.optString("created_at")),
                                                NumberUtils.getMillisecondsFromTimestamp(userJO.optString("last_seen")),
                                                userJO.optBoolean("follows"), userJO.optBoolean("isFollowed"),
                                                userJO.optBoolean("isMe"));
                                        // The first argument of loadFinished is null on every
                                        // success path in this class; the loaded object is the
                                        // second argument.
                                        contentListener.loadFinished(null, user);
                                        // Success and empty both return right after sending their
                                        // timing event, so only the error paths fall through to
                                        // the "Error" event at the end of the callback.
                                        sendTimingEvent(context, "Load User", System.currentTimeMillis() - mStartTime, url, "Success");
                                        return;
                                    } else if (resultJO.getInt("code") == 404) {
                                        // A 404 code in the JSON body is shown to the listener as
                                        // "no data" instead of as an error.
                                        contentListener.empty();
                                        sendTimingEvent(context, "Load User", System.currentTimeMillis() - mStartTime, url, "Empty");
                                        return;
                                    } else {
                                        // Any other code is passed on together with the server's
                                        // "message". If "message" is missing, getString throws and
                                        // the catch reports a JSON error instead. There is no
                                        // return here, so the flow continues to the "Error" timing
                                        // event.
                                        contentListener.error(null, resultJO.getInt("code"), resultJO.getString("message"));
                                    }
                                } catch (JSONException jsonException) {
                                    // Parse failures use code 0 and the parser's message, which
                                    // separates them from server-reported codes.
                                    contentListener.error(jsonException, 0, jsonException.getLocalizedMessage());
                                }
                            } else {
                                if (!TextUtils.isEmpty(result) && result.startsWith("<!DOCTYPE html>")) {
                                    // HTML replies are reported with code 928, and the page is
                                    // also passed to Helper.showErrorPage together with the URL.
                                    contentListener.error(null, 928, "They are trying to show you a HTML Site.");
                                    Helper.showErrorPage(context, url, result);
                                } else {
                                    // Network failures, and the case of no exception but an empty
                                    // body, also use code 0. The message falls back to a fixed
                                    // text when there is no exception or its localized message is
                                    // empty.
                                    contentListener.error(e, 0, (e != null) ?
                                            (!TextUtils.isEmpty(e.getLocalizedMessage()) ? e.getLocalizedMessage() : "No exception Message.") :
                                            "No exception Message.");
                                }
                            }
                            // Sent for every path that did not return early: server error codes,
                            // JSON failures, HTML pages and network errors.
                            sendTimingEvent(context, "Load User", System.currentTimeMillis() - mStartTime, url, "Error");
                        }
                    });
        } else {
            // Reached when myId is 0 or token is null. No timing event is sent for this case.
            contentListener.error(new RuntimeException("Not logged-in"), 432, "Not logged-in.");
        }
    }

    /**
     * Loads one item by its numeric content type and id, and hands the result of getContent to the
     * listener. The context has to be a UTKActivity, because its utkApplication supplies
     * API_STATUS; any other Context fails the cast before a request is made.
     */
    @DebugLog
    public void getSingleContent(final Context context, final int contentType, final long contentId,
                                 final long myId, final String token) {
        final long mStartTime = System.currentTimeMillis(); //for analytics
        // An API_STATUS of 2 or more makes springPath true. This flag is passed to API.getUrl and
        // also decides below whether identity parameters are sent.
        boolean springPath = ((UTKActivity) context).utkApplication.API_STATUS >= 2;

        String url;
        // Content types map as follows: 1 map, 2 mod, 3 seed, 4 server, 5 skin, 6 texture pack, 7
        // blog. Each fills its endpoint pattern with the content id before API.getUrl adjusts it.
        // For example, type 3 with id 17 formats API.URL_SEED_GET with 17.
        switch (contentType) {
            case 1:
                url = API.getUrl(String.format(Constants.STRING_FORMAT_LOCALE, API.URL_MAP_GET, contentId), springPath);
                break;
            case 2:
                url = API.getUrl(String.format(Constants.STRING_FORMAT_LOCALE, API.URL_MOD_GET, contentId), springPath);
                break;
            case 3:
                url = API.getUrl(String.format(Constants.STRING_FORMAT_LOCALE, API.URL_SEED_GET, contentId), springPath);
                break;
            case 4:
                url = API.getUrl(String.format(Constants.STRING_FORMAT_LOCALE, API.URL_SERVER_GET, contentId), springPath);
                break;
            case 5:
                url = API.getUrl(String.format(Constants.STRING_FORMAT_LOCALE, API.URL_SKIN_GET, contentId), springPath);
                break;
            case 6:
                url = API.getUrl(String.format(Constants.STRING_FORMAT_LOCALE, API.URL_TEXTUREPACK_GET, contentId), springPath);
                break;
            case 7:
                url = API.getUrl(String.format(Constants.STRING_FORMAT_LOCALE, API.URL_BLOG_GET, contentId), springPath);
                break;
            default:
                // A content type outside 1 to 7 leaves the URL null, and that null is still handed
                // to Ion below.
                url = null;
                break;
        }
        // The builder is held in a variable so that the two branches below can finish the same
        // request differently.
        Builders.Any.B b = Ion.with(context).load(url);
        // Caching is turned off so that counters and the "liked" flag in the reply reflect the
        // current server state rather than an earlier response.
        b.noCache();
        // A plain request without identity is made when springPath holds or when there is no
        // signed-in user (myId 0 or an empty token). Only the older path with a signed-in user
        // sends "me" and "token", which lets the server fill user-specific fields such as "liked".
        if(springPath || (myId == 0 || TextUtils.isEmpty(token))) {
            b.asString()
                    .setCallback(new FutureCallback<String>() {
                        @Override
                        @DebugLog
                        public void onCompleted(Exception e, String result) {
                            if (contentListener == null) {
                                return;
                            }
                            if (e == null && !TextUtils.isEmpty(result) && !result.startsWith("<!DOCTYPE html>")) {
                                try {
                                    JSONObject resultJO = new JSONObject(result);
                                    if (resultJO.getInt("success") == 1 && resultJO.getInt("code") == 200) {
                                        // getContent returns null when the reply holds none of the
                                        // seven known arrays. That null is passed to loadFinished
                                        // as a success.
                                        Content content = getContent(resultJO);
                                        contentListener.loadFinished(null, content);
                                        sendTimingEvent(context, "Load Single Content", System.currentTimeMillis() - mStartTime, url, "Success");
                                        return;
                                    } else if (resultJO.getInt("code") == 404) {
                                        contentListener.empty();
                                        sendTimingEvent(context, "Load Single Content", System.currentTimeMillis() - mStartTime, url, "Empty");
                                        return;
                                    } else {
                                        contentListener.error(null, resultJO.getInt("code"), resultJO.getString("message"));
                                    }
                                } catch (JSONException jsonException) {
                                    contentListener.error(jsonException, 0, jsonException.getLocalizedMessage());
                                }
                            } else {
                                if (!TextUtils.isEmpty(result) && result.startsWith("<!DOCTYPE html>")) {
                                    contentListener.error(null, 928, "They are trying to show you a HTML Site.");
                                    Helper.showErrorPage(context, url, result);
                                } else {
                                    contentListener.error(e, 0, (e != null) ?
                                            (!TextUtils.isEmpty(e.getLocalizedMessage()) ? e.getLocalizedMessage() : "No exception Message.") :
                                            "No exception Message.");
                                }
                            }
                            sendTimingEvent(context, "Load Single Content", System.currentTimeMillis() - mStartTime, url, "Error");
                        }
                    });
        }else{
            // Reached only when myId is non-zero and the token is non-empty, so the token check
            // inside this chain always picks the token itself.
            b.setMultipartParameter("me", Long.toString(myId))
                    .setMultipartParameter("token", TextUtils.isEmpty(token) ? "" : token)
                    .asString()
                    .setCallback(new FutureCallback<String>() {
                        @Override
                        @DebugLog
                        public void onCompleted(Exception e, String result) {
                            if (contentListener == null) {
                                return;
                            }
                            if (e == null && !TextUtils.isEmpty(result) && !result.startsWith("<!DOCTYPE html>")) {
                                try {
                                    JSONObject resultJO = new JSONObject(result);
                                    if (resultJO.getInt("success") == 1 && resultJO.getInt("code") == 200) {
                                        // Apart from the multipart identity, this callback handles
                                        // replies exactly as the first branch does, including the
                                        // 404, HTML and timing rules.
                                        Content content = getContent(resultJO);
                                        contentListener.loadFinished(null, content);
                                        sendTimingEvent(context, "Load Single Content", System.currentTimeMillis() - mStartTime, url, "Success");
                                        return;
                                    } else if (resultJO.getInt("code") == 404) {
                                        contentListener.empty();
                                        sendTimingEvent(context, "Load Single Content", System.currentTimeMillis() - mStartTime, url, "Empty");
                                        return;
                                    } else {
                                        contentListener.error(null, resultJO.getInt("code"), resultJO.getString("message"));
                                    }
                                } catch (JSONException jsonException) {
                                    contentListener.error(jsonException, 0, jsonException.getLocalizedMessage());
                                }
                            } else {
                                if (!TextUtils.isEmpty(result) && result.startsWith("<!DOCTYPE html>")) {
                                    contentListener.error(null, 928, "They are trying to show you a HTML Site.");
                                    Helper.showErrorPage(context, url, result);
                                } else {
                                    contentListener.error(e, 0, (e != null) ?
                                            (!TextUtils.isEmpty(e.getLocalizedMessage()) ? e.getLocalizedMessage() : "No exception Message.") :
                                            "No exception Message.");
                                }
                            }
                            sendTimingEvent(context, "Load Single Content", System.currentTimeMillis() - mStartTime, url, "Error");
                        }
                    });
        }
    }

    /**
     * Loads a feed page for userId. Content type 1 switches from the feed endpoint to the
     * interactions endpoint, and both are formatted with the content type, user id and page, in
     * that order.
     */
    public void getContentListFeed(Context context, long userId, int contentType, int page) {
        String url = API.URL_GET_FEED;
        if (contentType == 1) {
            url = API.URL_GET_INTERACTIONS;
        }
        // This goes through getContentList(Context, String), which applies API.getUrl and the
        // timing and error handling shared by all list requests.
        getContentList(context, String.format(Constants.STRING_FORMAT_LOCALE, url, contentType, userId, page));
    }

    /**
     * Lists the content uploaded by userId. The two API.getUrl flag pairs choose the endpoint
     * variant for one's own profile (false, true) and for another user's profile (true, false).
     * The result is then formatted with the user id, content type and page.
     */
    public void getContentListUser(final Context context, final long userId, final int contentType, final int page,
                                   final long myID) {
        String url;
        if (userId == myID) {
            url = API.getUrl(API.URL_GET_USER_CONTENT, false, true);
        } else {
            url = API.getUrl(API.URL_GET_USER_CONTENT, true, false);
        }
        getContentList(context, String.format(Constants.STRING_FORMAT_LOCALE, url, userId, contentType, page));
    }

    public void getContentList(final Context context, final int contentType,
                               final int sortMode, final int limit, final int offset) {
        // sort modes: 1001 featured, 1002 top of new, 1003 top, 1004 trending
        String url;
        // Content types 1 to 6 are supported here. Blogs (7) and any other value take the default
        // branch, which reports an error and sends no request.
        switch (contentType) {
            case 1:
                switch (sortMode) {
                    case 1001:
                        // The featured, top, top-of-new and trending endpoints take only the
                        // limit, so the offset is ignored for these sort modes and they cannot be
                        // paged by offset.
                        url = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_MAPS_GET_FEATURED, limit);
                        break;
                    case 1002:
                        // For maps, seeds and skins, top-of-new and trending use localized
                        // endpoints. These put the user's language id in front of the limit, so
                        // their patterns expect two values instead of one.
                        url = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_MAPS_GET_TOP_NEW_LOCALIZED, LocaleUtils.getUserLanguage().getId(), limit);
                        break;
                    case 1003:
                        url = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_MAPS_GET_TOP, limit);
                        break;
                    case 1004:
                        url = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_MAPS_GET_TRENDING_LOCALIZED, LocaleUtils.getUserLanguage().getId(), limit);
                        break;
                    default:
                        // Any sortMode other than 1001 to 1004 is passed to the server as an
                        // ordering value together with limit and offset, so this is the only
                        // branch where the offset has an effect.
                        url = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_MAPS_GET_LIST, sortMode, limit, offset);
                        break;
                }
                break;
            case 2:
                switch (sortMode) {
                    case 1001:
                        url = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_MODS_GET_FEATURED, limit);
                        break;
                    case 1002:
                        url = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_MODS_GET_TOP_NEW, limit);
                        break;
                    case 1003:
                        url = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_MODS_GET_TOP, limit);
                        break;
                    case 1004:
                        url = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_MODS_GET_TRENDING, limit);
                        break;
                    default:
                        url = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_MODS_GET_LIST, sortMode, limit, offset);
                        break;
                }
                break;
            case 3:
                switch (sortMode) {
                    case 1001:
                        url = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_SEEDS_GET_FEATURED, limit);
                        break;
                    case 1002:
                        url = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_SEEDS_GET_TOP_NEW_LOCALIZED, LocaleUtils.getUserLanguage().getId(), limit);
                        break;
                    case 1003:
                        url = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_SEEDS_GET_TOP, limit);
                        break;
                    case 1004:
                        url = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_SEEDS_GET_TRENDING_LOCALIZED, LocaleUtils.getUserLanguage().getId(), limit);
                        break;
                    default:
                        url = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_SEEDS_GET_LIST, sortMode, limit, offset);
                        break;
                }
                break;
            case 4:
                switch (sortMode) {
                    case 1001:
                        url = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_SERVERS_GET_FEATURED, limit);
                        break;
                    case 1002:
                        url = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_SERVERS_GET_TOP_NEW, limit);
                        break;
                    case 1003:
                        url = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_SERVERS_GET_TOP, limit);
                        break;
                    case 1004:
                        url = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_SERVERS_GET_TRENDING, limit);
                        break;
                    default:
                        url = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_SERVERS_GET_LIST, sortMode, limit, offset);
                        break;
                }
                break;
            case 5:
                switch (sortMode) {
                    case 1001:
                        url = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_SKINS_GET_FEATURED, limit);
                        break;
                    case 1002:
                        url = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_SKINS_GET_TOP_NEW_LOCALIZED, LocaleUtils.getUserLanguage().getId(), limit);
                        break;
                    case 1003:
                        url = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_SKINS_GET_TOP, limit);
                        break;
                    case 1004:
                        url = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_SKINS_GET_TRENDING_LOCALIZED, LocaleUtils.getUserLanguage().getId(), limit);
                        break;
                    default:
                        url = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_SKINS_GET_LIST, sortMode, limit, offset);
                        break;
                }
                break;
            case 6:
                switch (sortMode) {
                    case 1001:
                        url = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_TEXTUREPACKS_GET_FEATURED, limit);
                        break;
                    case 1002:
                        url = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_TEXTUREPACKS_GET_TOP_NEW, limit);
                        break;
                    case 1003:
                        url = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_TEXTUREPACKS_GET_TOP, limit);
                        break;
                    case 1004:
                        url = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_TEXTUREPACKS_GET_TRENDING, limit);
                        break;
                    default:
                        url = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_TEXTUREPACKS_GET_LIST, sortMode, limit, offset);
                        break;
                }
                break;
            default:
                // Error code 6551 carries a MalformedURLException that lists all four arguments.
                // It is reported without a null check on the listener and before any request
                // exists, so no timing event follows.
                contentListener.error(new MalformedURLException("No url could be built for parameters: " + contentType + ";"
                        + sortMode + ";" + limit + ";" + offset), 6551, "That's an error that should never happened, but still happened to you. Please report this.");
                return;
        }
        // The URL built here is still a relative pattern result; the overload below applies
        // API.getUrl to it.
        getContentList(context, url);
    }

    /**
     * Requests a list URL and hands the parsed list to the listener. Like getSingleContent, it
     * casts the context to UTKActivity to read API_STATUS, but it gives Ion the application
     * context, so the request is not tied to the activity.
     */
    public void getContentList(final Context context, String url) {
        // The URL as passed in, before API.getUrl changes it, is what the timing events report.
        final String finalUrl = url;
        final long mStartTime = System.currentTimeMillis(); //for analytics
        // Here the API.getUrl flag is set once API_STATUS reaches 1, a lower threshold than the 2
        // used by getSingleContent.
        Ion.with(context.getApplicationContext()).load(API.getUrl(url, ((UTKActivity) context).utkApplication.API_STATUS >= 1))
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    @DebugLog
                    public void onCompleted(Exception e, String result) {
                        // When the listener is null the callback returns before parsing, and no
                        // timing event is sent.
                        if (contentListener == null) {
                            return;
                        }
                        if (e == null && !TextUtils.isEmpty(result) && !result.startsWith("<!DOCTYPE html>")) {
                            try {
                                JSONObject resultJO = new JSONObject(result);
                                if (resultJO.getInt("success") == 1 && resultJO.getInt("code") == 200) {
                                    // The lists sit under the "content" object, not at the top
                                    // level as in the single-item reply. A missing "content"
                                    // object throws and is handled as a JSON error.
                                    List<Content> contentList = getContentList(resultJO.getJSONObject("content"));
                                    contentListener.loadFinished(null, contentList);
                                    sendTimingEvent(context, "Load Content List", System.currentTimeMillis() - mStartTime, finalUrl, "Success");
                                    return;
                                } else if (resultJO.getInt("code") == 404) {
                                    contentListener.empty();
                                    sendTimingEvent(context, "Load Content List", System.currentTimeMillis() - mStartTime, finalUrl, "Empty");
                                    return;
                                } else {
                                    contentListener.error(null, resultJO.getInt("code"), resultJO.getString("message"));
                                }
                            } catch (JSONException jsonException) {
                                // Unlike the other parsers, this error message adds the raw server
                                // response after the exception text, which can make a list error
                                // message long.
                                contentListener.error(jsonException, 0, jsonException.getLocalizedMessage() + " Server Response: " + result);
                            }
                        } else {
                            if (!TextUtils.isEmpty(result) && result.startsWith("<!DOCTYPE html>")) {
                                contentListener.error(null, 928, "They are trying to show you a HTML Site.");
                                Helper.showErrorPage(context, finalUrl, result);
                            } else {
                                contentListener.error(e, 0, (e != null) ?
                                        (!TextUtils.isEmpty(e.getLocalizedMessage()) ? e.getLocalizedMessage() : "No exception Message.") :
                                        "No exception Message.");
                            }
                        }
                        // Only the error paths reach this line, because the success and 404
                        // branches return after sending their own events.
                        sendTimingEvent(context, "Load Content List", System.currentTimeMillis() - mStartTime, finalUrl, "Error");
                    }
                });
    }

    /**
     * Searches one content type for searchQuery starting at offset, in the user's language, and
     * parses the reply with the same list parser. Unlike the other list methods, it does not go
     * through API.getUrl and sends no timing events.
     */
    @DebugLog
    public void getContentListBySearch(final Context context, final int contentType, final String searchQuery, final int offset) {
        // Uri.encode percent-encodes the query, so spaces, ampersands and non-ASCII text can be
        // placed in the URL without breaking its parameters. The fill order is content type,
        // encoded query, offset, then language id.
        final String url = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_CONTENT_SEARCH, contentType, Uri.encode(searchQuery), offset, LocaleUtils.getUserLanguage().getId());
        Ion.with(context).load(url)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    @DebugLog
                    public void onCompleted(Exception e, String result) {
                        if (contentListener == null) {
                            return;
                        }
                        // Replies are classified as in the other callbacks. Because no timing
                        // event is sent, the 404 and success branches have no need to return
                        // early.
                        if (e == null && !TextUtils.isEmpty(result) && !result.startsWith("<!DOCTYPE html>")) {
                            try {
                                JSONObject resultJO = new JSONObject(result);
                                if (resultJO.getInt("success") == 1 && resultJO.getInt("code") == 200) {
                                    // The results come from the "content" object in the same
                                    // grouped order as other lists, so mixed-type matches are not
                                    // ordered by relevance across types.
                                    List<Content> contentList = getContentList(resultJO.getJSONObject("content"));
                                    contentListener.loadFinished(null, contentList);
                                } else if (resultJO.getInt("code") == 404) {
                                    contentListener.empty();
                                } else {
                                    contentListener.error(null, resultJO.getInt("code"), resultJO.getString("message"));
                                }
                            } catch (JSONException jsonException) {
                                contentListener.error(jsonException, 0, jsonException.getLocalizedMessage());
                            }
                        } else {
                            if (!TextUtils.isEmpty(result) && result.startsWith("<!DOCTYPE html>")) {
                                contentListener.error(null, 928, "They are trying to show you a HTML Site.");
                                Helper.showErrorPage(context, url, result);
                            } else {
                                contentListener.error(e, 0, (e != null) ?
                                        (!TextUtils.isEmpty(e.getLocalizedMessage()) ? e.getLocalizedMessage() : "No exception Message.") :
                                        "No exception Message.");
                            }
                        }
                    }
                });
    }

    /**
     * Returns this so that a caller can chain the listener setup and a request in one expression.
     * Passing null silences every later callback, including ones already in flight.
     */
    public GetContent setLoadListener(GetContentListener contentListener) {
        this.contentListener = contentListener;
        return this;
    }

    /**
     * Sends one Google Analytics timing hit, using the category as the request kind, the elapsed
     * milliseconds as the value, the URL as the variable and the outcome as the label.
     */
    @DebugLog
    private void sendTimingEvent(final Context context, final String category, final long time, String url, final String label) {
        // Uses the application's shared tracker when the application context is a UTKApplication.
        // Otherwise it creates a new tracker from the global_tracker XML configuration on each
        // call.
        final Tracker tracker = context.getApplicationContext() instanceof UTKApplication ?
                ((UTKApplication) context.getApplicationContext()).getTracker() :
                GoogleAnalytics.getInstance(context).newTracker(R.xml.global_tracker); // Get tracker.
        // strip the API host and the user id from the reported url
        if (url != null && url.startsWith(Constants.PROTOCOL + "api.contenthub.example")) {
            // Removes the API host prefix and every "me=" followed by digits, so the user id is
            // not sent to analytics. For example, "api.contenthub.example/list?me=15&page=2" with
            // the protocol in front becomes "/list?&page=2". replaceFirst treats the prefix as a
            // regular expression, and the check above ensures the prefix is present first.
            url = url.replaceFirst("(" + Constants.PROTOCOL + "api.contenthub.example)", "").replaceAll("(me=)([0-9]+)", "");
        }
        // The value is the elapsed time in milliseconds computed by the caller. This method does
        // not read the clock itself, so the start time is the one the caller captured.
        HitBuilders.TimingBuilder sendCatTimespanAction = new HitBuilders.TimingBuilder()
                .setCategory(category)
                .setValue(time)
                .setVariable(url)
                .setLabel(label);
        // The hit is built and handed to the tracker on each call; there is no batching or
        // deduplication in this class.
        tracker.send(sendCatTimespanAction.build());
    }
}

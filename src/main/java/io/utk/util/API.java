/*
 * Holds the endpoint addresses the app talks to, as string constants built by prefixing PROTOCOL
 * to a host and path, and a helper that rewrites such an address before use. Most constants are
 * String.format templates with positional placeholders, so callers fill in values first and may
 * then pass the result through getUrl. getUrl lower-cases the address and, depending on two flags,
 * removes every "nocache/" segment, inserts one after the "contenthub.example" host, or leaves the
 * path alone. No state is kept between calls; everything is static and final apart from the method
 * parameters.
 */
package io.utk.util;

import static io.utk.Constants.PROTOCOL;

/**
 * Every constant is fixed at class load; placeholders of the form %1$d take an integer argument
 * and %1$s take any object rendered as text, so passing a String where %d is expected makes
 * String.format throw IllegalFormatConversionException.
 */
public class API {
	/**
	 * Account endpoints that already carry the "nocache/" segment; getUrl with appendNocache set
	 * strips it, otherwise they pass through as written.
	 */
	public static final String URL_USER_HEARTBEAT = PROTOCOL + "api.contenthub.example/nocache/user/heartbeat";
	public static final String URL_USER_LOGIN = PROTOCOL + "api.contenthub.example/nocache/user/login";
	public static final String URL_USER_REGISTER = PROTOCOL + "api.contenthub.example/nocache/user/register";
	public static final String URL_USER_RESET_PASSWORD = PROTOCOL + "api.contenthub.example/nocache/user/password/reset";

	/**
	 * Profile update endpoints have no placeholder and no "nocache/" segment, so only getUrl with
	 * appendNocache false and nocacheInUrl true changes their path.
	 */
	public static final String URL_USER_UPDATE_NAME = PROTOCOL + "api.contenthub.example/user/update/name";
	public static final String URL_USER_UPDATE_AVATAR = PROTOCOL + "api.contenthub.example/user/update/avatar";
	public static final String URL_USER_UPDATE_BANNER = PROTOCOL + "api.contenthub.example/user/update/banner";
	public static final String URL_USER_UPDATE_BIO = PROTOCOL + "api.contenthub.example/user/update/bio";
	public static final String URL_USER_UPDATE_EMAIL = PROTOCOL + "api.contenthub.example/user/update/email";
	public static final String URL_USER_UPDATE_PASSWORD = PROTOCOL + "api.contenthub.example/user/update/password";
	/**
	 * Each of these takes one integer at position 1, for example String.format(URL_USER_SUSPEND,
	 * 42) yields a path ending in "user/42/suspend".
	 */
	public static final String URL_USER_GET_RANK = PROTOCOL + "api.contenthub.example/user/%1$d/rank/get";
	public static final String URL_USER_SET_RANK = PROTOCOL + "api.contenthub.example/user/%1$d/rank/set";
	public static final String URL_USER_SUSPEND = PROTOCOL + "api.contenthub.example/user/%1$d/suspend";
	public static final String URL_USER_BAN_DEVICE = PROTOCOL + "api.contenthub.example/user/%1$d/banDeviceId";

	/**
	 * These point at the "assethub" host, so the host rewrite in getUrl never applies to them, and
	 * lower-casing leaves them otherwise unchanged.
	 */
	public static final String URL_USER_AVATAR = PROTOCOL + "s.assethub.example/user/%1$d/avatar";
	public static final String URL_USER_BANNER = PROTOCOL + "s.assethub.example/user/%1$d/banner";
	public static final String URL_USER_RANK_BADGE = PROTOCOL + "s.assethub.example/user/ranks/%1$d/badge";
	/**
	 * The search text fills %1$s as given; nothing here escapes it, and getUrl would lower-case it
	 * if applied after formatting.
	 */
	public static final String URL_USER_SEARCH = PROTOCOL + "api.contenthub.example/user/search/%1$s";

	/**
	 * Messaging endpoints carry no placeholders, so they can be used without String.format.
	 */
	public static final String URL_USER_MESSAGING_CONVERSATIONS = PROTOCOL + "api.contenthub.example/user/messaging/conversations/v2";
	public static final String URL_USER_MESSAGING_CONVERSATIONS_NEW = PROTOCOL + "api.contenthub.example/user/messaging/conversations/new";
	public static final String URL_USER_MESSAGING_GET = PROTOCOL + "api.contenthub.example/user/messaging/get";
	public static final String URL_USER_MESSAGING_ADD = PROTOCOL + "api.contenthub.example/user/messaging/add";

	public static final String URL_MESSAGING_GROUP_GET = PROTOCOL + "api.contenthub.example/user/messaging/group/get";
	public static final String URL_MESSAGING_GROUP_NEW = PROTOCOL + "api.contenthub.example/user/messaging/conversations/group/new";
	public static final String URL_MESSAGING_GROUP_INFO = PROTOCOL + "api.contenthub.example/user/messaging/conversations/group/info";
	public static final String URL_MESSAGING_GROUP_UPDATE_NAME = PROTOCOL + "api.contenthub.example/user/messaging/conversations/group/update/name";
	public static final String URL_MESSAGING_GROUP_UPDATE_AVATAR = PROTOCOL + "api.contenthub.example/user/messaging/conversations/group/update/avatar";
	public static final String URL_MESSAGING_GROUP_SET_ADMIN = PROTOCOL + "api.contenthub.example/user/messaging/conversations/group/update/admin";
	public static final String URL_MESSAGING_GROUP_PARTICIPANTS_ADD = PROTOCOL + "api.contenthub.example/user/messaging/conversations/group/participants/add";
	public static final String URL_MESSAGING_GROUP_PARTICIPANTS_REMOVE = PROTOCOL + "api.contenthub.example/user/messaging/conversations/group/participants/remove";

	public static final String URL_MODERATION_GET_LOG = PROTOCOL + "api.contenthub.example/content/moderation/log";
	public static final String URL_MODERATION_GET_REPORTED = PROTOCOL + "api.contenthub.example/content/moderation/reports";

	/**
	 * These two take a text argument rather than an integer and point at an external host, not the
	 * content or asset hosts.
	 */
	public static final String URL_GET_PLAYER_SKIN = PROTOCOL + "crafatar.com/skins/%1$s";
	public static final String URL_GET_PLAYER_HEAD = PROTOCOL + "crafatar.com/avatars/%1$s";
	public static final String URL_GET_TEMPLATE_TEXTUREPACK = PROTOCOL + "s.assethub.example/texturepacks/download/template/%1$d";
	public static final String URL_GET_SKIN_PREVIEW = PROTOCOL + "s.assethub.example/skins/%1$d/preview/%2$d.png";
	public static final String URL_GET_SKIN_PREVIEW_ALL = PROTOCOL + "s.assethub.example/skins/%1$d/preview/all.png";

	/**
	 * Feed and interaction templates need three integers in order; all three are required, or
	 * String.format throws MissingFormatArgumentException.
	 */
	public static final String URL_GET_FEED = PROTOCOL + "api.contenthub.example/nocache/%1$d/%2$d/feed/%3$d";
	public static final String URL_GET_INTERACTIONS = PROTOCOL + "api.contenthub.example/nocache/%1$d/%2$d/interactions/%3$d";

	public static final String URL_BLOCK = PROTOCOL + "api.contenthub.example/user/%1$d/block";
	public static final String URL_FOLLOW = PROTOCOL + "api.contenthub.example/user/%1$d/follow";
	public static final String URL_GET_USER_REWARDS = PROTOCOL + "api.contenthub.example/user/%1$d/diamonds/rewards";
	public static final String URL_GET_USER_REWARDS_AVAILABLE = PROTOCOL + "api.contenthub.example/user/%1$d/diamonds/rewards/available";
	public static final String URL_SEND_DIAMONDS = PROTOCOL + "api.contenthub.example/user/%1$d/diamonds/send";
	/**
	 * The guest variant drops the user number, so its single placeholder is the one after
	 * "language=".
	 */
	public static final String URL_GET_USER_RECENTS = PROTOCOL + "api.contenthub.example/user/%1$d/recent/language=%2$d";
	public static final String URL_GET_USER_RECENTS_GUEST = PROTOCOL + "api.contenthub.example/user/recent/language=%1$d";
	public static final String URL_GET_USER_INFO = PROTOCOL + "api.contenthub.example/user/%1$d/info";
	public static final String URL_GET_USER_FOLLOWINGS = PROTOCOL + "api.contenthub.example/user/%1$d/followings/%2$d";
	public static final String URL_GET_USER_FOLLOWERS = PROTOCOL + "api.contenthub.example/user/%1$d/followers/%2$d";
	/**
	 * Three integers fill the user, the content segment and the page, in that order.
	 */
	public static final String URL_GET_USER_CONTENT = PROTOCOL + "api.contenthub.example/user/%1$d/content/%2$d/page=%3$d";
	public static final String URL_GET_USER_RECOMMENDATIONS = PROTOCOL + "api.contenthub.example/user/%1$d/recommendations";

	/**
	 * This download address sits on the "dl.assethub" host but still contains "nocache/", so
	 * getUrl can strip that segment even though it never inserts one here.
	 */
	public static final String URL_CONTENT_DOWNLOAD = PROTOCOL + "dl.assethub.example/nocache/%1$d/%2$d/download/version=%3$d";

	/**
	 * Every template in this block starts with two integer placeholders ahead of the path; the
	 * ones with a third take it after "comments/" or "likers/".
	 */
	public static final String URL_CONTENT_DELETE = PROTOCOL + "api.contenthub.example/%1$d/%2$d/delete";
	public static final String URL_CONTENT_REPORT = PROTOCOL + "api.contenthub.example/%1$d/%2$d/report";

	public static final String URL_CONTENT_LIKE = PROTOCOL + "api.contenthub.example/%1$d/%2$d/like";
	public static final String URL_CONTENT_LIKERS = PROTOCOL + "api.contenthub.example/%1$d/%2$d/likers/%3$d";

	public static final String URL_CONTENT_VERSIONS = PROTOCOL + "api.contenthub.example/%1$d/%2$d/versions";
	public static final String URL_CONTENT_RECOMMENDATIONS = PROTOCOL + "api.contenthub.example/%1$d/%2$d/recommendations";
	public static final String URL_CONTENT_COMMENTS = PROTOCOL + "api.contenthub.example/%1$d/%2$d/comments/%3$d";
	public static final String URL_CONTENT_COMMENT_CREATE = PROTOCOL + "api.contenthub.example/%1$d/%2$d/comments/create";
	public static final String URL_CONTENT_COMMENT_REPORT = PROTOCOL + "api.contenthub.example/%1$d/%2$d/comments/%3$d/report";
	public static final String URL_CONTENT_COMMENT_DELETE = PROTOCOL + "api.contenthub.example/%1$d/%2$d/comments/%3$d/delete";
	public static final String URL_CONTENT_SET_VISIBILITY = PROTOCOL + "api.contenthub.example/%1$d/%2$d/update/visibility";
	public static final String URL_CONTENT_UPDATE_NAME = PROTOCOL + "api.contenthub.example/%1$d/%2$d/update/name";
	public static final String URL_CONTENT_UPDATE_DESCRIPTION = PROTOCOL + "api.contenthub.example/%1$d/%2$d/update/description";
	public static final String URL_CONTENT_UPDATE_VIDEO = PROTOCOL + "api.contenthub.example/%1$d/%2$d/update/video";
	public static final String URL_CONTENT_UPDATE_SCREENSHOTS = PROTOCOL + "api.contenthub.example/%1$d/%2$d/update/screenshots";
	public static final String URL_CONTENT_UPDATE_BANNER = PROTOCOL + "api.contenthub.example/%1$d/%2$d/update/banner";
	public static final String URL_CONTENT_UPDATE = PROTOCOL + "api.contenthub.example/%1$d/%2$d/update";

	/**
	 * Four placeholders mix types: integer, text query, integer page and integer value after "l=".
	 * Tracing String.format(URL_CONTENT_SEARCH, 3, "Castle", 2, 1) gives a path ending in
	 * "3/search?q=Castle&page=2&l=1".
	 */
	public static final String URL_CONTENT_SEARCH = PROTOCOL + "api.contenthub.example/%1$d/search?q=%2$s&page=%3$d&l=%4$d";

	/**
	 * List templates for every content family take three integers; single-item "GET" and "SUBMIT"
	 * templates carry "nocache/" while most list and ranking ones do not.
	 */
	public static final String URL_MAPS_GET_LIST = PROTOCOL + "api.contenthub.example/maps/list/%1$d/%2$d/%3$d";
	public static final String URL_MAPS_GET_FEATURED = PROTOCOL + "api.contenthub.example/maps/featured/%1$d";
	public static final String URL_MAPS_GET_TOP = PROTOCOL + "api.contenthub.example/maps/top/all/%1$d";
	public static final String URL_MAPS_GET_TOP_NEW_LOCALIZED = PROTOCOL + "api.contenthub.example/maps/top/new/%1$d/%2$d";
	/**
	 * Trending endpoints carry "nocache/" in the path, unlike the other ranking endpoints in the
	 * same family.
	 */
	public static final String URL_MAPS_GET_TRENDING_LOCALIZED = PROTOCOL + "api.contenthub.example/nocache/maps/trending/%1$d/%2$d";
	public static final String URL_MAP_GET = PROTOCOL + "api.contenthub.example/nocache/maps/%1$d";
	public static final String URL_MAP_SUBMIT = PROTOCOL + "api.contenthub.example/nocache/maps/add";

	public static final String URL_MODS_GET_FEATURED = PROTOCOL + "api.contenthub.example/mods/featured/%1$d";
	public static final String URL_MODS_GET_TOP = PROTOCOL + "api.contenthub.example/mods/top/all/%1$d";
	public static final String URL_MODS_GET_TOP_NEW = PROTOCOL + "api.contenthub.example/mods/top/new/%1$d";
	public static final String URL_MODS_GET_TRENDING = PROTOCOL + "api.contenthub.example/nocache/mods/trending/%1$d";
	public static final String URL_MODS_GET_LIST = PROTOCOL + "api.contenthub.example/mods/list/%1$d/%2$d/%3$d";
	public static final String URL_MOD_GET = PROTOCOL + "api.contenthub.example/nocache/mods/%1$d";
	public static final String URL_MOD_SUBMIT = PROTOCOL + "api.contenthub.example/nocache/mods/add";

	public static final String URL_SEEDS_GET_FEATURED = PROTOCOL + "api.contenthub.example/seeds/featured/%1$d";
	public static final String URL_SEEDS_GET_TOP = PROTOCOL + "api.contenthub.example/seeds/top/all/%1$d";
	public static final String URL_SEEDS_GET_TOP_NEW_LOCALIZED = PROTOCOL + "api.contenthub.example/seeds/top/new/%1$d/%2$d";
	public static final String URL_SEEDS_GET_TRENDING_LOCALIZED = PROTOCOL + "api.contenthub.example/nocache/seeds/trending/%1$d/%2$d";
	public static final String URL_SEEDS_GET_LIST = PROTOCOL + "api.contenthub.example/seeds/list/%1$d/%2$d/%3$d";
	public static final String URL_SEED_GET = PROTOCOL + "api.contenthub.example/nocache/seeds/%1$d";
	public static final String URL_SEED_SUBMIT = PROTOCOL + "api.contenthub.example/nocache/seeds/add";

	public static final String URL_SERVERS_GET_FEATURED = PROTOCOL + "api.contenthub.example/servers/featured/%1$d";
	public static final String URL_SERVERS_GET_TOP = PROTOCOL + "api.contenthub.example/servers/top/all/%1$d";
	public static final String URL_SERVERS_GET_TOP_NEW = PROTOCOL + "api.contenthub.example/servers/top/new/%1$d";
	public static final String URL_SERVERS_GET_TRENDING = PROTOCOL + "api.contenthub.example/nocache/servers/trending/%1$d";
	public static final String URL_SERVERS_GET_LIST = PROTOCOL + "api.contenthub.example/servers/list/%1$d/%2$d/%3$d";
	public static final String URL_SERVER_GET = PROTOCOL + "api.contenthub.example/nocache/servers/%1$d";
	public static final String URL_SERVER_SUBMIT = PROTOCOL + "api.contenthub.example/nocache/servers/add";

	public static final String URL_SKINS_GET_FEATURED = PROTOCOL + "api.contenthub.example/skins/featured/%1$d";
	public static final String URL_SKINS_GET_TOP = PROTOCOL + "api.contenthub.example/skins/top/all/%1$d";
	public static final String URL_SKINS_GET_TOP_NEW_LOCALIZED = PROTOCOL + "api.contenthub.example/skins/top/new/%1$d/%2$d";
	public static final String URL_SKINS_GET_TRENDING_LOCALIZED = PROTOCOL + "api.contenthub.example/nocache/skins/trending/%1$d/%2$d";
	public static final String URL_SKINS_GET_LIST = PROTOCOL + "api.contenthub.example/skins/list/%1$d/%2$d/%3$d";
	public static final String URL_SKIN_GET = PROTOCOL + "api.contenthub.example/nocache/skins/%1$d";
	public static final String URL_SKIN_SUBMIT = PROTOCOL + "api.contenthub.example/nocache/skins/add";

	public static final String URL_TEXTUREPACKS_GET_FEATURED = PROTOCOL + "api.contenthub.example/texturepacks/featured/%1$d";
	public static final String URL_TEXTUREPACKS_GET_TOP = PROTOCOL + "api.contenthub.example/texturepacks/top/all/%1$d";
	public static final String URL_TEXTUREPACKS_GET_TOP_NEW = PROTOCOL + "api.contenthub.example/texturepacks/top/new/%1$d";
	public static final String URL_TEXTUREPACKS_GET_TRENDING = PROTOCOL + "api.contenthub.example/nocache/texturepacks/trending/%1$d";
	public static final String URL_TEXTUREPACKS_GET_LIST = PROTOCOL + "api.contenthub.example/texturepacks/list/%1$d/%2$d/%3$d";
	public static final String URL_TEXTUREPACK_GET = PROTOCOL + "api.contenthub.example/nocache/texturepacks/%1$d";
	public static final String URL_TEXTUREPACK_SUBMIT = PROTOCOL + "api.contenthub.example/nocache/texturepacks/add";

	/**
	 * Blog endpoints exist only as fetch and submit; both include "nocache/".
	 */
	public static final String URL_BLOG_GET = PROTOCOL + "api.contenthub.example/nocache/blogs/%1$d";
	public static final String URL_BLOG_SUBMIT = PROTOCOL + "api.contenthub.example/nocache/blogs/add";

	/**
	 * Always passes nocacheInUrl as false, so this overload can remove "nocache/" but can never
	 * insert it.
	 */
	public static String getUrl(String url, boolean appendNocache) {
		return getUrl(url, appendNocache, false);
	}

	// Lower-cases the URL, then strips or inserts the "nocache" path segment depending on the flags.
	public static String getUrl(String url, boolean appendNocache, boolean nocacheInUrl) {
		// Lower-casing happens before every branch and uses the default locale; any text already
		// formatted into the address, such as a search query or player name, is lower-cased as
		// well.
		url = url.toLowerCase();
			// The check looks for "nocache/" anywhere in the string, so it matches both the
			// content host paths and the download host path.
			if (url.contains("nocache/")) {
				if (appendNocache) {
					// String.replace removes every occurrence, not just the first. For example
					// "…api.contenthub.example/nocache/maps/7" becomes
					// "…api.contenthub.example/maps/7".
					return url.replace("nocache/", "");
				}
				else {
					// When appendNocache is false, an address that already contains the segment is
					// returned lower-cased but otherwise as given, whatever nocacheInUrl says.
					return url;
				}
			}
			else {
				// Only the combination appendNocache false and nocacheInUrl true alters an address
				// that lacks the segment.
				if (!appendNocache) {
					if (nocacheInUrl) {
						// Insertion keys on the host text, so assethub addresses and external
						// hosts are returned unchanged. For example
						// "…api.contenthub.example/maps/featured/1" becomes
						// "…api.contenthub.example/nocache/maps/featured/1".
						url = url.replace("contenthub.example", "contenthub.example/nocache");
					}
					return url;
				}
				else {
					// With appendNocache true and no segment present there is nothing to remove,
					// so nocacheInUrl is ignored and the lower-cased address is returned.
					return url;
				}
			}
		}
	}

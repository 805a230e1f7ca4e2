// Stand-in for the content service's content endpoints: lists (featured, top, top of new,
// trending, by tag), single items, feed and interactions, a user's uploads, search, uploads with
// their files, new versions and edits, likes and likers, versions, recommendations, comments with
// replies, reports, delete, visibility, and the moderation log and report lists.
package contentservice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

final class ContentApi {
    private static final int PAGE = 20;
    /** The file field of each content type's upload (index = type); seeds, servers and blogs have none. */
    private static final String[] FILE_FIELDS = {null, "map", "mod", null, null, "skin", "texturepack", null};

    private ContentApi() {
    }

    static Map<String, Object> handle(Store s, Req r) {
        if (r.path().equals("content/moderation/log")) return moderationLog(s, r);
        if (r.path().equals("content/moderation/reports")) return reportList(s, r);
        if (r.size() == 5 && r.seg(0).equals("user") && r.seg(2).equals("content")) {
            return userContent(s, r.num(1), (int) r.num(3), r.num(4));
        }
        int word = Store.typeOf(r.seg(0));
        if (word > 0) return byTypeWord(s, r, word);
        int type = (int) r.num(0);
        if (type < 1 || type > 7) return null;
        if (r.size() == 2 && r.seg(1).equals("search")) return search(s, r, type);
        if (r.size() == 4 && r.seg(2).equals("feed")) return feed(s, type, r.num(1), r.num(3));
        if (r.size() == 4 && r.seg(2).equals("interactions")) return interactions(s, type, r.num(1), r.num(3));
        if (r.size() < 3) return null;
        Store.Item it = s.item(type, r.num(1));
        String action = String.join("/", r.p.subList(2, r.size()));
        switch (action) {
            case "like": return like(s, r, it);
            case "report": return report(s, r, it);
            case "delete": return delete(s, r, it);
            case "versions": return versions(it);
            case "recommendations": return recommendations(s, it);
            case "comments/create": return createComment(s, r, it);
            case "update/visibility": return visibility(s, r, it);
            case "update": return newVersion(s, r, it);
            case "update/name":
            case "update/description":
            case "update/video":
            case "update/screenshots":
            case "update/banner": return edit(s, r, it, r.seg(3));
            default: break;
        }
        if (r.size() == 4 && r.seg(2).equals("likers")) return likers(s, it, r.num(3));
        if (r.size() == 4 && r.seg(2).equals("comments")) return comments(s, it, r.num(3));
        if (r.size() == 5 && r.seg(2).equals("comments") && r.seg(4).equals("report")) return reportComment(s, r, it, r.num(3));
        if (r.size() == 5 && r.seg(2).equals("comments") && r.seg(4).equals("delete")) return deleteComment(s, r, it, r.num(3));
        return null;
    }

    // ---- item JSON

    static Map<String, Object> itemJson(Store s, Store.Item it, Store.User viewer) {
        Store.User creator = s.users.get(it.creator);
        int comments = 0;
        for (Store.Comment c : s.comments) {
            if (c.itemId == it.id) comments++;
        }
        List<String> screenshots = new ArrayList<>();
        for (String key : it.screenshots) screenshots.add(s.url(key));
        Map<String, Object> m = Json.obj("id", it.id, "name", it.name, "creator", creator == null ? "" : creator.name,
                "creator_uid", it.creator, "creator_rank", creator == null ? 1 : creator.rank,
                "creator_avatar", s.avatarUrl(it.creator), "description", it.description, "video_id", it.videoId,
                "views", it.views, "downloads", it.downloads, "rating", it.likes.size(), "featured", it.featured,
                "status", it.status, "liked", viewer != null && it.likes.containsKey(viewer.uid), "comments", comments,
                "language", it.language, "created_at", Store.ts(it.created), "updated_at", Store.ts(it.updated),
                "tags", it.tags, "screenshots", screenshots);
        Store.Version latest = it.latest();
        String version = latest == null ? "" : latest.name;
        switch (it.type) {
            case 1:
                m.putAll(Json.obj("version", version, "progress", it.progress));
                break;
            case 2:
                m.putAll(Json.obj("version", version, "target_version", it.targetVersion, "format", it.format, "progress", it.progress));
                break;
            case 3:
                m.put("seed", it.seed);
                break;
            case 4:
                // the service cannot ping game servers: the status is what was stored (seed), offline otherwise
                Map<String, Object> st = it.serverStatus;
                m.putAll(Json.obj("banner", it.banner == null ? "" : s.url(it.banner), "country", it.country, "ip", it.ip,
                        "port", it.port, "online", Boolean.TRUE.equals(st.get("online")),
                        "software", Store.str(st, "software", ""), "version_support", Store.str(st, "version_support", ""),
                        "motd", Store.str(st, "motd", ""), "players_online", Store.num(st, "players_online", 0),
                        "players_max", Store.num(st, "players_max", 0),
                        "players", st.getOrDefault("players", List.of()), "plugins", st.getOrDefault("plugins", List.of())));
                break;
            case 5:
                m.putAll(Json.obj("version", version, "template", it.template, "progress", it.progress));
                break;
            case 6:
                m.putAll(Json.obj("resolution", it.resolution, "version", version, "target_version", it.targetVersion,
                        "progress", it.progress));
                break;
            default:
                break;
        }
        return m;
    }

    /** {"content":{"maps":[...],...}}, grouped by type; an empty list answers code 404. */
    private static Map<String, Object> contentList(Store s, List<Store.Item> list, Map<Long, Map<String, Object>> interactions) {
        if (list.isEmpty()) throw new Store.Fail(404, "Nothing found");
        Map<String, Object> content = new LinkedHashMap<>();
        for (Store.Item it : list) {
            Map<String, Object> json = itemJson(s, it, null);
            if (interactions != null && interactions.containsKey(it.id)) json.put("interaction", interactions.get(it.id));
            @SuppressWarnings("unchecked")
            List<Object> group = (List<Object>) content.computeIfAbsent(Store.TYPE_WORDS[it.type], k -> new ArrayList<>());
            group.add(json);
        }
        return UserApi.ok(200, "content", content);
    }

    private static List<Store.Item> visible(Store s, int type, Predicate<Store.Item> filter) {
        List<Store.Item> list = new ArrayList<>();
        for (Store.Item it : s.items.values()) {
            if (it.type == type && it.status == 1 && filter.test(it)) list.add(it);
        }
        return list;
    }

    private static final Comparator<Store.Item> NEWEST = Comparator.comparingLong(it -> -it.created);

    private static Comparator<Store.Item> languageFirst(long language) {
        return Comparator.comparingInt(it -> language <= 0 || it.language == language ? 0 : 1);
    }

    private static <T> List<T> slice(List<T> list, long offset, long limit) {
        int from = (int) Math.min(list.size(), Math.max(0, offset));
        return new ArrayList<>(list.subList(from, (int) Math.min(list.size(), from + Math.max(1, Math.min(limit, 100)))));
    }

    // ---- lists

    private static Map<String, Object> byTypeWord(Store s, Req r, int type) {
        String how = r.seg(1);
        if (r.size() == 2 && how.equals("add")) return submit(s, r, type);
        if (r.size() == 2) return single(s, r, type, r.num(1));
        long now = Store.now();
        List<Store.Item> list;
        long language = 0, limit;
        if (how.equals("featured") && r.size() == 3) {
            list = visible(s, type, it -> it.featured == 1);
            list.sort(NEWEST);
            limit = r.num(2);
        } else if (how.equals("top") && r.seg(2).equals("all") && r.size() == 4) {
            list = visible(s, type, it -> true);
            list.sort(Comparator.comparingInt((Store.Item it) -> -it.likes.size()).thenComparing(NEWEST));
            limit = r.num(3);
        } else if (how.equals("top") && r.seg(2).equals("new") && (r.size() == 4 || r.size() == 5)) {
            list = visible(s, type, it -> it.created > now - 30 * Store.DAY);
            if (list.isEmpty()) list = visible(s, type, it -> true);
            if (r.size() == 5) language = r.num(3);
            list.sort(languageFirst(language).thenComparingInt((Store.Item it) -> -it.likes.size()).thenComparing(NEWEST));
            limit = r.num(r.size() - 1);
        } else if (how.equals("trending") && (r.size() == 3 || r.size() == 4)) {
            list = visible(s, type, it -> true);
            if (r.size() == 4) language = r.num(2);
            list.sort(languageFirst(language).thenComparingLong((Store.Item it) -> -recentLikes(it, now - 7 * Store.DAY))
                    .thenComparingLong(it -> -it.views));
            limit = r.num(r.size() - 1);
        } else if (how.equals("list") && r.size() == 5) {
            // list/{sortMode}/{limit}/{offset}: a sort mode of 1..999 is a tag id (browse by tag)
            String tag = Long.toString(r.num(2));
            boolean byTag = r.num(2) > 0 && r.num(2) < 1000;
            list = visible(s, type, it -> !byTag || it.tags.contains(tag));
            list.sort(NEWEST);
            return contentList(s, slice(list, r.num(4), r.num(3)), null);
        } else {
            return null;
        }
        return contentList(s, slice(list, 0, limit), null);
    }

    private static long recentLikes(Store.Item it, long since) {
        return it.likes.values().stream().filter(t -> t > since).count();
    }

    private static Map<String, Object> single(Store s, Req r, int type, long id) {
        if (id < 0) return null;
        Store.Item it = s.item(type, id);
        it.views++;
        return UserApi.ok(200, Store.TYPE_WORDS[type], List.of(itemJson(s, it, s.tokenUser(r))));
    }

    private static Map<String, Object> search(Store s, Req r, int type) {
        String q = r.param("q", "").trim().toLowerCase(Locale.ROOT);
        List<Store.Item> list = visible(s, type, it -> !q.isEmpty() && (it.name.toLowerCase(Locale.ROOT).contains(q)
                || it.description.toLowerCase(Locale.ROOT).contains(q)));
        list.sort(languageFirst(r.longParam("l", 0)).thenComparingInt((Store.Item it) -> -it.likes.size()).thenComparing(NEWEST));
        return contentList(s, slice(list, r.longParam("page", 0), PAGE), null);
    }

    private static Map<String, Object> userContent(Store s, long uid, int type, long page) {
        List<Store.Item> list = visible(s, type, it -> it.creator == uid);
        list.sort(NEWEST);
        return contentList(s, Store.page(list, page, PAGE), null);
    }

    /** Uploads of the users that uid follows, newest first; the newest of all when there are none. */
    private static Map<String, Object> feed(Store s, int type, long uid, long page) {
        Set<Long> following = following(s, uid);
        List<Store.Item> list = visible(s, type, it -> following.contains(it.creator));
        if (list.isEmpty()) list = visible(s, type, it -> it.creator != uid);
        list.sort(NEWEST);
        return contentList(s, Store.page(list, page, PAGE), null);
    }

    /** Uploads (interaction 1) and likes (interaction 2) of followed users, newest event first. */
    private static Map<String, Object> interactions(Store s, int type, long uid, long page) {
        Set<Long> following = following(s, uid);
        Map<Long, Map<String, Object>> events = new LinkedHashMap<>();
        Map<Long, Long> eventTime = new LinkedHashMap<>();
        List<Store.Item> list = visible(s, type, it -> true);
        for (Store.Item it : list) {
            if (following.contains(it.creator)) {
                events.put(it.id, Json.obj("type", 1, "uploaderUid", it.creator, "uploaderName", name(s, it.creator),
                        "time", Store.ts(it.created)));
                eventTime.put(it.id, it.created);
            }
            for (Map.Entry<Long, Long> like : it.likes.entrySet()) {
                if (following.contains(like.getKey()) && like.getValue() > eventTime.getOrDefault(it.id, 0L)) {
                    events.put(it.id, Json.obj("type", 2, "likerUid", like.getKey(), "likerName", name(s, like.getKey()),
                            "time", Store.ts(like.getValue())));
                    eventTime.put(it.id, like.getValue());
                }
            }
        }
        if (events.isEmpty()) {
            for (Store.Item it : list) {
                events.put(it.id, Json.obj("type", 1, "uploaderUid", it.creator, "uploaderName", name(s, it.creator),
                        "time", Store.ts(it.created)));
                eventTime.put(it.id, it.created);
            }
        }
        list.removeIf(it -> !events.containsKey(it.id));
        list.sort(Comparator.comparingLong(it -> -eventTime.get(it.id)));
        return contentList(s, Store.page(list, page, PAGE), events);
    }

    /** The users that uid follows; nobody for a guest (uid 0), who gets the feeds of all. */
    private static Set<Long> following(Store s, long uid) {
        return uid == 0 ? Collections.emptySet() : s.user(uid).following;
    }

    private static String name(Store s, long uid) {
        Store.User u = s.users.get(uid);
        return u == null ? "" : u.name;
    }

    // ---- uploads and edits

    private static Map<String, Object> submit(Store s, Req r, int type) {
        Store.User me = s.auth(r);
        s.rateLimit(me, "upload", 20);
        String name = r.param("name", "").trim(), description = r.param("description", "").trim();
        if (name.isEmpty() || name.length() > 100) throw new Store.Fail(400, "The name needs 1 to 100 characters.");
        if (description.isEmpty() || description.length() > 4000) throw new Store.Fail(400, "The description needs 1 to 4000 characters.");
        Store.Item it = new Store.Item();
        it.type = type;
        it.creator = me.uid;
        it.name = name;
        it.description = description;
        it.videoId = r.param("video_id", "").trim();
        it.language = (int) r.longParam("language", me.language);
        it.tags = new ArrayList<>(r.params("tags[]"));
        it.progress = (int) r.longParam("progress", 100);
        it.targetVersion = r.param("target", "");
        it.format = (int) r.longParam("format", 0);
        it.created = it.updated = Store.now();
        Req.Part file = FILE_FIELDS[type] == null ? null : r.file(FILE_FIELDS[type]);
        if (FILE_FIELDS[type] != null) checkFile(type, file);
        if (type == 3) {
            it.seed = r.param("seed", "").trim();
            if (it.seed.isEmpty()) throw new Store.Fail(400, "Please enter the seed.");
        } else if (type == 4) {
            it.ip = r.param("ip", "").trim();
            it.port = (int) r.longParam("port", -1);
            it.country = r.param("country", "");
            if (it.ip.isEmpty() || it.port < 1 || it.port > 65535) throw new Store.Fail(400, "Please enter the server's address and port.");
        } else if (type == 6) {
            it.resolution = (int) r.longParam("resolution", 16);
        }
        for (Req.Part pic : r.files("pics[]")) {
            if (!Assets.isImage(pic.data)) throw new Store.Fail(400, "Screenshot " + pic.filename + " is no image.");
        }
        Req.Part banner = r.file("banner");
        if (banner != null && !Assets.isImage(banner.data)) throw new Store.Fail(400, "The banner is no image.");
        it.id = s.nextId();
        storeScreenshots(s, it, r.files("pics[]"));
        if (type == 4 && banner != null) {
            it.banner = "servers/" + it.id + "/banner";
            s.putBlob(it.banner, banner.data, banner.filename);
        }
        if (file != null) s.addVersion(it, "1.0.0", "First release", file.data, file.filename);
        s.items.put(it.id, it);
        s.reward(me, "upload", "You uploaded " + name, 5);
        return UserApi.ok(201, "id", it.id, "message", "Uploaded " + name);
    }

    private static void checkFile(int type, Req.Part file) {
        if (file == null || file.data.length == 0) throw new Store.Fail(400, "Please attach the " + FILE_FIELDS[type] + " file.");
        if (type == 5) {
            int[] size = Assets.imageSize(file.data);
            if (size == null || size[0] != 64 || (size[1] != 32 && size[1] != 64)) throw new Store.Fail(400, "Skins are 64x32 or 64x64 PNG files.");
        }
        if ((type == 1 || type == 6) && !Assets.contentType(file.data, null).equals("application/zip")) {
            throw new Store.Fail(400, "Please send a zip file.");
        }
    }

    private static void storeScreenshots(Store s, Store.Item it, List<Req.Part> pics) {
        for (String key : it.screenshots) s.blobs.remove(key);
        it.screenshots.clear();
        int n = 1;
        for (Req.Part pic : pics) {
            String key = "screenshots/" + it.type + "/" + it.id + "/" + s.nextId() + "-" + n++;
            s.putBlob(key, pic.data, pic.filename);
            it.screenshots.add(key);
        }
    }

    /** The owner, or a user of at least the rank given. */
    private static Store.User ownerOr(Store s, Req r, Store.Item it, int rank) {
        Store.User me = s.auth(r);
        if (me.uid != it.creator && me.rank < rank) throw new Store.Fail(403, "You are not allowed to do that.");
        return me;
    }

    private static Map<String, Object> newVersion(Store s, Req r, Store.Item it) {
        Store.User me = ownerOr(s, r, it, 9);
        s.rateLimit(me, "upload", 20);
        if (FILE_FIELDS[it.type] == null) throw new Store.Fail(400, "This content has no versions.");
        Req.Part file = r.file(FILE_FIELDS[it.type]);
        checkFile(it.type, file);
        String name = r.longParam("version_major", 0) + "." + r.longParam("version_minor", 0) + "." + r.longParam("version_patch", 0);
        Store.Version latest = it.latest();
        Store.Version v = s.addVersion(it, name, r.param("changelog", "").trim(), file.data, file.filename);
        if (latest != null && v.code <= latest.code) {
            it.versions.remove(v);
            s.blobs.remove(v.fileKey);
            throw new Store.Fail(409, "Version " + name + " must be newer than " + latest.name + ".");
        }
        it.progress = (int) r.longParam("progress", it.progress);
        it.targetVersion = r.param("target", it.targetVersion);
        it.updated = Store.now();
        return UserApi.ok(200, "message", "Version " + name + " added", "versionId", v.id);
    }

    private static Map<String, Object> edit(Store s, Req r, Store.Item it, String field) {
        ownerOr(s, r, it, 9);
        switch (field) {
            case "name":
                String name = r.param("name", "").trim();
                if (name.isEmpty() || name.length() > 100) throw new Store.Fail(400, "The name needs 1 to 100 characters.");
                it.name = name;
                break;
            case "description":
                String description = r.param("description", "").trim();
                if (description.isEmpty() || description.length() > 4000) throw new Store.Fail(400, "The description needs 1 to 4000 characters.");
                it.description = description;
                break;
            case "video":
                it.videoId = r.param("video_id", "").trim();
                break;
            case "screenshots":
                List<Req.Part> pics = r.files("pics[]");
                if (pics.isEmpty()) throw new Store.Fail(400, "Please send the screenshots as pics[].");
                for (Req.Part pic : pics) {
                    if (!Assets.isImage(pic.data)) throw new Store.Fail(400, "Screenshot " + pic.filename + " is no image.");
                }
                storeScreenshots(s, it, pics);
                break;
            default: // banner
                Req.Part banner = r.file("banner");
                if (it.type != 4 || banner == null || !Assets.isImage(banner.data)) throw new Store.Fail(400, "Please send a banner image.");
                it.banner = "servers/" + it.id + "/banner";
                s.putBlob(it.banner, banner.data, banner.filename);
        }
        it.updated = Store.now();
        return UserApi.ok(200, "message", "Updated");
    }

    private static Map<String, Object> delete(Store s, Req r, Store.Item it) {
        Store.User me = ownerOr(s, r, it, 10);
        if (me.uid != it.creator) s.log(it, me, 1, r.param("delete_reason", ""));
        s.items.remove(it.id);
        s.comments.removeIf(c -> c.itemId == it.id);
        s.reports.removeIf(rep -> rep.itemId == it.id);
        for (String key : it.screenshots) s.blobs.remove(key);
        for (Store.Version v : it.versions) s.blobs.remove(v.fileKey);
        return UserApi.ok(200, "message", "Deleted " + it.name);
    }

    private static Map<String, Object> visibility(Store s, Req r, Store.Item it) {
        Store.User me = s.auth(r);
        if (me.rank < 8) throw new Store.Fail(403, "You are not allowed to do that.");
        int visible = r.longParam("visibility", 1) == 0 ? 0 : 1;
        if (it.status == visible) throw new Store.Fail(409, visible == 0 ? "Already removed" : "Already visible");
        it.status = visible;
        s.log(it, me, visible == 0 ? 1 : 2, r.param("message", ""));
        return UserApi.ok(200, "message", visible == 0 ? "Removed" : "Restored");
    }

    // ---- likes, versions, recommendations, reports

    private static Map<String, Object> like(Store s, Req r, Store.Item it) {
        Store.User me = s.auth(r);
        s.rateLimit(me, "like", 60);
        if (it.likes.remove(me.uid) != null) return UserApi.ok(200, "liked", 0, "rating", it.likes.size());
        it.likes.put(me.uid, Store.now());
        Store.User creator = s.users.get(it.creator);
        if (creator != null && creator != me) {
            s.rewardOnce("like/" + it.id + "/" + me.uid, creator, "like_received", me.name + " liked " + it.name, 2);
        }
        return UserApi.ok(200, "liked", 1, "rating", it.likes.size());
    }

    private static Map<String, Object> likers(Store s, Store.Item it, long page) {
        List<Store.User> list = new ArrayList<>();
        List<Long> uids = new ArrayList<>(it.likes.keySet());
        for (int i = uids.size() - 1; i >= 0; i--) {
            if (s.users.containsKey(uids.get(i))) list.add(s.users.get(uids.get(i)));
        }
        return UserApi.users(s, Store.page(list, page, PAGE));
    }

    private static Map<String, Object> versions(Store.Item it) {
        List<Store.Version> list = new ArrayList<>(it.versions);
        list.sort(Comparator.comparingLong((Store.Version v) -> -v.code).thenComparingLong(v -> -v.id));
        List<Object> rows = new ArrayList<>();
        for (Store.Version v : list) {
            rows.add(Json.obj("versionId", v.id, "versionCode", v.code, "versionName", v.name, "md5", v.md5,
                    "changelog", v.changelog, "size", v.size, "uploaded", Store.ts(v.uploaded)));
        }
        return UserApi.ok(200, "versions", rows);
    }

    /** Same type, with a screenshot, most shared tags first, then most liked. */
    private static Map<String, Object> recommendations(Store s, Store.Item of) {
        List<Store.Item> list = visible(s, of.type, it -> it.id != of.id && !it.screenshots.isEmpty());
        list.sort(Comparator.comparingLong((Store.Item it) -> -it.tags.stream().filter(of.tags::contains).count())
                .thenComparingInt(it -> -it.likes.size()));
        List<Object> rows = new ArrayList<>();
        for (Store.Item it : list.subList(0, Math.min(10, list.size()))) rows.add(itemJson(s, it, null));
        return UserApi.ok(200, "content", rows);
    }

    private static Map<String, Object> report(Store s, Req r, Store.Item it) {
        Store.User me = s.auth(r);
        s.rateLimit(me, "report", 10);
        for (Store.Report rep : s.reports) {
            if (rep.itemId == it.id && rep.reporter == me.uid) throw new Store.Fail(409, "You already reported this.");
        }
        Store.Report rep = new Store.Report();
        rep.id = s.nextId();
        rep.itemType = it.type;
        rep.itemId = it.id;
        rep.reporter = me.uid;
        rep.type = (int) r.longParam("reportType", 1);
        rep.message = r.param("message", "");
        rep.time = Store.now();
        s.reports.add(rep);
        return UserApi.ok(200, "message", "Reported");
    }

    // ---- comments

    /** Newest threads first, each followed by its replies, oldest reply first. */
    private static Map<String, Object> comments(Store s, Store.Item it, long page) {
        List<Store.Comment> ordered = new ArrayList<>();
        addThread(s, it, 0, ordered);
        List<Object> rows = new ArrayList<>();
        for (Store.Comment c : Store.page(ordered, page, PAGE)) {
            Store.User a = s.users.get(c.author);
            rows.add(Json.obj("id", c.id, "author_uid", c.author, "author_rank", a == null ? 1 : a.rank,
                    "author_name", a == null ? "" : a.name, "author_avatar", s.avatarUrl(c.author), "comment", c.text,
                    "parent", c.parent, "depth", c.depth, "points", 0,
                    "created_at", Store.ts(c.created), "updated_at", Store.ts(c.updated)));
        }
        if (rows.isEmpty()) throw new Store.Fail(404, "No comments");
        return UserApi.ok(200, "comments", rows);
    }

    private static void addThread(Store s, Store.Item it, long parent, List<Store.Comment> out) {
        List<Store.Comment> children = new ArrayList<>();
        for (Store.Comment c : s.comments) {
            if (c.itemId == it.id && c.parent == parent) children.add(c);
        }
        children.sort(Comparator.comparingLong(c -> parent == 0 ? -c.created : c.created));
        for (Store.Comment c : children) {
            out.add(c);
            addThread(s, it, c.id, out);
        }
    }

    private static Store.Comment comment(Store s, Store.Item it, long id) {
        for (Store.Comment c : s.comments) {
            if (c.id == id && c.itemId == it.id) return c;
        }
        throw new Store.Fail(404, "Comment not found");
    }

    private static Map<String, Object> createComment(Store s, Req r, Store.Item it) {
        Store.User me = s.auth(r);
        s.rateLimit(me, "comment", 20);
        String text = r.param("comment", "").trim();
        if (text.isEmpty() || text.length() > 1000) throw new Store.Fail(400, "Comments have 1 to 1000 characters.");
        long parent = r.longParam("parent", 0);
        Store.Comment c = new Store.Comment();
        if (parent > 0) c.depth = comment(s, it, parent).depth + 1;
        c.id = s.nextId();
        c.itemType = it.type;
        c.itemId = it.id;
        c.author = me.uid;
        c.parent = Math.max(parent, 0);
        c.text = text;
        c.created = c.updated = Store.now();
        s.comments.add(c);
        return UserApi.ok(201, "id", c.id, "message", "Comment posted");
    }

    private static Map<String, Object> reportComment(Store s, Req r, Store.Item it, long id) {
        Store.User me = s.auth(r);
        s.rateLimit(me, "report", 10);
        if (!comment(s, it, id).reporters.add(me.uid)) throw new Store.Fail(409, "You already reported this comment.");
        return UserApi.ok(200, "message", "Reported");
    }

    /** By its author, the content's owner or a moderator (rank 8); replies go with it. */
    private static Map<String, Object> deleteComment(Store s, Req r, Store.Item it, long id) {
        Store.User me = s.auth(r);
        Store.Comment c = comment(s, it, id);
        if (me.uid != c.author && me.uid != it.creator && me.rank < 8) throw new Store.Fail(403, "You are not allowed to do that.");
        if (me.uid != c.author && me.uid != it.creator) s.log(it, me, 13, c.text);
        List<Store.Comment> gone = new ArrayList<>(List.of(c));
        addThread(s, it, c.id, gone);
        s.comments.removeAll(gone);
        return UserApi.ok(200, "message", "Comment deleted");
    }

    // ---- moderation lists (rank 8 and up): an empty first page is an empty array, a page past the end answers 404

    private static Map<String, Object> moderationLog(Store s, Req r) {
        if (s.auth(r).rank < 8) throw new Store.Fail(403, "You are not allowed to see this.");
        long type = r.longParam("contentType", 1);
        List<Store.LogEntry> list = new ArrayList<>();
        for (Store.LogEntry e : s.log) {
            if (e.itemType == type) list.add(e);
        }
        list.sort(Comparator.comparingLong(e -> -e.time));
        List<Object> rows = new ArrayList<>();
        for (Store.LogEntry e : Store.page(list, r.longParam("page", 1), PAGE)) {
            rows.add(Json.obj("id", e.id, "contentType", e.itemType, "contentId", e.itemId, "contentName", e.itemName,
                    "uploaderUid", e.uploader, "moderatorUid", e.moderator, "moderatorName", name(s, e.moderator),
                    "message", e.message, "action", e.action, "time", Store.ts(e.time)));
        }
        if (rows.isEmpty() && r.longParam("page", 1) > 1) throw new Store.Fail(404, "No more entries");
        return UserApi.ok(200, "logs", rows);
    }

    /** Reports on content that is still visible, newest first. */
    private static Map<String, Object> reportList(Store s, Req r) {
        if (s.auth(r).rank < 8) throw new Store.Fail(403, "You are not allowed to see this.");
        long type = r.longParam("contentType", 1);
        List<Store.Report> list = new ArrayList<>();
        for (Store.Report rep : s.reports) {
            Store.Item it = s.items.get(rep.itemId);
            if (rep.itemType == type && it != null && it.status == 1) list.add(rep);
        }
        list.sort(Comparator.comparingLong(rep -> -rep.time));
        List<Object> rows = new ArrayList<>();
        for (Store.Report rep : Store.page(list, r.longParam("page", 1), PAGE)) {
            Store.Item it = s.items.get(rep.itemId);
            rows.add(Json.obj("id", rep.id, "contentType", rep.itemType, "contentId", rep.itemId, "contentName", it.name,
                    "uploaderUid", it.creator, "uploaderName", name(s, it.creator), "reporterUid", rep.reporter,
                    "reporterName", name(s, rep.reporter), "message", rep.message, "type", rep.type, "time", Store.ts(rep.time)));
        }
        if (rows.isEmpty() && r.longParam("page", 1) > 1) throw new Store.Fail(404, "No more reports");
        return UserApi.ok(200, "reports", rows);
    }
}

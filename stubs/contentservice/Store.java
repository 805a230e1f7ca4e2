// Stand-in for the content service's database: users, passwords and tokens, content items with
// versions, files, likes, comments, follows, blocks, diamonds and rewards, messages and groups,
// reports and the moderation log, all in memory. It starts from seed.json and changes with each
// request.
package contentservice;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class Store {
    /** Content type numbers as the app uses them, and the path word of each. */
    static final String[] TYPE_WORDS = {"", "maps", "mods", "seeds", "servers", "skins", "texturepacks", "blogs"};
    static final String ASSET_HOST = "s.assethub.example/";
    static final long DAY = 24L * 3600 * 1000;

    /** An error answer: {"success":0,"code":code,"message":message}. */
    static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static final class Blob {
        final String type;
        final byte[] data;
        final String filename;

        Blob(String type, byte[] data, String filename) {
            this.type = type;
            this.data = data;
            this.filename = filename;
        }
    }

    static final class User {
        long uid;
        String name, email, salt, passHash, bio = "";
        int rank = 1, diamonds, language;
        long created, lastSeen, suspendedUntil;
        final Set<Long> following = new LinkedHashSet<>();
        final Set<Long> blocked = new LinkedHashSet<>();
        final Set<String> devices = new LinkedHashSet<>();
        final Set<String> pushIds = new LinkedHashSet<>();
    }

    static final class Version {
        long id, code, uploaded;
        String name, md5, changelog = "", fileKey, filename;
        int size;
    }

    static final class Item {
        int type, language, downloads, featured, status = 1, progress, format, resolution, port, template;
        long id, creator, views, created, updated;
        String name = "", description = "", videoId = "", targetVersion = "", seed = "", ip = "", country = "";
        String banner;
        List<String> tags = new ArrayList<>();
        List<String> screenshots = new ArrayList<>();
        Map<String, Object> serverStatus = new LinkedHashMap<>();
        final List<Version> versions = new ArrayList<>();
        /** Liker uid to time, in liking order. */
        final Map<Long, Long> likes = new LinkedHashMap<>();

        Version latest() {
            Version best = null;
            for (Version v : versions) {
                if (best == null || v.code > best.code || (v.code == best.code && v.id > best.id)) best = v;
            }
            return best;
        }
    }

    static final class Comment {
        long id, itemId, author, parent, created, updated;
        int itemType, depth;
        String text;
        final Set<Long> reporters = new HashSet<>();
    }

    static final class Report {
        long id, itemId, reporter, time;
        int itemType, type;
        String message;
    }

    static final class LogEntry {
        long id, itemId, uploader, moderator, time;
        int itemType, action;
        String itemName, message;
    }

    static final class Reward {
        long id, time;
        String type, title;
        int amount;
    }

    static final class Message {
        long id, sender, receiver, time;
        int conversationType, status;
        String text;
    }

    static final class Group {
        long id, created;
        String name;
        int status = 1;
        /** Participant uid to admin flag (1 admin, 0 member), in joining order. */
        final Map<Long, Integer> members = new LinkedHashMap<>();
    }

    final String base;
    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<String, Long> tokens = new HashMap<>();
    final Map<Long, Item> items = new LinkedHashMap<>();
    final List<Comment> comments = new ArrayList<>();
    final List<Report> reports = new ArrayList<>();
    final List<LogEntry> log = new ArrayList<>();
    final Map<Long, List<Reward>> rewards = new HashMap<>();
    final List<Message> messages = new ArrayList<>();
    final Map<Long, Group> groups = new LinkedHashMap<>();
    final Map<String, Blob> blobs = new HashMap<>();
    final Set<String> bannedDevices = new HashSet<>();
    final Set<String> granted = new HashSet<>();
    final List<Long> templateIds = new ArrayList<>();
    private final Map<String, Deque<Long>> recentActions = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long nextId = 1;

    Store(String base) {
        this.base = base;
    }

    long nextId() {
        return nextId++;
    }

    void seenId(long id) {
        nextId = Math.max(nextId, id + 1);
    }

    // ---- users, passwords, tokens

    User user(long uid) {
        User u = users.get(uid);
        if (u == null) throw new Fail(404, "User not found");
        return u;
    }

    User userByName(String name) {
        for (User u : users.values()) {
            if (u.name.equalsIgnoreCase(name)) return u;
        }
        return null;
    }

    User userByEmail(String email) {
        for (User u : users.values()) {
            if (u.email != null && u.email.equalsIgnoreCase(email)) return u;
        }
        return null;
    }

    /** The caller named by "me" and "token"; refused tokens answer code 400, suspensions 403. */
    User auth(Req r) {
        User u = tokenUser(r);
        if (u == null) throw new Fail(400, "Invalid or expired token. Please log in again.");
        if (u.suspendedUntil > now()) throw new Fail(403, "Your account is suspended until " + ts(u.suspendedUntil) + " (UTC).");
        u.lastSeen = now();
        return u;
    }

    /** The caller when "me" and "token" match, else null (guest). */
    User tokenUser(Req r) {
        String token = r.param("token");
        Long uid = token == null ? null : tokens.get(token);
        if (uid == null || uid != r.longParam("me", -1)) return null;
        return users.get(uid);
    }

    String issueToken(User u) {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String token = hex(bytes);
        tokens.put(token, u.uid);
        return token;
    }

    void revokeTokens(User u) {
        tokens.values().removeIf(uid -> uid == u.uid);
    }

    void setPassword(User u, String password) {
        byte[] salt = new byte[8];
        random.nextBytes(salt);
        u.salt = hex(salt);
        u.passHash = sha256(u.salt + password);
    }

    boolean checkPassword(User u, String password) {
        return password != null && u.passHash != null && u.passHash.equals(sha256(u.salt + password));
    }

    static boolean validName(String name) {
        return name != null && name.matches("[A-Za-z0-9_-]{4,32}");
    }

    // ---- content

    Item item(int type, long id) {
        Item it = items.get(id);
        if (it == null || it.type != type) throw new Fail(404, "Content not found");
        return it;
    }

    int totalLikes(User u) {
        int n = 0;
        for (Item it : items.values()) {
            if (it.creator == u.uid) n += it.likes.size();
        }
        return n;
    }

    int followers(User u) {
        int n = 0;
        for (User other : users.values()) {
            if (other.following.contains(u.uid)) n++;
        }
        return n;
    }

    /** Diamonds granted by the service; each grant is kept as a reward. */
    void reward(User u, String type, String title, int amount) {
        u.diamonds += amount;
        Reward r = new Reward();
        r.id = nextId();
        r.time = now();
        r.type = type;
        r.title = title;
        r.amount = amount;
        rewards.computeIfAbsent(u.uid, k -> new ArrayList<>()).add(r);
    }

    /** A reward granted once per key (a follower, a liker of an item), never again after an undo. */
    void rewardOnce(String key, User u, String type, String title, int amount) {
        if (granted.add(key)) reward(u, type, title, amount);
    }

    /** At most max actions of a kind per user a minute; more answers code 429. */
    void rateLimit(User u, String action, int max) {
        Deque<Long> times = recentActions.computeIfAbsent(u.uid + "/" + action, k -> new ArrayDeque<>());
        long now = now();
        while (!times.isEmpty() && times.peekFirst() < now - 60_000) times.pollFirst();
        if (times.size() >= max) throw new Fail(429, "Too many requests. Try again later.");
        times.addLast(now);
    }

    void log(Item it, User moderator, int action, String message) {
        LogEntry e = new LogEntry();
        e.id = nextId();
        e.itemType = it.type;
        e.itemId = it.id;
        e.itemName = it.name;
        e.uploader = it.creator;
        e.moderator = moderator.uid;
        e.action = action;
        e.message = message == null ? "" : message;
        e.time = now();
        log.add(e);
    }

    // ---- assets

    /** Absolute URL of an asset key, on the asset host. */
    String url(String key) {
        return base + ASSET_HOST + key;
    }

    String avatarUrl(long uid) {
        return url("user/" + uid + "/avatar");
    }

    void putBlob(String key, byte[] data, String filename) {
        blobs.put(key.toLowerCase(Locale.ROOT), new Blob(Assets.contentType(data, filename), data, filename));
    }

    // ---- helpers

    static long now() {
        return System.currentTimeMillis();
    }

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US)
            .withZone(ZoneOffset.UTC);

    /** Times as the app parses them (NumberUtils.getMillisecondsFromTimestamp): UTC "yyyy-MM-dd HH:mm:ss". */
    static String ts(long millis) {
        return millis <= 0 ? "" : TIME.format(Instant.ofEpochMilli(millis));
    }

    static long toLong(Object value, long fallback) {
        if (value instanceof Number) return ((Number) value).longValue();
        if (value == null) return fallback;
        try {
            return Long.parseLong(value.toString().trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static int typeOf(String word) {
        for (int t = 1; t < TYPE_WORDS.length; t++) {
            if (TYPE_WORDS[t].equals(word)) return t;
        }
        return -1;
    }

    static <T> List<T> page(List<T> list, long page, int size) {
        int from = (int) Math.min(list.size(), (Math.max(page, 1) - 1) * size);
        return new ArrayList<>(list.subList(from, Math.min(list.size(), from + size)));
    }

    static String sha256(String s) {
        return digest("SHA-256", s.getBytes(StandardCharsets.UTF_8));
    }

    static String digest(String algorithm, byte[] data) {
        try {
            return hex(MessageDigest.getInstance(algorithm).digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    // ---- seed

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> list(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v instanceof List ? (List<Map<String, Object>>) v : Collections.<Map<String, Object>>emptyList();
    }

    static String str(Map<String, Object> m, String key, String fallback) {
        Object v = m.get(key);
        return v == null ? fallback : v.toString();
    }

    static long num(Map<String, Object> m, String key, long fallback) {
        return toLong(m.get(key), fallback);
    }

    static List<Long> nums(Map<String, Object> m, String key) {
        List<Long> out = new ArrayList<>();
        Object v = m.get(key);
        if (v instanceof List) {
            for (Object o : (List<?>) v) out.add(toLong(o, 0));
        }
        return out;
    }

    /** Fills the store from the parsed seed file (see seed.json for the fields). */
    @SuppressWarnings("unchecked")
    void load(Map<String, Object> seed) {
        long now = now();
        for (Map<String, Object> m : list(seed, "users")) {
            User u = new User();
            u.uid = num(m, "uid", 0);
            seenId(u.uid);
            u.name = str(m, "name", "user" + u.uid);
            u.email = str(m, "email", u.name + "@users.example");
            setPassword(u, str(m, "password", u.name));
            u.bio = str(m, "bio", "");
            u.rank = (int) num(m, "rank", 1);
            u.diamonds = (int) num(m, "diamonds", 0);
            u.language = (int) num(m, "language", 1);
            u.created = now - num(m, "days", 100) * DAY;
            u.lastSeen = now - num(m, "seen_hours", 1) * 3600_000L;
            users.put(u.uid, u);
        }
        for (Map<String, Object> m : list(seed, "users")) {
            long uid = num(m, "uid", 0);
            for (Long followed : nums(m, "follows")) {
                users.get(uid).following.add(followed);
                granted.add("follower/" + followed + "/" + uid);
            }
        }
        for (Map<String, Object> m : list(seed, "items")) {
            Item it = new Item();
            it.type = (int) num(m, "type", 1);
            it.id = num(m, "id", 0);
            seenId(it.id);
            it.name = str(m, "name", "");
            it.description = str(m, "description", "");
            it.creator = num(m, "creator", 1);
            it.videoId = str(m, "video_id", "");
            it.language = (int) num(m, "language", 1);
            for (Long tag : nums(m, "tags")) it.tags.add(Long.toString(tag));
            it.views = num(m, "views", 0);
            it.downloads = (int) num(m, "downloads", 0);
            it.featured = (int) num(m, "featured", 0);
            it.status = (int) num(m, "status", 1);
            it.created = now - num(m, "days", 1) * DAY;
            it.updated = it.created;
            it.progress = (int) num(m, "progress", 100);
            it.format = (int) num(m, "format", 0);
            it.resolution = (int) num(m, "resolution", 16);
            it.targetVersion = str(m, "target_version", "");
            it.template = (int) num(m, "template", 1);
            it.seed = str(m, "seed", "");
            it.ip = str(m, "ip", "");
            it.port = (int) num(m, "port", 0);
            it.country = str(m, "country", "");
            if (m.get("server") instanceof Map) it.serverStatus = (Map<String, Object>) m.get("server");
            for (Long liker : nums(m, "likes")) {
                it.likes.put(liker, it.created + DAY / 2);
                granted.add("like/" + it.id + "/" + liker);
            }
            int shots = (int) num(m, "screenshots", 0);
            for (int i = 1; i <= shots; i++) {
                String key = "screenshots/" + it.type + "/" + it.id + "/" + i;
                putBlob(key, Assets.picture(320, 180, (int) (it.id * 37 + i * 90)), i + ".png");
                it.screenshots.add(key);
            }
            if (it.type == 4 && num(m, "banner", 0) > 0) {
                it.banner = "servers/" + it.id + "/banner";
                putBlob(it.banner, Assets.picture(468, 60, (int) it.id * 53), "banner.png");
            }
            byte[] file = Assets.seedFile(it);
            if (file != null) {
                Version v = addVersion(it, str(m, "version", "1.0.0"), "First release", file, Assets.seedFileName(it));
                v.uploaded = it.created;
            }
            items.put(it.id, it);
        }
        for (Map<String, Object> m : list(seed, "comments")) {
            Item it = items.get(num(m, "item", 0));
            Comment c = new Comment();
            c.id = num(m, "id", 0);
            seenId(c.id);
            c.itemType = it.type;
            c.itemId = it.id;
            c.author = num(m, "author", 1);
            c.parent = num(m, "parent", 0);
            for (Comment p : comments) {
                if (p.id == c.parent) c.depth = p.depth + 1;
            }
            c.text = str(m, "text", "");
            c.created = c.updated = it.created + (comments.size() + 1) * 3600_000L;
            comments.add(c);
        }
        for (Map<String, Object> m : list(seed, "groups")) {
            Group g = new Group();
            g.id = num(m, "id", 0);
            seenId(g.id);
            g.name = str(m, "name", "Group");
            g.created = now - 7 * DAY;
            for (Long uid : nums(m, "admins")) g.members.put(uid, 1);
            for (Long uid : nums(m, "members")) g.members.put(uid, 0);
            groups.put(g.id, g);
        }
        int minutes = list(seed, "messages").size();
        for (Map<String, Object> m : list(seed, "messages")) {
            Message msg = new Message();
            msg.id = nextId();
            msg.sender = num(m, "from", 1);
            msg.conversationType = m.containsKey("group") ? 2 : 1;
            msg.receiver = num(m, msg.conversationType == 2 ? "group" : "to", 1);
            msg.text = str(m, "text", "");
            msg.status = 1;
            msg.time = now - 60_000L * minutes--;
            messages.add(msg);
        }
        for (Map<String, Object> m : list(seed, "reports")) {
            Item it = items.get(num(m, "item", 0));
            Report r = new Report();
            r.id = nextId();
            r.itemType = it.type;
            r.itemId = it.id;
            r.reporter = num(m, "reporter", 1);
            r.type = (int) num(m, "report_type", 1);
            r.message = str(m, "message", "");
            r.time = now - 3600_000L;
            reports.add(r);
        }
        templateIds.addAll(nums(seed, "texturepack_templates"));
        for (int rank = 1; rank <= 10; rank++) {
            putBlob("user/ranks/" + rank + "/badge", Assets.badge(rank), "badge.png");
        }
    }

    Version addVersion(Item it, String name, String changelog, byte[] file, String filename) {
        Version v = new Version();
        v.id = nextId();
        v.name = name;
        String[] parts = (name + ".0.0").split("\\.");
        v.code = toLong(parts[0], 0) * 10000 + toLong(parts[1], 0) * 100 + toLong(parts[2], 0);
        v.md5 = digest("MD5", file);
        v.changelog = changelog;
        v.size = file.length;
        v.uploaded = now();
        v.filename = filename;
        v.fileKey = "files/" + v.id;
        putBlob(v.fileKey, file, filename);
        it.versions.add(v);
        return v;
    }
}

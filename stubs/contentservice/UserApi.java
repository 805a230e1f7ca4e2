// Stand-in for the content service's user endpoints: login, register, password reset, heartbeat,
// push-token upload (gcm_update.php), account updates, profiles, follow, block, diamonds and
// rewards, recent and recommended users, user search and lists, rank, suspension and device bans.
package contentservice;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class UserApi {
    private static final int PAGE = 20;
    private static final int MAX_FOLLOWINGS = 2000;
    /** The diamond rewards the service grants: type, title, amount. */
    static final Object[][] REWARD_RULES = {
            {"like_received", "Someone liked your upload", 2},
            {"upload", "You uploaded new content", 5},
            {"follower", "You got a new follower", 1},
    };

    private UserApi() {
    }

    static Map<String, Object> handle(Store s, Req r) {
        if (!r.seg(0).equals("user")) return null;
        String path = r.path();
        switch (path) {
            case "user/login": return login(s, r);
            case "user/register": return register(s, r);
            case "user/password/reset": return resetPassword(s, r);
            case "user/heartbeat": return heartbeat(s, r);
            case "user/gcm_update.php": return pushToken(s, r);
            default: break;
        }
        if (r.size() == 3 && r.seg(1).equals("update")) return updateAccount(s, r, r.seg(2));
        if (r.size() >= 3 && r.seg(1).equals("search")) return search(s, String.join("/", r.raw.subList(2, r.size())));
        if (r.size() == 3 && r.seg(1).equals("recent")) return recent(s, -1, (int) r.num(2));
        long id = r.num(1);
        if (id < 0) return null;
        String action = String.join("/", r.p.subList(2, r.size()));
        switch (action) {
            case "info": return info(s, r, s.user(id));
            case "follow": return follow(s, r, s.user(id));
            case "block": return block(s, r, s.user(id));
            case "rank/get": return ok(200, "rank", s.user(id).rank);
            case "rank/set": return setRank(s, r, s.user(id));
            case "suspend": return suspend(s, r, s.user(id));
            case "bandeviceid": return banDevice(s, r, s.user(id));
            case "diamonds/send": return sendDiamonds(s, r, s.user(id));
            case "diamonds/rewards": return rewards(s, r, s.user(id));
            case "diamonds/rewards/available": return availableRewards(s, r, s.user(id));
            case "recommendations": return recommendations(s, s.user(id));
            default: break;
        }
        if (r.size() == 4 && r.seg(2).equals("recent")) return recent(s, id, (int) r.num(3));
        if (r.size() == 4 && r.seg(2).equals("followers")) return followers(s, s.user(id), r.num(3));
        if (r.size() == 4 && r.seg(2).equals("followings")) return followings(s, s.user(id), r.num(3));
        return null;
    }

    static Map<String, Object> ok(int code, Object... more) {
        Map<String, Object> answer = Json.obj("success", 1, "code", code, "message", "OK");
        answer.putAll(Json.obj(more));
        return answer;
    }

    /** A user as the user lists and searches show one. */
    static Map<String, Object> row(Store s, Store.User u) {
        return Json.obj("uid", u.uid, "displayName", u.name, "avatarUrl", s.avatarUrl(u.uid), "rank", u.rank,
                "last_seen", Store.ts(u.lastSeen));
    }

    static Map<String, Object> users(Store s, List<Store.User> list) {
        if (list.isEmpty()) throw new Store.Fail(404, "No users found");
        List<Object> rows = new ArrayList<>();
        for (Store.User u : list) rows.add(row(s, u));
        return ok(200, "users", rows);
    }

    // ---- accounts

    private static Map<String, Object> login(Store s, Req r) {
        String name = r.param("name", "").trim();
        Store.User u = s.userByName(name);
        if (u == null) u = s.userByEmail(name);
        if (u == null) throw new Store.Fail(404, "No account named " + name);
        String device = r.param("deviceId", "");
        if (s.bannedDevices.contains(device)) throw new Store.Fail(403, "This device is banned.");
        if (!s.checkPassword(u, r.param("password"))) throw new Store.Fail(401, "Wrong password");
        if (u.suspendedUntil > Store.now()) {
            throw new Store.Fail(403, "Your account is suspended until " + Store.ts(u.suspendedUntil) + " (UTC).");
        }
        if (!device.isEmpty()) u.devices.add(device);
        u.lastSeen = Store.now();
        return ok(200, "message", "Welcome back, " + u.name, "token", s.issueToken(u), "uid", u.uid,
                "email", u.email, "rank", u.rank);
    }

    private static Map<String, Object> register(Store s, Req r) {
        String name = r.param("name", "").trim();
        String email = r.param("email", "").trim();
        String password = r.param("password", "");
        String device = r.param("deviceId", "");
        if (!Store.validName(name)) throw new Store.Fail(400, "Names are 4 to 32 letters, digits, '-' or '_'.");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Store.Fail(400, "Invalid email address");
        if (password.length() < 8) throw new Store.Fail(400, "Passwords need at least 8 characters.");
        if (s.bannedDevices.contains(device)) throw new Store.Fail(403, "This device is banned.");
        if (s.userByName(name) != null) throw new Store.Fail(409, "The name " + name + " is already taken.");
        if (s.userByEmail(email) != null) throw new Store.Fail(409, "That email address is already registered.");
        Store.User u = new Store.User();
        u.uid = s.nextId();
        u.name = name;
        u.email = email;
        s.setPassword(u, password);
        u.language = (int) r.longParam("language", 1);
        u.created = u.lastSeen = Store.now();
        if (!device.isEmpty()) u.devices.add(device);
        s.users.put(u.uid, u);
        return ok(201, "message", "Welcome, " + name, "token", s.issueToken(u), "uid", u.uid);
    }

    /** The stand-in sends no mail: the new password applies at once and old logins end. */
    private static Map<String, Object> resetPassword(Store s, Req r) {
        Store.User u = s.userByEmail(r.param("email", "").trim());
        if (u == null) throw new Store.Fail(404, "No account uses that email address.");
        String password = r.param("newPassword", "");
        if (password.length() < 8) throw new Store.Fail(400, "Passwords need at least 8 characters.");
        s.setPassword(u, password);
        s.revokeTokens(u);
        return ok(200, "message", "Password changed for " + u.name);
    }

    private static Map<String, Object> heartbeat(Store s, Req r) {
        Store.User u = s.auth(r);
        return ok(200, "rank", u.rank, "diamonds", u.diamonds);
    }

    private static Map<String, Object> pushToken(Store s, Req r) {
        Store.User u = s.auth(r);
        String id = r.param("gcm_regId", "").trim();
        if (id.isEmpty()) throw new Store.Fail(422, "No registration id");
        u.pushIds.add(id);
        return ok(200, "message", "Registration id saved");
    }

    private static Map<String, Object> updateAccount(Store s, Req r, String field) {
        Store.User u = s.auth(r);
        switch (field) {
            case "name": {
                String name = r.param("name", "").trim();
                if (!Store.validName(name)) throw new Store.Fail(400, "Names are 4 to 32 letters, digits, '-' or '_'.");
                Store.User other = s.userByName(name);
                if (other != null && other != u) throw new Store.Fail(409, "The name " + name + " is already taken.");
                u.name = name;
                return ok(200, "message", "Name changed");
            }
            case "email": {
                String email = r.param("email", "").trim();
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Store.Fail(400, "Invalid email address");
                Store.User other = s.userByEmail(email);
                if (other != null && other != u) throw new Store.Fail(409, "That email address is already registered.");
                u.email = email;
                return ok(200, "message", "Email changed");
            }
            case "bio": {
                String bio = r.param("bio", "").trim();
                if (bio.length() < 4 || bio.length() > 1000) throw new Store.Fail(400, "The bio needs 4 to 1000 characters.");
                u.bio = bio;
                return ok(200, "message", "Bio changed");
            }
            case "password": {
                if (!s.checkPassword(u, r.param("oldPassword"))) throw new Store.Fail(401, "Wrong password");
                String password = r.param("newPassword", "");
                if (password.length() < 8) throw new Store.Fail(400, "Passwords need at least 8 characters.");
                s.setPassword(u, password);
                return ok(200, "message", "Password changed");
            }
            case "avatar":
            case "banner": {
                Req.Part image = r.file(field);
                if (image == null || !Assets.isImage(image.data)) throw new Store.Fail(400, "Please send an image file as '" + field + "'.");
                s.putBlob("user/" + u.uid + "/" + field, image.data, image.filename);
                return ok(200, "message", field.equals("avatar") ? "Avatar changed" : "Banner changed");
            }
            default:
                return null;
        }
    }

    // ---- profiles and social

    private static Map<String, Object> info(Store s, Req r, Store.User u) {
        Store.User me = s.auth(r);
        boolean isMe = me == u;
        Map<String, Object> user = Json.obj("uid", u.uid, "displayName", u.name, "avatarUrl", s.avatarUrl(u.uid),
                "bannerUrl", s.url("user/" + u.uid + "/banner"), "bio", u.bio, "email", isMe ? u.email : "",
                "diamonds", u.diamonds, "followers", s.followers(u), "totalLikes", s.totalLikes(u), "rank", u.rank,
                "created_at", Store.ts(u.created), "last_seen", Store.ts(u.lastSeen),
                "follows", me.following.contains(u.uid), "isFollowed", u.following.contains(me.uid), "isMe", isMe);
        return ok(200, "user", List.of(user));
    }

    private static Map<String, Object> follow(Store s, Req r, Store.User target) {
        Store.User me = s.auth(r);
        s.rateLimit(me, "follow", 60);
        if (me == target) throw new Store.Fail(403, "You can't follow yourself.");
        if (me.following.remove(target.uid)) return ok(200, "followed", 0, "message", "Unfollowed " + target.name);
        if (target.blocked.contains(me.uid)) throw new Store.Fail(403, target.name + " doesn't allow you to follow.");
        if (me.following.size() >= MAX_FOLLOWINGS) throw new Store.Fail(403, "You can't follow any more users.");
        me.following.add(target.uid);
        s.rewardOnce("follower/" + target.uid + "/" + me.uid, target, "follower", "New follower: " + me.name, 1);
        return ok(200, "followed", 1, "message", "Following " + target.name);
    }

    private static Map<String, Object> block(Store s, Req r, Store.User target) {
        Store.User me = s.auth(r);
        if (me == target) throw new Store.Fail(403, "You can't block yourself.");
        if (r.longParam("action", 1) == 1) {
            if (!me.blocked.add(target.uid)) throw new Store.Fail(409, target.name + " is already blocked.");
            me.following.remove(target.uid);
            target.following.remove(me.uid);
            return ok(200, "message", target.name + " is blocked: no more messages or follows from them.");
        }
        if (!me.blocked.remove(target.uid)) throw new Store.Fail(409, target.name + " isn't blocked.");
        return ok(200, "message", target.name + " is unblocked.");
    }

    private static Map<String, Object> followers(Store s, Store.User u, long page) {
        List<Store.User> list = new ArrayList<>();
        for (Store.User other : s.users.values()) {
            if (other.following.contains(u.uid)) list.add(other);
        }
        return users(s, Store.page(list, page, PAGE));
    }

    private static Map<String, Object> followings(Store s, Store.User u, long page) {
        List<Store.User> list = new ArrayList<>();
        for (Long uid : u.following) {
            if (s.users.containsKey(uid)) list.add(s.users.get(uid));
        }
        return users(s, Store.page(list, page, PAGE));
    }

    /** Users whose name holds the text, exact and prefix matches first. */
    static Map<String, Object> search(Store s, String query) {
        String q = query.trim().toLowerCase(Locale.ROOT);
        if (q.isEmpty()) throw new Store.Fail(404, "No users found");
        List<Store.User> list = new ArrayList<>();
        for (Store.User u : s.users.values()) {
            if (u.name.toLowerCase(Locale.ROOT).contains(q)) list.add(u);
        }
        list.sort(Comparator.comparingInt((Store.User u) -> u.name.equalsIgnoreCase(q) ? 0 : u.name.toLowerCase(Locale.ROOT).startsWith(q) ? 1 : 2)
                .thenComparing(u -> u.name.toLowerCase(Locale.ROOT)));
        return users(s, list.subList(0, Math.min(50, list.size())));
    }

    /** Recently seen users, those of the language first (for the home screen's strip). */
    private static Map<String, Object> recent(Store s, long exceptUid, int language) {
        List<Store.User> list = new ArrayList<>(s.users.values());
        list.removeIf(u -> u.uid == exceptUid);
        list.sort(Comparator.comparingInt((Store.User u) -> u.language == language ? 0 : 1)
                .thenComparing(u -> -u.lastSeen));
        if (list.isEmpty()) throw new Store.Fail(404, "No users found");
        List<Object> rows = new ArrayList<>();
        for (Store.User u : list.subList(0, Math.min(20, list.size()))) {
            rows.add(Json.obj("uid", u.uid, "name", u.name, "avatar", s.avatarUrl(u.uid), "lastOnline", Store.ts(u.lastSeen)));
        }
        return ok(200, "users", rows);
    }

    /** Users followed by the ones I follow, most mutual followings first, then popular users. */
    private static Map<String, Object> recommendations(Store s, Store.User me) {
        List<Store.User> list = new ArrayList<>();
        for (Store.User u : s.users.values()) {
            if (u != me && !me.following.contains(u.uid) && !me.blocked.contains(u.uid) && !u.blocked.contains(me.uid)) list.add(u);
        }
        list.sort(Comparator.comparingInt((Store.User u) -> -mutual(s, me, u)).thenComparingInt(u -> -s.followers(u)));
        List<Object> rows = new ArrayList<>();
        for (Store.User u : list.subList(0, Math.min(10, list.size()))) {
            rows.add(Json.obj("uid", u.uid, "name", u.name, "mutualFollowings", mutual(s, me, u), "rank", u.rank,
                    "lastOnline", Store.ts(u.lastSeen)));
        }
        return ok(200, "users", rows);
    }

    private static int mutual(Store s, Store.User me, Store.User u) {
        int n = 0;
        for (Long uid : me.following) {
            Store.User f = s.users.get(uid);
            if (f != null && f.following.contains(u.uid)) n++;
        }
        return n;
    }

    // ---- diamonds and rewards

    private static Map<String, Object> sendDiamonds(Store s, Req r, Store.User target) {
        Store.User me = s.auth(r);
        long amount = r.longParam("amount", 0);
        if (me == target) throw new Store.Fail(403, "You can't send diamonds to yourself.");
        if (amount < 10 || amount > 100000) throw new Store.Fail(400, "Send between 10 and 100000 diamonds.");
        if (me.diamonds < amount) throw new Store.Fail(402, "You have only " + me.diamonds + " diamonds.");
        me.diamonds -= (int) amount;
        s.reward(target, "diamonds_received", me.name + " sent you diamonds", (int) amount);
        return ok(200, "message", "Sent " + amount + " diamonds to " + target.name, "diamonds", me.diamonds);
    }

    private static Map<String, Object> rewards(Store s, Req r, Store.User u) {
        if (s.auth(r) != u) throw new Store.Fail(403, "Only the owner sees these rewards.");
        List<Object> rows = new ArrayList<>();
        List<Store.Reward> list = new ArrayList<>(s.rewards.getOrDefault(u.uid, List.of()));
        list.sort(Comparator.comparingLong(w -> -w.time));
        for (Store.Reward w : list) {
            rows.add(Json.obj("id", w.id, "type", w.type, "title", w.title, "amount", w.amount, "time", Store.ts(w.time)));
        }
        return ok(200, "diamonds", u.diamonds, "rewards", rows);
    }

    private static Map<String, Object> availableRewards(Store s, Req r, Store.User u) {
        if (s.auth(r) != u) throw new Store.Fail(403, "Only the owner sees these rewards.");
        List<Object> rows = new ArrayList<>();
        for (Object[] rule : REWARD_RULES) rows.add(Json.obj("type", rule[0], "title", rule[1], "amount", rule[2]));
        return ok(200, "rewards", rows);
    }

    // ---- moderation of users (rank 9 and up; never on an equal or higher rank)

    private static Store.User moderator(Store s, Req r, Store.User target) {
        Store.User me = s.auth(r);
        if (me.rank < 9 || (target.rank >= me.rank && me != target)) throw new Store.Fail(403, "You are not allowed to do that.");
        return me;
    }

    private static Map<String, Object> setRank(Store s, Req r, Store.User target) {
        Store.User me = moderator(s, r, target);
        long rank = r.longParam("rank", 0);
        if (rank < 1 || rank > 10) throw new Store.Fail(400, "Ranks go from 1 to 10.");
        if (rank > me.rank) throw new Store.Fail(403, "You can't give a rank above your own.");
        target.rank = (int) rank;
        return ok(200, "message", target.name + " now has rank " + rank);
    }

    private static Map<String, Object> suspend(Store s, Req r, Store.User target) {
        moderator(s, r, target);
        long hours = r.longParam("duration", 0);
        if (hours <= 0) throw new Store.Fail(400, "The duration is a number of hours.");
        target.suspendedUntil = Store.now() + hours * 3600_000L;
        s.revokeTokens(target);
        return ok(200, "message", target.name + " is suspended until " + Store.ts(target.suspendedUntil) + " (UTC)");
    }

    private static Map<String, Object> banDevice(Store s, Req r, Store.User target) {
        moderator(s, r, target);
        if (target.devices.isEmpty()) throw new Store.Fail(404, target.name + " has no known device.");
        s.bannedDevices.addAll(target.devices);
        s.revokeTokens(target);
        return ok(200, "message", target.devices.size() + " device(s) of " + target.name + " banned");
    }
}

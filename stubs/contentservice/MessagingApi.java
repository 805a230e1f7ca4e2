// Stand-in for the content service's messaging endpoints: personal and group chats (pages of
// messages, sending text and images), the conversation list, the new-conversation user search,
// and groups with their admins and participants (create, info, rename, avatar, add, remove, admin).
package contentservice;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class MessagingApi {
    private static final int PAGE_SIZE = 50;
    private static final int PERSONAL = 1, GROUP = 2;
    private static final int TEXT = 1, IMAGE = 10, GROUP_NAME = 3, GROUP_AVATAR = 4, GROUP_JOIN = 5, GROUP_LEAVE = 6,
            GROUP_CREATE = 7, GROUP_ADMIN = 8;

    private MessagingApi() {
    }

    static Map<String, Object> handle(Store s, Req r) {
        if (!r.path().startsWith("user/messaging/")) return null;
        switch (r.path().substring("user/messaging/".length())) {
            case "get": return personalChat(s, r);
            case "group/get": return groupChat(s, r);
            case "add": return send(s, r);
            case "conversations/v2": return conversations(s, r);
            case "conversations/new": return findUsers(s, r);
            case "conversations/group/new": return createGroup(s, r);
            case "conversations/group/info": return groupInfo(s, r);
            case "conversations/group/update/name": return rename(s, r);
            case "conversations/group/update/avatar": return groupAvatar(s, r);
            case "conversations/group/update/admin": return setAdmin(s, r);
            case "conversations/group/participants/add": return addParticipant(s, r);
            case "conversations/group/participants/remove": return removeParticipant(s, r);
            default: return null;
        }
    }

    // ---- chats

    private static Map<String, Object> personalChat(Store s, Req r) {
        Store.User me = s.auth(r);
        Store.User friend = s.user(r.longParam("friend", -1));
        List<Store.Message> list = new ArrayList<>();
        for (Store.Message m : s.messages) {
            if (m.conversationType == PERSONAL && ((m.sender == me.uid && m.receiver == friend.uid)
                    || (m.sender == friend.uid && m.receiver == me.uid))) list.add(m);
        }
        List<Object> rows = new ArrayList<>();
        for (Store.Message m : newestPage(list, r.longParam("page", 1))) {
            rows.add(Json.obj("id", m.id, "sender_uid", m.sender, "receiver_uid", m.receiver, "text", m.text,
                    "status", m.status, "time", Store.ts(m.time)));
        }
        return UserApi.ok(200, "page_size", PAGE_SIZE, "conversation_type", PERSONAL,
                "friend", Json.obj("uid", friend.uid, "name", friend.name, "avatar", s.avatarUrl(friend.uid), "rank", friend.rank),
                "messages", rows);
    }

    private static Map<String, Object> groupChat(Store s, Req r) {
        Store.User me = s.auth(r);
        Store.Group g = member(s, r, me);
        List<Store.Message> list = new ArrayList<>();
        for (Store.Message m : s.messages) {
            if (m.conversationType == GROUP && m.receiver == g.id) list.add(m);
        }
        List<Object> rows = new ArrayList<>();
        for (Store.Message m : newestPage(list, r.longParam("page", 1))) {
            rows.add(Json.obj("id", m.id, "sender_uid", m.sender, "sender_name", name(s, m.sender), "text", m.text,
                    "status", m.status, "time", Store.ts(m.time)));
        }
        return UserApi.ok(200, "page_size", PAGE_SIZE, "conversation_type", GROUP,
                "group", Json.obj("id", g.id, "name", g.name, "avatar", groupAvatarUrl(s, g), "created_at", Store.ts(g.created)),
                "messages", rows);
    }

    /** Page 1 holds the newest messages; each page is in time order. */
    private static List<Store.Message> newestPage(List<Store.Message> list, long page) {
        list.sort(Comparator.comparingLong(m -> -m.time));
        List<Store.Message> out = Store.page(list, page, PAGE_SIZE);
        out.sort(Comparator.comparingLong(m -> m.time));
        return out;
    }

    private static Map<String, Object> send(Store s, Req r) {
        Store.User me = s.auth(r);
        int type = (int) r.longParam("receiverType", PERSONAL);
        long receiver = r.longParam("receiver", -1);
        if (type == GROUP) {
            Store.Group g = s.groups.get(receiver);
            if (g == null || g.status != 1) throw new Store.Fail(404, "Group not found");
            if (!g.members.containsKey(me.uid)) throw new Store.Fail(403, "You are not in this group.");
        } else {
            Store.User to = s.user(receiver);
            if (to.blocked.contains(me.uid)) throw new Store.Fail(403, to.name + " doesn't accept messages from you.");
            if (to == me) throw new Store.Fail(403, "You can't message yourself.");
        }
        Store.Message m = new Store.Message();
        m.id = s.nextId();
        Req.Part image = r.file("image");
        if (image != null) {
            if (me.rank < 2) throw new Store.Fail(403, "Images need rank 2.");
            int[] size = Assets.imageSize(image.data);
            if (size == null) throw new Store.Fail(400, "The image is no PNG, JPEG or GIF.");
            String key = "messages/" + m.id + "/image";
            s.putBlob(key, image.data, image.filename);
            String extension = Assets.contentType(image.data, null).substring("image/".length());
            m.status = IMAGE;
            m.text = Json.write(Json.obj("width", size[0], "height", size[1], "size", image.data.length,
                    "extension", extension.equals("jpeg") ? "jpg" : extension, "caption", "", "url", s.url(key)));
        } else {
            String text = r.param("message", "").trim();
            if (text.isEmpty() || text.length() > 512) throw new Store.Fail(400, "Messages have 1 to 512 characters.");
            m.status = TEXT;
            m.text = text;
        }
        m.conversationType = type == GROUP ? GROUP : PERSONAL;
        m.sender = me.uid;
        m.receiver = receiver;
        m.time = Store.now();
        s.messages.add(m);
        return UserApi.ok(201, "id", m.id, "message", "Sent");
    }

    /** My conversations, the latest message of each, newest first. */
    private static Map<String, Object> conversations(Store s, Req r) {
        Store.User me = s.auth(r);
        Map<String, Store.Message> latest = new LinkedHashMap<>();
        for (Store.Message m : s.messages) {
            String key;
            if (m.conversationType == GROUP) {
                Store.Group g = s.groups.get(m.receiver);
                if (g == null || !g.members.containsKey(me.uid)) continue;
                key = "g" + g.id;
            } else if (m.sender == me.uid || m.receiver == me.uid) {
                key = "u" + (m.sender == me.uid ? m.receiver : m.sender);
            } else {
                continue;
            }
            Store.Message known = latest.get(key);
            if (known == null || m.time >= known.time) latest.put(key, m);
        }
        List<Store.Message> list = new ArrayList<>(latest.values());
        list.sort(Comparator.comparingLong(m -> -m.time));
        List<Object> rows = new ArrayList<>();
        for (Store.Message m : list) {
            boolean group = m.conversationType == GROUP;
            long recipient = group ? m.receiver : (m.sender == me.uid ? m.receiver : m.sender);
            Store.Group g = group ? s.groups.get(recipient) : null;
            rows.add(Json.obj("type", m.conversationType, "recipient_id", recipient,
                    "recipient_name", group ? g.name : name(s, recipient),
                    "recipient_avatar", group ? groupAvatarUrl(s, g) : s.avatarUrl(recipient),
                    "last_msg_id", m.id, "last_msg_sender_uid", m.sender, "last_msg_sender_name", name(s, m.sender),
                    "last_msg_receiver_uid", m.receiver, "last_msg_receiver_name", group ? g.name : name(s, m.receiver),
                    "last_msg_text", m.text, "last_msg_status", m.status, "last_msg_time", Store.ts(m.time)));
        }
        return UserApi.ok(200, "conversations", rows);
    }

    /** Users to start a conversation with: the name holds the query; not me, not who blocked me. */
    private static Map<String, Object> findUsers(Store s, Req r) {
        Store.User me = s.auth(r);
        String q = r.param("query", "").trim().toLowerCase(Locale.ROOT);
        List<Object> rows = new ArrayList<>();
        for (Store.User u : s.users.values()) {
            if (u != me && !q.isEmpty() && !u.blocked.contains(me.uid) && u.name.toLowerCase(Locale.ROOT).contains(q) && rows.size() < 50) {
                rows.add(Json.obj("uid", u.uid, "displayName", u.name, "avatarUrl", s.avatarUrl(u.uid)));
            }
        }
        if (rows.isEmpty()) throw new Store.Fail(404, "No user found");
        return UserApi.ok(200, "users", rows);
    }

    // ---- groups

    private static Map<String, Object> createGroup(Store s, Req r) {
        Store.User me = s.auth(r);
        String name = r.param("name", "").trim();
        if (name.isEmpty() || name.length() > 50) throw new Store.Fail(400, "Group names have 1 to 50 characters.");
        Store.Group g = new Store.Group();
        g.id = s.nextId();
        g.name = name;
        g.created = Store.now();
        g.members.put(me.uid, 1);
        for (String uid : r.params("participants[]")) {
            Store.User u = s.user(Store.toLong(uid, -1));
            if (u.blocked.contains(me.uid)) throw new Store.Fail(403, u.name + " can't be added by you.");
            g.members.putIfAbsent(u.uid, 0);
        }
        Req.Part avatar = r.file("avatar");
        if (avatar != null) {
            if (!Assets.isImage(avatar.data)) throw new Store.Fail(400, "The avatar is no image.");
            s.putBlob("groups/" + g.id + "/avatar", avatar.data, avatar.filename);
        }
        s.groups.put(g.id, g);
        event(s, g, me, GROUP_CREATE, Json.obj("name", name));
        return UserApi.ok(200, "group_id", g.id, "message", "Group created");
    }

    private static Map<String, Object> groupInfo(Store s, Req r) {
        Store.User me = s.auth(r);
        Store.Group g = member(s, r, me);
        List<Object> participants = new ArrayList<>();
        for (Map.Entry<Long, Integer> e : g.members.entrySet()) {
            Store.User u = s.users.get(e.getKey());
            if (u == null) continue;
            participants.add(Json.obj("uid", u.uid, "name", u.name, "avatar", s.avatarUrl(u.uid), "rank", u.rank, "admin", e.getValue()));
        }
        return UserApi.ok(200, "id", g.id, "name", g.name, "avatar", groupAvatarUrl(s, g), "status", g.status,
                "created_at", Store.ts(g.created), "participants", participants);
    }

    private static Map<String, Object> rename(Store s, Req r) {
        Store.User me = s.auth(r);
        Store.Group g = admin(s, r, me);
        String name = r.param("name", "").trim();
        if (name.isEmpty() || name.length() > 50) throw new Store.Fail(400, "Group names have 1 to 50 characters.");
        event(s, g, me, GROUP_NAME, Json.obj("oldName", g.name, "newName", name));
        g.name = name;
        return UserApi.ok(200, "message", "Group renamed");
    }

    private static Map<String, Object> groupAvatar(Store s, Req r) {
        Store.User me = s.auth(r);
        Store.Group g = admin(s, r, me);
        Req.Part avatar = r.file("avatar");
        if (avatar == null || !Assets.isImage(avatar.data)) throw new Store.Fail(400, "Please send an image as 'avatar'.");
        s.putBlob("groups/" + g.id + "/avatar", avatar.data, avatar.filename);
        event(s, g, me, GROUP_AVATAR, Json.obj("url", groupAvatarUrl(s, g)));
        return UserApi.ok(200, "message", "Avatar changed");
    }

    private static Map<String, Object> setAdmin(Store s, Req r) {
        Store.User me = s.auth(r);
        Store.Group g = admin(s, r, me);
        Store.User u = participant(s, r, g);
        int admin = r.longParam("adminStatus", 1) == 0 ? 0 : 1;
        if (admin == 0 && adminCount(g) == 1 && g.members.get(u.uid) == 1) throw new Store.Fail(409, "A group needs an admin.");
        g.members.put(u.uid, admin);
        // the app tells this event as "<sender> is an admin now": it comes from the new admin
        if (admin == 1) event(s, g, u, GROUP_ADMIN, Json.obj("uid", u.uid, "name", u.name));
        return UserApi.ok(200, "message", admin == 1 ? u.name + " is an admin now" : u.name + " is no admin any more");
    }

    private static Map<String, Object> addParticipant(Store s, Req r) {
        Store.User me = s.auth(r);
        Store.Group g = admin(s, r, me);
        Store.User u = s.user(r.longParam("uid", -1));
        if (g.members.containsKey(u.uid)) throw new Store.Fail(409, u.name + " is in the group already.");
        if (u.blocked.contains(me.uid)) throw new Store.Fail(403, u.name + " can't be added by you.");
        g.members.put(u.uid, 0);
        event(s, g, me, GROUP_JOIN, Json.obj("uid", u.uid, "name", u.name));
        return UserApi.ok(200, "message", u.name + " added");
    }

    /** Admins remove anyone; everyone may remove himself (leave). The last admin leaving hands over. */
    private static Map<String, Object> removeParticipant(Store s, Req r) {
        Store.User me = s.auth(r);
        Store.Group g = member(s, r, me);
        Store.User u = participant(s, r, g);
        if (u != me && g.members.get(me.uid) != 1) throw new Store.Fail(403, "Only admins remove participants.");
        event(s, g, me, GROUP_LEAVE, Json.obj("uid", u.uid, "name", u.name));
        g.members.remove(u.uid);
        if (g.members.isEmpty()) g.status = 0;
        else if (adminCount(g) == 0) g.members.put(g.members.keySet().iterator().next(), 1);
        return UserApi.ok(200, "message", u == me ? "You left " + g.name : u.name + " removed");
    }

    private static Store.Group member(Store s, Req r, Store.User me) {
        Store.Group g = s.groups.get(r.longParam("groupId", -1));
        if (g == null || g.status != 1) throw new Store.Fail(404, "Group not found");
        if (!g.members.containsKey(me.uid)) throw new Store.Fail(403, "You are not in this group.");
        return g;
    }

    private static Store.Group admin(Store s, Req r, Store.User me) {
        Store.Group g = member(s, r, me);
        if (g.members.get(me.uid) != 1) throw new Store.Fail(403, "Only admins can do that.");
        return g;
    }

    private static Store.User participant(Store s, Req r, Store.Group g) {
        Store.User u = s.user(r.longParam("uid", -1));
        if (!g.members.containsKey(u.uid)) throw new Store.Fail(404, u.name + " is not in the group.");
        return u;
    }

    private static int adminCount(Store.Group g) {
        int n = 0;
        for (int admin : g.members.values()) n += admin;
        return n;
    }

    /** A group event message (status 3..8) whose text is the event's JSON. */
    private static void event(Store s, Store.Group g, Store.User by, int status, Map<String, Object> data) {
        Store.Message m = new Store.Message();
        m.id = s.nextId();
        m.conversationType = GROUP;
        m.sender = by.uid;
        m.receiver = g.id;
        m.status = status;
        m.text = Json.write(data);
        m.time = Store.now();
        s.messages.add(m);
    }

    private static String groupAvatarUrl(Store s, Store.Group g) {
        return s.url("groups/" + g.id + "/avatar");
    }

    private static String name(Store s, long uid) {
        Store.User u = s.users.get(uid);
        return u == null ? "" : u.name;
    }
}

/* Part of the stand-in backend (see StubServer): user search and profile, friends and friend
   requests, blacklist, conversations with unread counts, nickname and avatar, push binding, and the
   socket friend_event sent to the other party ("request", "accepted", "deleted"). */
package me.welrotix.stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class SocialRoutes {
    /** One friend request; status 0 pending, 1 accepted, 2 rejected. */
    static class Request {
        long id, createdAt;
        String from, to, message;
        int status;
    }

    static StubServer.User user(StubServer s, String xinyuId) throws StubServer.Fail {
        StubServer.User u = s.users.get(xinyuId);
        if (u == null) throw new StubServer.Fail(2001, "用户不存在");
        return u;
    }

    static JSONObject card(StubServer.User u) {
        return StubServer.obj("xinyuId", u.xinyuId, "nickname", u.nickname, "avatarUrl", u.avatarUrl);
    }

    static JSONArray cards(StubServer s, Iterable<String> ids) {
        JSONArray list = new JSONArray();
        for (String id : ids) list.put(card(s.users.get(id)));
        return list;
    }

    static void friendEvent(StubServer s, String to, String event, String from) {
        s.push(to, StubServer.obj("type", "friend_event", "event", event, "fromXinyuId", from));
    }

    static void unfriend(StubServer s, String a, String b) {
        s.friendsOf(a).remove(b);
        s.friendsOf(b).remove(a);
    }

    static void register(StubServer s) {
        List<Request> requests = new ArrayList<>();

        s.get("/api/users/search", c -> card(user(s, c.query("xinyuId").trim())));
        s.get("/api/users/profile", c -> card(user(s, c.query("xinyuId"))));

        s.post("/api/friends/request", c -> {
            String me = c.user.xinyuId, to = c.json().optString("toXinyuId");
            user(s, to);
            if (s.friendsOf(me).contains(to)) throw new StubServer.Fail(2002, "你们已经是好友了");
            if (to.equals(me) || s.blacklistOf(to).contains(me) || s.blacklistOf(me).contains(to)) {
                throw new StubServer.Fail(2003, "无法添加该用户");
            }
            Request r = new Request();
            r.id = requests.size() + 1;
            r.createdAt = System.currentTimeMillis();
            r.from = me; r.to = to; r.message = c.json().optString("message");
            requests.add(r);
            friendEvent(s, to, "request", me);
            return StubServer.obj("requestId", r.id);
        });
        s.get("/api/friends/requests", c -> {
            JSONArray list = new JSONArray();
            for (int i = requests.size() - 1; i >= 0; i--) {
                Request r = requests.get(i);
                if (!r.to.equals(c.user.xinyuId)) continue;
                StubServer.User f = s.users.get(r.from);
                list.put(StubServer.obj("id", r.id, "fromXinyuId", r.from, "fromNickname", f.nickname,
                        "fromAvatarUrl", f.avatarUrl, "message", r.message, "createdAt", r.createdAt, "status", r.status));
            }
            return list;
        });
        s.post("/api/friends/respond", c -> {
            long id = c.json().optLong("requestId");
            Request r = id >= 1 && id <= requests.size() ? requests.get((int) id - 1) : null;
            if (r == null || !r.to.equals(c.user.xinyuId)) throw new StubServer.Fail(2004, "申请不存在");
            if (r.status != 0) throw new StubServer.Fail(2005, "申请已处理");
            boolean accept = c.json().optBoolean("accept");
            r.status = accept ? 1 : 2;
            if (accept) {
                s.friendsOf(r.from).add(r.to);
                s.friendsOf(r.to).add(r.from);
                friendEvent(s, r.from, "accepted", r.to);
            }
            return null;
        });
        s.get("/api/friends", c -> cards(s, s.friendsOf(c.user.xinyuId)));
        s.post("/api/friends/delete", c -> {
            String other = c.json().optString("friendXinyuId");
            if (!s.friendsOf(c.user.xinyuId).contains(other)) throw new StubServer.Fail(2006, "对方不是你的好友");
            unfriend(s, c.user.xinyuId, other);
            friendEvent(s, other, "deleted", c.user.xinyuId);
            return null;
        });

        // Blocking also ends the friendship, as the contacts screen tells before it blocks.
        s.post("/api/blacklist/add", c -> {
            String other = user(s, c.json().optString("xinyuId")).xinyuId;
            s.blacklistOf(c.user.xinyuId).add(other);
            if (s.friendsOf(c.user.xinyuId).contains(other)) {
                unfriend(s, c.user.xinyuId, other);
                friendEvent(s, other, "deleted", c.user.xinyuId);
            }
            return null;
        });
        s.post("/api/blacklist/remove", c -> {
            s.blacklistOf(c.user.xinyuId).remove(c.json().optString("xinyuId"));
            return null;
        });
        s.get("/api/blacklist", c -> cards(s, s.blacklistOf(c.user.xinyuId)));

        // One entry per peer or group, newest last message first.
        s.get("/api/conversations", c -> {
            String me = c.user.xinyuId;
            Map<String, StubServer.Msg> last = new LinkedHashMap<>();
            Map<String, Integer> unread = new LinkedHashMap<>();
            for (StubServer.Msg m : s.messages) {
                String key;
                if (m.groupNo != null) {
                    StubServer.Group g = s.groups.get(m.groupNo);
                    if (g == null || !g.members.containsKey(me)) continue;
                    key = "g:" + m.groupNo;
                } else if (me.equals(m.from)) {
                    key = m.to;
                } else if (me.equals(m.to)) {
                    key = m.from;
                } else {
                    continue;
                }
                last.put(key, m);
                if (!me.equals(m.from) && !m.recalled && m.id > s.readMarks.getOrDefault(me + "|" + key, 0L)) {
                    unread.merge(key, 1, Integer::sum);
                }
            }
            List<String> keys = new ArrayList<>(last.keySet());
            keys.sort((a, b) -> Long.compare(last.get(b).id, last.get(a).id));
            JSONArray list = new JSONArray();
            for (String key : keys) {
                StubServer.Msg m = last.get(key);
                JSONObject o = StubServer.obj("lastMsgType", m.msgType, "lastContent", m.recalled ? "" : m.content,
                        "lastTime", m.createdAt, "unreadCount", unread.getOrDefault(key, 0));
                if (key.startsWith("g:")) {
                    StubServer.Group g = s.groups.get(m.groupNo);
                    o.put("type", "group").put("groupNo", g.groupNo).put("name", g.name).put("avatarUrl", g.avatarUrl);
                } else {
                    StubServer.User p = s.users.get(key);
                    o.put("type", "private").put("peerXinyuId", p.xinyuId).put("peerNickname", p.nickname)
                            .put("peerAvatarUrl", p.avatarUrl);
                }
                list.put(o);
            }
            return list;
        });

        s.post("/api/user/update", c -> {
            String nickname = c.json().optString("nickname").trim();
            if (nickname.isEmpty()) throw new StubServer.Fail(2007, "昵称不能为空");
            c.user.nickname = nickname;
            return c.user.toJson();
        });
        s.post("/api/user/avatar", c -> {
            byte[] bytes = c.file("file");
            if (bytes == null || bytes.length == 0) throw new StubServer.Fail(2008, "请选择图片");
            c.user.avatarUrl = s.store("avatars", bytes, c.fileType("file"));
            return StubServer.obj("avatarUrl", c.user.avatarUrl);
        });
        s.post("/api/push/bind", c -> {
            String id = c.json().optString("registrationId");
            if (id.isEmpty()) throw new StubServer.Fail(2009, "registrationId 为空");
            s.pushIds.put(c.user.xinyuId, id);
            return null;
        });
    }
}

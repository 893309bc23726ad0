/* Part of the stand-in backend (see StubServer): groups — list, detail, members, join, create, messages; socket group_chat, group_recall, group_read. */
package me.welrotix.stub;

import org.json.JSONArray;
import org.json.JSONObject;

class GroupRoutes {
    static StubServer.Group group(StubServer s, String groupNo) throws StubServer.Fail {
        StubServer.Group g = s.groups.get(groupNo);
        if (g == null) throw new StubServer.Fail(4001, "群不存在");
        return g;
    }

    static StubServer.Group memberGroup(StubServer s, StubServer.Call c, String groupNo) throws StubServer.Fail {
        StubServer.Group g = group(s, groupNo);
        if (!g.members.containsKey(c.user.xinyuId)) throw new StubServer.Fail(4002, "你不在该群中");
        return g;
    }

    static JSONObject detail(StubServer.Group g, String viewer) {
        return StubServer.obj("groupNo", g.groupNo, "name", g.name, "avatarUrl", g.avatarUrl, "notice", g.notice,
                "ownerXinyuId", g.owner, "memberCount", g.members.size(), "myRole", g.roleOf(viewer),
                "role", g.roleOf(viewer), "mutedAll", g.mutedAll);
    }

    /** A group message as history and the socket carry it, with the sender's name, avatar and role. */
    static JSONObject message(StubServer s, StubServer.Group g, StubServer.Msg m) throws org.json.JSONException {
        StubServer.User u = s.users.get(m.from);
        return m.toJson().put("fromNickname", u.nickname).put("fromAvatarUrl", u.avatarUrl).put("senderRole", g.roleOf(m.from));
    }

    static StubServer.Msg groupMsg(StubServer s, String groupNo, long id) throws StubServer.Fail {
        for (StubServer.Msg m : s.messages) if (m.id == id && groupNo.equals(m.groupNo)) return m;
        throw new StubServer.Fail(4005, "消息不存在");
    }

    static void register(StubServer s) {
        s.get("/api/groups", c -> {
            JSONArray list = new JSONArray();
            for (StubServer.Group g : s.groups.values()) {
                if (g.members.containsKey(c.user.xinyuId)) list.put(detail(g, c.user.xinyuId));
            }
            return list;
        });
        s.get("/api/groups/detail", c -> detail(memberGroup(s, c, c.query("groupNo")), c.user.xinyuId));
        s.get("/api/groups/members", c -> {
            StubServer.Group g = memberGroup(s, c, c.query("groupNo"));
            JSONArray list = new JSONArray();
            for (String id : g.members.keySet()) {
                StubServer.User u = s.users.get(id);
                list.put(StubServer.obj("xinyuId", id, "nickname", u.nickname, "avatarUrl", u.avatarUrl,
                        "role", g.roleOf(id), "muted", g.members.get(id) > System.currentTimeMillis()));
            }
            return list;
        });
        s.post("/api/groups/join", c -> {
            StubServer.Group g = group(s, c.json().optString("groupNo"));
            if (g.members.containsKey(c.user.xinyuId)) throw new StubServer.Fail(4003, "你已在该群中");
            g.members.put(c.user.xinyuId, 0L);
            return detail(g, c.user.xinyuId);
        });
            s.post("/api/groups/create", c -> {
            JSONObject b = c.json();
            if (b.optString("name").trim().isEmpty()) throw new StubServer.Fail(4004, "请输入群名称");
            StubServer.Group g = s.createGroup(c.user.xinyuId, b.optString("name").trim());
            JSONArray ids = b.optJSONArray("memberIds");
            for (int i = 0; ids != null && i < ids.length(); i++) {
                if (s.users.containsKey(ids.optString(i))) g.members.put(ids.optString(i), 0L);
            }
            return detail(g, c.user.xinyuId);
        });
        s.get("/api/groups/messages", c -> {
            StubServer.Group g = memberGroup(s, c, c.query("groupNo"));
            long before = c.query("beforeId").isEmpty() ? Long.MAX_VALUE : Long.parseLong(c.query("beforeId"));
            int limit = c.query("limit").isEmpty() ? 50 : Integer.parseInt(c.query("limit"));
            JSONArray list = new JSONArray();
            for (int i = s.messages.size() - 1; i >= 0 && list.length() < limit; i--) {
                StubServer.Msg m = s.messages.get(i);
                if (g.groupNo.equals(m.groupNo) && m.id < before) list.put(message(s, g, m));
            }
            return list;
        });
        s.onWs("group_chat", (from, msg) -> {
            String groupNo = msg.optString("groupNo");
            StubServer.Group g = group(s, groupNo);
            Long mutedUntil = g.members.get(from.xinyuId);
            if (mutedUntil == null) throw new StubServer.Fail(4002, "你不在该群中");
            if (mutedUntil > System.currentTimeMillis()) throw new StubServer.Fail(3006, "你已被禁言");
            if (g.mutedAll && g.roleOf(from.xinyuId).equals("member")) throw new StubServer.Fail(3006, "全员禁言中");
            StubServer.Msg m = s.addMessage(from.xinyuId, null, groupNo, msg.optString("msgType"), msg.optString("content"));
            s.push(from.xinyuId, StubServer.obj("type", "ack", "id", m.id, "createdAt", m.createdAt, "groupNo", groupNo));
            JSONObject out = message(s, g, m).put("type", "group_chat");
            for (String id : g.members.keySet()) s.push(id, out);
        });
        s.onWs("group_recall", (from, msg) -> {
            StubServer.Group g = group(s, msg.optString("groupNo"));
            StubServer.Msg m = groupMsg(s, g.groupNo, msg.optLong("msgId"));
            if (!m.from.equals(from.xinyuId) && g.roleOf(from.xinyuId).equals("member")) throw new StubServer.Fail(3007, "无权撤回该消息");
            m.recalled = true;
            for (String id : g.members.keySet()) s.push(id, StubServer.obj("type", "group_recall", "groupNo", g.groupNo, "msgId", m.id));
        });
        s.onWs("group_read", (from, msg) -> {
            String groupNo = msg.optString("groupNo");
            long last = 0;
            for (StubServer.Msg m : s.messages) if (groupNo.equals(m.groupNo)) last = m.id;
            s.readMarks.put(from.xinyuId + "|g:" + groupNo, last);
        });
    }
}

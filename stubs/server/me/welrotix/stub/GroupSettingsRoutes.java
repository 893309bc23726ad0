/* Part of the stand-in backend (see StubServer): group settings and manage — profile (name, notice,
 * avatar), invite friends, admins, per-member mute and mute-all, remove, transfer owner, dissolve, leave;
 * every change is pushed to the members as group_updated / muted_changed / admin_changed / group_dissolved. */
package me.welrotix.stub;

import org.json.JSONArray;
import org.json.JSONObject;

class GroupSettingsRoutes {
    static final int NO_RIGHT = 4004, NOT_MEMBER = 4002, BAD_TARGET = 4005;

    /** The group named in the JSON body (or query), with the caller a member. */
    static StubServer.Group mine(StubServer s, StubServer.Call c) throws StubServer.Fail {
        String no = c.json().optString("groupNo");
        return GroupRoutes.memberGroup(s, c, no.isEmpty() ? c.query("groupNo") : no);
    }

    static void need(boolean ok, String msg) throws StubServer.Fail {
        if (!ok) throw new StubServer.Fail(NO_RIGHT, msg);
    }

    static boolean manager(StubServer.Group g, String id) { return !g.roleOf(id).equals("member"); }

    /** Owner acts on anyone but self; admin only on plain members. */
    static String target(StubServer.Group g, StubServer.Call c) throws StubServer.Fail {
        String t = c.json().optString("xinyuId");
        if (!g.members.containsKey(t)) throw new StubServer.Fail(NOT_MEMBER, "该用户不在群中");
        String me = c.user.xinyuId, role = g.roleOf(me);
        need(!t.equals(me) && (role.equals("owner") || role.equals("admin") && g.roleOf(t).equals("member")), "无权对该成员操作");
        return t;
    }

    /** group_updated carries the group's current name, which an open group chat shows as its title. */
    static void notify(StubServer s, StubServer.Group g, String type) {
        notify(s, g, StubServer.obj("type", type, "groupNo", g.groupNo, "name", type.equals("group_updated") ? g.name : null));
    }

    static void notify(StubServer s, StubServer.Group g, JSONObject ev) {
        for (String id : new java.util.ArrayList<>(g.members.keySet())) s.push(id, ev);
    }

    static void register(StubServer s) {
        s.post("/api/groups/profile", c -> {
            StubServer.Group g = mine(s, c);
            need(manager(g, c.user.xinyuId), "仅群主或管理员可修改群资料");
            JSONObject b = c.json();
            if (b.has("name")) {
                if (b.optString("name").trim().isEmpty()) throw new StubServer.Fail(BAD_TARGET, "群名称不能为空");
                g.name = b.optString("name").trim();
            }
            if (b.has("notice")) g.notice = b.optString("notice");
            if (b.has("avatarUrl")) g.avatarUrl = b.optString("avatarUrl");
            notify(s, g, "group_updated");
            return new JSONObject();
        });
        s.post("/api/groups/avatar", c -> {
            byte[] file = c.file("file");
            if (file == null || file.length == 0) throw new StubServer.Fail(BAD_TARGET, "请选择图片");
            String url = s.store("group", file, c.fileType("file"));
            if (!c.field("groupNo").isEmpty()) {
                StubServer.Group g = GroupRoutes.memberGroup(s, c, c.field("groupNo"));
                need(manager(g, c.user.xinyuId), "仅群主或管理员可修改群头像");
                g.avatarUrl = url;
                notify(s, g, "group_updated");
            }
            return StubServer.obj("avatarUrl", url);
        });
        s.post("/api/groups/invite", c -> {
            StubServer.Group g = mine(s, c);
            JSONArray ids = c.json().optJSONArray("xinyuIds");
            if (ids == null || ids.length() == 0) throw new StubServer.Fail(BAD_TARGET, "请选择要邀请的好友");
            for (int i = 0; i < ids.length(); i++) {
                if (!s.friendsOf(c.user.xinyuId).contains(ids.optString(i))) throw new StubServer.Fail(BAD_TARGET, "只能邀请好友入群");
            }
            for (int i = 0; i < ids.length(); i++) g.members.putIfAbsent(ids.optString(i), 0L);
            notify(s, g, "group_updated");
            return new JSONObject();
        });
        s.post("/api/groups/admin", c -> {
            StubServer.Group g = mine(s, c);
            need(g.roleOf(c.user.xinyuId).equals("owner"), "仅群主可设置管理员");
            String t = target(g, c);
            if (c.json().optBoolean("admin")) g.admins.add(t); else g.admins.remove(t);
            notify(s, g, "admin_changed");
            return new JSONObject();
        });
        s.post("/api/groups/transfer", c -> {
            StubServer.Group g = mine(s, c);
            need(g.roleOf(c.user.xinyuId).equals("owner"), "仅群主可转让群");
            String t = target(g, c);
            g.admins.remove(t);
            g.owner = t;
            notify(s, g, "admin_changed");
            return new JSONObject();
        });
        s.post("/api/groups/mute", c -> {
            StubServer.Group g = mine(s, c);
            need(manager(g, c.user.xinyuId), "仅群主或管理员可禁言");
            String t = target(g, c);
            int minutes = c.json().optInt("minutes");
            long until = !c.json().optBoolean("mute") ? 0L
                    : minutes <= 0 ? Long.MAX_VALUE : System.currentTimeMillis() + minutes * 60_000L;
            g.members.put(t, until);
            notify(s, g, StubServer.obj("type", "muted_changed", "groupNo", g.groupNo, "targetXinyuId", t, "muted", until != 0L));
            return new JSONObject();
        });
        s.post("/api/groups/mute-all", c -> {
            StubServer.Group g = mine(s, c);
            need(manager(g, c.user.xinyuId), "仅群主或管理员可设置全员禁言");
            g.mutedAll = c.json().optBoolean("mutedAll");
            notify(s, g, "muted_changed");
            return new JSONObject();
        });
        s.post("/api/groups/remove", c -> {
            StubServer.Group g = mine(s, c);
            need(manager(g, c.user.xinyuId), "仅群主或管理员可移出成员");
            String t = target(g, c);
            notify(s, g, "group_updated");
            g.members.remove(t);
            g.admins.remove(t);
            return new JSONObject();
        });
        s.post("/api/groups/dissolve", c -> {
            StubServer.Group g = mine(s, c);
            need(g.roleOf(c.user.xinyuId).equals("owner"), "仅群主可解散群聊");
            s.groups.remove(g.groupNo);
            notify(s, g, "group_dissolved");
            return new JSONObject();
        });
        s.post("/api/groups/leave", c -> {
            StubServer.Group g = mine(s, c);
            if (g.roleOf(c.user.xinyuId).equals("owner")) throw new StubServer.Fail(NO_RIGHT, "群主请先转让群或解散群聊");
            g.members.remove(c.user.xinyuId);
            g.admins.remove(c.user.xinyuId);
            notify(s, g, "group_updated");
            return new JSONObject();
        });
    }
}

/* Part of the stand-in backend (see StubServer): groups — list, detail, members, join. */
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
    }
}

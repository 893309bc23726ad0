/* Part of the stand-in backend (see StubServer): private chat — history pages, read marks, chat images, socket chat/ack/recall. */
package me.welrotix.stub;

import org.json.JSONArray;
import org.json.JSONObject;

class ChatRoutes {
    static final long RECALL_WINDOW_MS = 2 * 60 * 1000L;

    static boolean between(StubServer.Msg m, String a, String b) {
        return m.groupNo == null && (a.equals(m.from) && b.equals(m.to) || b.equals(m.from) && a.equals(m.to));
    }

    static void register(StubServer s) {
        // newest first; beforeId pages to older messages
        s.get("/api/messages", c -> {
            String me = c.user.xinyuId, peer = c.query("peerXinyuId");
            int limit = c.query("limit").isEmpty() ? 50 : Integer.parseInt(c.query("limit"));
            long beforeId = c.query("beforeId").isEmpty() ? Long.MAX_VALUE : Long.parseLong(c.query("beforeId"));
            JSONArray list = new JSONArray();
            for (int i = s.messages.size() - 1; i >= 0 && list.length() < limit; i--) {
                StubServer.Msg m = s.messages.get(i);
                if (m.id < beforeId && between(m, me, peer)) list.put(m.toJson());
            }
            return list;
        });
        s.post("/api/messages/read", c -> {
            String me = c.user.xinyuId, peer = c.json().optString("peerXinyuId");
            long last = 0;
            for (StubServer.Msg m : s.messages) if (peer.equals(m.from) && me.equals(m.to) && m.groupNo == null) last = m.id;
            s.readMarks.put(me + "|" + peer, last);
            return null;
        });
        s.post("/api/upload/chat-image", c -> {
            byte[] bytes = c.file("file");
            if (bytes == null) throw new StubServer.Fail(400, "缺少文件");
            return StubServer.obj("url", s.store("chat", bytes, c.fileType("file")));
        });
        s.onWs("chat", (from, msg) -> {
            String to = msg.optString("to");
            if (!s.users.containsKey(to) || !s.friendsOf(from.xinyuId).contains(to)) throw new StubServer.Fail(3001, "对方不是你的好友");
            if (s.blacklistOf(to).contains(from.xinyuId)) throw new StubServer.Fail(3002, "消息已被对方拒收");
            StubServer.Msg m = s.addMessage(from.xinyuId, to, null, msg.optString("msgType"), msg.optString("content"));
            s.push(to, m.toJson().put("type", "chat"));
            s.push(from.xinyuId, StubServer.obj("type", "ack", "id", m.id, "createdAt", m.createdAt));
        });
        s.onWs("recall", (from, msg) -> {
            long id = msg.optLong("msgId");
            StubServer.Msg m = null;
            for (StubServer.Msg x : s.messages) if (x.id == id && x.groupNo == null) m = x;
            if (m == null || !m.from.equals(from.xinyuId)) throw new StubServer.Fail(3003, "只能撤回自己的消息");
            if (System.currentTimeMillis() - m.createdAt > RECALL_WINDOW_MS) throw new StubServer.Fail(3004, "超过2分钟的消息无法撤回");
            m.recalled = true;
            JSONObject event = StubServer.obj("type", "recall", "msgId", id);
            s.push(m.from, event);
            s.push(m.to, event);
        });
    }
}

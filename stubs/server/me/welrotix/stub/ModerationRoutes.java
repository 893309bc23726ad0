/* Part of the stand-in backend (see StubServer): bans (days, reason, device and IP cascade, expiry,
 * lifting, history, ban_event, login code 4310) and reports (submit, status pages, claim, detail,
 * resolve), with the two permissions banAdmins and reportHandlers. */
package me.welrotix.stub;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import me.welrotix.stub.StubServer.Fail;
import me.welrotix.stub.StubServer.User;

class ModerationRoutes {

    /** One ban; origin is the account it was cascaded from (null for the account banned directly). */
    static class Ban {
        String xinyuId, origin, reason;
        int days;
        boolean deviceBan, ipBan, lifted;
        long createdAt, expireAt;
        int status(long now) { return lifted ? 1 : expireAt <= now ? 2 : 0; }
    }

    static class Report {
        long id, createdAt, handledAt;
        String reporterId, targetId, reportType, reason, evidence, handlerId = "", violationType = "", handleNote = "";
        int status, handleResult;
        boolean customPunish;
        JSONObject toJson() {
            return StubServer.obj("id", id, "status", status, "reporterId", reporterId, "targetId", targetId,
                    "reportType", reportType, "reason", reason, "evidence", evidence, "createdAt", time(createdAt),
                    "handlerId", handlerId, "handledAt", handledAt == 0 ? "" : time(handledAt),
                    "handleResult", handleResult, "violationType", violationType, "handleNote", handleNote,
                    "customPunish", customPunish ? 1 : 0);
        }
    }

    static final int PAGE_SIZE = 15;

    static String time(long ms) { return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(ms)); }

    /** The ban detail, as /api/ban/status and a refused login (4310) answer it. */
    static JSONObject detail(StubServer s, User u) {
        long now = System.currentTimeMillis();
        JSONArray history = new JSONArray();
        Ban active = null;
        for (Ban b : s.bans) {
            if (!b.xinyuId.equals(u.xinyuId)) continue;
            history.put(StubServer.obj("createdAt", time(b.createdAt), "days", b.days, "status", b.status(now)));
            if (b.status(now) == 0 && (active == null || b.expireAt > active.expireAt)) active = b;
        }
        return StubServer.obj("banned", u.bannedUntil > now, "user", u.toJson(),
                "activeBan", active == null ? JSONObject.NULL
                        : StubServer.obj("reason", active.reason, "days", active.days, "expireAt", time(active.expireAt)),
                "history", history);
    }

    /** Bans [target] and, with the options, every account seen on its devices / IP segments. */
    static Ban ban(StubServer s, User target, int days, String reason, boolean deviceBan, boolean ipBan) {
        Set<String> marks = new HashSet<>();
        for (String m : s.seenFrom.getOrDefault(target.xinyuId, Set.of())) {
            if ((deviceBan && m.startsWith("device:")) || (ipBan && m.startsWith("ip:"))) marks.add(m);
        }
        Ban main = addBan(s, target, null, days, reason, deviceBan, ipBan);
        for (User u : new ArrayList<>(s.users.values())) {
            if (u == target) continue;
            for (String m : s.seenFrom.getOrDefault(u.xinyuId, Set.of())) {
                if (marks.contains(m)) { addBan(s, u, target.xinyuId, days, reason, deviceBan, ipBan); break; }
            }
        }
        return main;
    }

    private static Ban addBan(StubServer s, User u, String origin, int days, String reason, boolean deviceBan, boolean ipBan) {
        Ban b = new Ban();
        b.xinyuId = u.xinyuId; b.origin = origin; b.days = days; b.reason = reason;
        b.deviceBan = deviceBan; b.ipBan = ipBan;
        b.createdAt = System.currentTimeMillis();
        b.expireAt = b.createdAt + days * 86_400_000L;
        s.bans.add(b);
        u.bannedUntil = Math.max(u.bannedUntil, b.expireAt);
        s.push(u.xinyuId, StubServer.obj("type", "ban_event", "reason", reason, "days", days, "expireAt", time(b.expireAt)));
        return b;
    }

    static void register(StubServer s) {
        List<Report> reports = new ArrayList<>();

        // ---- bans ----
        s.get("/api/ban/status", c -> detail(s, c.user));
        s.get("/api/ban/perm", c -> StubServer.obj("admin", s.banAdmins.contains(c.user.xinyuId)));
        s.post("/api/ban/ban", c -> {
            if (!s.banAdmins.contains(c.user.xinyuId)) throw new Fail(4030, "无封禁权限");
            JSONObject b = c.json();
            User target = s.findUser(b.optString("target").trim());
            if (target == null) throw new Fail(4004, "用户不存在");
            int days = b.optInt("days", 0);
            if (days < 1 || days > 36500) throw new Fail(4005, "封禁天数需在 1-36500 之间");
            String reason = b.optString("reason").trim();
            if (reason.isEmpty()) throw new Fail(4006, "请填写封禁原因");
            Ban ban = ban(s, target, days, reason, b.optBoolean("deviceBan"), b.optBoolean("ipBan"));
            return StubServer.obj("expireAt", time(ban.expireAt));
        });
        s.post("/api/ban/unban", c -> {
            if (!s.banAdmins.contains(c.user.xinyuId)) throw new Fail(4030, "无封禁权限");
            User target = s.findUser(c.json().optString("target").trim());
            if (target == null) throw new Fail(4004, "用户不存在");
            long now = System.currentTimeMillis();
            int lifted = 0;
            Set<String> touched = new HashSet<>();
            for (Ban b : s.bans) {
                if (b.status(now) == 0 && (b.xinyuId.equals(target.xinyuId) || target.xinyuId.equals(b.origin))) {
                    b.lifted = true;
                    lifted++;
                    touched.add(b.xinyuId);
                }
            }
            for (String id : touched) {
                User u = s.users.get(id);
                u.bannedUntil = 0;
                for (Ban b : s.bans) if (b.xinyuId.equals(id) && b.status(now) == 0) u.bannedUntil = Math.max(u.bannedUntil, b.expireAt);
            }
            return StubServer.obj("lifted", lifted);
        });

        // ---- reports ----
        s.get("/api/report/perm", c -> StubServer.obj("handler", s.reportHandlers.contains(c.user.xinyuId)));
        s.post("/api/report/submit", c -> {
            JSONObject b = c.json();
            if (s.users.get(b.optString("targetId")) == null) throw new Fail(4004, "被举报用户不存在");
            if (b.optString("reportType").isEmpty()) throw new Fail(4007, "请选择违规类型");
            if (b.optString("reason").trim().isEmpty()) throw new Fail(4008, "请填写举报原因");
            Report r = new Report();
            r.id = reports.size() + 1;
            r.reporterId = c.user.xinyuId;
            r.targetId = b.optString("targetId");
            r.reportType = b.optString("reportType");
            r.reason = b.optString("reason").trim();
            r.evidence = b.optString("evidence");
            r.createdAt = System.currentTimeMillis();
            reports.add(r);
            return StubServer.obj("id", r.id);
        });
        s.get("/api/report/list", c -> {
            handler(s, c);
            int status = Integer.parseInt(c.query("status").isEmpty() ? "0" : c.query("status"));
            int page = Math.max(1, Integer.parseInt(c.query("page").isEmpty() ? "1" : c.query("page")));
            List<Report> match = new ArrayList<>();
            for (int i = reports.size() - 1; i >= 0; i--) if (reports.get(i).status == status) match.add(reports.get(i));
            JSONArray items = new JSONArray();
            for (int i = (page - 1) * PAGE_SIZE; i < Math.min(match.size(), page * PAGE_SIZE); i++) items.put(match.get(i).toJson());
            return StubServer.obj("items", items, "total", match.size(), "page", page);
        });
        s.get("/api/report/detail", c -> {
            handler(s, c);
            return find(reports, c.query("id")).toJson();
        });
        s.post("/api/report/claim", c -> {
            handler(s, c);
            Report r = find(reports, c.json().optString("id"));
            if (r.status == 0) {
                r.status = 1;
                r.handlerId = c.user.xinyuId;
            } else if (!(r.status == 1 && r.handlerId.equals(c.user.xinyuId))) {
                throw new Fail(4090, "该举报已被其他人处理");
            }
            return StubServer.obj("id", r.id, "status", r.status);
        });
        s.post("/api/report/resolve", c -> {
            handler(s, c);
            JSONObject b = c.json();
            Report r = find(reports, b.optString("id"));
            if (r.status != 1 || !r.handlerId.equals(c.user.xinyuId)) throw new Fail(4090, "请先接单再处理");
            int result = b.optInt("result");
            if (result != 1 && result != 2) throw new Fail(4009, "请选择判定结果");
            if (result == 1 && b.optString("violationType").isEmpty()) throw new Fail(4010, "请选择违规分类");
            r.status = 2;
            r.handleResult = result;
            r.violationType = result == 1 ? b.optString("violationType") : "";
            r.handleNote = b.optString("handleNote");
            r.customPunish = result == 1 && b.optBoolean("customPunish");
            r.handledAt = System.currentTimeMillis();
            // 已违规且未选自定义处罚：系统自动封禁被举报人
            User target = s.users.get(r.targetId);
            if (result == 1 && !r.customPunish && target != null) ban(s, target, 7, "举报核实：" + r.violationType, false, false);
            return StubServer.obj("id", r.id, "status", r.status);
        });
    }

    private static void handler(StubServer s, StubServer.Call c) throws Fail {
        if (!s.reportHandlers.contains(c.user.xinyuId)) throw new Fail(4030, "无举报处理权限");
    }

    private static Report find(List<Report> reports, String id) throws Fail {
        for (Report r : reports) if (String.valueOf(r.id).equals(id)) return r;
        throw new Fail(4040, "举报不存在");
    }
}

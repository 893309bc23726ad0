/* Part of the stand-in backend (see StubServer): accounts, login, register, forgot password. */
package me.welrotix.stub;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

class AuthRoutes {
    /** Codes mailed to one address before send-code answers 4320. */
    static final int SEND_LIMIT = 5;
    private static final SecureRandom RANDOM = new SecureRandom();

    static void register(StubServer s) {
        Map<String, String> registerCodes = new HashMap<>();    // email -> code
        Map<String, Integer> sends = new HashMap<>();           // email -> codes mailed
        Map<String, String> registerTickets = new HashMap<>();  // ticket -> email
        Map<String, String> forgotCodes = new HashMap<>();      // xinyuId -> code
        Map<String, String> resetTickets = new HashMap<>();     // ticket -> xinyuId
        s.openPost("/api/auth/login", c -> {
            JSONObject b = c.json();
            s.useCaptcha(b.optString("captcha"));
            StubServer.User u = s.findUser(b.optString("account"));
            if (u == null || !u.password.equals(b.optString("password"))) throw new StubServer.Fail(1001, "账号或密码错误");
            if (u.bannedUntil > System.currentTimeMillis()) throw new StubServer.Fail(4310, "账号已被封禁", ModerationRoutes.detail(s, u));
            return StubServer.obj("token", s.issueToken(u), "user", u.toJson());
        });
        s.get("/api/user/me", c -> StubServer.obj("user", c.user.toJson()));

        s.openPost("/api/auth/register/send-code", c -> {
            JSONObject b = c.json();
            String email = b.optString("email").toLowerCase();
            s.useCaptcha(b.optString("captcha"));
            if (!email.matches("[1-9][0-9]{4,10}@qq\\.com")) throw new StubServer.Fail(1003, "请使用QQ邮箱注册");
            if (s.findUser(email) != null) throw new StubServer.Fail(1004, "该邮箱已注册，请直接登录");
            if (sends.getOrDefault(email, 0) >= SEND_LIMIT) throw new StubServer.Fail(4320, "该邮箱发送验证码次数已达上限");
            sends.merge(email, 1, Integer::sum);
            registerCodes.put(email, newCode());
            s.mail(email, registerCodes.get(email));
            return StubServer.obj("email", email);
        });
        s.openPost("/api/auth/register/verify-code", c -> {
            JSONObject b = c.json();
            String email = b.optString("email").toLowerCase();
            String code = registerCodes.get(email);
            if (code == null || !code.equals(b.optString("code"))) throw new StubServer.Fail(1005, "验证码错误或已过期");
            registerCodes.remove(email);
            String ticket = UUID.randomUUID().toString();
            registerTickets.put(ticket, email);
            return StubServer.obj("ticket", ticket);
        });
        s.openPost("/api/auth/register/complete", c -> {
            String email = registerTickets.remove(c.field("ticket"));
            if (email == null) throw new StubServer.Fail(1006, "注册凭证已失效，请重新注册");
            if (s.findUser(email) != null) throw new StubServer.Fail(1004, "该邮箱已注册，请直接登录");
            StubServer.User u = s.createUser(email, c.field("password"), "新语用户");
            if (c.file("avatar") != null) u.avatarUrl = s.store("avatars", c.file("avatar"), c.fileType("avatar"));
            return StubServer.obj("token", s.issueToken(u), "user", u.toJson());
        });

        s.openPost("/api/auth/forgot/send-code", c -> {
            JSONObject b = c.json();
            s.useCaptcha(b.optString("captcha"));
            StubServer.User u = s.findUser(b.optString("account"));
            if (u == null) throw new StubServer.Fail(1007, "账号不存在");
            forgotCodes.put(u.xinyuId, newCode());
            s.mail(u.email, forgotCodes.get(u.xinyuId));
            String[] parts = u.email.split("@", 2);
            return StubServer.obj("email", parts[0].substring(0, Math.min(2, parts[0].length())) + "****@" + parts[1]);
        });
        s.openPost("/api/auth/forgot/verify-code", c -> {
            JSONObject b = c.json();
            StubServer.User u = s.findUser(b.optString("account"));
            String code = u == null ? null : forgotCodes.get(u.xinyuId);
            if (code == null || !code.equals(b.optString("code"))) throw new StubServer.Fail(1005, "验证码错误或已过期");
            forgotCodes.remove(u.xinyuId);
            String ticket = UUID.randomUUID().toString();
            resetTickets.put(ticket, u.xinyuId);
            return StubServer.obj("ticket", ticket);
        });
        s.openPost("/api/auth/forgot/reset", c -> {
            JSONObject b = c.json();
            String id = resetTickets.remove(b.optString("ticket"));
            if (id == null) throw new StubServer.Fail(1006, "重置凭证已失效，请重新找回");
            s.users.get(id).password = b.optString("password");
            return StubServer.obj("xinyuId", id);
        });
    }

    private static String newCode() { return String.format("%06d", RANDOM.nextInt(1_000_000)); }
}

/* Part of the stand-in backend (see StubServer): accounts, login, register, forgot password. */
package me.welrotix.stub;

import org.json.JSONObject;

class AuthRoutes {
    static void register(StubServer s) {
        s.openPost("/api/auth/login", c -> {
            JSONObject b = c.json();
            s.useCaptcha(b.optString("captcha"));
            StubServer.User u = s.findUser(b.optString("account"));
            if (u == null || !u.password.equals(b.optString("password"))) throw new StubServer.Fail(1001, "账号或密码错误");
            if (u.bannedUntil > System.currentTimeMillis()) throw new StubServer.Fail(4310, "账号已被封禁", ModerationRoutes.detail(s, u));
            return StubServer.obj("token", s.issueToken(u), "user", u.toJson());
        });
        s.get("/api/user/me", c -> StubServer.obj("user", c.user.toJson()));
    }
}

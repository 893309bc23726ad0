/*
 * Holds one user's profile as five immutable strings that the constructor sets once and plain
 * getters read back; no value is checked, so any of them may be null.
 */
package me.welrotix.model;

/**
 * 用户信息模型类
 */
public class User {
    // xinyu ID
    private final String xinyuId;
    // 电子邮箱
    private final String email;
    // QQ号
    private final String qqNumber;
    // 头像URL
    private final String avatarUrl;
    // 昵称
    private final String nickname;

    /**
     * Arguments are stored exactly as passed, in this order: id, email, QQ number, avatar URL,
     * nickname.
     */
    public User(String xinyuId, String email, String qqNumber, String avatarUrl, String nickname) {
        this.xinyuId = xinyuId;
        this.email = email;
        this.qqNumber = qqNumber;
        this.avatarUrl = avatarUrl;
        this.nickname = nickname;
    }

    public String getXinyuId() { return xinyuId; }
    public String getEmail() { return email; }
    public String getQqNumber() { return qqNumber; }
    public String getAvatarUrl() { return avatarUrl; }
    public String getNickname() { return nickname; }
}

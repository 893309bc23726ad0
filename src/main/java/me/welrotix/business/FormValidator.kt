/*
 * Each check returns the message of the first rule that fails, or null when the input passes.
 */
package me.welrotix.business

/**
 * 表单校验：返回 null 表示通过，否则为错误提示
 */
object FormValidator {

    fun validateAccount(account: String): String? =
        if (account.isBlank()) "请输入新语号/邮箱号" else null

    fun validateLoginPassword(password: String): String? =
        if (password.isEmpty()) "请输入密码" else null

    fun validateQQ(qq: String): String? = when {
        qq.isEmpty() -> "请输入QQ号"
        // The whole string must match: a non-zero digit, then 4 to 10 digits, so 5 to 11 digits in
        // all; "01234" fails.
        !Regex("[1-9][0-9]{4,10}").matches(qq) -> "QQ号格式不正确"
        else -> null
    }

    fun validateCode(code: String): String? = when {
        code.isEmpty() -> "请输入验证码"
        !Regex("[0-9]{6}").matches(code) -> "请输入6位验证码"
        else -> null
    }

    fun validateNewPassword(password: String): String? = when {
        password.isEmpty() -> "请输入密码"
        // Example: "abcdefg1" fails for lacking an uppercase letter, while "Abcdefg1" passes.
        password.length < 8 || password.none { it.isUpperCase() } || password.none { it.isDigit() } ->
            "密码需至少8位，且包含大写字母和数字"
        else -> null
    }

    fun validateConfirmPassword(password: String, confirm: String): String? = when {
        confirm.isEmpty() -> "请再次输入密码"
        confirm != password -> "两次输入的密码不一致"
        else -> null
    }
}

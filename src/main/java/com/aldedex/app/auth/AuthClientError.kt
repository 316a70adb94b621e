/*
 * Each failure kind carries a fixed user-facing message, which AuthException passes on as its
 * exception message.
 */
package com.aldedex.app.auth

public enum class AuthClientError(public val userMessage: String) {
    CREDENTIALS("账号或密码错误。"),
    VALIDATION("输入内容不符合要求，请检查后重试。"),
    UNAUTHENTICATED("登录状态已失效，请重新登录。"),
    RATE_LIMITED("尝试次数过多，请稍后再试。"),
    SERVER("服务暂时不可用，请稍后重试。"),
    NETWORK("网络连接失败，请检查网络后重试。"),
    PROTOCOL("服务返回了无法识别的响应。"),
}

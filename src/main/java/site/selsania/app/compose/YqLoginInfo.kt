package site.selsania.app.compose

/** 登录信息：用户 id、名称与令牌。 */
data class YqLoginInfo(val uid: Int, val name: String, val token: String, val refreshToken: String)

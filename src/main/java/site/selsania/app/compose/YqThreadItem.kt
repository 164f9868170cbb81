package site.selsania.app.compose

/** 一条私信会话行 */
data class YqThreadItem(
    val uid: Int,
    val name: String,
    val initial: String,
    val last: String,
    val ago: String,
    val unread: Int,
    val url: String,
)

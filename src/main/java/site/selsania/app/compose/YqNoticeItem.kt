package site.selsania.app.compose

/** 通知项。 */
data class YqNoticeItem(val id: Int, val text: String, val ago: String, val kind: String, val unread: Boolean)

package site.selsania.app.compose

/** 信息流卡片 */
data class YqFeedItem(
  val id: Int,
  val title: String,
  val summary: String,
  val section: String,
  val ago: String,
  val author: String,
  val comments: Int,
  val zan: Int,
  val hits: Int,
  val url: String,
)

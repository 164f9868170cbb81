/*
 * Immutable record holding an item's text, author fields, counters and URL; comments default to an
 * empty list, the like, favorite and follow flags to false and authorId to 0.
 */
package site.selsania.app.compose

data class YqDetail(
  val id: Int,
  val title: String,
  val summary: String,
  val desc: String,
  val section: String,
  val ago: String,
  val author: String,
  val authorLv: String,
  val cover: String,
  val imageCount: Int,
  val commentCount: Int,
  val zan: Int,
  val hits: Int,
  val favorites: Int,
  val url: String,
  val hasHtml: Boolean,
  val comments: List<YqComment> = emptyList(),
  val liked: Boolean = false,
  val faved: Boolean = false,
  val authorId: Int = 0,
  val authorFollowed: Boolean = false,
  val authorMutual: Boolean = false,
)

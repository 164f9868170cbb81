package site.selsania.app.compose

/** 评论项（含子评论）。 */
data class YqComment(
    val id: Int,
    val uid: Int,
    val author: String,
    val content: String,
    val ago: String,
    val replyTo: Int,
    val parent: Int,
    val children: List<YqComment>,
)

package site.selsania.app.compose

/** 个人页展示数据。 */
data class YqMeInfo(
    val id: Int,
    val display: String,
    val avatar: String,
    val score: Int,
    val isAdmin: Boolean,
    val counts: List<Pair<String, Int>>,
)

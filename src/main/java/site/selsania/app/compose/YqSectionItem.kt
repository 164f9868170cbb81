package site.selsania.app.compose

/** 分区（section 接口）。 */
data class YqSectionItem(val id: Int, val name: String, val key: String, val count: Int)

package site.selsania.app.compose

/** Tab 定义（key、label、path）。 */
data class YqTab(val key: String, val label: String, val path: String)

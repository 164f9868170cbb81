package site.selsania.app.compose

/** 动作结果：开关状态 + 总数。 */
data class YqActResult(val on: Boolean, val count: Int)

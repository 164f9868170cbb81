package site.selsania.app.compose

/** 评论操作结果：评论 id + 评论总数。 */
data class YqCommentResult(val id: Int, val comments: Int)

/*
 * Immutable record of the followed and mutual flags, follower and following counts, and a message.
 */
package site.selsania.app.compose

data class YqFollowResult(
  val followed: Boolean,
  val mutual: Boolean,
  val followers: Int,
  val following: Int,
  val msg: String,
)

/*
 * UI loading states; only Error carries data, its message.
 */
package site.selsania.app.compose

/** 界面加载状态。 */
sealed interface YqState {
    object Idle : YqState
    object Loading : YqState
    object NeedLogin : YqState
    object Empty : YqState
    class Error(val message: String) : YqState
    object Ready : YqState
}

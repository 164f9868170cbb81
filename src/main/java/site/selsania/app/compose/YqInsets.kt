/*
 * Holds the top and bottom insets in pixels as Compose state, so composables that read them
 * recompose whenever update changes them.
 */
package site.selsania.app.compose

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.jvm.JvmStatic

/**
 * 系统栏 inset 的全局状态，以像素为单位。
 */
object YqInsets {
  var topPx by mutableStateOf(0)
    private set
  var bottomPx by mutableStateOf(0)
    private set

  @JvmStatic
  fun update(top: Int, bottom: Int) {
    // Values of zero or below are stored as 0.
    topPx = if (top > 0) top else 0
    bottomPx = if (bottom > 0) bottom else 0
  }
}

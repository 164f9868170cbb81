/*
 * Shows the detail's imageCount inside a fixed label, and shows it even when the count is zero.
 */
package site.selsania.app.compose

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("FunctionName")
@Composable
internal fun YqDetailImageCount(detail: YqDetail) {
    Text("正文含 ${detail.imageCount} 张图", style = MaterialTheme.typography.labelMedium)
}

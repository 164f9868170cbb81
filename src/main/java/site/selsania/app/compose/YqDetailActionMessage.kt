/*
 * Shows the given action message as small text in the theme's error color, even when the string is
 * empty.
 */
package site.selsania.app.compose

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("FunctionName")
@Composable
internal fun YqDetailActionMessage(actMsg: String) {
    Text(actMsg, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
}

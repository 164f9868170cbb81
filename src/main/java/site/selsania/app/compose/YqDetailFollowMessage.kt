/*
 * Shows the follow message as small error-colored text, with the same style as the action message.
 */
package site.selsania.app.compose

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("FunctionName")
@Composable
internal fun YqDetailFollowMessage(followMsg: String) {
    Text(followMsg, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
}

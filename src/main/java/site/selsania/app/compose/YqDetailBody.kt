/*
 * Renders the body string as plain medium body text, without parsing or truncating it.
 */
package site.selsania.app.compose

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("FunctionName")
@Composable
internal fun YqDetailBody(body: String) {
    Text(body, style = MaterialTheme.typography.bodyMedium)
}

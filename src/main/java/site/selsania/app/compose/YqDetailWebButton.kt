/*
 * A full-width button that passes the detail's url to onOpenWeb and leaves opening it to the
 * caller.
 */
package site.selsania.app.compose

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Suppress("FunctionName")
@Composable
internal fun YqDetailWebButton(
    detail: YqDetail,
    onOpenWeb: (String) -> Unit,
) {
    Button(
        onClick = { onOpenWeb(detail.url) },
        modifier = Modifier.fillMaxWidth(),
        enabled = detail.url.isNotBlank(),
    ) { Text("网页全文") }
}

/*
 * Lays out one row of buttons for a detail item, choosing filled or outlined style from its liked,
 * faved and authorFollowed flags. The row keeps no state and sends each click straight to the
 * caller's callback, so a button's look changes only when the caller passes an updated detail.
 */
package site.selsania.app.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

@Suppress("FunctionName")
@Composable
internal fun YqDetailActionRow(
    detail: YqDetail,
    onZan: () -> Unit,
    actBusy: Boolean,
    onFav: () -> Unit,
    canFollow: Boolean,
    onFollow: () -> Unit,
    followBusy: Boolean,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        if (detail.liked) {
            // The like and fave buttons both use actBusy, so while one request is pending, both
            // buttons are disabled.
            Button(onClick = onZan, enabled = !actBusy) { Text("已赞") }
        } else {
            OutlinedButton(onClick = onZan, enabled = !actBusy) { Text("赞") }
        }
        if (detail.faved) {
            Button(onClick = onFav, enabled = !actBusy) { Text("已藏") }
        } else {
            OutlinedButton(onClick = onFav, enabled = !actBusy) { Text("藏") }
        }
        // When canFollow is false there is no follow button at all. Its styling is reversed: it is
        // outlined once the author is followed.
        if (canFollow) {
            if (detail.authorFollowed) {
                OutlinedButton(onClick = onFollow, enabled = !followBusy) { Text("已关注") }
            } else {
                Button(onClick = onFollow, enabled = !followBusy) { Text("关注") }
            }
        }
    }
}

/*
 * One tile: key, name, optional bitmap or resource id, and click action.
 */
package za.co.torvanex.werkfoon

import androidx.compose.ui.graphics.ImageBitmap

data class Teel(
    val sleutel: String,
    val naam: String,
    val prent: ImageBitmap?,
    val res: Int?,
    val klik: () -> Unit,
)

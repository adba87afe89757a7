package za.co.torvanex.werkfoon

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Een taal deur die hele program. */
object Taal {
    /**
     * Compose state, so composables reading t() redraw when this changes.
     */
    var en by mutableStateOf(false)
}

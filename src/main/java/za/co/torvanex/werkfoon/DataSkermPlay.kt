/*
 * Shows a single switch that reads and writes the caller's MutableState directly, so the caller
 * owns the value.
 */
package za.co.torvanex.werkfoon

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import za.co.torvanex.werkfoon.ui.K
import za.co.torvanex.werkfoon.ui.SkakelRy

/**
 * Die skakel op die Data-skerm wat die Play Store ook op selfoondata toelaat.
 */
@Composable
fun ColumnScope.DataSkermPlay(play: MutableState<Boolean>) {
    // The keyless remembered lambda stays valid because it always writes into the same state
    // object the switch reads; the subtitle spells out the WiFi-only versus data trade-off.
    SkakelRy(
        ikoon = R.drawable.lu_store,
        naam = t("Play Store op selfoondata", "Play Store on mobile data"),
        subtitel = t(
            "Af: WhatsApp werk net op WiFi by. Aan: ook op data (kos data).",
            "Off: WhatsApp only updates on WiFi. On: also on data (costs data)."
        ),
        aan = play.value,
        kleur = K.oranje,
        onWissel = remember { { aan: Boolean -> play.value = aan } },
    )
}

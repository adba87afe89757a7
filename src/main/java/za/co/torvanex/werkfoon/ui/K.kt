/*
 * Holds fixed ARGB colour constants in one shared object that Compose code reads by name, as the
 * Back button does with groen.
 */
package za.co.torvanex.werkfoon.ui

import androidx.compose.ui.graphics.Color

/** Werkfoon se kleure. */
object K {
    val agtergrond = Color(0xFF081F30)
    val oppervlak = Color(0xFF0E2B40)
    val oppervlakHoog = Color(0xFF13364F)
    /**
     * Alpha 0x26 is 38 of 255, about 15% opaque white, so this divider takes on the tint of
     * whatever lies beneath it.
     */
    val rand = Color(0x26FFFFFF)     // fyn skeiding
    val teks = Color(0xFFEAF2F7)     // hoof-teks
    val teksDof = Color(0xFF9DB3C2)   // byskrif-teks
    val groen = Color(0xFF34D399)
    val geel = Color(0xFFFACC15)
    val rooi = Color(0xFFFF5A4E)
    val blou = Color(0xFF38BDF8)
    val oranje = Color(0xFFF59E0B)
}

package za.co.torvanex.werkfoon.ui

import androidx.compose.ui.graphics.Color

/** Werkfoon se kleure. */
object K {
    val Agtergrond = Color(0xFF081F30)
    val Oppervlak = Color(0xFF0E2B40)
    val OppervlakHoog = Color(0xFF13364F)
    /**
     * Alpha 0x26 is 38 of 255, about 15% white, so the edge tints whatever surface lies beneath.
     */
    val Rand = Color(0x26FFFFFF)     // fyn skeiding
    val Teks = Color(0xFFEAF2F7)     // hoof-teks
    val TeksDof = Color(0xFF9DB3C2)   // byskrif-teks
    val Groen = Color(0xFF34D399)
    val Geel = Color(0xFFFACC15)
    val Rooi = Color(0xFFFF5A4E)
    val Blou = Color(0xFF38BDF8)
    val Oranje = Color(0xFFF59E0B)
}

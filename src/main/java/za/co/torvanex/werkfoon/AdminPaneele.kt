/*
 * Holds two fixed Compose content lambdas with a ColumnScope receiver, built once on the object
 * and called by a screen inside a column. Each passes an Afrikaans and an English string to t.
 */
package za.co.torvanex.werkfoon

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import za.co.torvanex.werkfoon.ui.K
import za.co.torvanex.werkfoon.ui.StandRy

/** Vaste Compose-lambdas vir die paneele op die admin-skerm. */
internal object AdminPaneele {
    /**
     * Fills a StandRy row with false as its first argument, a heading and text saying the lock
     * only takes effect after the QR code or USB script, while setup can go ahead.
     */
    val nogNieEienaar: (@Composable ColumnScope.() -> Unit) = {
        StandRy(
            false,
            t("Nog nie die foon se eienaar nie", "Not yet the phone's owner"),
            t(
                "Die slot werk eers ná die QR-kode of die USB-skrip (sien die protokol). " +
                    "Jy kan solank opstel.",
                "The lock only works after the QR code or the USB script (see the protocol). " +
                    "You can set up meanwhile.",
            ),
        )
    }
    /**
     * Plain Text rather than a StandRy row, shown at 14 sp with K.teksDof as its colour.
     */
    val dataVerklaring: (@Composable ColumnScope.() -> Unit) = {
        Text(
            text = t(
                "Op selfoondata mag net die volgende internet gebruik: Monitering en " +
                    "InteliGro (in die Werkfoon), WhatsApp, en Google se kennisgewing-" +
                    "diens (sodat WhatsApp-boodskappe deurkom). Alles anders kry geen data nie.",
                "On mobile data only these may use the internet: Monitering and InteliGro " +
                    "(inside the Work Phone), WhatsApp, and Google's notification service " +
                    "(so WhatsApp messages arrive). Everything else gets no data.",
            ),
            color = K.teksDof,
            fontSize = 14.sp,
        )
    }
}

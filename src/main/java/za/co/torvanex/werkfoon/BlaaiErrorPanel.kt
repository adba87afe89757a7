/*
 * Shows a connection-failure message in a column, with the supplied detail text in brackets after
 * the hint, and a retry button that clears the activity's fout and reloads its web view.
 */
package za.co.torvanex.werkfoon

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import za.co.torvanex.werkfoon.ui.HoofKnoppie
import za.co.torvanex.werkfoon.ui.K

/**
 * The ColumnScope invoke operator lets a caller use an instance like a composable inside a Column.
 */
internal class BlaaiErrorPanel(private val detail: String, private val activity: BlaaiActivity) {
    @Composable
    operator fun ColumnScope.invoke() {
        Text(t("Geen verbinding nie", "No connection"), color = K.teks, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(6.dp))
        Text(
            t("Kyk of die foon sein of WiFi het, en probeer weer.", "Check that the phone has signal or WiFi, then try again.") + "\n(" + detail + ")",
            color = K.teksDof,
            fontSize = 14.sp,
        )
        Spacer(Modifier.height(14.dp))
        HoofKnoppie(t("Probeer weer", "Try again"), ikoon = R.drawable.lu_refresh_cw) {
            // Clearing fout before reload means anything written to fout during the new load is
            // not wiped afterwards.
            activity.fout = null
            activity.web.reload()
        }
    }
}

/*
 * Shows a challenge code in large monospaced groups so the user can send it on and enter the
 * 8-digit reply, with a short device tag underneath. The code comes from the caller, and the
 * device tag comes from Stoor.
 */
package za.co.torvanex.werkfoon

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import za.co.torvanex.werkfoon.ui.K

@Composable
fun ColumnScope.MeesterSkermCode(uitdaging: String) {
    Text(
        text = t(
            "Stuur hierdie kode vir Kwagga (Sarel). Jy kry 'n 8-syfer-antwoord terug.",
            "Send this code to Kwagga (Sarel). You will get an 8-digit answer back."
        ),
        color = K.teksDof,
        fontSize = 15.sp,
    )
    Spacer(Modifier.height(12.dp))
    // The code is split from the left into groups of three, so "12345678" shows as "123 456 78"; a
    // short last group is kept.
    Text(
        text = uitdaging.chunked(3).joinToString(" "),
        modifier = Modifier.fillMaxWidth(),
        color = K.geel,
        fontSize = 34.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.Monospace,
        textAlign = TextAlign.Center,
    )
    Spacer(Modifier.height(4.dp))
    // take(8) shows at most the first eight characters of the stored device id, and a shorter id
    // is shown whole.
    Text(
        text = t("Toestel: ", "Device: ") + Stoor.toestelId.take(8),
        modifier = Modifier.fillMaxWidth(),
        color = K.teksDof,
        fontSize = 12.sp,
        textAlign = TextAlign.Center,
    )
}

package za.co.torvanex.werkfoon

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import za.co.torvanex.werkfoon.ui.K

/** Wys die boodskap [b] in 'n paneel. */
@Composable
fun ColumnScope.WortelTekst(b: String) {
    // Plain text at 16 sp; any panel around it comes from the caller.
    Text(b, color = K.teks, fontSize = 16.sp)
}

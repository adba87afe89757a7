package za.co.torvanex.werkfoon.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import za.co.torvanex.werkfoon.R
import za.co.torvanex.werkfoon.t

/**
 * Inhoud van die "Terug"-knoppie: 'n pyltjie links en die teks, albei in groen.
 */
@Suppress("UnusedReceiverParameter")
internal object KopstrookInhoud {
    @JvmField
    val terug: @Composable RowScope.() -> Unit = {
        Ikoon(R.drawable.lu_chevron_left, K.groen, 20.dp)
        Text(
            text = t("Terug", "Back"),
            color = K.groen,
            fontSize = 15.sp
        )
    }
}

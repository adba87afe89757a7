package za.co.torvanex.werkfoon

import androidx.compose.runtime.Composable

/** Die inhoud van die aktiwiteit se skerm. */
@Composable
fun AdminInhoud(activity: AdminActivity) {
    // All screen content is composed by activity.Wortel.
    activity.Wortel()
}

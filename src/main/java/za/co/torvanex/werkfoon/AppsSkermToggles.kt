package za.co.torvanex.werkfoon

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import za.co.torvanex.werkfoon.ui.K
import za.co.torvanex.werkfoon.ui.SkakelRy

/**
 * Die skakels op die Apps-skerm: Monitering en InteliGro staan altyd aan,
 * en dan elke katalogus-app wat by die soekteks pas.
 */
@Composable
fun ColumnScope.AppsSkermToggles(soek: String, activity: AdminActivity, aan: SnapshotStateList<String>) {
    // Monitering en InteliGro is altyd aan; hul skakels doen niks.
    SkakelRy(
        naam = "Monitering", subtitel = t("Altyd aan", "Always on"), aan = true,
        onWissel = remember { { _: Boolean -> } },
    )
    // This callback ignores the value, so toggling either always-on row never changes what is
    // stored.
    SkakelRy(
        naam = "InteliGro", subtitel = t("Altyd aan", "Always on"), aan = true,
        onWissel = remember { { _: Boolean -> } },
    )
    for (app in Apps.KATALOGUS) {
        val naam = t(app.af, app.en)
        // Only the name is lowercased, so soek must already be lowercase to match; an empty soek
        // shows every catalogue app.
        if (soek.isNotEmpty() && !naam.lowercase().contains(soek)) continue
        // An app missing from the phone shows that status even if it uses data.
        val status = when {
            app.vind(activity).isEmpty() -> t("Nie op hierdie foon nie", "Not on this phone")
            app.data -> t("Gebruik data", "Uses data")
            else -> t("Geen data nie", "No data")
        }
        SkakelRy(
            naam = naam,
            subtitel = status,
            aan = app.id in aan,
            kleur = if (app.data) K.oranje else K.groen,
            onWissel = remember(app) {
                { gekies: Boolean -> if (gekies) aan.add(app.id) else aan.remove(app.id) }
            },
        )
    }
}

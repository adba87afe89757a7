package za.co.torvanex.werkfoon

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.unit.sp
import za.co.torvanex.werkfoon.ui.K
import za.co.torvanex.werkfoon.ui.SkakelRy

/**
 * Die “ander apps”-lys op die Apps-skerm (buite die katalogus), gefilter op
 * die soekteks. 'n Aangeskakelde app kry ook 'n skakel om data te gebruik.
 */
@Composable
fun ColumnScope.AppsSkermLys(
    ander: List<AdminActivity.AppRy>,
    soek: String,
    ekstra: SnapshotStateList<String>,
    ekstraData: SnapshotStateList<String>,
) {
    // Names are compared lowercased but packages as given; an empty soek keeps every app.
    val lys = ander.filter { soek.isEmpty() || it.naam.lowercase().contains(soek) || it.pkg.contains(soek) }
    // This shows both when there are no other apps and when none match the search; the loop then
    // draws nothing.
    if (lys.isEmpty()) {
        Text(t("Geen ander apps nie.", "No other apps."), color = K.teksDof, fontSize = 14.sp)
    }
    for (app in lys) {
        val pakket = if (app.verborge) t("Weggesteek", "Hidden") else app.pkg
        // Switching an app off also removes it from ekstraData, so data permission never stays
        // behind for an app that is off.
        SkakelRy(
            naam = app.naam,
            subtitel = pakket,
            aan = app.pkg in ekstra,
            onWissel = remember(app) {
                { aan: Boolean ->
                    if (aan) ekstra.add(app.pkg) else { ekstra.remove(app.pkg); ekstraData.remove(app.pkg) }
                }
            },
        )
        // The data row appears only while the app is on, so ekstraData is only added to for apps
        // in ekstra.
        if (app.pkg in ekstra) {
            SkakelRy(
                naam = "   " + t("…mag ook data gebruik", "…may also use data"),
                aan = app.pkg in ekstraData,
                kleur = K.oranje,
                onWissel = remember(app) {
                    { aan: Boolean ->
                        if (aan) ekstraData.add(app.pkg) else ekstraData.remove(app.pkg)
                    }
                },
            )
        }
    }
}

/*
 * Orders "other apps" rows by name, ignoring case.
 */
package za.co.torvanex.werkfoon

import java.util.Comparator

/** Naam-sorteerder vir die “ander apps”-lys. */
class AnderAppsComparator : Comparator<AdminActivity.AppRy> {
    override fun compare(x: AdminActivity.AppRy, y: AdminActivity.AppRy) =
        compareValues(x.naam.lowercase(), y.naam.lowercase())
}

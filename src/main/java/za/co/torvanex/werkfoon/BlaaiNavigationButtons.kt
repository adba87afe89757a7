/*
 * Draws three icon buttons: reload, which clears fout and reloads the web view; home, which calls
 * naTuis; and settings, which opens TuisActivity with EKSTRA_ADMIN set to true.
 */
package za.co.torvanex.werkfoon

import android.content.Intent
import androidx.compose.runtime.Composable
import za.co.torvanex.werkfoon.ui.IkoonKnoppie

internal class BlaaiNavigationButtons(private val activity: BlaaiActivity) {
    @Composable
    operator fun invoke() {
        IkoonKnoppie(R.drawable.lu_refresh_cw, t("Herlaai", "Reload")) {
            activity.fout = null; activity.web.reload()
        }
        IkoonKnoppie(R.drawable.lu_house, t("Tuisskerm", "Home screen")) { activity.naTuis() }
        IkoonKnoppie(R.drawable.lu_settings, t("Instellings", "Settings")) {
            // FLAG_ACTIVITY_NEW_TASK starts TuisActivity in a task matching its affinity instead
            // of this one.
            activity.startActivity(
                Intent(activity, TuisActivity::class.java)
                    .putExtra(EKSTRA_ADMIN, true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }
}

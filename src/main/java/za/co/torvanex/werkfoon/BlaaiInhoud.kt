/*
 * Lays out the browser screen from the activity's state. A header row shows the page title, or
 * naamVanSoort when the title is empty, next to the navigation buttons. A progress bar shows while
 * loading. Below that comes either an error panel, when fout is set, or the activity's single
 * long-lived WebView. The activity owns all state here, and this layout only reads it.
 */
package za.co.torvanex.werkfoon

import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import za.co.torvanex.werkfoon.ui.K
import za.co.torvanex.werkfoon.ui.Paneel

/** Die blaaier se skerm: kop met titel en knoppies, vordering, dan die fout-paneel of die blad. */
@Composable
fun BlaaiInhoud(activity: BlaaiActivity) {
    Column(modifier = Modifier.fillMaxSize().background(K.agtergrond).safeDrawingPadding()) {
        Row(modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the title the space the buttons leave free. A long title stays on
            // one line and ends in an ellipsis.
            Text(activity.titel.ifEmpty { activity.naamVanSoort() }, modifier = Modifier.weight(1f),
                color = K.teks, fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            // BlaaiNavigationButtons returns a composable lambda, which is invoked here at once.
            BlaaiNavigationButtons(activity)()
        }
        // The bar appears only below 100; a value of 40 fills 0.4 of the width.
        if (activity.vordering < 100) {
            LinearProgressIndicator(progress = { activity.vordering / 100f },
                modifier = Modifier.fillMaxWidth(), color = K.groen)
        }
        val fout = activity.fout
        if (fout != null) {
            // While an error shows, the WebView is left out of the layout but is not destroyed, so
            // it can be shown again later.
            Paneel(Modifier.padding(16.dp)) { with(BlaaiErrorPanel(fout, activity)) { invoke() } }
        } else {
            // Die WebView leef so lank as die aktiwiteit; haal dit uit sy vorige houer voor dit
            // weer gewys word.
            AndroidView({ (activity.web.parent as? ViewGroup)?.removeView(activity.web); activity.web },
                modifier = Modifier.weight(1f).fillMaxWidth())
        }
    }
}

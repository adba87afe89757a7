/*
 * Drives the WhatsApp step of setup. A status row reflects hetWa, and below it the screen shows
 * either two ways to install or one button that launches the installed app. Both install routes
 * hand off to the system or the activity. Nothing here checks again whether the install happened;
 * the caller's next hetWa decides what is shown.
 */
package za.co.torvanex.werkfoon

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import za.co.torvanex.werkfoon.ui.HoofKnoppie
import za.co.torvanex.werkfoon.ui.StandRy
import za.co.torvanex.werkfoon.ui.TweedeKnoppie

/**
 * Setup step: offers ways to install WhatsApp until hetWa is true, then a button to open it.
 */
@Composable
fun ColumnScope.OpstelSkermInhoud(hetWa: Boolean, activity: AdminActivity) {
    // Only the title changes with hetWa. The warning to register before locking appears in both
    // states.
    StandRy(
        aan = hetWa,
        titel = t(
            if (hetWa) "WhatsApp is op die foon" else "WhatsApp is nog nie op die foon nie",
            if (hetWa) "WhatsApp is on the phone" else "WhatsApp is not on the phone yet"
        ),
        t(
            "Registreer WhatsApp met die moniteerder se nommer VOOR jy die foon sluit.",
            "Register WhatsApp with the monitor's number BEFORE you lock the phone."
        )
    )
    Spacer(Modifier.height(10.dp))
    // hetWa comes from the caller, so these buttons only change when the caller recomposes with
    // a new value.
    if (!hetWa) {
        // The main route opens the Play Store page for com.whatsapp through a market URI, starting
        // it in a new task.
        HoofKnoppie(
            etiket = t("Installeer uit Play Store", "Install from Play Store"),
            modifier = Modifier.fillMaxWidth(),
            ikoon = R.drawable.lu_store,
            onKliek = remember {
                {
                    // Sonder Play Store misluk dit; wys dan 'n boodskap.
                    runCatching {
                        activity.startActivity(
                            android.content.Intent(
                                android.content.Intent.ACTION_VIEW,
                                android.net.Uri.parse("market://details?id=com.whatsapp")
                            ).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    }.onFailure {
                        // runCatching catches any failure of startActivity, such as no app
                        // handling market URIs, and sends the user to the second button instead of
                        // crashing.
                        activity.wysBoodskap(t(
                            "Geen Play Store nie — gebruik die direkte aflaai.",
                            "No Play Store — use the direct download."))
                    }
                }
            },
        )
        Spacer(Modifier.height(8.dp))
        // The fallback route passes everything to activity.installeerWhatsApp.
        TweedeKnoppie(
            etiket = t("Laai direk af (sonder Google-rekening)", "Direct download (no Google account)"),
            modifier = Modifier.fillMaxWidth(),
            ikoon = R.drawable.lu_download,
            onKliek = remember { { activity.installeerWhatsApp() } },
        )
    } else {
        // This button is shown only once hetWa is true.
        TweedeKnoppie(
            etiket = t("Maak WhatsApp oop", "Open WhatsApp"),
            modifier = Modifier.fillMaxWidth(),
            ikoon = R.drawable.lu_message_circle,
            onKliek = remember {
                {
                    // getLaunchIntentForPackage returns null when the package is missing or has no
                    // launcher activity, and in that case the tap does nothing.
                    activity.packageManager.getLaunchIntentForPackage(Apps.WHATSAPP)?.let {
                        activity.startActivity(it)
                    }
                }
            },
        )
    }
}

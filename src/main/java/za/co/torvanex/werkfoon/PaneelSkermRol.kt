/*
 * Builds the main admin panel: a status block, temporary-unlock controls, rows leading to the
 * other settings screens, updates, and advanced options. The four booleans from the caller decide
 * what the status rows and the unlock block show, while other values are read from Stoor on each
 * composition. Policy calls run on a new thread and then return through runOnUiThread to clear
 * activity.besig. Incrementing activity.tik is used after changes to redraw the screen.
 */
package za.co.torvanex.werkfoon

import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Calendar
import za.co.torvanex.werkfoon.ui.K
import za.co.torvanex.werkfoon.ui.NavRy
import za.co.torvanex.werkfoon.ui.Opskrif
import za.co.torvanex.werkfoon.ui.Paneel
import za.co.torvanex.werkfoon.ui.SkakelRy
import za.co.torvanex.werkfoon.ui.StandRy
import za.co.torvanex.werkfoon.ui.TweedeKnoppie
import za.co.torvanex.werkfoon.ui.HoofKnoppie
import android.content.Intent
import android.net.Uri

/**
 * activity and ctx are both AdminActivity, and ctx is only passed to Apps lookups. Most click
 * lambdas are remembered without keys, so they keep the values captured on the first composition.
 */
@Composable
fun ColumnScope.PaneelSkermRol(eienaar: Boolean, skild: Boolean, ontsluit: Boolean, slot: Boolean, activity: AdminActivity, ctx: AdminActivity) {
    Paneel {
        // The setup hint is passed only while eienaar is false; otherwise null is passed.
        StandRy(eienaar, t("Toestel-eienaar", "Device owner"),
            if (eienaar) null else t("Gebruik die QR-kode of USB-skrip", "Use the QR code or USB script"))
        // The shield counts as on only while the phone is not temporarily unlocked, so skild=true
        // with ontsluit=true shows it as off.
        StandRy(skild && !ontsluit, t("Data-skild", "Data shield"),
            t("Net toegelate apps gebruik data", "Only allowed apps use data"))
        // Lock mode also shows as on during a temporary unlock. For example, slot=false and
        // ontsluit=true gives on with the "temporarily open" subtitle.
        StandRy(slot || ontsluit, t("Slot-modus", "Lock mode"),
            if (ontsluit) t("Tydelik oop", "Temporarily open") else null)
        // The row is on only when Stoor.verborge has entries, and its size is appended to the
        // title, e.g. "Apps hidden: 3".
        StandRy(Stoor.verborge.isNotEmpty(), t("Apps weggesteek: ", "Apps hidden: ") + Stoor.verborge.size)
        Spacer(Modifier.height(4.dp))
        // The version, manufacturer, model and Android release come from BuildConfig and
        // android.os.Build.
        Text(
            text = "Werkfoon ${BuildConfig.VERSION_NAME}  ·  ${Build.MANUFACTURER} ${Build.MODEL}  ·  Android ${Build.VERSION.RELEASE}",
            color = K.teksDof,
            fontSize = 12.sp,
        )
    }
    Opskrif(t("Tydelik ontsluit", "Unlock temporarily"))
    Paneel {
        if (ontsluit) {
            // Stoor.ontsluitTot is read as epoch milliseconds into a fresh Calendar twice, once
            // for the hour and once for the minute. %02d pads both, so 9:05 shows as 09:05.
            Text(
                text = String.format(
                    t("Oop tot %02d:%02d. Daarna sluit die foon vanself.",
                        "Open until %02d:%02d. Then the phone locks itself."),
                    Calendar.getInstance().apply { timeInMillis = Stoor.ontsluitTot }.get(Calendar.HOUR_OF_DAY),
                    Calendar.getInstance().apply { timeInMillis = Stoor.ontsluitTot }.get(Calendar.MINUTE),
                ),
                color = K.oranje,
                fontSize = 15.sp,
            )
            Spacer(Modifier.height(12.dp))
            // While unlocked, these buttons open system screens through activity.maakOop.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TweedeKnoppie(t("Instellings", "Settings"), Modifier.weight(1f), R.drawable.lu_settings,
                    onKliek = remember { { activity.maakOop(Intent(Settings.ACTION_SETTINGS)) } })
                TweedeKnoppie("WiFi", Modifier.weight(1f), R.drawable.lu_wifi,
                    onKliek = remember { { activity.maakOop(Intent(Settings.ACTION_WIFI_SETTINGS)) } })
            }
            Spacer(Modifier.height(8.dp))
            TweedeKnoppie(t("Play Store (WhatsApp bywerk)", "Play Store (update WhatsApp)"), Modifier.fillMaxWidth(), R.drawable.lu_store,
                onKliek = remember { { activity.maakOop(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.whatsapp"))) } })
            Spacer(Modifier.height(8.dp))
            // Locks at once. besig is set on the UI thread first, Beleid.sluitNou then runs on a
            // new thread, and the UI-thread callback clears besig and closes the activity.
            HoofKnoppie(t("Sluit nou", "Lock now"), Modifier.fillMaxWidth(), R.drawable.lu_lock, kleur = K.oranje,
                onKliek = remember {
                    {
                        activity.besig = t("Sluit…", "Locking…")
                        Thread {
                            Beleid.sluitNou(activity)
                            // This code runs on the worker thread, so clearing besig and finishing
                            // must be posted back to the UI thread.
                            activity.runOnUiThread { activity.besig = null; activity.finish() }
                        }.start()
                    }
                })
        } else {
            Text(
                text = t("Vir WiFi, 'n Google-rekening of om WhatsApp by te werk. Die foon sluit vanself weer.",
                    "For WiFi, a Google account or to update WhatsApp. The phone locks again by itself."),
                color = K.teksDof,
                fontSize = 14.sp,
            )
            Spacer(Modifier.height(12.dp))
            // Each button unlocks for its own number of minutes; for example, the "30 min" button
            // calls Beleid.ontsluit(activity, 30).
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Fixed unlock lengths in minutes; remember is keyed on minute so each button
                // keeps its own value.
                for (minute in listOf(10, 30, 60)) {
                    TweedeKnoppie("$minute min", Modifier.weight(1f), R.drawable.lu_timer,
                        onKliek = remember(activity, minute) {
                            {
                                activity.besig = t("Ontsluit…", "Unlocking…")
                                Thread {
                                    Beleid.ontsluit(activity, minute)
                                    // Terug op die UI-draad: verlaat die taakslot en teken die skerm oor.
                                    activity.runOnUiThread {
                                        // runCatching drops any exception from stopLockTask, so
                                        // besig is still cleared and tik is still incremented.
                                        runCatching { activity.stopLockTask() }
                                        activity.besig = null; activity.tik += 1
                                    }
                                }.start()
                            }
                        })
                }
            }
        }
    }
    Opskrif(t("Instellings", "Settings"))
    Paneel {
        // The subtitle joins the non-empty monitor and agent values with " · ". If both are empty,
        // ifEmpty turns the blank string into null.
        NavRy(R.drawable.lu_users, t("Moniteerder, agent en skakels", "Monitor, agent and links"),
            listOf(Stoor.moniteerder, Stoor.agent).filter { it.isNotEmpty() }.joinToString(" · ").ifEmpty { null },
            kleur = K.blou,
            onKliek = remember { { activity.gaan(Skerm.WIE) } })
        HorizontalDivider(color = K.rand)
        // The subtitle lists the names of the packages from Apps.aanPakkette, separated by commas,
        // or null when that list is empty.
        NavRy(R.drawable.lu_layout_grid, t("Apps op die tuisskerm", "Apps on the home screen"),
            Apps.aanPakkette(ctx).joinToString(", ") { Apps.naam(ctx, it) }.ifEmpty { null },
            kleur = K.groen,
            onKliek = remember { { activity.gaan(Skerm.APPS) } })
        HorizontalDivider(color = K.rand)
        // The subtitle reads Stoor.playOpData at composition time to say whether the Play Store
        // may use mobile data.
        NavRy(R.drawable.lu_wifi, t("Data en webwerwe", "Data and websites"),
            t(
                if (Stoor.playOpData) "Play Store ook op selfoondata" else "Play Store net op WiFi",
                if (Stoor.playOpData) "Play Store also on mobile data" else "Play Store on WiFi only"
            ),
            kleur = K.blou,
            onKliek = remember { { activity.gaan(Skerm.DATA) } })
        HorizontalDivider(color = K.rand)
        NavRy(R.drawable.lu_key_round, t("Verander die agent se PIN", "Change the agent PIN"), null,
            kleur = K.geel,
            onKliek = remember { { activity.gaan(Skerm.PINNUUT) } })
        HorizontalDivider(color = K.rand)
        NavRy(R.drawable.lu_languages, t("Taal: Afrikaans", "Language: English"), t("Tik om te wissel", "Tap to switch"),
            kleur = K.blou,
            onKliek = remember {
                {
                    // Flips Stoor.taal from Taal.en: when Taal.en is true it becomes "af",
                    // otherwise "en".
                    Stoor.taal = if (Taal.en) "af" else "en"
                    // tik is incremented after the change, as elsewhere in this file, so the
                    // screen is drawn again in the new language.
                    activity.tik += 1
                }
            })
    }
    Opskrif(t("Opdaterings", "Updates"))
    Paneel {
        // The current version shows here as well as in the status line.
        NavRy(R.drawable.lu_download, t("Laai nuwe weergawe af", "Download new version"),
            t("Huidig: ", "Current: ") + BuildConfig.VERSION_NAME, kleur = K.groen,
            onKliek = remember { { activity.kykVirOpdatering() } })
        HorizontalDivider(color = K.rand)
        // This runs the same action as the setup screen's direct-download button.
        NavRy(R.drawable.lu_message_circle, t("Werk WhatsApp by (direkte aflaai)", "Update WhatsApp (direct download)"),
            t("Van whatsapp.com, sonder Play Store", "From whatsapp.com, without Play Store"), kleur = K.groen,
            onKliek = remember { { activity.installeerWhatsApp() } })
    }
    Opskrif(t("Gevorderd", "Advanced"))
    Paneel {
        // The switch shows Stoor.usbOntfouting. A toggle first stores the new value and then calls
        // activity.pasToe to apply it.
        SkakelRy(
            ikoon = R.drawable.lu_usb,
            naam = t("USB-ontfouting toelaat", "Allow USB debugging"),
            subtitel = t("Net om die foon weer met die PC-skrip op te stel. Gaan af by die volgende sluit.",
                "Only to set the phone up again with the PC script. Switches off at the next lock."),
            aan = Stoor.usbOntfouting,
            kleur = K.oranje,
            onWissel = remember {
                { aan: Boolean ->
                    Stoor.usbOntfouting = aan
                    activity.pasToe()
                }
            },
        )
        HorizontalDivider(color = K.rand)
        // The row only calls activity.bevestigVerwyder and removes nothing itself.
        NavRy(R.drawable.lu_trash2, t("Haal die slot heeltemal af", "Remove the lock completely"),
            t("Die foon word weer 'n gewone foon", "The phone becomes a normal phone again"), kleur = K.rooi,
            onKliek = remember { { activity.bevestigVerwyder() } })
    }
}

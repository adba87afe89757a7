/*
 * Routes a link to WhatsApp, to a block notice, or to one of three activities, and shares files
 * and text through WhatsApp. maakOop decides using Toegang checks in a fixed order. geblok always
 * shows a toast but reports to Hartklop through a throttle whose state, laasGeblok, persists
 * across calls. deel builds one send intent with URI read grants, and deelStuur copies it once for
 * each chosen WhatsApp package.
 */
package za.co.torvanex.werkfoon

import android.app.AlertDialog
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File

/**
 * Eén plek besluit oor elke oop-aksie van 'n skakel.
 */
object Roete {

    /** Maak 'n skakel oop: in WhatsApp, in die regte aktiwiteit, of blok dit. */
    fun maakOop(ctx: Context, url: String, vanBuite: Boolean) {
        // Order matters: WhatsApp links are tested before magGaan, so they go to WhatsApp even if
        // magGaan would refuse them.
        when {
            Toegang.isWhatsApp(url) -> whatsapp(ctx, url)
            !Toegang.magGaan(url) -> geblok(ctx, url)
            else -> {
                // Monitering is tested before Inteligro, so a url matching both opens
                // MoniteringActivity.
                val cls = when {
                    Toegang.isMonitering(url) -> MoniteringActivity::class.java
                    Toegang.isInteligro(url) -> InteliGroActivity::class.java
                    else -> BlaaiActivity::class.java
                }
                // NEW_TASK lets this start from a non-activity context; wf_vra_stoor passes
                // vanBuite on to the chosen activity.
                ctx.startActivity(
                    Intent(ctx, cls).putExtra(EKSTRA_URL, url)
                        .putExtra(EKSTRA_VRA, vanBuite)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        }
    }

    /**
     * Maak die skakel oop in die eerste geïnstalleerde WhatsApp-pakket.
     */
    fun whatsapp(ctx: Context, url: String) {
        // The consumer package wins when both are installed.
        val pakket = listOf(Apps.WHATSAPP, Apps.WHATSAPP_BESIGHEID).firstOrNull { Apps.geinstalleer(ctx, it) }
        if (pakket == null) {
            Toast.makeText(
                ctx, t("WhatsApp is nie op die foon nie.",
                    "WhatsApp is not on the phone."), Toast.LENGTH_LONG
            ).show()
            return
        }
        // A failed start, such as no activity handling the url, shows a toast instead of crashing.
        runCatching {
            ctx.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .setPackage(pakket).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }.onFailure {
            Toast.makeText(
                ctx, t("Kan nie WhatsApp oopmaak nie.",
                    "Cannot open WhatsApp."), Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Only the last reported host and its time in milliseconds are kept, so two alternating hosts
     * are each reported on every block.
     */
    private var laasGeblok: Pair<String, Long> = "" to 0L

    /** Geblokte webwerf: wys 'n boodskap en meld dit aan Hartklop. */
    fun geblok(ctx: Context, url: String) {
        // Falls back to the scheme when there is no host, e.g. "mailto:x" gives "mailto".
        val gasheer = Toegang.gasheer(url).ifEmpty { url.substringBefore(':') }
        Toast.makeText(
            ctx, t("$gasheer is gesluit op die Werkfoon.",
                "$gasheer is locked on the Work Phone."), Toast.LENGTH_LONG
        ).show()
        // Eén melding per gasheer per tien minute.
        val nou = System.currentTimeMillis()
        // Example: the same host blocked at 0 ms and at 300000 ms is reported once; blocked again
        // at 600001 ms, it is reported again.
        if (laasGeblok.first != gasheer || nou - laasGeblok.second > 600_000) {
            laasGeblok = gasheer to nou
            Hartklop.gebeur(ctx, "werkfoon.geblok", gasheer)
        }
    }

    /**
     * Deel lêers en teks via WhatsApp.
     */
    fun deel(ctx: Context, lere: List<Pair<File, String>>, teks: String) {
        // Each file must lie under a path configured for the packageName + ".lere" provider, or
        // getUriForFile throws.
        val uris = lere.map { (lêer, _) ->
            FileProvider.getUriForFile(ctx, ctx.packageName + ".lere", lêer)
        }
        // Two or more files use SEND_MULTIPLE; zero or one use SEND, with a stream only when there
        // is a file.
        val stuur = if (uris.size > 1)
            Intent(Intent.ACTION_SEND_MULTIPLE)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
        else Intent(Intent.ACTION_SEND).apply {
            if (uris.isNotEmpty()) putExtra(Intent.EXTRA_STREAM, uris[0])
        }
        stuur.type = lere.map { it.second }.distinct().singleOrNull() ?: if (lere.isEmpty()) "text/plain" else "*/*"
        if (teks.isNotBlank()) stuur.putExtra(Intent.EXTRA_TEXT, teks)
        // Gee lees-regte op die URI's.
        stuur.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        // ClipData repeats every URI so that the read grant covers all of them, not only
        // EXTRA_STREAM.
        if (uris.isNotEmpty()) {
            val stel = ClipData.newRawUri("", uris[0])
            uris.drop(1).forEach { stel.addItem(ClipData.Item(it)) }
            stuur.clipData = stel
        }

        // Unlike whatsapp(), both packages are kept so the user can choose between them.
        val pakkette = listOf(Apps.WHATSAPP, Apps.WHATSAPP_BESIGHEID).filter { Apps.geinstalleer(ctx, it) }
        when (pakkette.size) {
            0 -> Toast.makeText(
                ctx, t("WhatsApp is nie op die foon nie.",
                    "WhatsApp is not on the phone."), Toast.LENGTH_LONG
            ).show()
            // Dialog index i maps to pakkette[i], which matches the label order only when both
            // packages are present.
            1 -> deelStuur(ctx, stuur, pakkette[0])
            // Albei geïnstalleer: laat die gebruiker kies.
            else -> AlertDialog.Builder(ctx)
                .setTitle(t("Deel via", "Share via"))
                .setItems(arrayOf("WhatsApp", t("WhatsApp Besigheid", "WhatsApp Business"))) { _, i ->
                    deelStuur(ctx, stuur, pakkette[i])
                }
                .setNegativeButton(t("Kanselleer", "Cancel"), null)
                .show()
        }
    }

    /**
     * Copying stuur leaves the shared intent without a package for any later choice.
     */
    private fun deelStuur(ctx: Context, stuur: Intent, pakket: String) {
        runCatching {
            ctx.startActivity(Intent(stuur).setPackage(pakket))
        }.onFailure {
            Toast.makeText(ctx, t("Kan nie deel nie.", "Cannot share."), Toast.LENGTH_LONG).show()
        }
    }
}

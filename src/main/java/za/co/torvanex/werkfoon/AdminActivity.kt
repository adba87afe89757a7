/*
 * Runs the admin screens as one Compose activity. skerm picks which screen Wortel draws, besig
 * replaces any screen with a progress message while background work runs, and raising tik forces a
 * redraw after policy changes. Entry needs either a salted SHA-256 PIN, with a five-minute block
 * after five misses, or a master code answered with an HMAC over a random nine-digit challenge.
 * First-time setup goes OPSTEL, then WIE, then PINNUUT, then PANEEL. Policy apply, removal and APK
 * download run on plain threads and return to the UI thread to clear besig. Install results arrive
 * later through InstalleerStand.luisteraar.
 */
package za.co.torvanex.werkfoon

import android.app.ActivityManager
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Calendar
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import za.co.torvanex.werkfoon.ui.HoofKnoppie
import za.co.torvanex.werkfoon.ui.K
import za.co.torvanex.werkfoon.ui.Kopstrook
import za.co.torvanex.werkfoon.ui.Opskrif
import za.co.torvanex.werkfoon.ui.Paneel
import za.co.torvanex.werkfoon.ui.TweedeKnoppie
import za.co.torvanex.werkfoon.ui.Veld
import za.co.torvanex.werkfoon.ui.WerkfoonTema

/**
 * Die admin-skerm: PIN of meesterkode, opstelling, die paneel en die instellings-skerms.
 */
class AdminActivity : ComponentActivity() {

    /** Een app in die "ander apps"-lys van die Apps-skerm. */
    data class AppRy(val naam: String, val pkg: String, val verborge: Boolean)

    /**
     * The screen is held only in this instance. After recreation, onCreate again chooses between
     * PIN and OPSTEL from Stoor.opgestel.
     */
    private var skerm by mutableStateOf(Skerm.PIN)
    /** Die boodskap terwyl werk loop; null as niks loop nie. */
    var besig by mutableStateOf<String?>(null)
    /** Verhoog om die skerm met vars toestand te herteken. */
    var tik by mutableIntStateOf(0)
    /**
     * The challenge shown on the master-code screen. gaan makes a new one each time MEESTER is
     * entered, so it stays the same across wrong answers.
     */
    private var uitdaging by mutableStateOf("")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        /**
         * Stoor is started here, before opgestel and the other stored values are read.
         */
        Stoor.begin(this)
        skerm = if (Stoor.opgestel) Skerm.PIN else Skerm.OPSTEL
        /**
         * Back is always intercepted, and terug decides whether it moves between screens or
         * finishes.
         */
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = terug()
        })
        /**
         * The listener is a single global slot, set here and cleared in onDestroy. It switches to
         * the UI thread before clearing the "Installing…" message that installeer leaves in besig.
         */
        InstalleerStand.luisteraar = { ok, boodskap ->
            runOnUiThread {
                besig = null
                wysBoodskap(if (ok) t("Geïnstalleer.", "Installed.")
                    else t("Installasie het misluk: ", "Install failed: ") + boodskap)
            }
        }
        setContent { WerkfoonTema { AdminInhoud(this) } }
    }

    override fun onDestroy() {
        InstalleerStand.luisteraar = null
        super.onDestroy()
    }

    fun gaan(s: Skerm) {
        // Makes a zero-padded nine-digit challenge from 0 to 999,999,999; 42 becomes 000000042.
        if (s == Skerm.MEESTER) uitdaging = "%09d".format(SecureRandom().nextInt(1_000_000_000))
        skerm = s
    }

    /** Terug lei na die paneel; van die paneel, en van die skerms voor die PIN, gaan dit toe. */
    private fun terug() = when (skerm) {
        Skerm.PANEEL, Skerm.PIN, Skerm.OPSTEL -> finish()
        // Back from the master code returns to the PIN screen, not to the panel.
        Skerm.MEESTER -> gaan(Skerm.PIN)
        else -> gaan(Skerm.PANEEL)
    }

    fun wysBoodskap(s: String) = Toast.makeText(this, s, Toast.LENGTH_LONG).show()

    fun maakOop(i: Intent) {
        // The flag is added to the caller's own Intent. Any start failure, such as no activity to
        // handle it, shows a toast instead of an exception.
        runCatching { startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            .onFailure { wysBoodskap(t("Kan nie oopmaak nie.", "Cannot open.")) }
    }

    /** Pas die beleid buite die hoofdraad toe en teken dan die skerm oor. */
    fun pasToe() {
        besig = t("Pas toe…", "Applying…")
        Thread {
            // Errors from Beleid.pasToe are dropped. besig is still cleared and tik raised, so the
            // screen redraws with whatever state resulted.
            runCatching { Beleid.pasToe(this) }
            runOnUiThread { besig = null; tik++ }
        }.start()
    }

    fun bevestigVerwyder() {
        AlertDialog.Builder(this)
            .setTitle(t("Haal die slot af?", "Remove the lock?"))
            .setMessage(t("Al die beperkings word opgehef en die foon word weer 'n gewone foon.",
                "All restrictions are lifted and the phone becomes a normal phone again."))
            .setPositiveButton(t("Haal af", "Remove")) { _, _ ->
                besig = t("Haal af…", "Removing…")
                Thread {
                    // Errors from removal are dropped, and the activity finishes either way.
                    runCatching { Beleid.verwyder(this) }
                    runOnUiThread { besig = null; finish() }
                }.start()
            }
            .setNegativeButton(t("Kanselleer", "Cancel"), null)
            .show()
    }

    fun kykVirOpdatering() = installeer(NUWE_WEERGAWE)

    fun installeerWhatsApp() = installeer(WHATSAPP_APK)

    /** Laai die APK af en installeer dit in een PackageInstaller-sessie; InstalleerOntvanger kry die uitslag. */
    private fun installeer(url: String) {
        besig = t("Laai af…", "Downloading…")
        Thread {
            // Every failure, whether a connection error, an HTTP error that makes inputStream
            // throw, or a session error, ends in the same download-failed toast.
            val res = runCatching {
                val kon = URL(url).openConnection() as HttpURLConnection
                kon.connectTimeout = 15_000
                kon.readTimeout = 60_000
                // The whole APK is held in memory, so its exact size can be passed to openWrite.
                val grepe = kon.inputStream.use { it.readBytes() }
                kon.disconnect()
                val pi = packageManager.packageInstaller
                val id = pi.createSession(PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL))
                pi.openSession(id).use { sessie ->
                    sessie.openWrite("apk", 0, grepe.size.toLong()).use {
                        it.write(grepe); sessie.fsync(it)
                    }
                    // The session id doubles as the request code. The installer fills its status
                    // into this intent, which is why it is mutable; FLAG_UPDATE_CURRENT reuses a
                    // matching PendingIntent with the new extras.
                    sessie.commit(PendingIntent.getBroadcast(this, id,
                        Intent(this, InstalleerOntvanger::class.java),
                        PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT).intentSender)
                }
            }
            runOnUiThread {
                // Success here means only that the session was committed. besig stays on
                // "Installing…" until the listener set in onCreate receives the result.
                if (res.isSuccess) besig = t("Installeer…", "Installing…") else {
                    besig = null
                    wysBoodskap(t("Aflaai het misluk.", "Download failed."))
                }
            }
        }.start()
    }

    @Composable
    fun Wortel() {
        // tik word gelees sodat 'n verhoging die hele skerm oorteken.
        tik
        Column(modifier = Modifier.fillMaxSize().background(K.agtergrond).safeDrawingPadding()) {
            // The header's back action uses the same terug as the system back button.
            Kopstrook(titel(), ::terug)
            Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)) {
                // besig is copied to a local so the non-null check holds. While it is set, only
                // the message shows, and the current screen's remembered fields leave composition.
                val b = besig
                if (b != null) Paneel { WortelTekst(b) } else when (skerm) {
                    Skerm.PIN -> PinSkerm()
                    Skerm.MEESTER -> MeesterSkerm()
                    Skerm.OPSTEL -> OpstelSkerm()
                    // Owner status, shield, unlock state and lock-task state are read again on
                    // every recomposition, so raising tik refreshes them.
                    Skerm.PANEEL -> PaneelSkermRol(Beleid.isEienaar(this@AdminActivity),
                        Beleid.skildIsAan(this@AdminActivity), Stoor.isOntsluit, slot(), this@AdminActivity, this@AdminActivity)
                    Skerm.WIE -> WieSkerm()
                    Skerm.APPS -> AppsSkerm()
                    Skerm.DATA -> DataSkerm()
                    Skerm.PINNUUT -> PinNuutSkerm()
                }
                Spacer(Modifier.height(24.dp))
            }
        }
    }

    private fun titel() = when (skerm) {
        Skerm.PIN, Skerm.MEESTER -> t("Admin", "Admin")
        Skerm.OPSTEL -> t("Stel die foon op", "Set up the phone")
        Skerm.PANEEL -> t("Werkfoon-admin", "Work Phone admin")
        Skerm.WIE -> t("Moniteerder en skakels", "Monitor and links")
        Skerm.APPS -> t("Apps", "Apps")
        Skerm.DATA -> t("Data en webwerwe", "Data and websites")
        Skerm.PINNUUT -> t("Nuwe PIN", "New PIN")
    }

    /**
     * True for any lock-task mode, locked or pinned, not only the full lock.
     */
    private fun slot() = getSystemService(ActivityManager::class.java).lockTaskModeState !=
        ActivityManager.LOCK_TASK_MODE_NONE

    // ── PIN en meesterkode ────────────────────────────────────────────

    @Composable
    private fun ColumnScope.PinSkerm() {
        var pin by remember { mutableStateOf("") }
        Opskrif(t("Agent se PIN", "Agent PIN"))
        Paneel {
            Veld(pin, "PIN", wagwoord = true, numeries = true) { pin = it }
            Spacer(Modifier.height(12.dp))
            HoofKnoppie(t("Gaan voort", "Continue"), Modifier.fillMaxWidth(), R.drawable.lu_lock_open) {
                // The field is cleared after every attempt, whether right or wrong.
                kykPin(pin); pin = ""
            }
        }
        Spacer(Modifier.height(12.dp))
        TweedeKnoppie(t("PIN vergeet? Meesterkode", "Forgot the PIN? Master code"),
            Modifier.fillMaxWidth(), R.drawable.lu_key_round) { gaan(Skerm.MEESTER) }
    }

    private fun kykPin(pin: String) {
        val slotTot = Stoor.pinSlotTot
        // During a block the PIN is not checked at all. The end of the block is shown in local
        // time, for example 14:07.
        if (slotTot > System.currentTimeMillis()) {
            val tot = Calendar.getInstance().apply { timeInMillis = slotTot }
            wysBoodskap(t("Te veel foute. Probeer weer na %02d:%02d.", "Too many mistakes. Try again after %02d:%02d.")
                .format(tot.get(Calendar.HOUR_OF_DAY), tot.get(Calendar.MINUTE)))
            return
        }
        // Compares against the SHA-256 of salt followed by PIN, built the same way as when the PIN
        // was saved.
        if (hash(pin, Stoor.pinSout) == Stoor.pinHash) {
            Stoor.pinFoute = 0
            gaan(Skerm.PANEEL)
            return
        }
        Stoor.pinFoute += 1
        // The fifth wrong PIN resets the counter and blocks entry for five minutes. After that,
        // five more misses start a new block.
        if (Stoor.pinFoute >= MAKS_FOUTE) {
            Stoor.pinFoute = 0
            Stoor.pinSlotTot = System.currentTimeMillis() + SLOT_MS
        }
        wysBoodskap(t("Verkeerde PIN.", "Wrong PIN."))
    }

    @Composable
    private fun ColumnScope.MeesterSkerm() {
        var antwoord by remember { mutableStateOf("") }
        Paneel {
            MeesterSkermCode(uitdaging)
            Spacer(Modifier.height(12.dp))
            Veld(antwoord, t("Antwoord", "Answer"), numeries = true) { antwoord = it }
            Spacer(Modifier.height(12.dp))
            HoofKnoppie(t("Gaan voort", "Continue"), Modifier.fillMaxWidth(), R.drawable.lu_key_round) {
                // The answer is trimmed and compared with the HMAC-derived code. Success clears
                // the miss count and the block, then leads to choosing a new PIN, not to the
                // panel.
                if (antwoord.trim() == meesterAntwoord(uitdaging)) {
                    Stoor.pinFoute = 0
                    Stoor.pinSlotTot = 0L
                    gaan(Skerm.PINNUUT)
                } else wysBoodskap(t("Verkeerde kode.", "Wrong code."))
                antwoord = ""
            }
        }
    }

    // ── opstel, wie, apps, data, nuwe PIN ─────────────────────────────

    @Composable
    private fun ColumnScope.OpstelSkerm() {
        // The not-yet-owner notice appears above setup but does not stop it.
        if (!Beleid.isEienaar(this@AdminActivity)) Paneel(inhoud = AdminPaneele.nogNieEienaar)
        Opskrif("WhatsApp")
        Paneel { OpstelSkermInhoud(Apps.geinstalleer(this@AdminActivity, Apps.WHATSAPP), this@AdminActivity) }
        Spacer(Modifier.height(16.dp))
        HoofKnoppie(t("Volgende", "Next"), Modifier.fillMaxWidth(), R.drawable.lu_arrow_right) { gaan(Skerm.WIE) }
    }

    @Composable
    private fun ColumnScope.WieSkerm() {
        // Fields start from the stored values. Edits are lost if the screen is left without
        // saving.
        var moniteerder by remember { mutableStateOf(Stoor.moniteerder) }
        var agent by remember { mutableStateOf(Stoor.agent) }
        var monitering by remember { mutableStateOf(Stoor.moniteringSkakel) }
        var inteligro by remember { mutableStateOf(Stoor.inteligroSkakel) }
        Paneel {
            Veld(moniteerder, t("Moniteerder", "Monitor")) { moniteerder = it }
            Veld(agent, "Agent") { agent = it }
            Veld(monitering, t("Monitering-skakel", "Monitering link")) { monitering = it }
            Veld(inteligro, t("InteliGro-skakel", "InteliGro link")) { inteligro = it }
        }
        Spacer(Modifier.height(16.dp))
        HoofKnoppie(t("Stoor", "Save"), Modifier.fillMaxWidth(), R.drawable.lu_save) {
            Stoor.moniteerder = moniteerder
            Stoor.agent = agent
            // 'n Skakel wat die hek weier, word nie gestoor nie.
            val geweier = listOf(monitering, inteligro).map { it.trim() }.filterNot { Toegang.magGaan(it) }
            if (monitering.trim() !in geweier) Stoor.moniteringSkakel = monitering
            if (inteligro.trim() !in geweier) Stoor.inteligroSkakel = inteligro
            if (geweier.isNotEmpty()) wysBoodskap(t("Nie toegelaat nie: ", "Not allowed: ") + geweier.joinToString(", "))
            // Monitor and agent names are saved even when a link is refused. During first setup,
            // saving continues to the new-PIN screen.
            gaan(if (Stoor.opgestel) Skerm.PANEEL else Skerm.PINNUUT)
        }
    }

    @Composable
    private fun ColumnScope.AppsSkerm() {
        var soek by remember { mutableStateOf("") }
        // Edits go to snapshot copies of the stored sets and are written back only on Save.
        // Leaving by back discards them.
        val aan = remember { Stoor.aanApps.toMutableStateList() }
        val ekstra = remember { Stoor.ekstraApps.toMutableStateList() }
        val ekstraData = remember { Stoor.ekstraData.toMutableStateList() }
        // anderApps queries the package manager, so it runs once each time this screen is
        // composed.
        val ander = remember { anderApps() }
        val soekTerm = soek.trim().lowercase()
        Veld(soek, t("Soek", "Search")) { soek = it }
        Opskrif(t("Op die tuisskerm", "On the home screen"))
        Paneel { AppsSkermToggles(soekTerm, this@AdminActivity, aan) }
        Opskrif(t("Ander apps", "Other apps"))
        Paneel { AppsSkermLys(ander, soekTerm, ekstra, ekstraData) }
        Spacer(Modifier.height(16.dp))
        HoofKnoppie(t("Stoor", "Save"), Modifier.fillMaxWidth(), R.drawable.lu_save) {
            // The sets are stored before pasToe starts its thread, so the policy is applied from
            // the new values.
            Stoor.aanApps = aan.toSet()
            Stoor.ekstraApps = ekstra.toSet()
            Stoor.ekstraData = ekstraData.toSet()
            pasToe()
            gaan(Skerm.PANEEL)
        }
    }

    /** Die lanseerbare en weggesteekte apps buite die katalogus en hierdie app. */
    private fun anderApps(): List<AppRy> {
        // Catalogue packages and this app itself are excluded by package name.
        val uit = Apps.alleKatalogusPakkette(this) + packageName
        val lanseer = packageManager.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
            .map { it.activityInfo.packageName }
        val verborge = Stoor.verborge
        // Hidden packages are added to the launcher list. distinct drops a package that appears in
        // both, and each row records whether it is hidden.
        return (lanseer + verborge).distinct().filter { it !in uit }
            .map { AppRy(Apps.naam(this, it), it, it in verborge) }
            .sortedWith(AnderAppsComparator())
    }

    @Composable
    private fun ColumnScope.DataSkerm() {
        val play = remember { mutableStateOf(Stoor.playOpData) }
        // Hosts are shown one per line.
        var gashere by remember { mutableStateOf(Stoor.ekstraGashere.joinToString("\n")) }
        Paneel { DataSkermPlay(play) }
        Spacer(Modifier.height(12.dp))
        Paneel(inhoud = AdminPaneele.dataVerklaring)
        Opskrif(t("Ekstra webwerwe", "Extra websites"))
        Paneel {
            Veld(gashere, t("Gashere", "Hosts"), wenk = "voorbeeld.co.za", lyne = 4) { gashere = it }
        }
        Spacer(Modifier.height(16.dp))
        HoofKnoppie(t("Stoor", "Save"), Modifier.fillMaxWidth(), R.drawable.lu_save) {
            Stoor.playOpData = play.value
            // Commas, newlines and spaces all separate hosts. "a.co.za, b.co.za" splits into
            // "a.co.za", "" and "b.co.za", and the empty piece is handed to Stoor along with the
            // others.
            Stoor.ekstraGashere = gashere.split(',', '\n', ' ')
            pasToe()
            gaan(Skerm.PANEEL)
        }
    }

    @Composable
    private fun ColumnScope.PinNuutSkerm() {
        var een by remember { mutableStateOf("") }
        var twee by remember { mutableStateOf("") }
        Paneel {
            Veld(een, "PIN", wagwoord = true, numeries = true) { een = it }
            Veld(twee, t("Herhaal die PIN", "Repeat the PIN"), wagwoord = true, numeries = true) { twee = it }
            Spacer(Modifier.height(6.dp))
            Text(t("Minstens 4 syfers.", "At least 4 digits."), color = K.teksDof, fontSize = 13.sp)
        }
        Spacer(Modifier.height(16.dp))
        HoofKnoppie(t("Stoor PIN", "Save PIN"), Modifier.fillMaxWidth(), R.drawable.lu_save) {
            when {
                // Checks run in order: the PIN must be at least four characters, all digits, and
                // then the two entries must match. So "12a4" typed twice is refused as not being
                // digits.
                een.length < 4 || !een.all { it.isDigit() } -> wysBoodskap(t("Minstens 4 syfers.", "At least 4 digits."))
                een != twee -> wysBoodskap(t("Die twee PIN's verskil.", "The two PINs differ."))
                else -> {
                    // Whether this is the first PIN is read before anything is stored. Only the
                    // first PIN applies the policy at once.
                    val eerste = !Stoor.opgestel
                    // A new salt is made on every PIN change, and the miss count and block are
                    // cleared with it.
                    val sout = Stoor.heks(16)
                    Stoor.pinSout = sout
                    Stoor.pinHash = hash(een, sout)
                    Stoor.pinFoute = 0
                    Stoor.pinSlotTot = 0L
                    wysBoodskap(t("PIN gestoor.", "PIN saved."))
                    if (eerste) pasToe()
                    gaan(Skerm.PANEEL)
                }
            }
        }
    }

    private companion object {
        const val NUWE_WEERGAWE = "https://log.werkfoon.example/werkfoon.apk"
        const val WHATSAPP_APK = "https://www.whatsapp.com/android/current/WhatsApp.apk"
        const val MAKS_FOUTE = 5
        /**
         * Five minutes in milliseconds: 5 × 60,000 = 300,000.
         */
        const val SLOT_MS = 5 * 60_000L

        /**
         * Salt and PIN are joined as UTF-8 bytes, hashed, and written as lowercase hex, giving 64
         * characters.
         */
        fun hash(pin: String, sout: String): String =
            MessageDigest.getInstance("SHA-256").digest((sout + pin).toByteArray())
                .joinToString("") { "%02x".format(it) }

        /** Die 8-syfer-antwoord op 'n uitdaging, afgelei met die meestersleutel. */
        fun meesterAntwoord(uitdaging: String): String {
            val mac = Mac.getInstance("HmacSHA256")
            // The HMAC key is the UTF-8 bytes of a build-time constant.
            mac.init(SecretKeySpec(BuildConfig.MEESTER.toByteArray(), "HmacSHA256"))
            val h = mac.doFinal(uitdaging.toByteArray())
            // The first four HMAC bytes are read big-endian with the top bit cleared, giving 0 to
            // 2,147,483,647. The last eight decimal digits, zero-padded, are the answer. For
            // example, bytes 81 00 00 2A (hex) give 0x0100002A = 16,777,258, so the answer is
            // "16777258".
            val n = ((h[0].toLong() and 0x7f) shl 24) or ((h[1].toLong() and 0xff) shl 16) or
                ((h[2].toLong() and 0xff) shl 8) or (h[3].toLong() and 0xff)
            return "%08d".format(n % 100_000_000L)
        }
    }
}

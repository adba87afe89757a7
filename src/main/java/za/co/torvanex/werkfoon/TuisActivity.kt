package za.co.torvanex.werkfoon

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import za.co.torvanex.werkfoon.ui.WerkfoonTema
import android.content.Context
import android.os.BatteryManager
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.toBitmap
import java.util.Calendar
import za.co.torvanex.werkfoon.ui.HoofKnoppie
import za.co.torvanex.werkfoon.ui.Ikoon
import za.co.torvanex.werkfoon.ui.IkoonKnoppie
import za.co.torvanex.werkfoon.ui.K
import za.co.torvanex.werkfoon.ui.Paneel
import za.co.torvanex.werkfoon.ui.Pil

/**
 * Die tuisskerm van die werkfoon. Sodra die toestel opgestel is, hou dit die app in
 * lock-task-modus.
 */
class TuisActivity : ComponentActivity() {

    /** Verhoog elke keer as die werknemer terugkom — so haal die toestand vars op. */
    internal var tik by mutableIntStateOf(0)
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Stoor.begin(this)
        // Lees die opstel-ekstras net solank die toestel nog nie opgestel is nie.
        leesOpstelEkstras(intent)
        // Admin-ingang: open AdminActivity as die intent dit vra.
        if (intent?.getBooleanExtra(EKSTRA_ADMIN, false) == true) {
            startActivity(Intent(this, AdminActivity::class.java))
        }
        // Terug doen niks — die app bly altyd op hierdie skerm.
        onBackPressedDispatcher.addCallback(this, object : androidx.activity.OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {}
        })

        setContent { WerkfoonTema { TuisSkerm(tik) } }
        Hartklop.skeduleer(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Die nuwe intent word die huidige een.
        setIntent(intent)
        leesOpstelEkstras(intent)
        if (intent.getBooleanExtra(EKSTRA_ADMIN, false)) {
            startActivity(Intent(this, AdminActivity::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        tik++   // terugkom ⇒ vars toestand
        verseker()
        // Stuur dadelik 'n hartklop, sonder om op die volgende periodieke een te wag.
        Hartklop.stuurNou(this)
    }

    /**
     * Slegs as die app toestel-eienaar is: begin lock-task as die toestel opgestel en nie
     * ontsluit is nie, en stop dit as dit ontsluit of nie opgestel is nie.
     */
    private fun verseker() {
        if (!Beleid.isEienaar(this)) return
        val lm = getSystemService(android.app.ActivityManager::class.java)
        // mode != NONE: LOCKED sowel as PINNED tel.
        val aktief = lm.lockTaskModeState != android.app.ActivityManager.LOCK_TASK_MODE_NONE
        val moetSluit = Stoor.opgestel && !Stoor.isOntsluit
        if (moetSluit && !aktief) {
            // Beleid word op 'n agtergronddraad toegepas; startLockTask() loop op die UI-draad.
            Thread {
                runCatching { Beleid.pasToe(this) }
                runOnUiThread {
                    // Slegs as DPM lock-task vir hierdie pakket toelaat.
                    if (Beleid.dpm(this).isLockTaskPermitted(packageName)) {
                        runCatching { startLockTask() }
                    }
                }
            }.start()
        } else if (!moetSluit && aktief) {
            runCatching { stopLockTask() }   // ontsluit ⇒ lock-task af
        }
    }

    /** Neem die opstel-ekstras uit die intent oor; skakels net as [Toegang.magGaan] hulle
     *  toelaat. */
    private fun leesOpstelEkstras(i: Intent?) {
        if (i == null || Stoor.opgestel) return
        i.getStringExtra("wf_moniteerder")?.let { Stoor.moniteerder = it }
        i.getStringExtra("wf_agent")?.let { Stoor.agent = it }
        i.getStringExtra("wf_monitering")?.let { if (Toegang.magGaan(it)) Stoor.moniteringSkakel = it }
        i.getStringExtra("wf_inteligro")?.let { if (Toegang.magGaan(it)) Stoor.inteligroSkakel = it }
        i.getStringExtra("wf_taal")?.let { Stoor.taal = it }
    }

    /** Maak die app met pakket [pkg] oop; wys 'n melding as dit nie op die foon is of nie oopgaan nie. */
    @SuppressLint("QueryPermissionsNeeded")
    fun maakOop(pkg: String) {
        val intent = packageManager.getLaunchIntentForPackage(pkg)
        if (intent == null) {
            Toast.makeText(this, t("Hierdie app is nie op die foon nie.", "This app is not on the phone."),
                Toast.LENGTH_SHORT).show()
            return
        }
        runCatching { startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            .onFailure { Toast.makeText(this, t("Kan nie oopmaak nie.", "Cannot open."), Toast.LENGTH_SHORT).show() }
    }
}

private val DAE_AF = listOf("Sondag","Maandag","Dinsdag","Woensdag","Donderdag","Vrydag","Saterdag")
private val DAE_EN = listOf("Sunday","Monday","Tuesday","Wednesday","Thursday","Friday","Saturday")
private val MAANDE_AF = listOf("Januarie","Februarie","Maart","April","Mei","Junie","Julie","Augustus","September","Oktober","November","Desember")
private val MAANDE_EN = listOf("January","February","March","April","May","June","July","August","September","October","November","December")

@Composable
fun TuisSkerm(tik: Int) {
    // The cast throws ClassCastException unless this screen is hosted directly in TuisActivity.
    val ctx = LocalContext.current as TuisActivity
    var nou by remember { mutableStateOf(Calendar.getInstance()) }
    var batterij by remember { mutableIntStateOf(-1) }

    // Restarting on tik begins a fresh loop. Because it refreshes only every 15 seconds, the
    // clock can show a minute up to 15 seconds late.
    LaunchedEffect(tik) {
        while (true) {
            nou = Calendar.getInstance()
            // Any failure, including a missing BatteryManager, becomes -1. That value hides the
            // battery pill further down.
            batterij = try {
                ctx.getSystemService(BatteryManager::class.java)
                    .getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            } catch (_: Throwable) { -1 }
            kotlinx.coroutines.delay(15_000)
        }
    }

    // Both policy reads run only once per tik value, not on every tick.
    val eienaar = remember(tik) { Beleid.isEienaar(ctx) }
    val skildAan = remember(tik) { Beleid.skildIsAan(ctx) }
    // Keyed on nou so the temporary-unlock state is read again on every 15-second tick. Without it
    // the badge and panel would stay "open" after the unlock time runs out until tik changes.
    val tydelikOop = remember(tik, nou) { Stoor.isOntsluit }
    // The tile list is only rebuilt when tik or the language changes. Apps installed or removed
    // in between do not show until then.
    val teels = remember(tik, Taal.en) { maakTeels(ctx) }

    Column(modifier = Modifier.fillMaxSize().background(K.agtergrond).safeDrawingPadding()) {
        // kop: werkfoonmerk + instellings (klein)
        Row(modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp, top = 4.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Image(painterResource(R.drawable.werkfoon_merk), null, modifier = Modifier.size(26.dp))
            Spacer(Modifier.width(10.dp))
            Text(t("Werkfoon", "Work Phone"), color = K.teks, fontSize = 19.sp,
                fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            IkoonKnoppie(R.drawable.lu_settings, t("Instellings", "Settings")) {
                ctx.startActivity(Intent(ctx, AdminActivity::class.java))
            }
        }

        Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            // ── klok + datum
            Spacer(Modifier.height(10.dp))
            // The clock is 24-hour and zero-padded, so 9:05 in the evening shows as 21:05.
            Text("%02d:%02d".format(nou.get(Calendar.HOUR_OF_DAY), nou.get(Calendar.MINUTE)),
                color = K.teks, fontSize = 58.sp, fontWeight = FontWeight.Light)
            // DAY_OF_WEEK runs from 1 (Sunday) to 7, hence the -1. MONTH is already 0-based
            // (January = 0), so it indexes directly.
            val datum = (if (Taal.en) DAE_EN else DAE_AF)[nou.get(Calendar.DAY_OF_WEEK) - 1] +
                " " + nou.get(Calendar.DAY_OF_MONTH) + " " + (if (Taal.en) MAANDE_EN else MAANDE_AF)[nou.get(Calendar.MONTH)]
            Text(datum, color = K.teksDof, fontSize = 17.sp)
            Spacer(Modifier.height(12.dp))

            // ── badges: skild + battery
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Order matters here. Not being device owner outranks everything, and a temporary
                // unlock outranks an active shield. If none apply, the shield is assumed to still
                // be starting.
                when {
                    !eienaar -> Pil(t("Nie gesluit nie", "Not locked"), K.rooi, R.drawable.lu_shield_alert)
                    tydelikOop -> Pil(t("Tydelik oop", "Temporarily open"), K.oranje, R.drawable.lu_lock_open)
                    skildAan -> Pil(t("Beskerm", "Protected"), K.groen, R.drawable.lu_shield_check)
                    else -> Pil(t("Skild begin…", "Shield starting…"), K.oranje, R.drawable.lu_shield_alert)
                }
                if (batterij >= 0) {
                    // At 15% or below the pill turns red, so 15 is red and 16 is not.
                    val kleur = if (batterij <= 15) K.rooi else K.teksDof
                    Pil("$batterij%", kleur, R.drawable.lu_battery_medium)
                }
            }

            // ── waarskuwings / opstelling / tyd-ontsluit
            if (!eienaar || !Stoor.opgestel) {
                Spacer(Modifier.height(16.dp))
                Paneel {
                    Text(if (!eienaar) t("Hierdie foon is nog nie gesluit nie", "This phone is not locked yet")
                        else t("Die agent moet die foon nog opstel", "The agent still needs to set up the phone"),
                        color = K.teks, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(6.dp))
                    Text(if (!eienaar) t("Volg die Werkfoon-installeerprotokol (QR-kode of USB) om die slot aan te sit.",
                        "Follow the Work Phone install protocol (QR code or USB) to switch the lock on.")
                        else t("Druk op die tandrat regs bo om die moniteerder, skakels en PIN in te vul.",
                        "Tap the gear at the top right to fill in the monitor, links and PIN."),
                        color = K.teksDof, fontSize = 14.sp)
                    Spacer(Modifier.height(12.dp))
                    HoofKnoppie(t("Stel op", "Set up"), ikoon = R.drawable.lu_settings) {
                        ctx.startActivity(Intent(ctx, AdminActivity::class.java))
                    }
                }
            }
            if (tydelikOop) {
                Spacer(Modifier.height(16.dp))
                Paneel {
                    // ontsluitTot is treated as epoch milliseconds and shown in local 24-hour
                    // time.
                    val tot = Calendar.getInstance().apply { timeInMillis = Stoor.ontsluitTot }
                    Text(t("Tydelik ontsluit tot %02d:%02d", "Temporarily unlocked until %02d:%02d")
                        .format(tot.get(Calendar.HOUR_OF_DAY), tot.get(Calendar.MINUTE)),
                        color = K.oranje, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(10.dp))
                    HoofKnoppie(t("Sluit nou", "Lock now"), ikoon = R.drawable.lu_lock, kleur = K.oranje) {
                        // sluitNou runs on a new background thread, so the click handler returns
                        // at once.
                        Thread { Beleid.sluitNou(ctx) }.start()
                    }
                }
            }

            // ── TEELSKERM (ikoon-grid) - soos 'n regte telefoon
            Spacer(Modifier.height(20.dp))
            teels.chunked(2).forEach { ry ->
                Row(modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top) {
                    ry.forEach { teel -> TeelKaart(teel, Modifier.weight(1f)) }
                    // chunked(2) leaves a single tile in the last row when the count is odd. This
                    // spacer takes the other half so that tile keeps the same width as the rest.
                    if (ry.size == 1) Spacer(Modifier.weight(1f))
                }
                Spacer(Modifier.height(12.dp))
            }

            // data-verklaring
            Spacer(Modifier.height(8.dp))
            Text(t("Werkfoon: net Monitering, InteliGro en WhatsApp gebruik data op hierdie foon.",
                "Work Phone: only Monitering, InteliGro and WhatsApp use data on this phone."),
                color = K.teksDof, fontSize = 13.sp)

            // This line is shown only when at least one of monitor or agent is set.
            val hulp = listOf(Stoor.moniteerder, Stoor.agent).filter { it.isNotEmpty() }
            if (hulp.isNotEmpty()) {
                Spacer(Modifier.height(4.dp))
                Text(
                    (if (Stoor.moniteerder.isNotEmpty()) t("Moniteerder: ", "Monitor: ") + Stoor.moniteerder else "") +
                    (if (Stoor.agent.isNotEmpty()) "  ·  " + t("Agent: ", "Agent: ") + Stoor.agent else ""),
                    color = K.teksDof, fontSize = 13.sp)
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

// ── teelkaart: ikoon in 'n afgeronde vierkant + naam
@Composable
private fun TeelKaart(teel: Teel, modifier: Modifier) {
    Column(
        modifier = modifier
            .aspectRatio(1.05f)
            .clip(RoundedCornerShape(20.dp))
            .background(K.oppervlak)
            .border(1.dp, K.rand, RoundedCornerShape(20.dp))
            .clickable(onClick = teel.klik)
            .padding(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Box(modifier = Modifier.size(68.dp).clip(RoundedCornerShape(16.dp)), contentAlignment = Alignment.Center) {
            // A loaded app icon takes precedence over a drawable resource. If neither is set, the
            // generic grid icon is used.
            when {
                teel.prent != null -> Image(teel.prent, null, modifier = Modifier.size(68.dp))
                teel.res != null -> Image(painterResource(teel.res), null, modifier = Modifier.size(68.dp))
                else -> Ikoon(R.drawable.lu_layout_grid, K.teksDof, 40.dp)
            }
        }
        Spacer(Modifier.height(10.dp))
        Text(teel.naam, color = K.teks, fontSize = 16.sp, fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

// ── bou die teellys (aangeskakelde katalogus-apps + ekstras)
private fun maakTeels(ctx: TuisActivity): List<Teel> {
    val lys = mutableListOf<Teel>()
    lys += Teel("monitering", "Monitering", null, R.drawable.teel_monitering) {
        ctx.startActivity(Intent(ctx, MoniteringActivity::class.java))
    }
    lys += Teel("inteligro", "InteliGro", null, R.drawable.teel_inteligro) {
        ctx.startActivity(Intent(ctx, InteliGroActivity::class.java))
    }
    val pm = ctx.packageManager
    val aan = Stoor.aanApps
    val gesien = HashSet<String>()
    // one tile per launchable package found for each switched-on catalogue entry,
    // each with its own icon; a package is only shown once.
    for (ent in Apps.KATALOGUS) {
        if (ent.id !in aan) continue
        for (pak in ent.vind(ctx)) {
            // The package is added to gesien before the launch check. A package with no launch
            // intent therefore also blocks a later entry or extra with the same name.
            if (!gesien.add(pak) || pm.getLaunchIntentForPackage(pak) == null) continue
            lys += Teel(pak, t(ent.af, ent.en), ikoon(ctx, pak), null) { ctx.maakOop(pak) }
        }
    }
    // the EXTRA apps join the same launcher.
    for (pak in Stoor.ekstraApps) {
        // Extras already shown through the catalogue are skipped, so the catalogue label wins over
        // Apps.naam.
        if (!gesien.add(pak) || pm.getLaunchIntentForPackage(pak) == null) continue
        lys += Teel(pak, Apps.naam(ctx, pak), ikoon(ctx, pak), null) { ctx.maakOop(pak) }
    }
    return lys
}

private fun ikoon(ctx: Context, pak: String): ImageBitmap? = try {
    // Icons are rasterised at 144x144 px. Any failure, such as an uninstalled package, gives null,
    // and TeelKaart then shows the generic grid icon.
    ctx.packageManager.getApplicationIcon(pak).toBitmap(144, 144).asImageBitmap()
} catch (_: Throwable) { null }

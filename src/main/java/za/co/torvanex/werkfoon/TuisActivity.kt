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
        if (intent?.getBooleanExtra("wf_admin", false) == true) {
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
        if (intent.getBooleanExtra("wf_admin", false)) {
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
        val moetSluit = Stoor.opgestel && !Stoor.isOntsluit()
        if (moetSluit && !aktief) {
            // Beleid word op 'n agtergronddraad toegepas; startLockTask() loop op die UI-draad.
            val skerm = this
            Thread {
                runCatching { Beleid.pasToe(skerm) }
                skerm.runOnUiThread {
                    // Slegs as DPM lock-task vir hierdie pakket toelaat.
                    if (Beleid.dpm(skerm).isLockTaskPermitted(skerm.packageName)) {
                        runCatching { skerm.startLockTask() }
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

package za.co.torvanex.werkfoon.voorsiening

import android.app.Activity
import android.os.Bundle
import za.co.torvanex.werkfoon.Beleid
import za.co.torvanex.werkfoon.Hartklop
import za.co.torvanex.werkfoon.Stoor

/**
 * Voltooi die voorsiening. Ons:
 *  1. lees die voorsieningsekstras,
 *  2. pas die beleid toe (op 'n agtergronddraad),
 *  3. skeduleer die hartklop en meld die gebeurtenis,
 *  4. gee 'n suksesvolle uitslag terug.
 */
class NakomingActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Stoor.begin(this)
        Beleid.leesVoorsieningEkstras(this, intent)
        // Policy work runs off the main thread. The result is set only after policy, scheduling
        // and the event have finished.
        Thread {
            // 'n mislukte toepassing keer nie die hartklop of die afsluiting nie
            runCatching { Beleid.pasToe(this) }
            Hartklop.skeduleer(this)
            Hartklop.gebeur(this, "werkfoon.voorsien", "nakoming")
            runOnUiThread {
                setResult(RESULT_OK)
                finish()
            }
        }.start()
    }
}

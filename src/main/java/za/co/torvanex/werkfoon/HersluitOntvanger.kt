package za.co.torvanex.werkfoon

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Die alarm aan die einde van 'n tydelike ontsluiting: sluit die foon weer. */
class HersluitOntvanger : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Stoor.begin(context)
        val pending = goAsync()
        // Werk buite die hoofdraad; goAsync hou die uitsending oop tot finish().
        Thread {
            runCatching { Beleid.sluitNou(context) }
            pending.finish()
        }.start()
    }
}

package za.co.torvanex.werkfoon

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Pas die beleid weer toe en skeduleer die hartklop wanneer 'n uitsending inkom. */
class BeginOntvanger : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Runs before any Stoor field is read below.
        Stoor.begin(context)
        // 'n Verstreke ontsluiting word teruggestel.
        if (Stoor.ontsluitTot != 0L && !Stoor.isOntsluit) Stoor.ontsluitTot = 0L
        val pending = goAsync()
        // Werk buite die hoofdraad; goAsync hou die uitsending oop tot finish().
        Thread {
            // runCatching means a failed pasToe still schedules the heartbeat and reaches
            // finish().
            runCatching { Beleid.pasToe(context) }
            Hartklop.skeduleer(context)
            Hartklop.gebeur(context, "werkfoon.begin", intent.action ?: "")
            // Without finish() the broadcast stays open until the system times it out.
            pending.finish()
        }.start()
    }
}

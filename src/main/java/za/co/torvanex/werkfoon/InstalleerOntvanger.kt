/*
 * Handles the status broadcast from a package install session. When the installer needs the user's
 * confirmation, it launches the supplied intent and stops there. Otherwise it logs the status and
 * message, re-applies the policy on a new thread, and reports the result to InstalleerStand.
 */
package za.co.torvanex.werkfoon

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

/** Ontvang die uitslag van 'n pakket-installasie: vra die gebruiker waar
 *  nodig, anders log dit en pas die beleid weer toe. */
class InstalleerOntvanger : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Stoor.begin(context)
        // A missing status extra is read as STATUS_FAILURE.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            @Suppress("DEPRECATION")
            val vra = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
            if (vra != null) {
                // NEW_TASK is required to start an activity from a receiver's context. Launch
                // errors are swallowed.
                try { context.startActivity(vra.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Throwable) {}
            }
            return
        }
        val boodskap = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: ""
        Hartklop.gebeur(context, "werkfoon.installeer", "status=$status $boodskap")
        // Off the main thread; the listener may hear the result before pasToe finishes.
        Thread { try { Beleid.pasToe(context) } catch (_: Throwable) {} }.start()
        InstalleerStand.klaar(status == PackageInstaller.STATUS_SUCCESS, boodskap)
    }
}

/*
 * Runs a VpnService that routes all IPv4 traffic into a tunnel, where a reader thread reads it and
 * discards it, so only apps excluded by Apps.dataPakkette reach the network. onStartCommand either
 * tears everything down or registers a network callback and then builds the tunnel. Network
 * changes are debounced for two seconds and trigger a rebuild only when the unmetered state flips,
 * because the excluded set depends on opWifi. Each rebuild installs the new descriptor before
 * closing the old one, and closing a descriptor ends its reader thread. aktief and opWifi are
 * static so that other code can read them.
 */
package za.co.torvanex.werkfoon

import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.util.Log
import java.io.FileInputStream

/**
 * Die skild: 'n VPN wat alle verkeer in 'n tonnel vang en weggooi, behalwe
 * vir die programme wat uitgesluit is.
 */
class SkildVpn : VpnService() {

    companion object {
        const val STOP = "za.co.torvanex.werkfoon.SKILD_STOP"
        const val HERBOU = "za.co.torvanex.werkfoon.SKILD_HERBOU"

        /** Of die skild tans aan is. */
        @Volatile var aktief = false
            /**
             * Set true only once establish returns a descriptor, and false in stopSkild.
             */
            private set

        /** Of die aktiewe netwerk onbeperk is; bepaal watter programme uitgesluit word. */
        @Volatile var opWifi = false
            /**
             * Written by luisterNaNetwerk and herken, and read by bou.
             */
            private set
    }

    /**
     * Replaced on each successful bou and closed in stopSkild.
     */
    private var tonnel: ParcelFileDescriptor? = null
    private var leser: Thread? = null
    private val hanteerder = Handler(Looper.getMainLooper())
    private var netTerugroep: ConnectivityManager.NetworkCallback? = null

    /**
     * Runs on the main looper; callbacks that leave the metering state unchanged cause no rebuild.
     */
    private val herken = Runnable {
        val nou = huidigOnbeperk()
        if (nou != opWifi) {
            Log.i("Werkfoon", "netwerk verander: wifi=$nou")
            opWifi = nou
            bou()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Stoor.begin(this)
        // START_NOT_STICKY keeps the system from restarting a shield that was deliberately
        // stopped.
        if (intent?.action == STOP || Stoor.isOntsluit || !Beleid.isEienaar(this)) {
            stopSkild()
            stopSelf()
            return START_NOT_STICKY
        }
        // Registering first sets opWifi before bou reads it.
        luisterNaNetwerk()
        bou()
        return START_STICKY
    }

    private fun luisterNaNetwerk() {
        // Repeated start commands do not register twice; this early return also skips refreshing
        // opWifi, which is left to herken.
        if (netTerugroep != null) return
        val cm = getSystemService(ConnectivityManager::class.java)
        val terug = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = herkenSoon()
            override fun onLost(network: Network) = herkenSoon()
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) = herkenSoon()
        }
        val versoek = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build()
        // netTerugroep is set only on success, so a failed registration is retried on the next
        // start.
        runCatching { cm.registerNetworkCallback(versoek, terug); netTerugroep = terug }
            .onFailure { Log.w("Werkfoon", "netwerk-terugroep: ${it.message}") }
        opWifi = huidigOnbeperk()
    }

    /** Is die aktiewe netwerk onbeperk en NIE 'n VPN nie? */
    private fun huidigOnbeperk(): Boolean {
        val cm = getSystemService(ConnectivityManager::class.java)
        // Having no capabilities, or getting an exception, counts as metered.
        val caps = runCatching { cm.getNetworkCapabilities(cm.activeNetwork) }.getOrNull()
            ?: return false
        // A network with VPN transport counts as metered, whatever its NOT_METERED flag.
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
    }

    private fun herkenSoon() {
        // Removing before posting collapses a burst of callbacks into one check, 2000 ms after the
        // last.
        hanteerder.removeCallbacks(herken)
        hanteerder.postDelayed(herken, 2_000)
    }

    @Synchronized
    private fun bou() {
        // Die uitgeslote pakkette hang af van of ons op 'n onbeperkte netwerk is.
        val uitsluit = Apps.dataPakkette(this, opWifi)

        val bouer = Builder()
            .setSession("Werkfoon-skild")
            .addAddress("10.215.0.1", 32)
            .addRoute("0.0.0.0", 0)
            .setBlocking(true)

        var uitgesluit = 0
        for (pk in uitsluit) {
            // A package that cannot be excluded, such as one that is not installed, is skipped, so
            // uitgesluit counts only real exclusions.
            try { bouer.addDisallowedApplication(pk); uitgesluit++ } catch (_: Exception) {}
        }

        val pfd = try {
            // establish returns null when the service is not prepared or permission was revoked.
            bouer.establish()
        } catch (e: Exception) {
            Log.w("Werkfoon", "skild establish: ${e.message}")
            null
        }
        if (pfd == null) {
            Log.w("Werkfoon", "skild: geen toestemming (nie altyd-aan nie?)")
            return
        }

        // Swapping before closing leaves no gap without a tunnel; closing the old descriptor ends
        // the old reader.
        val ou = tonnel
        tonnel = pfd
        aktief = true
        runCatching { ou?.close() }

        // Lees alles uit die nuwe tonnel en gooi dit weg.
        leser = Thread({ gooiWeg(pfd) }, "skild-leser").apply {
            // As a daemon, the reader does not keep the process alive.
            isDaemon = true
            start()
        }
        Log.i("Werkfoon", "skild aan: $uitgesluit apps uitgesluit, wifi=$opWifi")
    }

    private fun gooiWeg(fd: ParcelFileDescriptor) {
        val buf = ByteArray(32767)
        try {
            // The loop ends when read returns -1 or throws after the tunnel closes.
            FileInputStream(fd.fileDescriptor).use { stroom ->
                while (stroom.read(buf) >= 0) { /* gooi weg — tot die tonnel val */ }
            }
        } catch (_: Exception) { /* tonnel gesluit */ }
    }

    /**
     * Closing tonnel stops the reader; unregistering and dropping a pending check stop further
     * rebuilds.
     */
    private fun stopSkild() {
        hanteerder.removeCallbacks(herken)
        aktief = false
        runCatching { tonnel?.close() }
        tonnel = null
        netTerugroep?.let {
            runCatching { getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(it) }
        }
        netTerugroep = null
    }

    /**
     * The revocation is reported before teardown.
     */
    override fun onRevoke() {
        // Die stelsel het die tonnel teruggetrek: meld dit aan.
        Hartklop.gebeur(this, "werkfoon.skild_herroep", "")
        stopSkild()
        super.onRevoke()
    }

    override fun onDestroy() {
        stopSkild()
        super.onDestroy()
    }

}

/*
 * Runs the SkildVpn service with SkaduVpnBouer standing in for the VPN builder, which records the
 * tunnel's routes and excluded apps. Start commands are sent straight to onStartCommand. A Wi-Fi
 * change is faked through ConnectivityManager's shadow and its registered callbacks. The tests
 * check the first build, the rebuild on an unmetered network, STOP and an unlock window that both
 * keep the tunnel down, and revocation being logged in Stoor.logTou.
 */
package za.co.torvanex.werkfoon

import android.app.Service
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SkaduVpnBouer::class])
class SkildVpnTest {
    @Before fun begin() {
        Hulp.vars(); Hulp.eienaar(); Hulp.opgestel("2468"); SkaduVpnBouer.vee()
        Hulp.installeer(Hulp.app.packageName)
        Hulp.installeer(Apps.WHATSAPP)
        // Both packages are installed, so the shadow's getApplicationInfo would accept them. If
        // they are missing from the excluded set, that is the service's choice, not a missing
        // package.
        Hulp.installeer("com.voorbeeld.notas")
        Hulp.installeer("com.android.providers.downloads")
    }

    /**
     * The lazy property creates the service on first use, which comes after begin() has set up the
     * state it reads.
     */
    private val diens by lazy { Robolectric.buildService(SkildVpn::class.java).create().get() }
    /**
     * Only the action is set, with flags 0 and startId 1; the return value is the service's
     * restart mode.
     */
    private fun stuur(aksie: String) = diens.onStartCommand(Intent(aksie), 0, 1)

    /** Die aktiewe netwerk word onbeperk en die terugroepe hoor dit. */
    private fun opWifi() {
        val cm = Hulp.app.getSystemService(ConnectivityManager::class.java)
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, wifi)
        // Each registered callback is invoked by hand, so the service hears the change the way it
        // would on a device.
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, wifi) }
    }

    @Test fun bou_die_tonnel_sonder_die_data_apps_en_herbou_op_wifi() {
        assertEquals(Service.START_STICKY, stuur(SkildVpn.HERBOU))
        assertTrue(SkildVpn.aktief)
        assertEquals(listOf("0.0.0.0/0"), SkaduVpnBouer.roetes)
        // On a metered network only the app itself and WhatsApp bypass the tunnel; the notes app
        // and download provider stay inside.
        assertEquals(setOf(Hulp.app.packageName, Apps.WHATSAPP), SkaduVpnBouer.uitgesluit)

        opWifi()
        // This runs main-looper work due within two seconds, so any rebuild scheduled by the
        // network change can take place.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(SkildVpn.opWifi)
        assertTrue("com.android.providers.downloads" in SkaduVpnBouer.uitgesluit)
    }

    @Test fun stop_en_ontsluit_hou_die_skild_af() {
        stuur(SkildVpn.HERBOU)
        assertEquals(Service.START_NOT_STICKY, stuur(SkildVpn.STOP))
        assertFalse(SkildVpn.aktief)
        assertTrue(shadowOf(diens).isStoppedBySelf)

        Stoor.ontsluitTot = System.currentTimeMillis() + 60_000
        // While ontsluitTot is a minute in the future, HERBOU builds nothing and returns
        // NOT_STICKY.
        assertEquals(Service.START_NOT_STICKY, stuur(SkildVpn.HERBOU))
        assertFalse(SkildVpn.aktief)
    }

    @Test fun stop_kort_na_n_netwerkverandering_bou_nie_weer_nie() {
        stuur(SkildVpn.HERBOU)
        opWifi()
        stuur(SkildVpn.STOP)
        // Any rebuild queued by the Wi-Fi change runs here, after STOP, and must not bring the
        // tunnel back.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertFalse(SkildVpn.aktief)
    }

    @Test fun herroep_meld_dit_en_stop() {
        stuur(SkildVpn.HERBOU)
        diens.onRevoke()
        assertFalse(SkildVpn.aktief)
        val tou = Stoor.logTou
        // The revocation is the last entry appended to the log queue.
        assertEquals("werkfoon.skild_herroep", tou.getJSONObject(tou.length() - 1).getString("soort"))
    }
}

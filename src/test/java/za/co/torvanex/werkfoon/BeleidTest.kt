/*
 * Exercises Beleid.pasToe, Beleid.verwyder and Beleid.ontsluit against the Robolectric
 * DevicePolicyManager, UserManager and PackageManager shadows. Two launchable packages are
 * installed before each test: WhatsApp, which must stay visible and be allowed in lock task, and a
 * Facebook package, which must be hidden. The shield VPN's state is read as the action of the last
 * service started. The tests check that policy needs device ownership, that it is softer before
 * setup, that an unlock lifts only some restrictions, and that an alarm relocks the device.
 */
package za.co.torvanex.werkfoon

import android.Manifest
import android.app.AlarmManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.UserManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BeleidTest {
    private val app get() = Hulp.app
    private val dpm get() = app.getSystemService(DevicePolicyManager::class.java)
    private val admin get() = ComponentName(app, WerkfoonAdmin::class.java)

    @Before fun begin() {
        Hulp.vars()
        // Giving both packages launcher activities lets the tests check that pasToe hides one and
        // leaves the other visible.
        Hulp.installeer(Apps.WHATSAPP, "com.whatsapp.Main")
        Hulp.installeer("com.facebook.katana", "com.facebook.katana.Hoof")
    }

    private fun beperk(k: String) = app.getSystemService(UserManager::class.java).hasUserRestriction(k)

    /** Die aksie van die laaste diens wat begin is (die skild: HERBOU of STOP). */
    private fun skild(): String? {
        var laaste: Intent? = null
        // Drains Robolectric's queue of started services, because nextStartedService removes each
        // entry it returns, and yields the action of the last one, or null if none was started;
        // the queue is empty again afterwards.
        while (true) laaste = shadowOf(app).nextStartedService ?: return laaste?.action
    }

    @Test fun pasToe_as_eienaar_sluit_die_foon_en_volg_die_ontsluiting() {
        Hulp.opgestel("2468")
        Beleid.pasToe(app)
        // Without a device owner the call must leave the restrictions unset.
        assertFalse("sonder eienaarskap word niks toegepas nie", beperk(UserManager.DISALLOW_FACTORY_RESET))

        Hulp.eienaar()
        Beleid.pasToe(app)
        assertTrue(beperk(UserManager.DISALLOW_FACTORY_RESET))
        assertTrue(beperk(UserManager.DISALLOW_UNINSTALL_APPS))
        assertTrue(beperk(UserManager.DISALLOW_DEBUGGING_FEATURES))
        assertTrue(dpm.isUninstallBlocked(admin, app.packageName))
        assertTrue(dpm.isApplicationHidden(admin, "com.facebook.katana"))
        assertFalse(dpm.isApplicationHidden(admin, Apps.WHATSAPP))
        assertEquals(setOf("com.facebook.katana"), Stoor.verborge)
        assertTrue(dpm.getLockTaskPackages(admin).toSet().containsAll(setOf(app.packageName, Apps.WHATSAPP)))
        assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED,
            dpm.getPermissionGrantState(admin, app.packageName, Manifest.permission.CAMERA))
        val filters = mutableListOf<IntentFilter>(); val name = mutableListOf<ComponentName>()
        shadowOf(app.packageManager).getPersistentPreferredActivities(filters, name, app.packageName)
        assertEquals(setOf(TuisActivity::class.java.name, SkakelActivity::class.java.name), name.map { it.className }.toSet())
        assertTrue(filters.any { it.hasCategory(Intent.CATEGORY_HOME) })
        assertEquals(SkildVpn.HERBOU, skild())

        // During an unlock the uninstall restriction is lifted and the shield is stopped, but the
        // factory-reset restriction stays in place.
        Stoor.ontsluitTot = System.currentTimeMillis() + 60_000
        Beleid.pasToe(app)
        assertFalse(beperk(UserManager.DISALLOW_UNINSTALL_APPS))
        assertTrue(beperk(UserManager.DISALLOW_FACTORY_RESET))
        assertEquals(SkildVpn.STOP, skild())
    }

    /**
     * A device owner that has not been set up only gets the factory-reset restriction, and the
     * shield stays off.
     */
    @Test fun voor_opstelling_bly_die_sagte_beperkings_en_die_skild_af() {
        Hulp.eienaar()
        Beleid.pasToe(app)
        assertTrue(beperk(UserManager.DISALLOW_FACTORY_RESET))
        assertFalse(beperk(UserManager.DISALLOW_UNINSTALL_APPS))
        assertFalse(beperk(UserManager.DISALLOW_DEBUGGING_FEATURES))
        assertEquals(SkildVpn.STOP, skild())
    }

    @Test fun verwyder_hef_alle_beleid_op() {
        Hulp.eienaar(); Hulp.opgestel("2468")
        Beleid.pasToe(app)
        Beleid.verwyder(app)
        assertFalse(beperk(UserManager.DISALLOW_FACTORY_RESET))
        assertFalse(beperk(UserManager.DISALLOW_UNINSTALL_APPS))
        assertFalse(dpm.isApplicationHidden(admin, "com.facebook.katana"))
        assertTrue(Stoor.verborge.isEmpty())
        assertEquals(0, dpm.getLockTaskPackages(admin).size)
        assertFalse(dpm.isUninstallBlocked(admin, app.packageName))
    }

    @Test fun n_ontsluiting_wat_verstryk_word_deur_die_alarm_weer_gesluit() {
        Hulp.eienaar(); Hulp.opgestel("2468")
        Beleid.ontsluit(app, 10)
        assertFalse(beperk(UserManager.DISALLOW_UNINSTALL_APPS))
        // Throws away the services started by the unlock itself, so the later skild() only sees
        // what firing the alarm caused.
        skild()
        val am = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Firing the scheduled alarm by hand stands in for time running out; relocking then
        // happens asynchronously, hence the waits.
        am.fireAlarm(am.peekNextScheduledAlarm()!!)
        Hulp.wag { !Stoor.isOntsluit && beperk(UserManager.DISALLOW_UNINSTALL_APPS) }
        Hulp.wag { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(TuisActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        assertEquals(SkildVpn.HERBOU, skild())
    }
}

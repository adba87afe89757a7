/*
 * Checks the three ways the app starts up outside its own screens: the boot broadcast, the
 * provisioning-mode request and the policy-compliance step. Every test begins with fresh Stoor
 * prefs and the app as device owner, so policy can actually be applied. Success is judged from
 * what persists: Stoor values, user restrictions and the heartbeat job pending in the JobScheduler
 * shadow.
 */
package za.co.torvanex.werkfoon

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.app.job.JobScheduler
import android.content.Intent
import android.os.PersistableBundle
import android.os.UserManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import za.co.torvanex.werkfoon.voorsiening.KiesModusActivity
import za.co.torvanex.werkfoon.voorsiening.NakomingActivity

@RunWith(RobolectricTestRunner::class)
class BeginEnVoorsieningTest {
    private val app get() = Hulp.app

    @Before fun begin() { Hulp.vars(); Hulp.eienaar() }

    /**
     * The heartbeat job counts as scheduled when a pending job exists under id 4711.
     */
    private fun hartklopGeskeduleer() =
        shadowOf(app.getSystemService(JobScheduler::class.java)).getPendingJob(4711) != null
    private fun beperk(k: String) = app.getSystemService(UserManager::class.java).hasUserRestriction(k)

    @Test fun begin_stel_n_verstreke_ontsluiting_terug_pas_toe_en_skeduleer() {
        Hulp.opgestel("2468")
        // One millisecond in the past: the boot handling must notice the unlock has expired, reset
        // ontsluitTot to 0 and reapply the locked policy.
        Stoor.ontsluitTot = System.currentTimeMillis() - 1
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // The broadcast is handled asynchronously, so the main looper is pumped until the job
        // shows up.
        Hulp.wag { hartklopGeskeduleer() }
        assertEquals(0L, Stoor.ontsluitTot)
        assertTrue(beperk(UserManager.DISALLOW_UNINSTALL_APPS))
    }

    @Test fun kies_modus_antwoord_volledig_bestuur_met_die_ekstras() {
        val ekstras = PersistableBundle().apply { putString("wf_agent", "Piet") }
        // The provisioning-mode request must come back RESULT_OK, ask for a fully managed device
        // and pass the admin extras bundle back unchanged, checked here through wf_agent.
        val a = Robolectric.buildActivity(KiesModusActivity::class.java, Intent(DevicePolicyManager.ACTION_GET_PROVISIONING_MODE)
            .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, ekstras)).setup().get()
        val s = shadowOf(a)
        assertEquals(Activity.RESULT_OK, s.resultCode)
        assertEquals(DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE,
            s.resultIntent.getIntExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, -1))
        @Suppress("DEPRECATION")
        assertEquals("Piet", s.resultIntent.getParcelableExtra<PersistableBundle>(
            DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE)!!.getString("wf_agent"))
    }

    @Test fun nakoming_stoor_die_ekstras_pas_toe_en_skeduleer() {
        val ekstras = PersistableBundle().apply {
            putString("wf_moniteerder", "Sarel")
            putString("wf_monitering", "")
            putString("wf_taal", "en")
        }
        val a = Robolectric.buildActivity(NakomingActivity::class.java, Intent(DevicePolicyManager.ACTION_ADMIN_POLICY_COMPLIANCE)
            .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, ekstras)).setup().get()
        // Compliance work finishes by calling finish, so the test waits for that before reading
        // the result code and the stored extras.
        Hulp.wag { a.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertEquals("Sarel", Stoor.moniteerder)
        assertEquals(Toegang.MONITERING_TUIS, Stoor.moniteringSkakel)
        assertTrue(Taal.en)
        assertTrue(beperk(UserManager.DISALLOW_FACTORY_RESET))
        assertTrue(hartklopGeskeduleer())
    }
}

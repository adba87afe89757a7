/*
 * Checks AdminActivity's download buttons end to end. Clicks go through Compose, and a local HTTP
 * server records each requested path and answers with the current status and the bytes "APK". The
 * success test follows the download into a package-installer session and then sends the status
 * broadcast the system would send. The failure test makes the server answer 404 and checks for the
 * failure toast. Each test starts from Hulp.vars() and stops the server afterwards.
 */
package za.co.torvanex.werkfoon

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class InstalleerTest {
    /**
     * The rule is empty because Robolectric builds the activity; node lookups find whatever
     * Compose content that activity sets.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Requests are recorded in arrival order, so a test can check which APK URL the button
     * fetched.
     */
    private val paaie = mutableListOf<String>()
    /**
     * The server lambda reads this at request time, so a test can change it before clicking.
     */
    private var status = 200
    private lateinit var bediener: com.sun.net.httpserver.HttpServer

    @Before fun begin() {
        Hulp.vars()
        bediener = Hulp.bediener { pad, _ -> paaie += pad; status to "APK".toByteArray() }
    }
    @After fun einde() = bediener.stop(0)

    @Test fun whatsapp_word_afgelaai_en_die_uitslag_kom_op_die_admin_skerm() {
        val a = Robolectric.buildActivity(AdminActivity::class.java).setup().get()
        compose.onNodeWithText("Laai direk af (sonder Google-rekening)").performScrollTo().performClick()
        Hulp.wag { a.besig == "Installeer…" }
        assertTrue("/android/current/WhatsApp.apk" in paaie)
        // Die stelsel se statusuitsending aan die sessie se ontvanger, soos by 'n geslaagde installasie.
        val id = a.packageManager.packageInstaller.allSessions.single().sessionId
        // FLAG_NO_CREATE returns only a PendingIntent the activity already registered with the
        // session id as request code, and the !! fails the test if there is none. The fill-in
        // intent supplies EXTRA_STATUS.
        PendingIntent.getBroadcast(a, id, Intent(a, InstalleerOntvanger::class.java),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)!!
            .send(a, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        // A null busy label means the receiver has handled the status and the activity has left
        // the installing state.
        Hulp.wag { a.besig == null }
        assertEquals("Geïnstalleer.", ShadowToast.getTextOfLatestToast())
    }

    @Test fun n_mislukte_aflaai_se_so() {
        // Every download now fails, whatever the path.
        status = 404
        Hulp.opgestel("2468")
        val a = Robolectric.buildActivity(AdminActivity::class.java).setup().get()
        a.gaan(Skerm.PANEEL)
        compose.onNodeWithText("Laai nuwe weergawe af").performScrollTo().performClick()
        Hulp.wag { a.besig == null }
        // The new-version button fetches the app's own APK path.
        assertTrue("/werkfoon.apk" in paaie)
        assertEquals("Aflaai het misluk.", ShadowToast.getTextOfLatestToast())
    }
}

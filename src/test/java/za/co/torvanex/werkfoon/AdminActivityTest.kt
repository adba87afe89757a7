/*
 * Covers the admin screen end to end under Robolectric, driving its Compose UI through node text
 * and checking what ends up in Stoor and in the device restrictions. Each test first resets shared
 * state with Hulp.vars, then either runs first-time setup or stores a salted PIN hash through
 * Hulp.opgestel and unlocks the panel with it. Screens that do background work are awaited with
 * Hulp.wag until AdminActivity.besig becomes null before any assertion. Toasts are read through
 * ShadowToast, and the alarm and restriction checks go through Robolectric shadows of the system
 * services.
 */
package za.co.torvanex.werkfoon

import android.app.AlarmManager
import android.os.UserManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AdminActivityTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun begin() = Hulp.vars()

    private fun admin() = Robolectric.buildActivity(AdminActivity::class.java).setup().get()
    /**
     * The one-argument tik scrolls to a node and clicks it, while the two-argument overload types
     * text into the field labelled veld; scrolling first lets both reach controls below the fold.
     */
    private fun tik(teks: String) = compose.onNodeWithText(teks).performScrollTo().performClick()
    private fun tik(veld: String, teks: String) = compose.onNodeWithText(veld).performScrollTo().performTextInput(teks)
    /**
     * Uses onAllNodesWithText so that no match returns false instead of failing the assertion the
     * way onNodeWithText would.
     */
    private fun sigbaar(teks: String) = compose.onAllNodesWithText(teks).fetchSemanticsNodes().isNotEmpty()

    /**
     * Stores the PIN's hash, opens the admin screen and enters the same PIN, so the returned
     * activity is already showing the unlocked panel.
     */
    private fun paneel(pin: String = "2468"): AdminActivity {
        Hulp.opgestel(pin)
        val a = admin()
        tik("PIN", pin); tik("Gaan voort")
        return a
    }

    @Test fun opstel_tot_die_eerste_pin_pas_die_beleid_toe() {
        Hulp.eienaar()
        val a = admin()
        tik("Volgende")
        tik("Moniteerder", "Sarel")
        tik("Stoor")
        tik("PIN", "2468"); tik("Herhaal die PIN", "2468")
        tik("Stoor PIN")
        // Saving the PIN starts work that sets besig; Stoor and the restrictions are only checked
        // once it is back to null.
        Hulp.wag { a.besig == null }
        assertTrue(Stoor.opgestel)
        assertEquals("Sarel", Stoor.moniteerder)
        assertTrue(sigbaar("Toestel-eienaar"))
        assertTrue(Hulp.app.getSystemService(UserManager::class.java)
            .hasUserRestriction(UserManager.DISALLOW_UNINSTALL_APPS))
    }

    @Test fun pin_reg_verkeerd_en_gesluit_na_te_veel_foute() {
        Hulp.opgestel("2468")
        // The first controller is kept so it can be destroyed before the second launch, leaving
        // only one admin screen alive for the failed PIN attempts.
        val eerste = Robolectric.buildActivity(AdminActivity::class.java).setup()
        tik("PIN", "2468"); tik("Gaan voort")
        assertTrue(sigbaar("Toestel-eienaar"))
        eerste.pause().stop().destroy()

        admin()
        // Five wrong PINs in a row must set pinSlotTot in the future; after that even the correct
        // PIN gets the "Te veel foute" toast and the panel stays hidden.
        repeat(5) { tik("PIN", "1111"); tik("Gaan voort") }
        assertEquals("Verkeerde PIN.", ShadowToast.getTextOfLatestToast())
        assertTrue(Stoor.pinSlotTot > System.currentTimeMillis())
        tik("PIN", "2468"); tik("Gaan voort")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Te veel foute"))
        assertFalse(sigbaar("Toestel-eienaar"))
    }

    @Test fun meesterkode_lei_net_met_die_regte_antwoord_na_n_nuwe_pin() {
        Hulp.opgestel("2468")
        Stoor.pinSlotTot = System.currentTimeMillis() + 60_000
        admin()
        tik("PIN vergeet? Meesterkode")
        // The challenge is shown as three groups of three digits separated by spaces; the regex
        // picks that text from all text nodes and the spaces are removed, leaving nine digits to
        // sign.
        val uitdaging = compose.onAllNodesWithText(" ", substring = true).fetchSemanticsNodes()
            .mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.firstOrNull()?.text }
            .first { it.matches(Regex("\\d{3} \\d{3} \\d{3}")) }.replace(" ", "")
        tik("Antwoord", "00000000"); tik("Gaan voort")
        assertEquals("Verkeerde kode.", ShadowToast.getTextOfLatestToast())
        assertFalse(sigbaar("Nuwe PIN"))

        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(BuildConfig.MEESTER.toByteArray(), "HmacSHA256"))
        val h = mac.doFinal(uitdaging.toByteArray())
        // Reads the first four HMAC bytes as a big-endian int with the top bit masked, so n is
        // never negative; e.g. bytes 0x81 0x02 0x03 0x04 give 0x01020304 = 16909060, which "%08d"
        // turns into "16909060" after mod 100000000.
        val n = ((h[0].toLong() and 0x7f) shl 24) or ((h[1].toLong() and 0xff) shl 16) or
            ((h[2].toLong() and 0xff) shl 8) or (h[3].toLong() and 0xff)
        tik("Antwoord", "%08d".format(n % 100_000_000L)); tik("Gaan voort")
        assertTrue(sigbaar("Nuwe PIN"))
        // A correct answer must also clear the PIN lock that was set a minute ahead before the
        // screen opened.
        assertEquals(0L, Stoor.pinSlotTot)
    }

    @Test fun wie_apps_en_data_stoor_hul_instellings() {
        // Installed with a launcher activity so the package appears in the home-screen app list,
        // where tapping its name selects it.
        Hulp.installeer("com.voorbeeld.notas", "com.voorbeeld.notas.Hoof")
        val a = paneel()
        tik("Moniteerder, agent en skakels")
        tik("Agent", "Piet")
        tik("Monitering-skakel", "x")          // word https://…/x: nie meer toegelaat nie
        tik("Stoor")
        assertEquals("Piet", Stoor.agent)
        assertEquals(Toegang.MONITERING_TUIS, Stoor.moniteringSkakel)

        tik("Apps op die tuisskerm")
        tik("com.voorbeeld.notas")
        tik("Stoor")
        Hulp.wag { a.besig == null }
        assertEquals(setOf("com.voorbeeld.notas"), Stoor.ekstraApps)

        tik("Data en webwerwe")
        tik("Play Store op selfoondata")
        tik("Gashere", "werk.voorbeeld.co.za")
        tik("Stoor")
        Hulp.wag { a.besig == null }
        assertTrue(Stoor.playOpData)
        assertEquals(listOf("werk.voorbeeld.co.za"), Stoor.ekstraGashere)
    }

    @Test fun tydelik_ontsluit_en_sluit_nou() {
        Hulp.eienaar()
        val a = paneel()
        // The alarm checked below must fire exactly at the stored unlock end time, so relocking
        // follows the same clock as Stoor.ontsluitTot.
        tik("10 min")
        Hulp.wag { a.besig == null }
        assertTrue(Stoor.isOntsluit)
        assertEquals(Stoor.ontsluitTot, shadowOf(Hulp.app.getSystemService(AlarmManager::class.java))
            .peekNextScheduledAlarm()?.triggerAtMs)
        tik("Sluit nou")
        Hulp.wag { a.isFinishing }
        assertFalse(Stoor.isOntsluit)
        assertTrue(Hulp.app.getSystemService(UserManager::class.java)
            .hasUserRestriction(UserManager.DISALLOW_UNINSTALL_APPS))
    }
}

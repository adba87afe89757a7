/*
 * Checks how links and shares are routed. Each link is opened in SkakelActivity, which must finish
 * at once and at most start one activity: WhatsApp, InteliGroActivity, BlaaiActivity or
 * MoniteringActivity. A host it doesn't handle gets a toast instead. A monitoring link arriving
 * from outside asks whether to save it, and accepting stores it in Stoor. Roete.deel is tried with
 * no WhatsApp, with only the business app, and with both installed.
 */
package za.co.torvanex.werkfoon

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SkakelEnDeelTest {
    @Before fun begin() = Hulp.vars()

    /**
     * This returns the intent SkakelActivity started, or null when it started nothing and only
     * showed a toast.
     */
    private fun skakel(url: String): Intent? {
        val a = Robolectric.buildActivity(SkakelActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get()
        assertTrue(a.isFinishing)
        return shadowOf(a).nextStartedActivity
    }

    @Test fun skakels_gaan_na_whatsapp_geblok_of_die_regte_blaaier() {
        Hulp.installeer(Apps.WHATSAPP)
        // A wa.me link goes straight to the installed WhatsApp package as a VIEW intent.
        val wa = skakel("https://wa.me/27820000000")!!
        assertEquals(Apps.WHATSAPP, wa.`package`)
        assertEquals(Intent.ACTION_VIEW, wa.action)

        assertNull(skakel("https://voorbeeld.com/"))
        assertEquals("voorbeeld.com is gesluit op die Werkfoon.", ShadowToast.getTextOfLatestToast())

        // These two hosts resolve to different activities, so InteliGro links don't open in the
        // general browser.
        assertEquals(InteliGroActivity::class.java.name, skakel("https://app.werkapp.example/")!!.component?.className)
        assertEquals(BlaaiActivity::class.java.name, skakel("https://firma.example/x")!!.component?.className)

        val mon = skakel("https://monitering.firma.example/s/abc")!!
        assertEquals(MoniteringActivity::class.java.name, mon.component?.className)
        // This extra is what makes MoniteringActivity offer to save the link.
        assertTrue(mon.getBooleanExtra("wf_vra_stoor", false))
        // Die persoonlike skakel van buite: die blaaier vra of die tuisknoppie dit voortaan moet oopmaak.
        Robolectric.buildActivity(MoniteringActivity::class.java, mon).setup()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Hulp.wag { true }
        // The saved value is the full link exactly as it was opened.
        assertEquals("https://monitering.firma.example/s/abc", Stoor.moniteringSkakel)
    }

    @Test fun deel_via_een_albei_of_geen_whatsapp() {
        val a = Robolectric.buildActivity(TuisActivity::class.java).setup().get()
        // The file only needs to exist so that Roete.deel has real content to share.
        val leer = File(a.cacheDir, "deel").apply { mkdirs() }.resolve("a.pdf").apply { writeText("x") }

        Roete.deel(a, listOf(leer to "application/pdf"), "kyk")
        // With neither WhatsApp installed, nothing starts and only a toast explains why.
        assertNull(shadowOf(a).nextStartedActivity)
        assertEquals("WhatsApp is nie op die foon nie.", ShadowToast.getTextOfLatestToast())

        Hulp.installeer(Apps.WHATSAPP_BESIGHEID)
        Roete.deel(a, listOf(leer to "application/pdf"), "kyk")
        val een = shadowOf(a).nextStartedActivity
        assertEquals(Apps.WHATSAPP_BESIGHEID, een.`package`)
        assertEquals("application/pdf", een.type)
        assertEquals("kyk", een.getStringExtra(Intent.EXTRA_TEXT))
        // The read grant lets the receiving app open the shared file's URI.
        assertTrue(een.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        Hulp.installeer(Apps.WHATSAPP)
        Roete.deel(a, listOf(leer to "application/pdf"), "")
        // With both apps installed, nothing starts directly; a chooser dialog appears instead.
        assertNull(shadowOf(a).nextStartedActivity)
        val keuse = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        // Item 1 gives the business app, so the dialog lists it second.
        shadowOf(keuse).clickOnItem(1)
        assertEquals(Apps.WHATSAPP_BESIGHEID, shadowOf(a).nextStartedActivity.`package`)
    }
}

/*
 * Checks the home screen. Tapping a tile starts the right activity: InteliGroActivity, the
 * installed WhatsApp, or MoniteringActivity. When nothing has been saved, MoniteringActivity loads
 * the default monitoring home page.
 */
package za.co.torvanex.werkfoon

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TuisActivityTest {
    @Before fun begin() = Hulp.vars()

    @Test fun aangeskakelde_app_kry_n_teel_langs_monitering_en_inteligro_wat_dit_oopmaak() {
        // WhatsApp is installed with a launcher activity so its tile can open it.
        Hulp.installeer(Apps.WHATSAPP, "com.whatsapp.Main")
        val tuis = Robolectric.buildActivity(TuisActivity::class.java).setup().get()
        Hulp.tik(tuis, "InteliGro")
        assertEquals(InteliGroActivity::class.java.name, shadowOf(tuis).nextStartedActivity.component?.className)
        Hulp.tik(tuis, "WhatsApp")
        val oop = shadowOf(tuis).nextStartedActivity
        // The launch intent may name WhatsApp by component or by package, so either is accepted.
        assertEquals(Apps.WHATSAPP, oop.component?.packageName ?: oop.`package`)
    }

    @Test fun monitering_teel_maak_die_tuisblad_oop_op_n_vars_foon() {
        val tuis = Robolectric.buildActivity(TuisActivity::class.java).setup().get()
        Hulp.tik(tuis, "Monitering")
        val oop = shadowOf(tuis).nextStartedActivity
        assertEquals(MoniteringActivity::class.java.name, oop.component?.className)
        val blaai = Robolectric.buildActivity(MoniteringActivity::class.java, oop).setup().get()
        // No monitoring link has been saved on a fresh phone, so the browser loads
        // Toegang.MONITERING_TUIS.
        assertEquals(Toegang.MONITERING_TUIS, shadowOf(blaai.web).lastLoadedUrl)
    }
}

package za.co.torvanex.werkfoon

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TuisActivityTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun begin() = Hulp.vars()

    @Test fun aangeskakelde_app_kry_n_teel_wat_dit_oopmaak() {
        Hulp.installeer(Apps.WHATSAPP, "com.whatsapp.Main")
        val tuis = Robolectric.buildActivity(TuisActivity::class.java).setup().get()
        compose.onNodeWithText("Monitering").assertExists()
        compose.onNodeWithText("InteliGro").assertExists()
        compose.onNodeWithText("WhatsApp").performScrollTo().performClick()
        val oop = shadowOf(tuis).nextStartedActivity
        assertEquals(Apps.WHATSAPP, oop.component?.packageName ?: oop.`package`)
    }

    @Test fun monitering_teel_maak_die_tuisblad_oop_op_n_vars_foon() {
        val tuis = Robolectric.buildActivity(TuisActivity::class.java).setup().get()
        compose.onNodeWithText("Monitering").performClick()
        val oop = shadowOf(tuis).nextStartedActivity
        assertEquals(MoniteringActivity::class.java.name, oop.component?.className)
        val blaai = Robolectric.buildActivity(MoniteringActivity::class.java, oop).setup().get()
        assertEquals(Toegang.MONITERING_TUIS, shadowOf(blaai.web).lastLoadedUrl)
    }
}

/*
 * Checks the heartbeat and event log against a loopback HTTP server that records every body posted
 * to /api/log and answers with a status each test can set. The tests cover the job service's
 * payload, keeping the Stoor.logTou queue when a send fails, trimming it to 60 entries, and
 * sending an event that arrives during a send in the next one. The tydens hook runs once, inside
 * the server handler, while the first post is being received.
 */
package za.co.torvanex.werkfoon

import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HartklopTest {
    /**
     * The server thread appends while the test thread reads, so a copy-on-write list keeps the
     * reads consistent.
     */
    private val lywe = java.util.concurrent.CopyOnWriteArrayList<JSONObject>()
    private var status = 200
    private var tydens: () -> Unit = {}
    private lateinit var bediener: com.sun.net.httpserver.HttpServer

    @Before fun begin() {
        Hulp.vars()
        bediener = Hulp.bediener { pad, lyf ->
            if (pad == "/api/log") { lywe += JSONObject(String(lyf)); tydens(); tydens = {} }
            status to ByteArray(0)
        }
    }
    @After fun einde() = bediener.stop(0)

    private fun soorte(a: JSONArray) = (0 until a.length()).map { a.getJSONObject(it).getString("soort") }

    @Test fun hartklopdiens_stuur_die_stand_en_maak_die_tou_leeg() {
        Stoor.agent = "Piet"
        val diens = Robolectric.buildService(HartklopDiens::class.java).create().get()
        assertTrue(diens.onStartJob(null))
        Hulp.wag { shadowOf(diens).isJobFinished && Stoor.laasHartklop > 0 }
        val lading = lywe.last()
        assertEquals(Stoor.toestelId, lading.getString("toestel_id"))
        assertEquals("(Piet)", lading.getString("gebruiker"))
        val gebeure = lading.getJSONArray("gebeure")
        assertEquals(listOf("werkfoon.hartklop"), soorte(gebeure))
        assertEquals("Piet", JSONObject(gebeure.getJSONObject(0).getString("detail")).getString("agent"))
        assertEquals(0, Stoor.logTou.length())
    }

    @Test fun n_mislukking_hou_die_tou_en_die_oudste_val_uit_na_60() {
        status = 500
        // Sixty queued entries plus the new event make sixty-one; after the 500 the oldest, ou1,
        // is dropped, leaving ou2 first and the new event last.
        Stoor.logTou = JSONArray((1..60).map { JSONObject().put("soort", "ou$it") })
        Hartklop.gebeur(Hulp.app, "werkfoon.toets", "x")
        Hulp.wag { lywe.isNotEmpty() }
        // The server has seen the post, but the sender may still be handling the 500; the pause
        // lets it put the queue back first.
        Thread.sleep(200)
        val tou = soorte(Stoor.logTou)
        assertEquals(60, tou.size)
        assertEquals("ou2", tou.first())
        assertEquals("werkfoon.toets", tou.last())
        assertTrue("werkfoon.toets" in soorte(lywe.last().getJSONArray("gebeure")))
    }

    @Test fun n_gebeur_terwyl_gestuur_word_gaan_met_die_volgende_stuur() {
        tydens = { Hartklop.gebeur(Hulp.app, "werkfoon.tussenin", "") }
        Hartklop.gebeur(Hulp.app, "werkfoon.toets", "x")
        Hulp.wag { lywe.size >= 2 }
        // The second post holds only the event added during the first, so the first send's events
        // must have been taken out of the queue before the post.
        assertEquals(listOf("werkfoon.tussenin"), soorte(lywe[1].getJSONArray("gebeure")))
    }
}

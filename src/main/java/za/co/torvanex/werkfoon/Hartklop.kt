/*
 * Keeps a queue of log events in Stoor.logTou and posts the whole queue as one JSON batch from a
 * single background thread. gebeur appends under a lock on Stoor and then calls stuurNou. stuur
 * adds a heartbeat carrying the output of stand when the last one is old enough, posts the batch,
 * and on a 2xx reply removes only the events it sent. skeduleer registers a persisted six-hourly
 * job for HartklopDiens, which resets laasHartklop to force a heartbeat.
 */
package za.co.torvanex.werkfoon

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.os.BatteryManager
import android.os.Build
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stuur gebeure en 'n periodieke hartklop met die foon se stand na die
 * log-bediener. Gebeure wag in die tou tot hulle suksesvol deurkom.
 */
object Hartklop {

    private const val KERN = "https://log.werkfoon.example/api/log"
    /**
     * One thread, so sends run one after another in submit order.
     */
    private val werker = Executors.newSingleThreadExecutor()

    fun gebeur(ctx: Context, soort: String, detail: String) {
        Stoor.begin(ctx)
        synchronized(Stoor) {
            val tou = Stoor.logTou
            // The random 16-character id is what stuur later uses to remove sent events; detail is
            // cut to 1500 characters.
            tou.put(JSONObject()
                .put("id", Stoor.heks(16))
                .put("soort", soort)
                .put("tyd", System.currentTimeMillis())
                .put("blad", "/")
                .put("detail", detail.take(1500)))
            // Caps the queue at 60 by dropping the oldest first; a 61st event removes index 0.
            while (tou.length() > 60) tou.remove(0)
            Stoor.logTou = tou
        }
        stuurNou(ctx)
    }

    fun stand(ctx: Context): JSONObject {
        // Falls back to -1 if the battery service or the property call throws.
        val vlak = runCatching {
            ctx.getSystemService(BatteryManager::class.java)
                .getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        }.getOrDefault(-1)
        return JSONObject()
            .put("eienaar", Beleid.isEienaar(ctx))
            .put("opgestel", Stoor.opgestel)
            .put("skild", Beleid.skildIsAan(ctx))
            .put("ontsluit", Stoor.isOntsluit)
            .put("verborge", Stoor.verborge.size)
            .put("apps", JSONArray(Apps.aanPakkette(ctx).toList()))
            .put("agent", Stoor.agent)
            .put("battery", vlak)
            .put("android", Build.VERSION.SDK_INT)
    }

    fun stuurNou(ctx: Context) {
        // The application context keeps the queued task from holding on to an activity.
        val app = ctx.applicationContext
        // Any failure, including network errors, is only logged, and the queue stays for the next
        // call.
        werker.execute { try { stuur(app) } catch (e: Throwable) { Log.w("Werkfoon", "hartklop: ${e.message}") } }
    }

    @Synchronized
    private fun stuur(ctx: Context): Boolean {
        Stoor.begin(ctx)
        val tou = Stoor.logTou
        // 5 × 3,600,000 ms = 18,000,000 ms, so a heartbeat is added once more than five hours have
        // passed.
        if (System.currentTimeMillis() - Stoor.laasHartklop > 5 * 3_600_000L) {
            tou.put(JSONObject()
                .put("id", Stoor.heks(16))
                .put("soort", "werkfoon.hartklop")
                .put("tyd", System.currentTimeMillis())
                .put("blad", "/")
                .put("detail", stand(ctx).toString()))
        }
        // With nothing queued, there is no request, and it counts as success.
        if (tou.length() == 0) return true

        // A moniteerder of "x" and an agent of "y" give "x (y)". If both are empty, the result is
        // "-".
        val etiket = listOf(Stoor.moniteerder,
            Stoor.agent.takeIf { it.isNotEmpty() }?.let { "($it)" })
            .filterNotNull().filter { it.isNotEmpty() }.joinToString(" ")
        val lading = JSONObject()
            .put("app", "werkfoon")
            .put("toestel_id", Stoor.toestelId)
            .put("weergawe", BuildConfig.VERSION_NAME)
            .put("toestel", "${Build.MANUFACTURER} ${Build.MODEL} · Android ${Build.VERSION.RELEASE}")
            .put("gebruiker", etiket.ifEmpty { "-" })
            .put("klok", System.currentTimeMillis())
            .put("gebeure", tou)

        val verbinding = (URL(KERN).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 15_000
            readTimeout = 15_000
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("User-Agent", "Werkfoon/${BuildConfig.VERSION_NAME}")
        }
        // The connection is closed even if writing throws. The exception then reaches the catch in
        // stuurNou.
        val kode = try {
            verbinding.outputStream.use { it.write(lading.toString().toByteArray()) }
            verbinding.responseCode
        } finally { verbinding.disconnect() }
        // On a non-2xx reply, nothing is removed and laasHartklop is unchanged.
        if (kode !in 200..299) return false

        // Only the sent events leave the queue; those that gebeur added meanwhile stay.
        val gestuur = (0 until tou.length()).map { tou.getJSONObject(it).optString("id") }.toSet()
        // Filters the current queue by id, so events added by gebeur during the request survive.
        synchronized(Stoor) {
            val nou = Stoor.logTou
            Stoor.logTou = JSONArray((0 until nou.length()).map { nou.getJSONObject(it) }
                .filter { it.optString("id") !in gestuur })
        }
        // The heartbeat time only advances when a heartbeat was part of the batch just accepted.
        for (i in 0 until tou.length()) {
            if (tou.getJSONObject(i).optString("soort") == "werkfoon.hartklop") {
                Stoor.laasHartklop = System.currentTimeMillis(); break
            }
        }
        return true
    }

    /** Skeduleer die periodieke hartklop elke 6 uur, sodra daar netwerk is. */
    fun skeduleer(ctx: Context) {
        val skeduleerder = ctx.getSystemService(JobScheduler::class.java)
        // Scheduling again with id 4711 replaces the earlier job instead of adding a second one.
        val werk = JobInfo.Builder(4711, ComponentName(ctx, HartklopDiens::class.java))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPeriodic(6 * 3_600_000L)
            .setPersisted(true)
            .build()
        // A scheduling failure is ignored, which leaves no periodic heartbeat.
        try { skeduleerder.schedule(werk) } catch (_: Throwable) {}
    }
}

/*
 * Keeps the app's settings in one private SharedPreferences file, with each property reading and
 * writing its own key. begin must run before any property is touched, because the preferences
 * field is set only there. Setting taal also updates Taal.en, so text chosen through t follows the
 * stored language. Setters use apply, so the value can be read back at once while the disk write
 * happens in the background.
 */
package za.co.torvanex.werkfoon

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import java.security.SecureRandom

object Stoor {

    /**
     * Set only by begin; any property read or write before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var p: SharedPreferences

    fun begin(ctx: Context) {
        // The guard makes repeated begin calls do nothing after the first.
        if (!::p.isInitialized) {
            p = ctx.applicationContext
                .getSharedPreferences("werkfoon", Context.MODE_PRIVATE)
        }
    }

    /**
     * Falls back to v when the key is missing and also when the stored value is null.
     */
    private fun s(k: String, v: String = "") = p.getString(k, v) ?: v
    private fun ss(k: String, v: String) { p.edit().putString(k, v).apply() }
    /**
     * Copies the set, because the one returned by getStringSet must not be changed; a missing key
     * gives an empty set.
     */
    private fun stel(k: String): Set<String> =
        p.getStringSet(k, null)?.toSet() ?: emptySet()

    // ── taal & skakels ────────────────────────────────────────────
    /** "af" (verstek) of "en" */
    var taal: String
        get() = s("taal", "af")
        set(v) { ss("taal", v); Taal.en = (v == "en") }

    var moniteerder: String
        get() = s("moniteerder")
        set(v) { ss("moniteerder", v.trim()) }

    var agent: String
        get() = s("agent")
        set(v) { ss("agent", v.trim()) }

    var moniteringSkakel: String
        get() = s("mon_skakel", Toegang.MONITERING_TUIS)
        set(v) { ss("mon_skakel", v.trim()) }

    var inteligroSkakel: String
        get() = s("ig_skakel", Toegang.INTELIGRO_TUIS)
        set(v) { ss("ig_skakel", v.trim()) }

    /** Ekstra gashere; geskei deur komma's, reëls of spasies */
    var ekstraGashere: List<String>
        get() = s("ekstra_gashere")
            .split(',', '\n', ' ')
            .map { it.trim().lowercase()
                .removePrefix("https://").removePrefix("http://").trimEnd('/') }
            .filter { it.contains('.') }
        set(v) { ss("ekstra_gashere", v.joinToString(",")) }

    // ── PIN ───────────────────────────────────────────────────────
    var pinHash: String
        get() = s("pin_hash")
        set(v) { ss("pin_hash", v) }

    var pinSout: String
        get() = s("pin_sout")
        set(v) { ss("pin_sout", v) }

    var pinFoute: Int
        get() = p.getInt("pin_foute", 0)
        set(v) { p.edit().putInt("pin_foute", v).apply() }

    /** tot watter tyd die PIN gesluit is */
    var pinSlotTot: Long
        get() = p.getLong("pin_slot_tot", 0L)
        set(v) { p.edit().putLong("pin_slot_tot", v).apply() }

    /**
     * Setup counts as done as soon as any PIN hash is stored.
     */
    val opgestel: Boolean get() = pinHash.isNotEmpty()

    // ── ontsluiting ───────────────────────────────────────────────
    var ontsluitTot: Long
        get() = p.getLong("ontsluit_tot", 0L)
        set(v) { p.edit().putLong("ontsluit_tot", v).apply() }

    /**
     * Unlocked only while ontsluitTot lies in the future by the wall clock; the default 0 always
     * reads as locked.
     */
    val isOntsluit: Boolean get() = ontsluitTot > System.currentTimeMillis()

    // ── opsies ────────────────────────────────────────────────────
    var usbOntfouting: Boolean
        get() = p.getBoolean("usb_ontfouting", false)
        set(v) { p.edit().putBoolean("usb_ontfouting", v).apply() }

    /** watter apps aan is; verstek Apps.VERSTEK_AAN */
    var aanApps: Set<String>
        get() = p.getStringSet("aan_apps", null)?.toSet() ?: Apps.VERSTEK_AAN
        set(v) { p.edit().putStringSet("aan_apps", v).apply() }

    var ekstraApps: Set<String>
        get() = stel("ekstra_apps")
        set(v) { p.edit().putStringSet("ekstra_apps", v).apply() }

    var ekstraData: Set<String>
        get() = stel("ekstra_data")
        set(v) { p.edit().putStringSet("ekstra_data", v).apply() }

    var playOpData: Boolean
        get() = p.getBoolean("play_op_data", false)
        set(v) { p.edit().putBoolean("play_op_data", v).apply() }

    var verborge: Set<String>
        get() = stel("verborge")
        set(v) { p.edit().putStringSet("verborge", v).apply() }

    /** ewekansige toestel­id, by eerste gebruik geskep */
    val toestelId: String get() {
        var id = s("toestel_id")
        // A missing id is generated once as 32 hex characters from 16 random bytes and stored, so
        // later reads return the same value.
        if (id.isEmpty()) { id = heks(16); ss("toestel_id", id) }
        return id
    }

    /** gestoorde log­tou; leë lys as dit nie gelees kan word nie */
    var logTou: JSONArray
        get() = runCatching { JSONArray(s("log_tou", "[]")) }.getOrDefault(JSONArray())
        set(v) { ss("log_tou", v.toString()) }

    var laasHartklop: Long
        get() = p.getLong("laas_hartklop", 0L)
        set(v) { p.edit().putLong("laas_hartklop", v).apply() }

    // ── hulpsels ──────────────────────────────────────────────────
    fun heks(grepe: Int): String {
        val b = ByteArray(grepe)
        SecureRandom().nextBytes(b)
        // Each byte becomes two lowercase hex digits, and negative bytes are formatted as
        // unsigned, so -1 gives "ff" and 10 gives "0a".
        return b.joinToString("") { "%02x".format(it) }
    }
}

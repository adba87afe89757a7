package za.co.torvanex.werkfoon

import android.app.Application
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Gedeelde hulp vir die toetse. */
object Hulp {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /** Robolectric skep elke toets 'n nuwe app; Stoor hou sy eerste voorkeure, dus word dit hier vernuwe. */
    fun vars() {
        Stoor::class.java.getDeclaredField("p").apply { isAccessible = true }
            .set(Stoor, app.getSharedPreferences("werkfoon", Context.MODE_PRIVATE))
        Taal.en = false
        // Die https-adresse van die kode gaan na loopback; sonder 'n bediener na 'n toe poort.
        roeteer()
        System.setProperty("toets.poort", "1")
        // FileProvider hou sy paaie in 'n statiese kas, met die vorige toets se kasgids.
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache")
            .apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** 'n Opgestelde foon met hierdie PIN, gestoor soos die admin-skerm dit stoor (gesout, SHA-256). */
    fun opgestel(pin: String) {
        Stoor.pinSout = "sout"
        Stoor.pinHash = java.security.MessageDigest.getInstance("SHA-256")
            .digest(("sout" + pin).toByteArray()).joinToString("") { "%02x".format(it) }
    }

    fun eienaar() {
        shadowOf(app.getSystemService(DevicePolicyManager::class.java))
            .setDeviceOwner(ComponentName(app, WerkfoonAdmin::class.java))
    }

    /** Installeer 'n pakket, lanseerbaar as [aktiwiteit] gegee is. */
    fun installeer(pkg: String, aktiwiteit: String? = null, stelsel: Boolean = false) {
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply {
                packageName = pkg; name = pkg
                if (stelsel) flags = ApplicationInfo.FLAG_SYSTEM
            }
        })
        if (aktiwiteit != null) {
            val k = ComponentName(pkg, aktiwiteit)
            pm.addActivityIfNotPresent(k)
            pm.addIntentFilterForActivity(k, IntentFilter(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_LAUNCHER)
            })
        }
    }

    /**
     * Tik op die knoppie met hierdie teks deur die Compose-semantiek self. Die tuisskerm se klok
     * loop vir altyd, so die Compose-toetsreël se wag-tot-stil kom nooit daar klaar nie.
     */
    fun tik(a: android.app.Activity, teks: String) {
        ShadowLooper.idleMainLooper()
        val node = wortel(a.window.decorView)!!.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true).first {
            it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == teks } == true &&
                SemanticsActions.OnClick in it.config
        }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        ShadowLooper.idleMainLooper()
    }

    /** Die Compose-wortel in hierdie aansig se boom. */
    fun wortel(v: android.view.View): androidx.compose.ui.node.RootForTest? = when (v) {
        is androidx.compose.ui.node.RootForTest -> v
        is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { wortel(v.getChildAt(it)) }
        else -> null
    }

    /** Draai die hooflus tot [klaar] waar is (agtergronddrade loop intussen). */
    fun wag(klaar: () -> Boolean) {
        val tot = System.currentTimeMillis() + 10_000
        while (!klaar()) {
            check(System.currentTimeMillis() < tot) { "het nie betyds klaargemaak nie" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        ShadowLooper.idleMainLooper()
    }

    /**
     * 'n Loopback-HTTP-bediener vir die toets; die JVM stuur die https-adresse van die kode na hom.
     * [hanteer] kry die pad en die liggaam, en gee die status en antwoord terug.
     */
    fun bediener(hanteer: (String, ByteArray) -> Pair<Int, ByteArray>): HttpServer {
        roeteer()
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.createContext("/") { x ->
            val (kode, lyf) = hanteer(x.requestURI.path, x.requestBody.readBytes())
            x.sendResponseHeaders(kode, if (lyf.isEmpty()) -1 else lyf.size.toLong())
            if (lyf.isNotEmpty()) x.responseBody.use { it.write(lyf) }
            x.close()
        }
        s.start()
        System.setProperty("toets.poort", s.address.port.toString())
        return s
    }

    private fun roeteer() {
        if (System.getProperty("toets.roete") != null) return
        System.setProperty("toets.roete", "1")
        URL.setURLStreamHandlerFactory { protokol ->
            if (protokol != "https") null else object : URLStreamHandler() {
                override fun openConnection(u: URL): URLConnection =
                    URL("http://127.0.0.1:${System.getProperty("toets.poort")}${u.file}").openConnection()
            }
        }
    }
}

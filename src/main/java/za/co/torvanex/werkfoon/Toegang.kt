package za.co.torvanex.werkfoon

import android.net.Uri
import java.util.Locale

/**
 * Die hek vir skakels: net die basisdomeine en die ekstra gashere uit [Stoor] mag oopgemaak
 * word; enigiets anders word geweier.
 */
object Toegang {
    const val MONITERING_TUIS = "https://monitering.firma.example/"
    const val INTELIGRO_TUIS = "https://inteligro.firma.example/"

    private val BASIS = listOf("firma.example", "werkapp.example")
    /** Sosiale/video-gashere wat nooit toelaatbaar is nie, ook hul sub-gashere. */
    private val NOOIT = listOf(
        "youtube.com", "youtu.be", "googlevideo.com", "youtube-nocookie.com",
        "facebook.com", "fbcdn.net", "fb.com", "fb.watch",
        "instagram.com", "cdninstagram.com", "tiktok.com", "tiktokcdn.com", "tiktokv.com",
        "byteoversea.com", "ibytedtos.com", "netflix.com", "nflxvideo.net",
        "twitter.com", "x.com", "twimg.com", "snapchat.com", "reddit.com", "twitch.tv",
        "spotify.com", "showmax.com", "dstv.com", "vimeo.com",
    )

    private fun pas(host: String, domein: String) =
        host == domein || host.endsWith(".$domein")

    fun gasheer(url: String): String = runCatching {
        Uri.parse(url).host?.lowercase(Locale.ROOT).orEmpty()
    }.getOrDefault("")

    fun magGaan(url: String): Boolean {
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return false
        if (uri.scheme != "https" && uri.scheme != "http") return false
        val host = uri.host?.lowercase(Locale.ROOT) ?: return false
        return (BASIS + Stoor.ekstraGashere).any { pas(host, it) }
    }

    fun nooit(host: String): Boolean =
        NOOIT.any { pas(host.lowercase(Locale.ROOT), it) }

    /** Die monitering-gasheer, of enige `monitering*`-gasheer onder die basisdomein. */
    fun isMonitering(url: String): Boolean {
        val host = gasheer(url)
        if (host == "monitering.firma.example") return true
        return host.startsWith("monitering") && host.endsWith(".firma.example")
    }

    /** Die app-domein (enige vlak), of enige `inteligro*`-gasheer onder die basisdomein. */
    fun isInteligro(url: String): Boolean {
        val host = gasheer(url)
        if (pas(host, "werkapp.example")) return true
        return host.startsWith("inteligro") && host.endsWith(".firma.example")
    }

    fun isWhatsApp(url: String): Boolean {
        val host = gasheer(url)
        return host == "wa.me" || pas(host, "whatsapp.com")
    }

    /** Is dit 'n persoonlike skakel: met 'n token (`?t=` / `?k=`), of met 'n /s/-, /p/-, /vang-,
     *  /k/- of /blaar/-pad. */
    fun isPersoonlik(url: String): Boolean {
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return false
        if (uri.getQueryParameter("t") != null || uri.getQueryParameter("k") != null) return true
        val pad = uri.path ?: ""
        return listOf("/s/", "/p/", "/vang", "/k/", "/blaar/").any { pad.startsWith(it) || pad.contains(it) }
    }
}

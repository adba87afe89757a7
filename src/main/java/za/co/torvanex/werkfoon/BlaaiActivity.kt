/*
 * Hosts an embedded WebView browser in which navigations, subresource hosts, downloads, camera and
 * location prompts, and new windows are checked by Toegang before they go ahead, with Roete
 * handling anything refused or sent elsewhere. onCreate and onNewIntent call laai, which records
 * the URL in huidige and loads it. Klient and hanteer then vet each later navigation, and the
 * injected POLIVUL script sends navigator.share and blob/data downloads into the Brug interface,
 * which saves files through gestoor or passes them to Roete.deel. Chroom links WebView camera,
 * location and file-chooser requests to the activity-result launchers, parking the pending WebView
 * callback in wagGeo, wagKamera or leerTerug until the result arrives. Page title, load progress
 * and the main-frame error are kept as Compose state for the content given to setContent.
 */
package za.co.torvanex.werkfoon

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.provider.MediaStore
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import org.json.JSONObject
import za.co.torvanex.werkfoon.ui.WerkfoonTema
import java.io.ByteArrayInputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

// Intent-ekstras vir BlaaiActivity.
const val EKSTRA_ADMIN = "wf_admin"
/**
 * Read before the intent's data URI by tuisSkakel, onCreate and onNewIntent.
 */
const val EKSTRA_URL = "wf_url"
/**
 * Boolean extra; vraOmTeStoor offers to remember the wf_url link only when this is true.
 */
const val EKSTRA_VRA = "wf_vra_stoor"

/**
 * Ingeboude blaaier vir toegelate werwe: polivul, allowlys en aflaai-hantering.
 */
open class BlaaiActivity : ComponentActivity() {

    /**
     * Answers the WebView's pending file-chooser callback. leerTerug is cleared before it is
     * answered so a callback is never answered twice. A cancelled result gives null. Otherwise
     * multi-select clipData wins, then a single data URI, then the camera file from kameraIntent;
     * for example, picking three documents yields an array of three URIs.
     */
    private val kiesLeer: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { uitslag ->
            val p = leerTerug ?: return@registerForActivityResult
            leerTerug = null
            if (uitslag.resultCode != RESULT_OK) { p.onReceiveValue(null); return@registerForActivityResult }
            val d = uitslag.data
            p.onReceiveValue(when {
                d?.clipData != null -> Array(d.clipData!!.itemCount) { d.clipData!!.getItemAt(it).uri }
                d?.data != null -> arrayOf(d.data!!)
                kameraUri != null -> arrayOf(kameraUri!!)
                else -> null
            })
        }
    /**
     * Set as a side effect of kameraIntent and reset at the start of each onShowFileChooser, so a
     * stale photo URI is not returned for a later chooser.
     */
    private var kameraUri: Uri? = null          // kamera-foto waarheen BeeldVasvat skrywe
    /**
     * The WebView callback for the chooser now open; at most one is held, and any earlier one is
     * answered with null when a new chooser opens.
     */
    private var leerTerug: android.webkit.ValueCallback<Array<Uri>>? = null

    /**
     * The origin and callback held while the location permission request runs; vraToestemming
     * answers and clears it.
     */
    private var wagGeo: Pair<String, android.webkit.GeolocationPermissions.Callback>? = null
    private var wagKamera: android.webkit.PermissionRequest? = null
    /**
     * Overridden by subclasses; it selects the label in naamVanSoort and which stored link
     * vraOmTeStoor may replace.
     */
    open val soort = "blaai"            // soort blad ("monitering", "inteligro" of "blaai")
    /**
     * Volatile because the Brug methods read it on the WebView's JavaScript bridge thread while
     * the UI thread writes it in laai and onPageStarted.
     */
    @Volatile private var huidige = ""
    /**
     * Assigned first in onCreate; laai, the back handler, onSaveInstanceState and onDestroy all
     * assume it exists.
     */
    internal lateinit var web: WebView

    /**
     * Compose state written by the page callbacks; the private setter keeps writes inside this
     * class.
     */
    internal var titel by mutableStateOf("")
        private set
    internal var vordering by mutableIntStateOf(0)
        private set
    /**
     * Description of the last main-frame load error; onPageStarted resets it to null.
     */
    internal var fout by mutableStateOf<String?>(null)

    /** Tuis-skakel: "wf_url", anders die intent se data, anders die verstek. */
    open fun tuisSkakel(): String =
        intent.getStringExtra(EKSTRA_URL) ?: intent.dataString ?: "https://monitering.voorbeeld.example/"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stoor.begin runs before any Stoor field is read, here by vraOmTeStoor.
        Stoor.begin(this)

        web = WebView(this)
        // The WebView must be configured before laai loads the first URL, so the clients, bridge
        // and download listener are in place for it.
        instel(web)

        // This falls back to tuisSkakel only when both the extra and the data URI are missing, so
        // an override of tuisSkakel changes only the default page.
        val skakel = intent.getStringExtra(EKSTRA_URL) ?: intent.dataString ?: tuisSkakel()
        laai(skakel)
        vraOmTeStoor(intent)

        // Back steps through the WebView's history first and closes the activity only when there
        // is nothing left.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (web.canGoBack()) web.goBack() else finish()
            }
        })

        setContent {
            WerkfoonTema {
                BlaaiInhoud(this)
            }
        }
    }

    internal fun naamVanSoort() = when (soort) {
        "monitering" -> "Monitering"; "inteligro" -> "InteliGro"; else -> t("Blad", "Page")
    }

    /**
     * setIntent makes later reads of intent, such as in tuisSkakel, see the new intent. If the
     * intent carries neither wf_url nor data, the current page stays.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        (intent.getStringExtra(EKSTRA_URL) ?: intent.dataString)?.let(::laai)
        vraOmTeStoor(intent)
    }

    /** Gaan terug na die tuisskerm. */
    internal fun naTuis() {
        // NEW_TASK lets the home activity start as its own task from this activity.
        startActivity(Intent(this, TuisActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Toegangsbeleid voor elke laai. */
    private fun laai(url: String) {
        // huidige changes only for an accepted URL; a refused URL goes to Roete.geblok and the
        // WebView keeps its current page.
        if (Toegang.magGaan(url)) {
            huidige = url
            web.loadUrl(url)
        } else Roete.geblok(this, url)
    }

    /** Vra of die skakel voortaan deur die tuisknoppie oopgemaak moet word. */
    private fun vraOmTeStoor(i: Intent?) {
        // Each check can end the method early. Example: soort "monitering", wf_url X, wf_vra_stoor
        // true, Toegang.isPersoonlik(X) true and Stoor.moniteringSkakel not X opens the dialog.
        // Choosing yes stores X and reports it. For soort "blaai" no dialog is shown.
        if (i == null) return
        val skakel = i.getStringExtra(EKSTRA_URL) ?: return
        if (!i.getBooleanExtra(EKSTRA_VRA, false)) return
        if (!Toegang.isPersoonlik(skakel)) return
        val eie = if (soort == "inteligro") Stoor.inteligroSkakel else Stoor.moniteringSkakel
        if (skakel == eie) return
        if (soort != "monitering" && soort != "inteligro") return
        android.app.AlertDialog.Builder(this)
            .setTitle(t("Onthou hierdie skakel?", "Remember this link?"))
            .setMessage(t(
                "Moet die ${naamVanSoort()}-knoppie op die tuisskerm voortaan hierdie skakel oopmaak?",
                "Should the ${naamVanSoort()} button on the home screen open this link from now on?"))
            .setPositiveButton(t("Ja, onthou", "Yes, remember")) { _, _ ->
                if (soort == "inteligro") Stoor.inteligroSkakel = skakel else Stoor.moniteringSkakel = skakel
                // Reports which button's link was replaced, using soort as the event detail.
                Hartklop.gebeur(this, "werkfoon.skakel", soort)
            }
            .setNegativeButton(t("Nee", "No"), null)
            .show()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun instel(web: WebView) {
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            setGeolocationEnabled(true)
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = false
            allowContentAccess = true
            // Together with the next setting, this routes target=_blank and window.open to
            // Chroom.onCreateWindow instead of loading in the same view.
            setSupportMultipleWindows(true)
            javaScriptCanOpenWindowsAutomatically = true
            // An https page may not load any http subresource.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            cacheMode = WebSettings.LOAD_DEFAULT
            // Appends the app version so servers can tell requests from this browser apart.
            userAgentString = "$userAgentString Werkfoon/${BuildConfig.VERSION_NAME}"
        }
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true)
        // The name must match window.WerkfoonBrug, which POLIVUL looks up; without the bridge the
        // script does nothing.
        web.addJavascriptInterface(Brug(), "WerkfoonBrug")
        web.webViewClient = Klient()
        web.webChromeClient = Chroom()

        // Aflaaie gaan ook deur die allowlys: shouldOverrideUrlLoading sien hulle nie.
        web.setDownloadListener { url, _, cd, mime, _ -> aflaai(url, cd, mime) }
    }

    // ── WebViewClient: allowlys en polivul ─────────────────────────────────────
    private inner class Klient : WebViewClient() {
        /**
         * Returning true cancels the WebView's own load; hanteer returns false only when the
         * WebView should continue.
         */
        override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest): Boolean =
            hanteer(r.url.toString(), r.isForMainFrame)

        /**
         * Called on a WebView background thread for every request. Hosts matched by Toegang.nooit
         * get an empty 403 from leeg; null lets the load proceed. Host-less URLs such as data: are
         * never blocked here.
         */
        override fun shouldInterceptRequest(v: WebView, r: WebResourceRequest): WebResourceResponse? {
            val host = r.url.host ?: return null
            return if (Toegang.nooit(host)) leeg() else null
        }

        override fun onPageStarted(v: WebView, url: String?, f: android.graphics.Bitmap?) {
            // Takes the URL the WebView really started, including redirects and loads that did not
            // pass through laai, so Brug checks the page now showing.
            huidige = url ?: huidige; fout = null
        }

        override fun onPageCommitVisible(v: WebView, url: String?) {
            // Injected early so the overrides exist before page scripts run; the injection in
            // onPageFinished does nothing, because the script returns once window.__werkfoon is
            // set.
            v.evaluateJavascript(POLIVUL, null)
        }

        override fun onPageFinished(v: WebView, url: String?) {
            v.evaluateJavascript(POLIVUL, null)
            // A blank title, or one that starts with "http" (a bare URL), keeps the previous
            // title.
            titel = v.title?.takeIf { it.isNotBlank() && !it.startsWith("http") } ?: titel
        }

        override fun onReceivedError(v: WebView, r: WebResourceRequest, e: WebResourceError) {
            // Only main-frame failures are shown; a failed image or script leaves fout unchanged.
            if (r.isForMainFrame) fout = e.description?.toString() ?: "?"
        }
    }

    private fun hanteer(url: String, hoof: Boolean): Boolean {
        val u = Uri.parse(url)
        when (u.scheme?.lowercase()) {
            "http", "https" -> {
                // WhatsApp links are checked before the allow list, so Roete.whatsapp gets them
                // even if magGaan would refuse them.
                if (Toegang.isWhatsApp(url)) { Roete.whatsapp(this, url); return true }
                if (!Toegang.magGaan(url)) {
                    // A refused main-frame link goes to the blocked screen. A refused sub-frame
                    // load is cancelled only when Toegang.nooit matches its host; otherwise the
                    // WebView goes on.
                    return if (hoof) { Roete.geblok(this, url); true } else Toegang.nooit(u.host ?: "")
                }
                return false
            }
            "intent" -> {
                // intent: URIs are launched only when their package, or component package, is in
                // Beleid.slotPakkette, the set also allowed in Lock Task.
                val it = runCatching { Intent.parseUri(url, Intent.URI_INTENT_SCHEME) }.getOrNull()
                val pk = it?.`package` ?: it?.component?.packageName
                if (it != null && pk != null && pk in Beleid.slotPakkette(this)) {
                    runCatching { startActivity(it) }; return true
                }
                // A browser_fallback_url is loaded here when magGaan accepts it; onPageStarted
                // then records it in huidige.
                it?.getStringExtra("browser_fallback_url")?.let { fb ->
                    if (Toegang.magGaan(fb)) { web.loadUrl(fb); return true }
                    Roete.geblok(this, fb); return true
                }
                // Every intent: URI is consumed; an unparsable URI, or one with no allowed package
                // and no fallback, ends up on the blocked screen.
                Roete.geblok(this, url); return true
            }
            "whatsapp" -> { Roete.whatsapp(this, url); return true }
            "tel" -> { runCatching { startActivity(Intent(Intent.ACTION_DIAL, u)) }; return true }
            "blob", "data", "about", "javascript" -> return false
            else -> { Roete.geblok(this, url); return true }
        }
    }

    private fun kameraIntent(): Intent? = runCatching {
        // Each capture gets a new timestamped file under cache/kamera, so an earlier photo is not
        // overwritten.
        val kas = File(cacheDir, "kamera").apply { mkdirs() }
        val leer = File(kas, "foto_${System.currentTimeMillis()}.jpg")
        // Throws if no FileProvider with this authority is configured; runCatching then yields
        // null, and the chooser runs without a camera option.
        val uri = FileProvider.getUriForFile(this, "$packageName.lere", leer)
        kameraUri = uri
        // The ClipData carries the output URI so the grant flags reach the camera app, since grant
        // flags cover an intent's data and ClipData, not its extras.
        Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            .apply { clipData = ClipData.newRawUri("", uri) }
    }.getOrNull()

    /** Laai 'n skakel af nadat dit deur dieselfde toegangshek as elke blad is. */
    private fun aflaai(url: String, cd: String?, mime: String?) {
        // Blob/data word op die bladsy deur die polivul hanteer.
        if (url.startsWith("blob:") || url.startsWith("data:")) return
        // Same check as laai. A refused download is shown as blocked and is never fetched.
        if (!Toegang.magGaan(url)) { Roete.geblok(this, url); return }
        // The name comes from Content-Disposition, the URL and the MIME type, and is cleaned again
        // in gestoor.
        val naam = android.webkit.URLUtil.guessFileName(url, cd, mime)
        Toast.makeText(this, t("Laai af: $naam", "Downloading: $naam"), Toast.LENGTH_SHORT).show()
        // HttpURLConnection deel NIE die WebView se sessie-koekies nie — die sessie-koekie
        // (gewoonlik HttpOnly) moet uit die CookieManager gevat word, anders sien die
        // bediener 'n ongemagtigde kliënt.
        val koekies = CookieManager.getInstance().getCookie(url)
        // Read here on the UI thread, because WebView settings cannot be read from the worker
        // thread.
        val agent = web.settings.userAgentString
        Thread {
            val res = runCatching {
                val kon = (URL(url).openConnection() as HttpURLConnection)
                kon.setRequestProperty("User-Agent", agent)
                if (koekies != null) kon.setRequestProperty("Cookie", koekies)
                // The whole body is read into memory before gestoor writes it. An HTTP error
                // status makes inputStream throw, which ends in the failure toast.
                val grepe = kon.inputStream.use { it.readBytes() }
                kon.disconnect()
                gestoor(naam, mime ?: "application/octet-stream", grepe)
            }
            // Any failure, from connecting through gestoor, shows one failure toast on the UI
            // thread.
            if (res.isFailure) runOnUiThread {
                Toast.makeText(this, t("Aflaai het misluk.", "Download failed."), Toast.LENGTH_LONG).show()
            }
        }.start()
    }

    /** Stoor in die kas en (API 29+) in MediaStore Download/Werkfoon; bied dan deel aan. */
    private fun gestoor(naam: String, tipe: String, grepe: ByteArray) {
        // Replaces \ / : * ? " < > | with underscores, so "a/b:c.pdf" becomes "a_b_c.pdf". A blank
        // result becomes "leer". A file with the same name overwrites the earlier copy in
        // cache/deel.
        val skoon = naam.replace(Regex("[\\\\/:*?\"<>|]"), "_").ifBlank { "leer" }
        val kas = File(cacheDir, "deel").apply { mkdirs() }
        val plaaslik = File(kas, skoon)
        plaaslik.writeBytes(grepe)
        // Only on API 29+, where RELATIVE_PATH exists; a failed insert or write is ignored, and
        // the cached copy still serves sharing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            runCatching {
                val waardes = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, skoon)
                    put(MediaStore.MediaColumns.MIME_TYPE, tipe)
                    put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/Werkfoon")
                }
                val uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, waardes)
                if (uri != null) contentResolver.openOutputStream(uri)?.use { it.write(grepe) }
            }
        }
        // gestoor runs on the download thread or the JavaScript bridge thread, so the dialog is
        // posted to the UI thread.
        runOnUiThread {
            android.app.AlertDialog.Builder(this)
                .setTitle(t("Gestoor", "Saved"))
                .setMessage(t("\u00ab$skoon\u00bb is in Aflaaie \u203a Werkfoon gestoor.",
                    "\u201c$skoon\u201d was saved in Downloads \u203a Werkfoon."))
                .setPositiveButton(t("Deel via WhatsApp", "Share via WhatsApp")) { _, _ ->
                    Roete.deel(this, listOf(plaaslik to tipe), "")
                }
                .setNegativeButton(t("Maak toe", "Close"), null)
                .show()
        }
    }

    // ── Kamera + ligging ───────────────────────────────────────────────────────
    private inner class Chroom : WebChromeClient() {
        /**
         * Receives 0 to 100 and stores it as Compose state.
         */
        override fun onProgressChanged(v: WebView, persent: Int) { vordering = persent }
        override fun onReceivedTitle(v: WebView, t: String?) {
            if (t != null && t.isNotBlank() && !t.startsWith("http")) titel = t
        }

        /**
         * Origins refused by magGaan are denied at once. If either location permission is already
         * held, the origin is allowed without being remembered (retain false), so it is asked
         * again next time. Otherwise the callback waits in wagGeo for vraToestemming.
         */
        override fun onGeolocationPermissionsShowPrompt(
            origin: String, cb: android.webkit.GeolocationPermissions.Callback) {
            if (!Toegang.magGaan(origin)) { cb.invoke(origin, false, false); return }
            val fine = het(android.Manifest.permission.ACCESS_FINE_LOCATION)
            val breed = het(android.Manifest.permission.ACCESS_COARSE_LOCATION)
            if (fine || breed) cb.invoke(origin, true, false) else {
                wagGeo = origin to cb
                vraToestemming.launch(arrayOf(
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION))
            }
        }

        /**
         * Posted to the UI thread before acting. Only video capture is ever granted. A request
         * from an allowed origin for video and audio gets video alone; a request without video, or
         * from a refused origin, is denied.
         */
        override fun onPermissionRequest(req: android.webkit.PermissionRequest) {
            runOnUiThread {
                val toegelaat = Toegang.magGaan(req.origin.toString())
                if (toegelaat && req.resources.contains(android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                    if (het(android.Manifest.permission.CAMERA)) req.grant(arrayOf(android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE)) else {
                        wagKamera = req; vraToestemming.launch(arrayOf(android.Manifest.permission.CAMERA))
                    }
                } else req.deny()
            }
        }

        override fun onShowFileChooser(v: WebView, cb: android.webkit.ValueCallback<Array<Uri>>,
            params: FileChooserParams): Boolean {
            // The WebView expects each chooser callback answered once, so any earlier pending one
            // is released with null.
            leerTerug?.onReceiveValue(null)
            leerTerug = cb
            kameraUri = null
            val keuses = params.acceptTypes.filter { it.isNotBlank() }.map { it.lowercase() }
            val kamera = if (keuses.isEmpty() || keuses.any { it.startsWith("image") || it.endsWith(".jpg") || it.endsWith(".png") })
                // The camera is offered only when the permission is already held; it is not
                // requested here.
                if (het(android.Manifest.permission.CAMERA)) kameraIntent() else null else null
            return runCatching {
                if (params.isCaptureEnabled && kamera != null) kiesLeer.launch(kamera) else {
                    val dokument = Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE)
                        .setType(keuses.firstOrNull()?.takeIf { "/" in it } ?: "*/*")
                        .apply {
                            if (params.mode == FileChooserParams.MODE_OPEN_MULTIPLE)
                                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                        }
                    val keuse = Intent.createChooser(dokument,
                        t("Kies 'n lêer of neem 'n foto", "Choose a file or take a photo"))
                    kamera?.let { keuse.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(it)) }
                    kiesLeer.launch(keuse)
                }
            }.fold({ true }, { leerTerug = null; cb.onReceiveValue(null); false })
        }

        override fun onCreateWindow(v: WebView, dialoog: Boolean, vanGebruiker: Boolean,
            boodskap: Message): Boolean {
            // Nuwe venster (target=_blank / window.open): gee 'n wegwerp-WebView terug
            // wie se eerste skakel deur Roete en die allowlys gaan.
            val nuwe = WebView(this@BlaaiActivity)
            nuwe.webViewClient = BlaaiVensterKlient(this@BlaaiActivity, nuwe)
            (boodskap.obj as WebView.WebViewTransport).webView = nuwe
            // Sending the transport message hands nuwe to the WebView as the new window; returning
            // true confirms a window was created.
            boodskap.sendToTarget()
            return true
        }
    }

    private fun het(p: String) =
        ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED

    /**
     * Answers both pending requests from whichever result arrives. Location is allowed if any
     * permission in this result was granted or fine location is held. The camera request re-checks
     * CAMERA. Each slot is cleared so it is answered once.
     */
    private val vraToestemming = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()) { uitslae ->
        wagGeo?.let { (o, cb) -> cb.invoke(o, uitslae.values.any { it } || het(android.Manifest.permission.ACCESS_FINE_LOCATION), false) }
        wagGeo = null
        wagKamera?.let { r -> if (het(android.Manifest.permission.CAMERA)) r.grant(arrayOf(android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE)) else r.deny() }
        wagKamera = null
    }

    // ── Brug: JavaScript-koppelvlak vir die polivul ────────────────────────────
    private inner class Brug {
        /**
         * Every bridge call is checked against the URL last recorded in huidige, not against the
         * frame that calls it.
         */
        private fun mag() = Toegang.magGaan(huidige)

        @JavascriptInterface fun weergawe(): String = BuildConfig.VERSION_NAME

        /**
         * Flag 0 is Base64.DEFAULT. Decode and save errors are swallowed, so the page gets no
         * failure signal.
         */
        @JavascriptInterface fun stoor(naam: String, tipe: String, b64: String) {
            if (!mag()) return
            runCatching { gestoor(naam, tipe, Base64.decode(b64, 0)) }
        }

        /**
         * Expects the JSON built by POLIVUL's share override: title, text, url and files with
         * name, type and b64. Entries that fail to decode are skipped. Example: title "Report",
         * text "Report", url "" yields the text "Report".
         */
        @JavascriptInterface fun deel(json: String) {
            if (!mag()) return
            val j = runCatching { JSONObject(json) }.getOrNull() ?: return
            val lys = j.optJSONArray("files")
            val l = mutableListOf<Pair<File, String>>()
            val kas = File(cacheDir, "deel").apply { mkdirs() }
            if (lys != null) for (i in 0 until lys.length()) {
                val o = lys.getJSONObject(i)
                // Uses the same character cleaning as gestoor, so a shared file cannot leave
                // cache/deel.
                val naam = o.optString("name", "leer").replace(Regex("[\\\\/:*?\"<>|]"), "_").ifBlank { "leer" }
                val leer = File(kas, naam)
                if (runCatching { leer.writeBytes(Base64.decode(o.optString("b64"), 0)) }.isSuccess)
                    l += leer to o.optString("type", "*/*")
            }
            val teks = listOf(j.optString("title"), j.optString("text"), j.optString("url"))
                .filter { it.isNotBlank() }.distinct().joinToString("\n")
            // Bridge methods run off the UI thread, so the share is posted back to it.
            runOnUiThread { Roete.deel(this@BlaaiActivity, l, teks) }
        }
    }

    /**
     * An empty 403 body, with "Gesluit" as the reason phrase, for subresource requests that
     * shouldInterceptRequest blocks.
     */
    private fun leeg(): WebResourceResponse = WebResourceResponse(
        "text/plain", "utf-8", 403, "Gesluit", emptyMap(), ByteArrayInputStream(ByteArray(0)))

    /**
     * Adds the WebView's back/forward list to the saved bundle.
     */
    override fun onSaveInstanceState(toestand: Bundle) { super.onSaveInstanceState(toestand); web.saveState(toestand) }

    override fun onDestroy() {
        // The view is detached from its parent before destroy; any failure is ignored so
        // super.onDestroy still runs.
        runCatching { (web.parent as? android.view.ViewGroup)?.removeView(web); web.destroy() }
        super.onDestroy()
    }

    /**
     * POLIVUL runs once per page. It makes navigator.canShare always true and sends
     * navigator.share files to WerkfoonBrug.deel as base64, keeping only the part after the data
     * URL's comma. It delays URL.revokeObjectURL by 60 seconds so blob links can still be fetched.
     * It catches clicks, user or scripted, on download anchors with blob: or data: links and
     * passes their contents to WerkfoonBrug.stoor.
     */
    companion object {
        /** Polivul: navigator.share en blob/data-aflaaie gaan deur WerkfoonBrug. */
        private const val POLIVUL = """(function(){
  if (window.__werkfoon || !window.WerkfoonBrug) return; window.__werkfoon = 1;
  var B = window.WerkfoonBrug;
  function b64(blob){ return new Promise(function(r,j){ var f=new FileReader();
    f.onload=function(){ var s=String(f.result); r(s.slice(s.indexOf(',')+1)); }; f.onerror=j; f.readAsDataURL(blob); }); }
  try {
    Object.defineProperty(navigator,'canShare',{configurable:true,value:function(){ return true; }});
    Object.defineProperty(navigator,'share',{configurable:true,value:function(d){ d=d||{};
      var fs=[].slice.call(d.files||[]);
      return Promise.all(fs.map(function(f){ return b64(f).then(function(x){
        return {name:f.name||'leer',type:f.type||'application/octet-stream',b64:x}; }); }))
      .then(function(l){ B.deel(JSON.stringify({title:d.title||'',text:d.text||'',url:d.url||'',files:l})); }); }});
  } catch(e) {}
  try { var rv=URL.revokeObjectURL.bind(URL); URL.revokeObjectURL=function(u){ setTimeout(function(){ rv(u); },60000); }; } catch(e) {}
  function stoor(a){ var n=a.getAttribute('download')||'leer';
    return fetch(a.href).then(function(r){ return r.blob(); }).then(function(bl){
      return b64(bl).then(function(x){ B.stoor(n, bl.type||'application/octet-stream', x); }); }); }
  document.addEventListener('click',function(e){ var a=e.target&&e.target.closest?e.target.closest('a[download]'):null;
    if(!a||!/^(blob|data):/.test(a.href||'')) return; e.preventDefault(); e.stopImmediatePropagation(); stoor(a); },true);
  var oc=HTMLAnchorElement.prototype.click;
  HTMLAnchorElement.prototype.click=function(){ if(this.hasAttribute('download')&&/^(blob|data):/.test(this.href||'')){ stoor(this); return; }
    return oc.apply(this,arguments); };
})();"""
    }
}

/*
 * Tests the in-app browser by calling its WebViewClient, WebChromeClient, download listener and
 * JavaScript bridge directly through Robolectric's WebView shadow. In these tests firma.example
 * behaves as an allowed host and voorbeeld.com as a blocked one. Allowed links load, blocked ones
 * show a toast, and some hosts get a 403 even as subresources. Page files are written under
 * cacheDir/deel and offered for sharing to WhatsApp, while the blocked host gets no file writes,
 * location or camera. Downloads are served by the loopback server from Hulp.
 */
package za.co.torvanex.werkfoon

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Base64
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BlaaiActivityTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun begin() = Hulp.vars()

    /**
     * Starts BlaaiActivity with the address in the wf_url extra.
     */
    private fun blaai(url: String) = Robolectric.buildActivity(BlaaiActivity::class.java,
        Intent(Hulp.app, BlaaiActivity::class.java).putExtra("wf_url", url)).setup().get()

    /**
     * A minimal GET request; passing hoof = false marks it as a subresource rather than the main
     * page.
     */
    private fun versoek(url: String, hoof: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = hoof
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun chroom(b: BlaaiActivity) = shadowOf(b.web).webChromeClient
    private fun klient(b: BlaaiActivity) = shadowOf(b.web).webViewClient

    /**
     * Takes and removes the next activity the browser started, so consecutive calls see successive
     * intents.
     */
    private fun gestuur(b: Activity): Intent = shadowOf(b).nextStartedActivity

    @Test fun toegelate_skakel_laai_geblokte_word_geweier() {
        assertEquals("https://firma.example/blad", shadowOf(blaai("https://firma.example/blad").web).lastLoadedUrl)
        // A blocked address is never loaded, so lastLoadedUrl stays null and only the toast shows.
        assertNull(shadowOf(blaai("https://voorbeeld.com/").web).lastLoadedUrl)
        assertEquals("voorbeeld.com is gesluit op die Werkfoon.", ShadowToast.getTextOfLatestToast())
    }

    @Test fun nooit_gashere_kry_403_ander_laai_gewoon() {
        val b = blaai("https://firma.example/")
        // The YouTube subresource gets a 403, while the other subresource returns null, which lets
        // the WebView fetch it normally.
        assertEquals(403, klient(b).shouldInterceptRequest(b.web, versoek("https://m.youtube.com/v", false))!!.statusCode)
        assertNull(klient(b).shouldInterceptRequest(b.web, versoek("https://cdn.voorbeeld.com/a.js", false)))
    }

    @Test fun foutpaneel_by_n_mislukte_hoofblad_en_probeer_weer_herlaai() {
        val b = blaai("https://firma.example/")
        val fout = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // A failing subresource must not open the error panel; only a main-frame error sets fout
        // and shows "Geen verbinding nie".
        klient(b).onReceivedError(b.web, versoek("https://firma.example/prent.png", false), fout)
        assertNull(b.fout)
        klient(b).onReceivedError(b.web, versoek("https://firma.example/"), fout)
        compose.onNodeWithText("Geen verbinding nie").assertExists()
        compose.onNodeWithText("Probeer weer").performClick()
        assertNull(b.fout)
        assertEquals(1, shadowOf(b.web).reloadInvocations)
    }

    @Test fun aflaai_word_gestoor_en_aangebied_om_te_deel() {
        Hulp.installeer(Apps.WHATSAPP)
        // Answers every request with the same bytes, so the download URL only needs its https
        // form, which Hulp routes to this server.
        val bediener = Hulp.bediener { _, _ -> 200 to "PDF-inhoud".toByteArray() }
        try {
            val b = blaai("https://firma.example/")
            shadowOf(b.web).downloadListener.onDownloadStart("https://firma.example/verslag.pdf",
                "", "attachment; filename=verslag.pdf", "application/pdf", 10)
            Hulp.wag { ShadowAlertDialog.getLatestAlertDialog() != null }
            // The saved file is named from the Content-Disposition filename, not from the URL
            // path.
            assertEquals("PDF-inhoud", File(b.cacheDir, "deel/verslag.pdf").readText())
            ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
            // The condition is already true, so this just pumps the main looper once to deliver
            // the button's share intent.
            Hulp.wag { true }
            val deel = gestuur(b)
            assertEquals(Intent.ACTION_SEND, deel.action)
            assertEquals(Apps.WHATSAPP, deel.`package`)
        } finally { bediener.stop(0) }
    }

    @Test fun brug_stoor_en_deel_net_op_toegelate_blaaie() {
        Hulp.installeer(Apps.WHATSAPP)
        val b = blaai("https://firma.example/")
        val brug = shadowOf(b.web).getJavascriptInterface("WerkfoonBrug")
        // Calls bridge methods by name through reflection with isAccessible, which needs no
        // compile-time type for the bridge; declaredMethods.first picks the first method with that
        // name.
        fun roep(naam: String, vararg a: String) = brug.javaClass.declaredMethods.first { it.name == naam }
            .apply { isAccessible = true }.invoke(brug, *a)
        roep("stoor", "nota.txt", "text/plain", Base64.encodeToString("hallo".toByteArray(), 0))
        Hulp.wag { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("hallo", File(b.cacheDir, "deel/nota.txt").readText())

        // The shared file is sent as base64 in JSON, and the intent's type comes from the file's
        // declared type.
        roep("deel", """{"text":"kyk","files":[{"name":"a.txt","type":"text/plain","b64":"${Base64.encodeToString("x".toByteArray(), 0).trim()}"}]}""")
        Hulp.wag { shadowOf(b).peekNextStartedActivity() != null }
        val deel = gestuur(b)
        assertEquals("kyk", deel.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("text/plain", deel.type)

        // After the page moves to the blocked host, the bridge's stoor must write nothing.
        klient(b).onPageStarted(b.web, "https://voorbeeld.com/", null)
        roep("stoor", "buite.txt", "text/plain", Base64.encodeToString("nee".toByteArray(), 0))
        assertTrue(!File(b.cacheDir, "deel/buite.txt").exists())
    }

    @Test fun leerkieser_gee_die_gekose_leer_aan_die_blad() {
        val b = blaai("https://firma.example/")
        var terug: Array<Uri>? = null
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("application/pdf")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }
        // Returning true means the browser takes the chooser request; it starts an ACTION_CHOOSER,
        // and the result Uri is handed to the page's callback.
        assertTrue(chroom(b).onShowFileChooser(b.web, ValueCallback { terug = it }, params))
        val kies = gestuur(b)
        assertEquals(Intent.ACTION_CHOOSER, kies.action)
        val leer = Uri.parse("content://dokumente/1")
        shadowOf(b).receiveResult(kies, Activity.RESULT_OK, Intent().setData(leer))
        assertArrayEquals(arrayOf(leer), terug)
    }

    @Test fun nuwe_venster_se_eerste_skakel_gaan_deur_die_hek() {
        val b = blaai("https://firma.example/")
        fun venster(): WebView {
            val transport = b.web.WebViewTransport()
            // The new WebView comes back through the WebViewTransport in the message's obj, the
            // same way the framework expects from onCreateWindow.
            chroom(b).onCreateWindow(b.web, false, true, Message.obtain(Handler(Looper.getMainLooper())).apply { obj = transport })
            return transport.webView
        }
        val nuwe = venster()
        shadowOf(nuwe).webViewClient.shouldOverrideUrlLoading(nuwe, versoek("https://firma.example/nuut"))
        // An allowed first link in the new window opens a new BlaaiActivity with that address as
        // wf_url, while a blocked one only gets the toast.
        Hulp.wag { shadowOf(b).peekNextStartedActivity() != null }
        assertEquals("https://firma.example/nuut", gestuur(b).getStringExtra("wf_url"))

        val ander = venster()
        shadowOf(ander).webViewClient.shouldOverrideUrlLoading(ander, versoek("https://voorbeeld.com/"))
        Hulp.wag { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("voorbeeld.com is gesluit op die Werkfoon.", ShadowToast.getTextOfLatestToast())
    }

    @Test fun ligging_en_kamera_net_vir_toegelate_blaaie() {
        // The app holds both permissions up front, so the origin alone decides whether the page
        // gets them.
        shadowOf(Hulp.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA)
        val b = blaai("https://firma.example/")
        val ligging = mutableMapOf<String, Boolean>()
        val cb = GeolocationPermissions.Callback { o, mag, _ -> ligging[o] = mag }
        chroom(b).onGeolocationPermissionsShowPrompt("https://firma.example", cb)
        chroom(b).onGeolocationPermissionsShowPrompt("https://voorbeeld.com", cb)
        assertEquals(mapOf("https://firma.example" to true, "https://voorbeeld.com" to false), ligging)

        val kamera = mutableMapOf<String, String>()
        fun vra(oorsprong: String) = object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(oorsprong)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(r: Array<String>) { kamera[oorsprong] = "gegee" }
            override fun deny() { kamera[oorsprong] = "geweier" }
        }
        chroom(b).onPermissionRequest(vra("https://firma.example"))
        chroom(b).onPermissionRequest(vra("https://voorbeeld.com"))
        // Camera requests are answered asynchronously, so the test waits until both origins have a
        // recorded answer.
        Hulp.wag { kamera.size == 2 }
        assertEquals(mapOf("https://firma.example" to "gegee", "https://voorbeeld.com" to "geweier"), kamera)
    }
}

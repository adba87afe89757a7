package za.co.torvanex.werkfoon

import android.graphics.Bitmap
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Client for the temporary WebView that a new window request creates.
 * It catches the first real URL that the window tries to load, opens it
 * through [Roete], and then destroys the temporary WebView.
 */
internal class BlaaiVensterKlient(
    private val activity: BlaaiActivity,
    private val tydelik: WebView,
) : WebViewClient() {

    /**
     * Set once the first usable URL is caught, so later callbacks for the same window are ignored.
     */
    var klaar = false

    fun vang(url: String?) {
        // about:blank is skipped so the window keeps waiting for a real URL.
        if (klaar || url.isNullOrEmpty() || url == "about:blank") return
        klaar = true
        activity.runOnUiThread {
            Roete.maakOop(activity, url, false)

            tydelik.destroy()
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        vang(request.url.toString())
        return true
    }

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        vang(url)
        // The temporary WebView never loads the page itself; Roete opens it instead.
        view.stopLoading()
    }
}

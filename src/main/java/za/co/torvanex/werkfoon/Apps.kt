/*
 * Works out which Android packages a managed phone shows, protects, hides or lets use mobile data.
 * It keeps a fixed catalogue of switchable entries. Each entry has a lookup lambda that finds
 * installed packages, either by querying intents or by testing known package names. The public
 * functions merge these lookups with the settings held in Stoor. beskerm gathers every package
 * that must stay visible, and omWegTeSteek takes launchable and distracting apps, drops anything
 * in that protected set, and returns the rest for hiding. dataPakkette builds a separate
 * allow-list for network use that depends on whether the phone is on wifi.
 */
package za.co.torvanex.werkfoon

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.provider.AlarmClock
import android.provider.MediaStore
import android.provider.Telephony
import android.telecom.TelecomManager
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView

/**
 * App-katalogus en die pakketlyste wat die werkfoon beskerm, wegsteek of data gee.
 *
 *   • KATALOGUS    — apps wat die gebruiker AAN of AF kan skakel.
 *   • beskerm      — pakkette wat nooit weggesteek word nie.
 *   • omWegTeSteek — lanseerbare apps en afleidings wat weggesteek word.
 */
object Apps {

    const val WHATSAPP = "com.whatsapp"
    const val WHATSAPP_BESIGHEID = "com.whatsapp.w4b"

    /** Die Play-winkel. */
    const val PLAY = "com.android.vending"

    /**
     * Each lookup lambda gets a Context and returns package names, or an empty list when nothing
     * matches. Entries found by intent keep at most one package with take(1), apart from the
     * calculator fallback, which can return several installed names.
     */
    val KATALOGUS: List<KatApp> = listOf(
        KatApp("whatsapp", "WhatsApp", "WhatsApp", true) { ctx ->
            bestaan(ctx, WHATSAPP)
        },
        KatApp("whatsapp_besigheid", "WhatsApp Besigheid", "WhatsApp Business", true) { ctx ->
            bestaan(ctx, WHATSAPP_BESIGHEID)
        },
        KatApp("foon", "Foon", "Phone", false) { ctx ->
            // Die verstek-beller, anders die eerste app wat ACTION_DIAL hanteer.
            val beller = runCatching {
                // If there is no default dialer, or the call throws, the list is empty and the
                // first ACTION_DIAL handler is used instead.
                ctx.getSystemService(TelecomManager::class.java)?.defaultDialerPackage
            }.getOrNull()
            (listOfNotNull(beller)
                .ifEmpty { los(ctx, Intent(Intent.ACTION_DIAL)) })
                .take(1)
        },
        KatApp("boodskappe", "SMS-boodskappe", "SMS messages", false) { ctx ->
            // Die verstek-SMS-app, as daar een is.
            listOfNotNull(runCatching {
                // A null result, meaning no default SMS app, or an exception gives an empty list.
                Telephony.Sms.getDefaultSmsPackage(ctx)
            }.getOrNull())
        },
        KatApp("kamera", "Kamera", "Camera", false) { ctx ->
            los(ctx, Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA))
                .take(1)
        },
        KatApp("horlosie", "Horlosie en wekker", "Clock and alarm", false) { ctx ->
            los(ctx, Intent(AlarmClock.ACTION_SHOW_ALARMS)).take(1)
        },
        KatApp("sakrekenaar", "Sakrekenaar", "Calculator", false) { ctx ->
            val soek = Intent.makeMainSelectorActivity(
                Intent.ACTION_MAIN, Intent.CATEGORY_APP_CALCULATOR)
            // The selector intent matches the launcher entry of whichever app declares the
            // calculator category.
            val vers = los(ctx, soek).take(1)
            // The fallback runs only when no app declares the category. Every listed package that
            // is installed is returned, so two vendor calculators both count.
            vers.ifEmpty {
                // Val terug op bekende sakrekenaar-pakkette.
                bestaan(ctx,
                        "com.google.android.calculator",
                        "com.sec.android.app.popupcalculator",
                        "com.android.calculator2",
                        "com.miui.calculator")
            }
        },
        KatApp("galery", "Foto's", "Photos", false) { ctx ->
            val soek = Intent.makeMainSelectorActivity(
                Intent.ACTION_MAIN, Intent.CATEGORY_APP_GALLERY)
            // No fallback exists here, so a phone with no gallery-category app yields an empty
            // list.
            los(ctx, soek).take(1)
        },
        KatApp("kaarte", "Google Maps", "Google Maps", true) { ctx ->
            bestaan(ctx, "com.google.android.apps.maps")
        }
    )

    // Katalogus-apps wat by verstek AAN is.
    val VERSTEK_AAN = setOf("whatsapp", "whatsapp_besigheid", "foon")

    // ── Afleidende apps (sosiale media, video, blaaiers, winkels) ───────────
    private val AFLEIDINGS = setOf(
        "com.google.android.youtube", "com.google.android.apps.youtube.music",
        "com.google.android.apps.youtube.kids", "com.google.android.videos",
        "com.google.android.apps.tachyon", "com.google.android.gm",
        "com.google.android.apps.magazines", "com.google.android.play.games",
        "com.facebook.katana", "com.facebook.lite", "com.facebook.orca", "com.facebook.mlite",
        "com.facebook.appmanager", "com.facebook.services", "com.facebook.system",
        "com.instagram.android", "com.instagram.lite", "com.instagram.barcelona",
        "com.zhiliaoapp.musically", "com.zhiliaoapp.musically.go",
        "com.ss.android.ugc.trill", "com.ss.android.ugc.aweme",
        "com.snapchat.android",
        "com.twitter.android",
        "com.netflix.mediaclient", "com.netflix.partner.activation",
        "com.spotify.music", "org.telegram.messenger",
        "com.showmax.app", "com.samsung.android.tvplus",
        "com.samsung.android.game.gamehome",
        "com.sec.android.app.sbrowser", "com.opera.browser", "com.opera.mini.native",
        "org.mozilla.firefox", "com.microsoft.emmx", "com.brave.browser",
        "com.mi.globalbrowser", "com.android.browser", "com.transsion.phoenix",
        "com.UCMobile.intl", "com.duckduckgo.mobile.android", "com.kiwibrowser.browser",
        "com.vivaldi.browser", "com.heytap.browser", "com.huawei.browser",
        // Winkels en installeerders
        "com.sec.android.app.samsungapps", "com.xiaomi.mipicks", "com.xiaomi.market",
        "com.heytap.market", "com.oppo.market", "com.vivo.appstore",
        "com.huawei.appmarket", "com.transsnet.store", "com.amazon.venezia",
        "com.aurora.store", "org.fdroid.fdroid", "com.apkpure.aegon", "com.uptodown"
    )
    // Speletjies (0), oudio (1), video (2), sosiaal (4) en nuus (5); nie produktiwiteit nie.
    private val AFLEI_KATEGORIEE = setOf(
        ApplicationInfo.CATEGORY_VIDEO,
        ApplicationInfo.CATEGORY_AUDIO,
        ApplicationInfo.CATEGORY_SOCIAL,
        ApplicationInfo.CATEGORY_NEWS,
        ApplicationInfo.CATEGORY_GAME
    )

    // ── vind-hulpe ──────────────────────────────────────────────────────────
    private fun bestaan(ctx: Context, vararg p: String): List<String> = p.filter { geinstalleer(ctx, it) }

    /**
     * Returns the package names of activities that can handle the intent, without duplicates. The
     * framework package "android" is dropped because its resolver activity can appear as a match.
     */
    private fun los(ctx: Context, i: Intent): List<String> =
        ctx.packageManager.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY)
            .map { it.activityInfo.packageName }.distinct().filterNot { it == "android" }

    /**
     * Any exception, such as an unknown package name, gives false. MATCH_UNINSTALLED_PACKAGES also
     * matches packages that the package manager still knows about but that are not installed for
     * the user.
     */
    fun geinstalleer(ctx: Context, pkg: String): Boolean = runCatching {
        ctx.packageManager.getApplicationInfo(pkg, PackageManager.MATCH_UNINSTALLED_PACKAGES); true
    }.getOrElse { false }

    /** Pakkette vir AAN-kategorieë + gebruiker se eie keuses (uit Stoor). */
    fun aanPakkette(ctx: Context): Set<String> {
        val aan = Stoor.aanApps
        // Ids in aanApps that match no catalogue entry are ignored. For example, with aan =
        // {"whatsapp", "foon"}, WhatsApp installed and a default dialer present, this gives
        // com.whatsapp plus the dialer's package.
        val kat = KATALOGUS.filter { it.id in aan }.flatMap { it.vind(ctx) }
        // The user's extra apps are added without an installed check.
        return kat.toSet() + Stoor.ekstraApps
    }

    /** Al die pakkette van die hele KATALOGUS, ongeag of hulle AAN of AF is. */
    fun alleKatalogusPakkette(ctx: Context): Set<String> =
        KATALOGUS.flatMap { it.vind(ctx) }.toSet()

    /** Hulppakkette wat nooit weggesteek word nie: die foon-app, kamera, lêerkieser,
     *  oproep-UI, media, toestemmings, installeerder en nood-apps — net dié wat
     *  geïnstalleer is. */
    fun hulpPakkette(ctx: Context): Set<String> {
        val s = mutableSetOf<String>()
        // first throws if the catalogue has no "foon" entry, so that id must stay in KATALOGUS.
        KATALOGUS.first { it.id == "foon" }.let { s += it.vind(ctx) }
        // Every handler of image and video capture is kept, not just the first one, so any app
        // another app sends to for a photo remains usable.
        s += los(ctx, Intent(MediaStore.ACTION_IMAGE_CAPTURE))
        s += los(ctx, Intent(MediaStore.ACTION_VIDEO_CAPTURE))
        // These are the document pickers that open any MIME type.
        s += los(ctx, Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"))
        // These fixed names may not exist on a given phone. The filter below keeps only the
        // installed ones.
        s += listOf(
            "com.android.incallui", "com.samsung.android.incallui",      // oproep-UI
            "com.google.android.dialer",
            "com.android.server.telecom",
            "com.android.documentsui", "com.google.android.documentsui", // lêerkieser
            "com.google.android.providers.media.module", "com.android.providers.media.module",
            "com.google.android.permissioncontroller", "com.android.permissioncontroller",
            "com.google.android.packageinstaller", "com.android.packageinstaller",
            "com.android.emergency", "com.google.android.apps.safetyhub"   // nood
        )
        // The installed check runs over the whole set, including the packages found by intent.
        return s.filter { geinstalleer(ctx, it) }.toSet()
    }

    /**
     * Pakkette wat nooit weggesteek mag word nie: die stelsel, ons eie app,
     * katalogus- en hulppakkette, die gebruiker se ekstra apps, invoermetodes,
     * tuisskerms en die huidige WebView.
     */
    fun beskerm(ctx: Context): Set<String> {
        val pm = ctx.packageManager
        val s = mutableSetOf<String>()
        // The app's own package is always protected, so omWegTeSteek never returns it.
        s += ctx.packageName
        s += "android"
        s += "com.android.settings"
        s += "com.android.systemui"
        s += PLAY
        s += "com.google.android.gms"
        s += "com.google.android.gsf"
        s += "com.google.android.webview"
        s += "com.android.webview"
        s += "com.google.android.googlequicksearchbox"
        s += "com.android.phone"
        s += "com.android.stk"
        s += "com.android.contacts"
        s += "com.google.android.contacts"
        s += "com.samsung.android.app.contacts"
        s += "com.samsung.android.dialer"
        // Every catalogue package is added whether its entry is on or off, so switching an entry
        // off never makes omWegTeSteek hide it.
        s += alleKatalogusPakkette(ctx)
        s += hulpPakkette(ctx)
        s += Stoor.ekstraApps
        // Invoermetodes (sleutelborde).
        runCatching {
            // If the keyboard service is unavailable or throws, no keyboard is added, but the
            // protected set is still returned.
            ctx.getSystemService(InputMethodManager::class.java)
                ?.inputMethodList?.forEach { s += it.packageName }
        }
        // Every installed home screen is kept, not only the default one, so the device always has
        // a usable launcher.
        pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0)
            .forEach { s += it.activityInfo.packageName }
        // A null or failing WebView lookup is skipped.
        runCatching { WebView.getCurrentWebViewPackage()?.packageName }.getOrNull()?.let { s += it }
        return s
    }

    /** Lanseerbare apps en geïnstalleerde afleidings wat nie beskerm word nie en
     *  weggesteek moet word. */
    fun omWegTeSteek(ctx: Context): List<String> {
        val pm = ctx.packageManager
        // The protected set is built once and reused for every candidate.
        val beskermd = beskerm(ctx)
        val launcherPkgs = run {
            // MATCH_ALL returns all launcher activities, not only the ones that match by default.
            val lanseerbaar = pm.queryIntentActivities(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
                PackageManager.MATCH_ALL)
                .mapTo(mutableSetOf()) { it.activityInfo.packageName }
            // Chrome is added without an installed check. A missing Chrome is dropped below when
            // getApplicationInfo fails.
            lanseerbaar + AFLEIDINGS.filter { geinstalleer(ctx, it) } + "com.android.chrome"
        }.filter { it !in beskermd }
        return launcherPkgs.filter { pkg ->
            val ai = runCatching { pm.getApplicationInfo(pkg, 0) }.getOrNull() ?: return@filter false
            // A listed distraction is hidden even when it is a system app.
            val gelys = pkg in AFLEIDINGS
            val stelsel = (ai.flags and ApplicationInfo.FLAG_SYSTEM) != 0
            // The branch order matters. Chrome is decided by SDK version first, then listed or
            // user-installed apps are hidden, and other system apps are hidden only by category.
            // For example, a preinstalled video player with CATEGORY_VIDEO is hidden, while a
            // system notes app with a productivity category stays.
            when {
                // Chrome net vanaf Android 10.
                pkg == "com.android.chrome" -> Build.VERSION.SDK_INT >= 29
                gelys || !stelsel -> true
                else -> ai.category in AFLEI_KATEGORIEE
            }
        }
    }

    /** Pakkette wat mobiele data mag gebruik; op wifi kom die winkel en
     *  opdateringsdienste by. */
    fun dataPakkette(ctx: Context, opWifi: Boolean): Set<String> {
        val s = mutableSetOf<String>()
        s += ctx.packageName
        s += "com.google.android.gms"
        s += "com.google.android.gsf"
        s += "android"
        s += "com.android.phone"
        s += "com.google.android.networkstack"
        s += "com.android.networkstack"
        // Katalogus-apps wat AAN is en data mag gebruik.
        val aan = Stoor.aanApps
        // Only entries that are both switched on and marked for data are included.
        s += KATALOGUS.filter { it.data && it.id in aan }.flatMap { it.vind(ctx) }
        s += Stoor.ekstraData               // die gebruiker se eie keuses
        // With opWifi false and playOpData false, the Play Store gets no data.
        if (opWifi || Stoor.playOpData) s += PLAY
        // These download and update services are allowed on wifi only.
        if (opWifi) s += listOf(
            "com.android.providers.downloads",
            "com.wssyncmldm",
            "com.sec.android.soagent",
            "com.google.android.webview"
        )
        // The set is not checked against installed packages, so names that are not installed can
        // appear in it.
        return s
    }

    /**
     * Returns the visible app label. If the lookup fails for any reason, the package name itself
     * is returned.
     */
    fun naam(ctx: Context, pkg: String): String = runCatching {
        val pm = ctx.packageManager
        pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
    }.getOrElse { pkg }
}

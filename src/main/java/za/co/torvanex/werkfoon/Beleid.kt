package za.co.torvanex.werkfoon

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.PersistableBundle
import android.os.UserManager
import android.util.Log

/**
 * Die beleid self — pas die beperkings op hierdie toestel toe.
 */
object Beleid {

    const val ETIKET = "Werkfoon"

    fun dpm(ctx: Context): DevicePolicyManager =
        ctx.getSystemService(DevicePolicyManager::class.java)

    fun admin(ctx: Context) = ComponentName(ctx, WerkfoonAdmin::class.java)

    /**
     * Any exception from the platform call counts as not being device owner.
     */
    fun isEienaar(ctx: Context): Boolean =
        runCatching { dpm(ctx).isDeviceOwnerApp(ctx.packageName) }.getOrDefault(false)

    /** Die harde beperkings — bly altyd aan, ook terwyl ontsluit. */
    private fun hardeBeperkings(): List<String> = buildList {
        add(UserManager.DISALLOW_FACTORY_RESET)
        add(UserManager.DISALLOW_SAFE_BOOT)
        add(UserManager.DISALLOW_ADD_USER)
        add(UserManager.DISALLOW_CONFIG_VPN)
        add(UserManager.DISALLOW_CONFIG_TETHERING)
        add(UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES)
        add(UserManager.DISALLOW_NETWORK_RESET)
        add(UserManager.DISALLOW_CONFIG_CREDENTIALS)
        add(UserManager.DISALLOW_USB_FILE_TRANSFER)
        add(UserManager.DISALLOW_ADD_MANAGED_PROFILE)
        add(UserManager.DISALLOW_BLUETOOTH_SHARING)
        // These restriction keys only exist from the API level checked, so older devices skip
        // them.
        if (Build.VERSION.SDK_INT >= 28) add(UserManager.DISALLOW_CONFIG_LOCATION)
        if (Build.VERSION.SDK_INT >= 29) {
            add(UserManager.DISALLOW_CONFIG_PRIVATE_DNS)
            add(UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES_GLOBALLY)
        }
    }

    /** Omkeerbare beperkings — opgehef terwyl ontsluit of nog nie opgestel nie. */
    private fun sagteBeperkings(): List<String> = buildList {
        add(UserManager.DISALLOW_MODIFY_ACCOUNTS)
        add(UserManager.DISALLOW_APPS_CONTROL)
        add(UserManager.DISALLOW_UNINSTALL_APPS)
        add(UserManager.DISALLOW_CONFIG_MOBILE_NETWORKS)
        if (Build.VERSION.SDK_INT >= 28) add(UserManager.DISALLOW_CONFIG_DATE_TIME)
    }

    /**
     * Each key is applied in its own try, so one rejected restriction does not stop the rest;
     * failures are only logged.
     */
    private fun beperk(ctx: Context, sleutel: String, aan: Boolean) {
        runCatching {
            if (aan) dpm(ctx).addUserRestriction(admin(ctx), sleutel)
            else dpm(ctx).clearUserRestriction(admin(ctx), sleutel)
        }.onFailure { Log.w("Werkfoon", "beperking $sleutel: ${it.message}") }
    }

    /** Pas alles wat die beleid besit, op hierdie toestel toe. */
    fun pasToe(ctx: Context) {
        // Stoor must be loaded before its values are read below, and this runs even when the app
        // is not owner.
        Stoor.begin(ctx)
        // Without device-owner rights every policy call below would fail, so nothing is applied at
        // all.
        if (!isEienaar(ctx)) {
            Log.w("Werkfoon", "nie toestel-eienaar nie — niks toegepas")
            return
        }
        val d = dpm(ctx)
        val a = admin(ctx)

        // True while unlocked or before setup; it lifts the soft restrictions and turns the shield
        // off.
        val saggies = Stoor.isOntsluit || !Stoor.opgestel

        hardeBeperkings().forEach { beperk(ctx, it, true) }
        // Soft restrictions are set or cleared on every call, so they follow the current state
        // both ways.
        sagteBeperkings().forEach { beperk(ctx, it, !saggies) }

        // USB-ontfouting bly toe sodra opgestel, tensy die werknemer dit aangeskakel het.
        beperk(ctx, UserManager.DISALLOW_DEBUGGING_FEATURES, !Stoor.usbOntfouting && Stoor.opgestel)

        // Die app self kan nie verwyder word nie.
        runCatching {
            d.setUninstallBlocked(a, ctx.packageName, true)
        }

        // Ons tuisskerm as die HOME-voorkeur, en http/https-skakels na SkakelActivity.
        runCatching {
            // This clears every earlier preference of this package, so repeated calls leave
            // exactly the two below.
            d.clearPackagePersistentPreferredActivities(a, ctx.packageName)
            d.addPersistentPreferredActivity(a,
                IntentFilter(Intent.ACTION_MAIN).apply {
                    addCategory(Intent.CATEGORY_HOME)
                    addCategory(Intent.CATEGORY_DEFAULT)
                },
                ComponentName(ctx, TuisActivity::class.java))
            d.addPersistentPreferredActivity(a,
                IntentFilter(Intent.ACTION_VIEW).apply {
                    addCategory(Intent.CATEGORY_DEFAULT)
                    addCategory(Intent.CATEGORY_BROWSABLE)
                    addDataScheme("http")
                    addDataScheme("https")
                },
                ComponentName(ctx, SkakelActivity::class.java))
        }.onFailure { Log.w("Werkfoon", "voorkeur-aktiwiteite: ${it.message}") }

        // Lock Task: toegelate pakkette, en op API 28+ al die stelsel-kenmerke.
        runCatching {
            // This replaces the whole allowed list each time, so a package dropped from
            // slotPakkette loses Lock Task access.
            d.setLockTaskPackages(a, slotPakkette(ctx).toTypedArray())
            if (Build.VERSION.SDK_INT >= 28) {
                d.setLockTaskFeatures(a,
                    DevicePolicyManager.LOCK_TASK_FEATURE_SYSTEM_INFO
                    or DevicePolicyManager.LOCK_TASK_FEATURE_NOTIFICATIONS
                    or DevicePolicyManager.LOCK_TASK_FEATURE_KEYGUARD
                    or DevicePolicyManager.LOCK_TASK_FEATURE_HOME
                    or DevicePolicyManager.LOCK_TASK_FEATURE_OVERVIEW
                    or DevicePolicyManager.LOCK_TASK_FEATURE_GLOBAL_ACTIONS)
            }
        }.onFailure { Log.w("Werkfoon", "slot-pakkette: ${it.message}") }

        // Ligging en outomatiese tyd aan (API 30+).
        if (Build.VERSION.SDK_INT >= 30) {
            runCatching { d.setLocationEnabled(a, true) }
            runCatching { d.setAutoTimeEnabled(a, true) }
        }

        // Verleen die app se eie toestemmings vooraf.
        gee(ctx, android.Manifest.permission.ACCESS_FINE_LOCATION,
                 android.Manifest.permission.ACCESS_COARSE_LOCATION,
                 android.Manifest.permission.CAMERA)
        // POST_NOTIFICATIONS is a runtime permission only from API 33.
        if (Build.VERSION.SDK_INT >= 33) {
            gee(ctx, android.Manifest.permission.POST_NOTIFICATIONS)
        }

        // Hidden apps are reconciled on every apply, not only at setup.
        steekWeg(ctx)

        // Die skild is af terwyl ontsluit of nog nie opgestel nie.
        if (saggies) skildAf(ctx) else skildAan(ctx)
    }

    private fun gee(ctx: Context, vararg perms: String) {
        perms.forEach { p ->
            runCatching { dpm(ctx).setPermissionGrantState(
                admin(ctx), ctx.packageName, p, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED) }
        }
    }

    /** Pakkette wat in Lock Task toegelaat word: ons eie plus die aan- en hulp-pakkette. */
    fun slotPakkette(ctx: Context): Set<String> =
        setOf(ctx.packageName) +
            Apps.aanPakkette(ctx) +
            Apps.hulpPakkette(ctx)

    /**
     * Wys beskermde apps wat voorheen versteek is weer, en versteek die apps
     * wat weggesteek moet word. Hou die lys van versteekte apps in Stoor by.
     */
    fun steekWeg(ctx: Context) {
        val d = dpm(ctx)
        val a = admin(ctx)
        val vars = Stoor.verborge.toMutableSet()

        // This iterates a snapshot because vars is modified inside the loop.
        vars.toList().forEach { pak ->
            if (pak in Apps.beskerm(ctx)) {
                // A failed or throwing unhide keeps the package listed, so the next call retries
                // it.
                val hervertoon = runCatching { d.setApplicationHidden(a, pak, false) }.getOrDefault(false)
                if (hervertoon) vars.remove(pak)
            }
        }
        Apps.omWegTeSteek(ctx).forEach { pak ->
            val versteek = runCatching { d.setApplicationHidden(a, pak, true) }.getOrDefault(false)
            // A package is recorded only when the platform reports the hide succeeded.
            if (versteek) vars.add(pak)
        }
        Stoor.verborge = vars
    }

    /**
     * Skakel die skild aan as always-on VPN. Op API 29+ in lockdown-modus,
     * met die geïnstalleerde data-pakkette uitgesluit; daaronder sonder lockdown.
     * Begin ook die VPN-diens.
     */
    fun skildAan(ctx: Context) {
        val d = dpm(ctx)
        val a = admin(ctx)
        runCatching {
            if (Build.VERSION.SDK_INT >= 29) {
                // Lockdown blocks traffic that bypasses the VPN; only installed data packages go
                // in the exemption set.
                val uitsluit = Apps.dataPakkette(ctx, true)
                    .filter { Apps.geinstalleer(ctx, it) }.toSet()
                d.setAlwaysOnVpnPackage(a, ctx.packageName, true, uitsluit)
            } else {
                d.setAlwaysOnVpnPackage(a, ctx.packageName, false)
            }
        }.onFailure { Log.w("Werkfoon", "skild: ${it.message}") }
        runCatching {
            // The service is told to rebuild even if setting always-on failed above.
            ctx.startService(Intent(ctx, SkildVpn::class.java).setAction(SkildVpn.HERBOU))
        }
    }

    /** Skakel die skild af en stop die VPN-diens. */
    fun skildAf(ctx: Context) {
        // A null package removes the always-on VPN setting.
        runCatching { dpm(ctx).setAlwaysOnVpnPackage(admin(ctx), null, false) }
        runCatching { ctx.startService(Intent(ctx, SkildVpn::class.java).setAction(SkildVpn.STOP)) }
    }

    /** Is die skild tans aan? */
    fun skildIsAan(ctx: Context): Boolean =
        runCatching { dpm(ctx).getAlwaysOnVpnPackage(admin(ctx)) == ctx.packageName }
            .getOrDefault(false)

    // ── Ontsluiting ───────────────────────────────────────────────────

    /** Hef die sagte beperkings vir `minute` minute op; 'n alarm sluit daarna weer. */
    fun ontsluit(ctx: Context, minute: Int) {
        // The Long literal keeps the product out of Int range; 15 minutes gives now + 900,000 ms.
        Stoor.ontsluitTot = System.currentTimeMillis() + minute * 60_000L
        // The deadline is stored before pasToe so the apply sees the unlocked state.
        pasToe(ctx)
        val am = ctx.getSystemService(AlarmManager::class.java)
        // RTC_WAKEUP matches the wall-clock deadline above, and allow-while-idle lets it fire
        // during Doze.
        am.setAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP, Stoor.ontsluitTot, hersluitIntent(ctx))
        Hartklop.gebeur(ctx, "werkfoon.ontsluit", "minute=$minute")
    }

    /** Grendel dadelik weer toe. */
    fun sluitNou(ctx: Context) {
        Stoor.ontsluitTot = 0L
        // Resetting this makes the debugging restriction apply again on relock.
        Stoor.usbOntfouting = false
        // Cancelling works because hersluitIntent builds an equal PendingIntent to the one
        // scheduled.
        ctx.getSystemService(AlarmManager::class.java).cancel(hersluitIntent(ctx))
        pasToe(ctx)
        Hartklop.gebeur(ctx, "werkfoon.gesluit", "")
        // Keer terug na die tuisskerm.
        runCatching {
            ctx.startActivity(Intent(ctx, TuisActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        or Intent.FLAG_ACTIVITY_CLEAR_TOP))
        }
    }

    /**
     * The fixed request code 7 and same target make every call return the same PendingIntent.
     * FLAG_UPDATE_CURRENT reuses it, and FLAG_IMMUTABLE is required from API 31.
     */
    private fun hersluitIntent(ctx: Context): PendingIntent =
        PendingIntent.getBroadcast(ctx, 7,
            Intent(ctx, HersluitOntvanger::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    // ── Verwydering ───────────────────────────────────────────────────

    /** Hef alle beleid op en gee toestel-eienaarskap prys. Slegs toestel-eienaar. */
    fun verwyder(ctx: Context) {
        if (!isEienaar(ctx)) return
        val d = dpm(ctx)
        val a = admin(ctx)
        // Meld die verwydering eers aan.
        Hartklop.gebeur(ctx, "werkfoon.verwyder", "")
        Hartklop.stuurNou(ctx)
        skildAf(ctx)
        (hardeBeperkings() + sagteBeperkings() + UserManager.DISALLOW_DEBUGGING_FEATURES)
            .forEach { beperk(ctx, it, false) }
        Stoor.verborge.forEach {
            runCatching { d.setApplicationHidden(a, it, false) }
        }
        // The list is cleared even where unhiding failed.
        Stoor.verborge = emptySet()
        runCatching { d.setLockTaskPackages(a, arrayOf()) }
        runCatching { d.clearPackagePersistentPreferredActivities(a, ctx.packageName) }
        runCatching { d.setUninstallBlocked(a, ctx.packageName, false) }
        // This comes last because the policy calls above need device-owner rights.
        runCatching { d.clearDeviceOwnerApp(ctx.packageName) }
    }

    /**
     * Lees die admin-ekstras wat tydens QR-voorsiening saamgegee is en stoor
     * die waardes wat teenwoordig is.
     */
    fun leesVoorsieningEkstras(ctx: Context, intent: Intent?) {
        // With a null intent, no bundle, or a read failure, nothing is stored and no event is
        // sent.
        val ekstras = runCatching {
            @Suppress("DEPRECATION")
            intent?.getParcelableExtra<PersistableBundle>(
                DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE)
        }.getOrNull() ?: return
        // Absent keys keep the stored value, while blank values are accepted here.
        ekstras.getString("wf_moniteerder")?.let { Stoor.moniteerder = it }
        ekstras.getString("wf_agent")?.let { Stoor.agent = it }
        // Blank links are ignored so a stored link is not wiped.
        ekstras.getString("wf_monitering")?.let { if (it.isNotBlank()) Stoor.moniteringSkakel = it }
        ekstras.getString("wf_inteligro")?.let { if (it.isNotBlank()) Stoor.inteligroSkakel = it }
        ekstras.getString("wf_taal")?.let { Stoor.taal = it }
        Hartklop.gebeur(ctx, "werkfoon.voorsien", "qr")
    }
}

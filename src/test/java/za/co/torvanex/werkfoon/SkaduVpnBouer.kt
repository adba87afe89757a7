package za.co.torvanex.werkfoon

import android.content.pm.PackageManager
import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * Toets-plaasvervanger vir die toestel se VPN-laag: Robolectric skadu nie VpnService.Builder nie,
 * en die ware een val op die JVM om. Dit hou die tonnel se opstelling by en gee 'n pyp as tonnel.
 */
@Implements(VpnService.Builder::class)
class SkaduVpnBouer {
    @RealObject private lateinit var bouer: VpnService.Builder

    companion object {
        val roetes = mutableListOf<String>()
        val uitgesluit = mutableSetOf<String>()
        fun vee() { roetes.clear(); uitgesluit.clear() }
    }

    @Implementation fun addAddress(adres: String, lengte: Int): VpnService.Builder = bouer

    @Implementation fun addRoute(adres: String, lengte: Int): VpnService.Builder {
        roetes += "$adres/$lengte"; return bouer
    }

    @Implementation fun addDisallowedApplication(pakket: String): VpnService.Builder {
        // Soos die toestel: 'n pakket wat nie geïnstalleer is nie, kan nie uitgesluit word nie.
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(pakket, 0)
        uitgesluit += pakket; return bouer
    }

    @Implementation fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.createPipe()[0]
}

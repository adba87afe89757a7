package za.co.torvanex.werkfoon.voorsiening

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.PersistableBundle
import za.co.torvanex.werkfoon.Stoor

/**
 * Antwoord die stelsel se vraag na die voorsieningsmodus: altyd 'n volledig bestuurde
 * toestel. Die admin-ekstras word, indien teenwoordig, saam teruggegee.
 */
class KiesModusActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Stoor.begin(this)
        val uitslag = Intent()
        // EXTRA_PROVISIONING_MODE exists only from API 29; older versions get a result carrying
        // just the admin extras.
        if (Build.VERSION.SDK_INT >= 29) {
            uitslag.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE,
                DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE)
        }
        // stuur die admin-ekstras terug sodat hulle by die volgende stap aankom
        intent.getParcelableExtra<PersistableBundle>(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE)
            ?.let { uitslag.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, it) }
        // The mode is answered at once with RESULT_OK and the activity closes without showing
        // anything.
        setResult(RESULT_OK, uitslag)
        finish()
    }
}

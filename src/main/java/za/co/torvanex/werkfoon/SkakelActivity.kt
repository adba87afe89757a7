/*
 * Initialises Stoor, passes the incoming data URI to Roete.maakOop as coming from outside, and
 * finishes at once.
 */
package za.co.torvanex.werkfoon

import androidx.activity.ComponentActivity
import android.os.Bundle

/**
 * Ontvang skakels van buite en stuur dit deur na Roete.
 */
class SkakelActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Stoor.begin(this)

        intent?.dataString?.let { Roete.maakOop(this, it, vanBuite = true) }
        finish()
    }
}

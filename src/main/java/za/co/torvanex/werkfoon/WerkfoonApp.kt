package za.co.torvanex.werkfoon

import android.app.Application

/** Initialiseer die gedeelde stoor + taal vir die hele proses voordat enige skerm skep. */
class WerkfoonApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Stoor.begin(this)
        Taal.en = Stoor.taal == "en"
    }
}

package za.co.torvanex.werkfoon

/** Blaaier met Monitering as tuisblad. */
class MoniteringActivity : BlaaiActivity() {
    /**
     * The home page is read from Stoor on each call, so a changed link takes effect without
     * restarting.
     */
    override fun tuisSkakel() = Stoor.moniteringSkakel
    override val soort = "monitering"
}

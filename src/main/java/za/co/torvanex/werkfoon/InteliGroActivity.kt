package za.co.torvanex.werkfoon

/** Blaaier met InteliGro as tuisblad. */
class InteliGroActivity : BlaaiActivity() {
    /**
     * The home page is read from Stoor on each call, so a changed link takes effect without
     * restarting.
     */
    override fun tuisSkakel() = Stoor.inteligroSkakel
    override val soort = "inteligro"
}

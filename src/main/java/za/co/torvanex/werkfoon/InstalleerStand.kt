package za.co.torvanex.werkfoon

/** Laat 'n luisteraar weet wanneer 'n installasie klaar is, en of dit geslaag het. */
object InstalleerStand {
    /**
     * Volatile so a listener set on one thread is seen by the receiver's thread. When it is null,
     * klaar does nothing.
     */
    @Volatile var luisteraar: ((ok: Boolean, boodskap: String) -> Unit)? = null
    fun klaar(ok: Boolean, boodskap: String) { luisteraar?.invoke(ok, boodskap) }
}

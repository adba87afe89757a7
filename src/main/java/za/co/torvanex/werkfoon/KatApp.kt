package za.co.torvanex.werkfoon

import android.content.Context

/** 'n App-kategorie met sy Afrikaanse en Engelse naam. */
data class KatApp(
    val id: String,
    val af: String,
    val en: String,
    val data: Boolean,                 // selfoondata-uitsondering
    val vind: (Context) -> List<String>,
)

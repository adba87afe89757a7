package za.co.torvanex.werkfoon

/** Teks volgens die gekose taal — een wisselaar deur die hele program. */
fun t(af: String, en: String) = if (Taal.en) en else af

package za.co.torvanex.werkfoon

// Intent-ekstras vir BlaaiActivity.
const val EKSTRA_ADMIN = "wf_admin"
/**
 * The sender and BlaaiActivity must agree on these extra key strings.
 */
const val EKSTRA_URL = "wf_url"
const val EKSTRA_VRA = "wf_vra_stoor"

package za.co.torvanex.werkfoon

/**
 * Die skerms van die program.
 */
enum class Skerm { PIN, MEESTER, OPSTEL, PANEEL, WIE, APPS, DATA, PINNUUT }

/*
 * Passed to trackHomeFeedContentClick. Unlike ContentType, it includes SERVERS, and its values are
 * plural.
 */
package io.utk.analytics

/** The home feed's browse buttons, one per content type. */
enum class HomeFeedButton(val value: String) {
    MAPS("maps"),
    MODS("mods"),
    SEEDS("seeds"),
    SERVERS("servers"),
    SKINS("skins"),
    TEXTURE_PACKS("texture_packs")
}

/*
 * Each constant carries its logged string in value; Analytics takes them for downloads, uploads
 * and recommended views.
 */
package io.utk.analytics

/** Content types as analytics values (servers and blogs have none). */
enum class ContentType(val value: String) {
    MAP("map"),
    MOD("mod"),
    SEED("seed"),
    SKIN("skin"),
    TEXTURE("texture")
}

/*
 * Holds the two event parameter keys; value is the literal key string.
 */
package io.utk.analytics

/** Parameter keys of the logged events. */
enum class Parameters(val value: String) {
    TYPE("type"),
    FEED("feed")
}

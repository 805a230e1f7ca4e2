package io.utk.analytics

/** The home feed's content buttons; the tree names none yet. */
enum class HomeFeedButton(val value: String)

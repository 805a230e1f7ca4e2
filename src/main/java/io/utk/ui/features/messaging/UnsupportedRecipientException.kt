package io.utk.ui.features.messaging

/**
 * A chat answer names a kind of recipient (conversation type) that this version cannot show.
 */
class UnsupportedRecipientException : RuntimeException("Unsupported recipient type")

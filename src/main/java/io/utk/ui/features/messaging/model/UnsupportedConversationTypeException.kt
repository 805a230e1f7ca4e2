/*
 * An unchecked exception that carries only a message, for a conversation type that cannot be
 * handled.
 */
package io.utk.ui.features.messaging.model

class UnsupportedConversationTypeException(errorMessage: String) : RuntimeException(errorMessage)

/*
 * Declares a sealed recipient base that carries an integer type value.
 */
package io.utk.ui.features.messaging

sealed class Recipient(val type: Int) {
}

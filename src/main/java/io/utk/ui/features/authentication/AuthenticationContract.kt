/*
 * Declares an empty View interface nested in the authentication contract.
 */
package io.utk.ui.features.authentication

interface AuthenticationContract {
    interface View
}

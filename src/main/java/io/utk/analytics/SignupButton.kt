/*
 * Passed to trackSignupClick. Each value is the logged label for a navigation, back or submit
 * button on the two screens.
 */
package io.utk.analytics

/** The buttons of the login and register screens. */
enum class SignupButton(val value: String) {
    BACK_BUTTON("back_button"),
    SHOW_LOGIN("show_login"),
    SHOW_REGISTER("show_register"),
    LOGIN_BACK("login_back"),
    REGISTER_BACK("register_back"),
    PASSWORD_RESET("password_reset"),
    LOGIN_SUBMIT("login_submit"),
    REGISTER_SUBMIT("register_submit")
}

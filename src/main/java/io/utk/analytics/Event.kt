/*
 * One constant per Analytics method, in the same order. value is the logged event name, so
 * renaming a constant does not change what is logged.
 */
package io.utk.analytics

/** Event names as logged. */
enum class Event(val value: String) {
    DOWNLOAD("download"),
    UPLOAD("upload"),
    SERVER_SAVED("server_saved"),
    RECOMMENDED_VIEW("recommended_view"),
    HOME_FEED_CONTENT_CLICK("home_feed_content_click"),
    SKIN_CREATED("skin_created"),
    TEXTUREPACK_CREATED("texturepack_created"),
    SIGNUP_CLICK("signup_click"),
    SIGNUP_FAILED("signup_failed"),
    SIGNUP_SUCCESSFUL("signup_successful")
}

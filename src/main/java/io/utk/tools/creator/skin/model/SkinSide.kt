/*
 * Names each face of a skin part for the skin creator.
 */
package io.utk.tools.creator.skin.model

/**
 * The six sides of a skin part, as the skin creator labels them; the preview shows the four around
 * the body.
 */
enum class SkinSide {
    TOP, BOTTOM, FRONT, BACK, RIGHT, LEFT
}

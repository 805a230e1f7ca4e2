/*
 * Closed set of languages, where each subclass fixes a numeric id from 0 to 5.
 */
package io.utk.util

sealed class Language(val id: Int)

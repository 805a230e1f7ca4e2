/*
 * Language with id 4, which LocaleUtils returns for German device locales.
 */
package io.utk.util

class German : Language(4)

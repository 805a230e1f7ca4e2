/*
 * Language with id 2, which LocaleUtils returns for "pt" and "br" locales.
 */
package io.utk.util

class Portuguese : Language(2)

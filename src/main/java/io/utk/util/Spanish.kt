/*
 * Language with id 3, which LocaleUtils returns for Spanish device locales.
 */
package io.utk.util

class Spanish : Language(3)

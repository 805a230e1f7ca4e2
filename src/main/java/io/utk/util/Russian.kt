/*
 * Language with id 5, which LocaleUtils returns for Russian device locales.
 */
package io.utk.util

class Russian : Language(5)

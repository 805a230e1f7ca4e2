/*
 * Language with id 1, which LocaleUtils returns for English device locales.
 */
package io.utk.util

class English : Language(1)

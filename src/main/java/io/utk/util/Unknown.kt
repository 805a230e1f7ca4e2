/*
 * Language with id 0, the LocaleUtils fallback for any other language.
 */
package io.utk.util

class Unknown : Language(0)

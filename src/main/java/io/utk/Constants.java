/*
 * App-wide settings: a fixed US formatting locale, a changeable URL scheme prefix and an animation
 * switch.
 */
package io.utk;

import java.util.Locale;

public final class Constants {
    public static final Locale STRING_FORMAT_LOCALE = Locale.US;
    public static String PROTOCOL = "http://";
    public static boolean ENABLE_ANIMATIONS = true;
}

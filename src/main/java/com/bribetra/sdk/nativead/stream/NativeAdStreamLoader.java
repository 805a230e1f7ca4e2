/*
 * Declares an empty listener interface nested inside an otherwise empty loader class.
 */
package com.bribetra.sdk.nativead.stream;

public class NativeAdStreamLoader {

    public interface EventListener {
    }

}

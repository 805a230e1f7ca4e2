// Stand-in for the Amazon Mobile Ads SDK's AdProperties (com.amazon.device.ads, not served): what a loaded
// ad offers. The stand-in never loads one, so none is made.
package com.amazon.device.ads;

public class AdProperties {
    AdProperties() {
    }
}

// Stand-in for the Amazon Mobile Ads SDK's AdProperties (com.amazonaman.device.ads, not served): what a loaded
// ad offers. The stand-in never loads one, so none is made.
package com.amazonaman.device.ads;

public class AdProperties {
    AdProperties() {
    }
}

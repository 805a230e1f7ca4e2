// Stand-in for the Amazon Mobile Ads SDK (renamed package com.amazon.device.ads, not served): the ad that
// AdListener callbacks name.
package com.amazon.device.ads;

public interface Ad {
}

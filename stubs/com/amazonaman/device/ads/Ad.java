// Stand-in for the Amazon Mobile Ads SDK (renamed package com.amazonaman.device.ads, not served): the ad that
// AdListener callbacks name.
package com.amazonaman.device.ads;

public interface Ad {
}

// Stand-in for the Amazon Mobile Ads SDK's AdTargetingOptions (com.amazon.device.ads, not served): the
// options of one ad request.
package com.amazon.device.ads;

public class AdTargetingOptions {
    private boolean geoLocation;
    private long floorPrice;

    public AdTargetingOptions enableGeoLocation(boolean enable) {
        geoLocation = enable;
        return this;
    }

    public AdTargetingOptions setFloorPrice(long floorPrice) {
        this.floorPrice = floorPrice;
        return this;
    }

    @Override
    public String toString() {
        return "geoLocation=" + geoLocation + ", floorPrice=" + floorPrice;
    }
}

// Plain stand-in for the AnyThink ad SDK: plain values for the placement that showed.
package com.anythink.core.api;

public class ATAdInfo {
    private final String adsourceId;

    /**
     * The placement id is stored as the ad source id here, and segment id, eCPM level and network
     * firm id are fixed; the real SDK fills these from the ad source that served the ad.
     */
    public ATAdInfo(String placementId) {
        this.adsourceId = placementId;
    }

    public int getSegmentId() {
        return 0;
    }

    public int getEcpmLevel() {
        return 1;
    }

    public int getNetworkFirmId() {
        return 0;
    }

    public String getAdsourceId() {
        return adsourceId;
    }

    @Override
    public String toString() {
        return "ATAdInfo{adsourceId=" + adsourceId + "}";
    }
}

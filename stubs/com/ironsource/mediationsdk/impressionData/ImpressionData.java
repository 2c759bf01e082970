// Stand-in for the ironSource SDK's impression record.
package com.ironsource.mediationsdk.impressionData;

public class ImpressionData {
    private final String adNetwork;

    public ImpressionData(String adNetwork) {
        this.adNetwork = adNetwork;
    }

    @Override
    public String toString() {
        return "ImpressionData{adNetwork=" + adNetwork + "}";
    }
}

// Stand-in for the Amazon Publisher Services (APS) ads SDK, which Maven Central does not serve: a failed bid.
package com.amazon.device.ads;

public class AdError {
    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}

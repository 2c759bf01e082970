// Stand-in for the ironSource SDK's logger tags.
package com.ironsource.mediationsdk.logger;

public class IronSourceLogger {
    public enum IronSourceTag {
        API,
        CALLBACK,
        INTERNAL
    }
}

package com.urbanairship;

/**
 * The options the application hands to {@link UAirship#takeOff}.
 */
public class AirshipConfigOptions {
    private String appKey;

    public AirshipConfigOptions(String appKey) {
        this.appKey = appKey;
    }

    public String getAppKey() {
        return appKey;
    }
}

/*
 * Stand-in for com.google.android.gms.ads.AdRequest of play-services-ads 8.4.0 (see AdView beside
 * it): only the builder calls that SubjectAddManage makes. With no ad server, the test device ids
 * it is given change nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {
    /** The id that stands for every emulator in addTestDevice. */
    public static final String DEVICE_ID_EMULATOR = "B3EEABB8EE11C2BE770B684D95219ECB";

    private AdRequest() {
    }

    public static final class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}

/* Stand-in for the Trident SDK's app configuration (the SDK cannot be had): the app id and its phase. */
package com.linecorp.trident.android.binding;

public class TridentConfiguration {
    private final String appId;
    private Phase phase;

    public TridentConfiguration(String appId) {
        this.appId = appId;
    }

    public void setApplicationPhase(Phase phase) {
        this.phase = phase;
    }

    String getAppId() {
        return appId;
    }

    Phase getApplicationPhase() {
        return phase;
    }
}

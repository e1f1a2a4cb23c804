/*
 * Stand-in for the Trident SDK's entry point (the SDK cannot be had). The host registers the app as the Trident
 * console knows it (id, allowed phases and services, server addresses); initialize accepts a configuration of
 * that app in an allowed phase and calls back at once. Nothing is fetched.
 */
package com.linecorp.trident.android.binding;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public class TridentSDK {
    private static final String TAG = "TridentSDK";
    /**
     * Until registerApp runs, this instance has no registered app id. Once an activity is set,
     * initialize therefore fails with code 2 for every configuration (before that it fails with
     * code 1), whereas the SDK itself would initialize the configured app.
     */
    private static TridentSDK instance = new TridentSDK(null, Collections.emptySet(), Collections.emptySet(),
            null, null, null, null);
    private static Activity activity;

    private final String registeredAppId;
    private final Set<Phase> allowedPhases;
    private final Set<ServiceType> allowedServices;
    private final String proxyHost;
    private final String gameServerUrl;
    private final String secureGameServerUrl;
    private final String cdnServerUrl;
    private boolean initialized;
    private boolean initializing;
    private String appId;
    private Phase phase;
    private String uuid;
    private String uiLanguage = Locale.getDefault().toLanguageTag();

    private TridentSDK(String registeredAppId, Set<Phase> allowedPhases, Set<ServiceType> allowedServices,
                       String proxyHost, String gameServerUrl, String secureGameServerUrl, String cdnServerUrl) {
        this.registeredAppId = registeredAppId;
        this.allowedPhases = allowedPhases;
        this.allowedServices = allowedServices;
        this.proxyHost = proxyHost;
        this.gameServerUrl = gameServerUrl;
        this.secureGameServerUrl = secureGameServerUrl;
        this.cdnServerUrl = cdnServerUrl;
    }

    /** Host: a fresh, uninitialized SDK (a new app process) for the app registered with these settings. */
    public static synchronized void registerApp(String appId, Set<Phase> allowedPhases,
                                                Set<ServiceType> allowedServices, String proxyHost,
                                                String gameServerUrl, String secureGameServerUrl,
                                                String cdnServerUrl) {
        instance = new TridentSDK(appId, allowedPhases, allowedServices, proxyHost, gameServerUrl,
                secureGameServerUrl, cdnServerUrl);
    }

    public static synchronized TridentSDK getInstance() {
        return instance;
    }

    public static void setActivity(Activity current) {
        activity = current;
    }

    /**
     * This stub gives a fixed text here, while the SDK returns its own version.
     */
    public static String sdkVersion() {
        return "stand-in";
    }

    public static void onPause() {
        Log.i(TAG, "onPause");
    }

    public static void onResume() {
        Log.i(TAG, "onResume");
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult " + requestCode + "/" + resultCode + ": no Trident screen is open");
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isInitializing() {
        return initializing;
    }

    public void initialize(List<TridentConfiguration> configurations, ResultCallback callback) {
        initializing = true;
        TridentConfiguration config = null;
        for (TridentConfiguration c : configurations) {
            if (c.getAppId().equals(registeredAppId)) {
                config = c;
            }
        }
        TridentError error = null;
        if (activity == null) {
            error = new TridentError(1, "no activity set");
        } else if (config == null) {
            error = new TridentError(2, "app not registered");
        } else if (!allowedPhases.contains(config.getApplicationPhase())) {
            error = new TridentError(3, "phase not allowed: " + config.getApplicationPhase());
        } else {
            appId = config.getAppId();
            phase = config.getApplicationPhase();
            uuid = UUID.randomUUID().toString();
            initialized = true;
        }
        initializing = false;
        callback.onResult(initialized, error);
    }

    public String getAppId() {
        return appId;
    }

    public Phase getPhase() {
        return phase;
    }

    public Set<ServiceType> getAllowedServices() {
        return allowedServices;
    }

    public Set<Phase> getAllowedPhases() {
        return allowedPhases;
    }

    public String getUUID() {
        return uuid;
    }

    public Locale getUILanguage() {
        return Locale.forLanguageTag(uiLanguage);
    }

    public void setUILanguage(String languageCode) {
        uiLanguage = languageCode;
    }

    public String getUILanguageByCode() {
        return uiLanguage;
    }

    public String getPreferedProxyServerHost() {
        return proxyHost;
    }

    public String getGameServerUrl() {
        return gameServerUrl;
    }

    public String getSecureGameServerUrl() {
        return secureGameServerUrl;
    }

    public String getCdnServerUrl() {
        return cdnServerUrl;
    }
}

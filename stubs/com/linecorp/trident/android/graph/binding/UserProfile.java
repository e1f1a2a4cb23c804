/* Stand-in for the Trident SDK's user profile (the SDK cannot be had), as the host describes a user. */
package com.linecorp.trident.android.graph.binding;

import com.linecorp.trident.android.binding.ProviderId;

public class UserProfile {
    private final String userKey;
    private final String displayName;
    private final String pictureUrl;
    private final ProviderId providerId;
    private final String providerKey;

    public UserProfile(String userKey, String displayName, String pictureUrl, ProviderId providerId,
                       String providerKey) {
        this.userKey = userKey;
        this.displayName = displayName;
        this.pictureUrl = pictureUrl;
        this.providerId = providerId;
        this.providerKey = providerKey;
    }

    public String getUserKey() {
        return userKey;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public ProviderId getProviderId() {
        return providerId;
    }

    public String getProviderKey() {
        return providerKey;
    }

    @Override
    public String toString() {
        return "UserProfile{" + userKey + ", " + displayName + "}";
    }
}

package com.netease.ntunisdk;

import android.app.Activity;
import android.text.TextUtils;

import com.linecorp.trident.android.binding.AuthManager;
import com.netease.ntunisdk.openchat.OpenChatClient;

/**
 * Hands open chat a Trident access token. The current token is used while it is valid: signed in, not past its
 * expire time and not refused by open chat as expired. Otherwise AuthManager refreshes it.
 */
public class UniLineGameApiWrapper implements OpenChatClient.TokenListener {

    public interface OnFetchCredentialCallback {
        void onSuccess(String accessToken);

        void onFailed(int errorCode, String msg);

        void onSkip();
    }

    private Activity activity;
    private String deviceId;
    private String appId;
    private String domain;
    private String subChannel;
    private String languageCode;
    // kept as given; the channel always passes true
    private boolean option;
    private String expiredToken;

    public void init(Activity activity, String deviceId, String appId, String domain, String subChannel,
                     String languageCode, boolean option) {
        this.activity = activity;
        this.deviceId = deviceId;
        this.appId = appId;
        this.domain = domain;
        this.subChannel = subChannel;
        this.languageCode = languageCode;
        this.option = option;
    }

    /** onSkip when the current token is valid; otherwise onSuccess with the refreshed token, or onFailed. */
    public void fetchCredentials(OnFetchCredentialCallback callback) {
        AuthManager authManager = AuthManager.getInstance();
        String token = authManager.getAccessToken();
        if (authManager.isAuthorized() && !TextUtils.isEmpty(token) && !token.equals(expiredToken)
                && authManager.getAccessTokenExpireTime() > System.currentTimeMillis()) {
            callback.onSkip();
            return;
        }
        authManager.refreshAccessToken((isSuccess, error) -> {
            if (isSuccess) {
                callback.onSuccess(authManager.getAccessToken());
            } else {
                callback.onFailed(error.getCode(), error.getMessage());
            }
        });
    }

    @Override
    public void onTokenExpired(String accessToken) {
        expiredToken = accessToken;
    }
}

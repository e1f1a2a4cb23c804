/* Stand-in for the Trident SDK's sign-in provider of a user (the SDK cannot be had). */
package com.linecorp.trident.android.binding;

public enum ProviderId {
    Guest(0),
    Line(1);

    private final int value;

    ProviderId(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}

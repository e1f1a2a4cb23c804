/* Stand-in for the Trident SDK's service types (the SDK cannot be had). */
package com.linecorp.trident.android.binding;

public enum ServiceType {
    ServiceGraph
}

/* Stand-in for the Trident SDK's application phases (the SDK cannot be had). */
package com.linecorp.trident.android.binding;

public enum Phase {
    SandboxPhase,
    ReleasePhase
}

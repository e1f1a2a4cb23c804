package com.netease.ntunisdk;

import com.linecorp.trident.android.binding.Phase;

public class Util {

    /**
     * The meta-data names a phase with or without its "Phase" suffix, in any case ("sandbox", "SandboxPhase").
     * Null or an unknown name gives ReleasePhase.
     */
    public static Phase convertToPhase(String name) {
        if (null != name) {
            for (Phase phase : Phase.values()) {
                if (phase.name().equalsIgnoreCase(name) || phase.name().equalsIgnoreCase(name + "Phase")) {
                    return phase;
                }
            }
        }
        return Phase.ReleasePhase;
    }
}

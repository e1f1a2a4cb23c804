/*
 * Stand-in for Google Play's licence check library (LVL), which cannot be had here. It makes no key and does no
 * network work: every check is refused, so the licence check stays in force.
 */
package com.google.android.vending.licensing;

public class LicenseChecker {
    /** Asks Google Play whether the app signed for publicKey is licensed; the answer here is always no. */
    public static boolean isLicensed(String publicKey) {
        return false;
    }
}

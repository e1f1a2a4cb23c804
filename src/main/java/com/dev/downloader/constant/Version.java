/*
 * Holds the library's version string as a compile-time constant.
 */
package com.dev.downloader.constant;

public class Version {
    public static final String value = "3.2.4";
}

/*
 * Each constant carries the lowercase string compared against a job's "type" field.
 */
package com.dev.downloader.constant;

public enum DownloadType {
    Other("other"),
    Patch("patch"),
    List("list"),
    Update("update"),
    Gdl("gdl"),
    Gph("gph");

    public final String value;

    DownloadType(String value) {
        this.value = value;
    }
}

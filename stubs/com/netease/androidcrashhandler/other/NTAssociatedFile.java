/*
 * Stand-in for the crash-hunter kit's file attached to a report (com.netease.androidcrashhandler), an outside
 * SDK that cannot be had. It holds a name and either the file's text or its path.
 */
package com.netease.androidcrashhandler.other;

public class NTAssociatedFile {
    public final String name;
    public final String content;
    public final String path;

    public NTAssociatedFile(String name, String content, String path) {
        this.name = name;
        this.content = content;
        this.path = path;
    }
}

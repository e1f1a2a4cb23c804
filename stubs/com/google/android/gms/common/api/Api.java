/* Stand-in for a Google Play services API key (the services library cannot be had): a named handle added to a client. */
package com.google.android.gms.common.api;

public final class Api<O> {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}

/*
 * Callback for aa: on success it merges the returned entries into the attribution map, passes that
 * map on as "deeplinkAttribution" JSON, then hands it to AppsFlyerLibCore; on failure it passes
 * the same JSON and reports the message to the listener.
 */
package com.appsflyer;

import android.content.Context;

import com.appsflyer.internal.aa;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;

final class AppsFlyerLibCore$9 implements aa.a {
    private Map attributionParams;
    private WeakReference contextRef;

     AppsFlyerLibCore$9(final Map attributionParams, final WeakReference contextRef) {
        this.attributionParams = attributionParams;
        this.contextRef = contextRef;
    }

    @Override
    public final void ɩ(final Map<String, String> map) {
        // Returned entries overwrite keys of the same name, and the map given to the constructor
        // is changed in place.
        for (final String s : map.keySet()) {
            this.attributionParams.put(s, map.get(s));
        }
        this.sendDeeplinkAttribution(this.attributionParams);
        AppsFlyerLibCore.access$8700(this.attributionParams);
    }

    @Override
    public final void ı(final String s) {
        // With no listener in г, nothing happens, not even the deeplinkAttribution call.
        if (AppsFlyerLibCore.г != null) {
            this.sendDeeplinkAttribution(this.attributionParams);
            AFLogger.afDebugLog("Calling onAttributionFailure with:\n" + s);
            AppsFlyerLibCore.г.onAttributionFailure(s);
        }
    }

    // Passes the attribution map as JSON under "deeplinkAttribution" while the context is still alive.
    private void sendDeeplinkAttribution(final Map<String, String> map) {
        // The context is held weakly, so once it has been collected the call is skipped without
        // notice.
        if (this.contextRef.get() != null) {
            final String string = new JSONObject(map).toString();
            AppsFlyerLibCore.access$8600((Context)this.contextRef.get(), "deeplinkAttribution", string);
        }
    }
}

/*
 * Opens NeoXWebViewActivity under Robolectric in portrait, as the engine would: the NeoXRoot
 * preference and a game callback listener are set first, then the activity is built from an Intent
 * holding a url and a device_bias. Views are found by position: the first child of the content
 * view is a wrapper whose children 0, 1 and 2 are taken as the bias bar, the button bar and the
 * holder of the WebView, so the test depends on that layout order. Button clicks and Back key
 * presses are then checked through ShadowWebView's call counters, the current page and the
 * activity's finishing state.
 */
package com.netease.g97;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.netease.neox.NativeInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;

/**
 * Plays the game engine's part: writes the neox_config/NeoXRoot preference, opens NeoXWebViewActivity with a url and
 * a device_bias, presses the bar's buttons and Back, and prints what the game was told and what was loaded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "port")
public class NeoXEngineHostExample {
    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        // The url can be set with the neox.webview.url system property; otherwise a fixed test
        // address is used.
        String url = System.getProperty("neox.webview.url", "https://notice.example.test/index.html");
        File root = new File(app.getFilesDir(), "neox_root");
        // commit writes synchronously, so the root path is stored before the activity is created
        // below; the printout then checks for res/picked_img under that root.
        app.getSharedPreferences("neox_config", 0).edit().putString("NeoXRoot", root.getPath()).commit();
        NativeInterface.setGameCallbackListener((event, payload) ->
                System.out.println("game told: " + event + " \"" + payload + "\""));

        // device_bias is passed as given; its effect shows in the printed height of the wrapper's
        // first child.
        Intent intent = new Intent(app, NeoXWebViewActivity.class).putExtra("url", url).putExtra("device_bias", 48);
        NeoXWebViewActivity activity = Robolectric.buildActivity(NeoXWebViewActivity.class, intent).setup().get();
        ViewGroup wrapper = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup bar = (ViewGroup) wrapper.getChildAt(1);
        WebView webView = (WebView) ((ViewGroup) wrapper.getChildAt(2)).getChildAt(0);
        ShadowWebView web = shadowOf(webView);
        System.out.println("loaded: " + web.getLastLoadedUrl() + ", bias bar height " + wrapper.getChildAt(0).getHeight()
                + " px, pick folder exists: " + new File(root, "res/picked_img").isDirectory());

        // the player follows two links in the page
        web.pushEntryToHistory(url);
        // Three history entries leave the WebView on #event with two pages behind it, so both Back
        // and Forward have somewhere to go.
        web.pushEntryToHistory(url + "#news");
        web.pushEntryToHistory(url + "#event");
        // Bar children 0, 1 and 2 are clicked in that order; the printed counters show which of
        // them called goBack, goForward and reload.
        bar.getChildAt(0).performClick();
        bar.getChildAt(1).performClick();
        bar.getChildAt(2).performClick();
        System.out.println("after Back, Forward, Refresh buttons: goBack " + web.getGoBackInvocations() + ", goForward "
                + web.getGoForwardInvocations() + ", reload " + web.getReloadInvocations()
                + ", page " + webView.getOriginalUrl());

        // The first Back key, pressed while there is history, is expected to go back in the page
        // rather than finish the activity; the printout shows which happened.
        pressBack(activity);
        System.out.println("after Back key: goBack " + web.getGoBackInvocations() + ", page " + webView.getOriginalUrl()
                + ", finishing " + activity.isFinishing());
        pressBack(activity);
        // Further Back keys exhaust the history; the goBack count, the last loaded url and the
        // finishing state show how the activity handles a press with nothing left to go back to.
        pressBack(activity);
        System.out.println("after two more Back keys: goBack " + web.getGoBackInvocations()
                + ", loaded " + web.getLastLoadedUrl()
                + ", finishing " + activity.isFinishing());
    }

    /**
     * Sends both the DOWN and the UP event, as a real key press would, so a handler that acts on
     * either one is reached.
     */
    private static void pressBack(NeoXWebViewActivity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}

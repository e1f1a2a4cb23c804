/*
 * Robolectric tests drive NeoXWebViewActivity through its real view tree: open builds it from an
 * intent carrying a URL and a device bias, then finds the WebView and the button bar by position
 * inside the content wrapper. Every game event the activity raises through NativeInterface lands
 * in told as "event|payload", so tests read the latest entry to see what the game was told. The
 * file-chooser tests answer the activity's started-for-result intents with receiveResult and
 * inspect the files it writes under root, with RealMedia letting real image files be decoded.
 */
package com.netease.g97;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.netease.neox.NativeInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Native graphics mode gives decoded and rescaled bitmaps real pixel sizes, which the
 * capture-scaling test measures; the RealMedia shadow is installed for every test here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = NeoXWebViewActivityTest.RealMedia.class)
public class NeoXWebViewActivityTest {
    /**
     * Game events in arrival order, each as "event|payload"; an empty payload leaves a trailing
     * bar, as in "on_close_webview|".
     */
    private final List<String> told = new ArrayList<>();
    /**
     * Engine root handed to the activity through the NeoXRoot preference; picked and captured
     * images live under res/picked_img inside it.
     */
    private File root;
    private ActivityController<NeoXWebViewActivity> controller;
    private NeoXWebViewActivity activity;
    private WebView webView;
    private ShadowWebView shadowWeb;

    @Before
    public void engine() {
        root = new File(RuntimeEnvironment.getApplication().getFilesDir(), "neox");
        RuntimeEnvironment.getApplication().getSharedPreferences("neox_config", 0).edit()
                .putString("NeoXRoot", root.getPath()).commit();
        // Replacing the listener before each test points the callbacks at this instance's fresh
        // told list.
        NativeInterface.setGameCallbackListener((event, payload) -> told.add(event + "|" + payload));
    }

    /**
     * setup() drives the activity through create, start and resume, so the page load and the
     * user-agent event have already happened when this returns; a bias of 0 leaves out the bias
     * bar.
     */
    private void open(int bias) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NeoXWebViewActivity.class)
                .putExtra("url", "https://notice.test/index.html").putExtra("device_bias", bias);
        controller = Robolectric.buildActivity(NeoXWebViewActivity.class, intent).setup();
        activity = controller.get();
        // Counting from the end finds the web container whether or not a bias bar sits at index 0;
        // the WebView is its first child.
        webView = (WebView) ((ViewGroup) wrapper().getChildAt(wrapper().getChildCount() - 1)).getChildAt(0);
        shadowWeb = shadowOf(webView);
    }

    private ViewGroup wrapper() {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * The button bar is the wrapper's second-to-last child; buttons 0 to 3 are back, forward,
     * refresh and close, as the bar test shows.
     */
    private View bar(int button) {
        return ((ViewGroup) wrapper().getChildAt(wrapper().getChildCount() - 2)).getChildAt(button);
    }

    @Test
    public void opensTheIntentUrlAndTellsTheGameItsUserAgent() {
        open(0);
        assertEquals("https://notice.test/index.html", shadowWeb.getLastLoadedUrl());
        assertTrue(told.get(0).startsWith("on_get_android_webview_useragent|"));
        assertTrue(new File(root, "res/picked_img").isDirectory());
    }

    @Test
    public void barGoesBackForwardRefreshesAndCloses() {
        open(0);
        // Two history entries put the view one step past the start, so back and forward both have
        // somewhere to go.
        shadowWeb.pushEntryToHistory("https://notice.test/index.html");
        shadowWeb.pushEntryToHistory("https://notice.test/news.html");
        bar(0).performClick();
        assertEquals(1, shadowWeb.getGoBackInvocations());
        bar(1).performClick();
        assertEquals(1, shadowWeb.getGoForwardInvocations());
        bar(2).performClick();
        assertEquals(1, shadowWeb.getReloadInvocations());
        assertFalse(activity.isFinishing());
        // Closing blanks the page and clears history before finishing, then reports
        // on_close_webview with an empty payload.
        bar(3).performClick();
        assertEquals("about:blank", shadowWeb.getLastLoadedUrl());
        assertTrue(shadowWeb.wasClearHistoryCalled());
        assertTrue(activity.isFinishing());
        assertEquals("on_close_webview|", told.get(told.size() - 1));
    }

    @Test
    public void biasBarShowsInPortraitOnlyAndOnlyWithABias() {
        open(0);
        // With bias 0 the wrapper holds only the bar and the web container, so no bias bar is
        // created at all.
        assertEquals(2, wrapper().getChildCount());
        // Qualifiers apply to activities built afterwards, so open must follow this call.
        RuntimeEnvironment.setQualifiers("port");
        open(48);
        View bias = wrapper().getChildAt(0);
        assertEquals(View.VISIBLE, bias.getVisibility());
        // The bias is used directly as the bar's height in pixels: 48 in, 48 out.
        assertEquals(48, bias.getLayoutParams().height);
        Configuration land = new Configuration(activity.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(land);
        // The controller still holding the same instance shows the change was handled in place
        // rather than by recreating the activity, so bias still refers to the live view.
        assertEquals(activity, controller.get());
        assertEquals(View.GONE, bias.getVisibility());
        RuntimeEnvironment.setQualifiers("land");
        open(48);
        assertEquals(View.GONE, wrapper().getChildAt(0).getVisibility());
    }

    @Test
    public void linksGoToTheGameToOtherAppsOrStayInTheView() {
        open(0);
        // A yysp link is consumed (true) and passed whole to the game as on_override_url, and no
        // other app is started for it.
        assertTrue(shadowWeb.getWebViewClient().shouldOverrideUrlLoading(webView, "yysp://open?id=7"));
        assertEquals("on_override_url|yysp://open?id=7", told.get(told.size() - 1));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(shadowWeb.getWebViewClient().shouldOverrideUrlLoading(webView, "market://details?id=x"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("market://details?id=x", view.getDataString());
        // http links return false, leaving the WebView to load them itself.
        assertFalse(shadowWeb.getWebViewClient().shouldOverrideUrlLoading(webView, "http://notice.test/a"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Downloads go to another app as ACTION_VIEW on the download URL; the mime type and length
        // play no part in what is asserted.
        shadowWeb.getDownloadListener().onDownloadStart("https://notice.test/f.apk", "ua", "", "application/zip", 9);
        view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://notice.test/f.apk", view.getDataString());
        // a download that no app can open leaves the page open
        shadowOf(activity.getApplication()).checkActivities(true);
        shadowWeb.getDownloadListener().onDownloadStart("blob:https://notice.test/1", "ua", "", "image/png", 9);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void legacyChooserHandsBackThePickedPicture() throws Exception {
        open(0);
        Uri[] got = new Uri[1];
        ValueCallback<Uri> callback = uri -> got[0] = uri;
        // WebChromeClient's public API doesn't declare this three-argument form, so it is found by
        // reflection on the activity's own client class.
        shadowWeb.getWebChromeClient().getClass().getMethod("openFileChooser", ValueCallback.class, String.class,
                String.class).invoke(shadowWeb.getWebChromeClient(), callback, "image/*", "");
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1111, started.requestCode);
        // The started intent is a chooser; the GET_CONTENT request with the accepted type rides
        // inside it as EXTRA_INTENT.
        Intent getContent = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, getContent.getAction());
        assertEquals("image/*", getContent.getType());
        Uri picked = Uri.parse("content://media/external/images/media/5");
        // The result is matched to the chooser intent, and the picked content URI reaches the
        // callback unchanged.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, got[0]);
    }

    private Uri[] answer;

    private IntentForResult showChooser() {
        // Null chooser params are accepted; request code 2222 tells this path apart from the
        // legacy 1111 one.
        shadowWeb.getWebChromeClient().onShowFileChooser(webView, uris -> answer = uris, null);
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2222, started.requestCode);
        return started;
    }

    @Test
    public void chooserHandsBackAScaledCaptureAPickedPictureOrNothing() throws Exception {
        open(0);
        IntentForResult started = showChooser();
        // The first initial intent offered beside the picker is the camera capture.
        Intent camera = (Intent) started.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The content path maps neox_files onto the files directory, so it names the same file as
        // root/res/picked_img/neox_capture.png below.
        assertEquals("content://com.netease.yysbwp.gb/neox_files/neox/res/picked_img/neox_capture.png", output.toString());
        File capture = new File(root, "res/picked_img/neox_capture.png");
        ImageIO.write(new BufferedImage(1500, 3000, BufferedImage.TYPE_INT_RGB), "png", capture);
        // RESULT_OK with no data intent counts as a camera capture, so the answer is the capture
        // file's own file URI.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{Uri.fromFile(capture)}, answer);
        BufferedImage scaled = ImageIO.read(capture);
        // 1500x3000 comes back as 512x1024: both sides scaled by 512/1500, keeping the 1:2 aspect
        // (3000 × 512/1500 = 1024).
        assertEquals(512, scaled.getWidth());
        assertEquals(1024, scaled.getHeight());

        started = showChooser();
        // Opening the chooser again deletes the previous capture, so an old photo can't be handed
        // back as a new one.
        assertFalse(capture.exists());
        Uri picked = Uri.parse("content://media/external/images/media/5");
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, answer);
        started = showChooser();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        // Cancelling answers an empty array rather than null.
        assertEquals(0, answer.length);
    }

    /** Robolectric's MediaStore answers a blank 100x100 bitmap; this lets the framework decode the real file. */
    @Implements(MediaStore.Images.Media.class)
    public static class RealMedia {
        /**
         * Forwards to the framework's own getBitmap, skipping the shadow's blank bitmap.
         */
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) {
            return reflector(MediaReflector.class).getBitmap(resolver, uri);
        }
    }

    @ForType(MediaStore.Images.Media.class)
    interface MediaReflector {
        @Static
        @Direct
        Bitmap getBitmap(ContentResolver resolver, Uri uri);
    }

    @Test
    public void backKeyGoesBackThenClosesAndTellsTheGame() {
        open(0);
        shadowWeb.pushEntryToHistory("https://notice.test/index.html");
        shadowWeb.pushEntryToHistory("https://notice.test/news.html");
        // With one step of history the first back press goes back in the page instead of closing.
        pressBack();
        assertEquals(1, shadowWeb.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        // Now at the first entry, back has nowhere to go, so it finishes the activity and tells
        // the game.
        pressBack();
        assertTrue(activity.isFinishing());
        assertEquals("on_close_webview|", told.get(told.size() - 1));
    }

    /**
     * Sends a full press, down then up, as a device delivers it, so the key is seen whichever edge
     * the activity acts on.
     */
    private void pressBack() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}

/*
 * Shows one web page in a full-screen WebView under a toolbar of back, forward, reload and close
 * buttons, and reports events to the native game through NativeInterface. onCreate reads the URL
 * and an optional strip height from the launching intent, builds the view tree in createLayout
 * (which creates the WebView through createWebView), prepares an image folder, then loads the
 * page. When the page asks for a file, the WebChromeClient stores its callback in a field and
 * starts a picker; onActivityResult later completes that same callback and clears the field.
 * NeoXWebViewClient sends each link to the WebView, the game or another app, and hide() is the one
 * exit path that tells the game the view closed.
 */
package com.netease.g97;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.FileProvider;

import com.netease.neox.NativeInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

public class NeoXWebViewActivity extends Activity implements DownloadListener {
	/**
	 * Created inside createLayout, so it stays null until onCreate has called createLayout; every
	 * other method assumes it is set.
	 */
	private WebView m_webView = null;
	/**
	 * Root of the view tree; the system UI flags are applied to it in onCreate and again whenever
	 * the window regains focus.
	 */
	private View m_layout = null;
	/**
	 * Optional strip above the toolbar, built only when m_device_bias is positive; it is visible
	 * in portrait and gone in landscape.
	 */
	private RelativeLayout m_biasLayout = null;
	/**
	 * Set just before the first load so that onPageFinished clears the history once, leaving
	 * nothing to go back to from the first page.
	 */
	private boolean m_clearHistory = false;
	/**
	 * Height in pixels of the strip above the toolbar; 0, the default when the intent has no
	 * "device_bias" extra, means no strip.
	 */
	private int m_device_bias = 0;
	/**
	 * Request codes passed to startActivityForResult; onActivityResult uses them to tell which
	 * stored callback the result belongs to.
	 */
	private static final int FILECHOOSER_RESULTCODE = 1111, FILECHOOSER_RESULTCODE_FOR_ANDROID_5 = 2222;
	/**
	 * Pending callback from the legacy openFileChooser hook; it holds a value only while a picker
	 * started by that hook is open.
	 */
	private ValueCallback<Uri> mUploadMessage;
	/**
	 * Pending callback from onShowFileChooser; it is answered exactly once in onActivityResult, or
	 * with null if a new request replaces it.
	 */
	private ValueCallback<Uri[]> mUploadMessageForAndroid5;
	private String m_pick_root;
	/**
	 * Fixed target the camera writes to. It is deleted in onCreate and before each chooser, so if
	 * it exists after a result, this round's capture made it.
	 */
	private File m_captureFile;
	/**
	 * Content URI for m_captureFile, set only on the same SDK check that onActivityResult uses to
	 * decide whether to read it.
	 */
	private Uri photoURI;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// Must be read before createLayout runs, because createLayout decides from it whether to
		// build the strip.
		m_device_bias = intent.getIntExtra("device_bias", 0);
		m_layout = createLayout(this);
		setContentView(m_layout);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				m_layout.setSystemUiVisibility(KITKAT_UI_OPTION);
			} else {
				m_layout.setSystemUiVisibility(OTHER_UI_OPTION);
			}
		}

		// Only valid after createLayout, which creates m_webView.
		m_webView.setDownloadListener(this);
		SharedPreferences gameXCfg = getSharedPreferences("neox_config", MODE_PRIVATE);
		String neoxRoot = gameXCfg.getString("NeoXRoot", null);
		// The folder for picked and captured images sits under the root path saved in the
		// "neox_config" preferences.
		m_pick_root = neoxRoot + "/res/picked_img";
		File pickDir = new File(m_pick_root);
		if (!pickDir.exists()) {
			pickDir.mkdirs();
		}
		File cacheDir = getCacheDir();
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		m_captureFile = new File(pickDir, "neox_capture.png");
		// Must be set before loadUrl so the first onPageFinished sees it.
		m_clearHistory = true;
		if (m_captureFile.exists()) {
			m_captureFile.delete();
		}
		loadUrl(intent.getStringExtra("url"));
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Reapplies the same flags as onCreate each time focus returns, so full-screen mode comes
		// back after the window has been covered.
		if (hasFocus && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				m_layout.setSystemUiVisibility(KITKAT_UI_OPTION);
			} else {
				m_layout.setSystemUiVisibility(OTHER_UI_OPTION);
			}
		}
	}

	@Override
	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
		Log.i("tag", "url=" + url);
		Log.i("tag", "userAgent=" + userAgent);
		Log.i("tag", "contentDisposition=" + contentDisposition);
		Log.i("tag", "mimetype=" + mimetype);
		Log.i("tag", "contentLength=" + contentLength);
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The one close path, used by the close button and by the back key when there is no history.
	 * It blanks the page and history, tells the game through "on_close_webview", then finishes the
	 * activity.
	 */
	public void hide() {
		m_webView.loadUrl("about:blank");
		m_webView.clearHistory();
		NativeInterface.NativeCallGameCallback("on_close_webview", "");
		finish();
	}

	public void loadUrl(String url) {
		m_webView.loadUrl(url);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back is always consumed (returns true): it steps back in the page history and closes the
		// view only when there is nothing to go back to. Other keys return false and fall through
		// to default handling.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				if (m_webView.canGoBack()) {
					m_webView.goBack();
				} else {
					hide();
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Mirrors the check in createLayout so that rotating the device shows the strip only in
		// portrait; nothing happens when no strip was built.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (m_biasLayout != null) {
				m_biasLayout.setVisibility(View.GONE);
			}
		} else {
			if (m_biasLayout != null) {
				m_biasLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Builds a vertical stack: the optional strip, a toolbar of four buttons, then the WebView
	 * filling the rest. Sizes are given at half density: at density 3.0, scale is 1.5, so the bar
	 * is 120 px high, buttons are 207 x 99 px and icons 148 x 69 px.
	 */
	private LinearLayout createLayout(final Activity context) {
		float scale = context.getResources().getDisplayMetrics().density * 0.5f;

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int windowWidth = metrics.widthPixels;
		int windowHeight = metrics.heightPixels;
		int controllBarHeight = (int) (80.0f * scale);

		LinearLayout wrapperLayout = new LinearLayout(context);
		wrapperLayout.setOrientation(LinearLayout.VERTICAL);
		wrapperLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		if (m_device_bias > 0) {
			m_biasLayout = new RelativeLayout(context);
			m_biasLayout.setGravity(Gravity.CENTER);
			m_biasLayout.setBackgroundResource(R.drawable.neox_webview_head_bg);
			RelativeLayout.LayoutParams rllap = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			m_biasLayout.setLayoutParams(rllap);
			// The strip height is raw pixels from the intent and is not scaled by density.
			m_biasLayout.getLayoutParams().height = m_device_bias;
			wrapperLayout.addView(m_biasLayout);

			{
				int orientation = getResources().getConfiguration().orientation;
				if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
					m_biasLayout.setVisibility(View.GONE);
				} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
					m_biasLayout.setVisibility(View.VISIBLE);
				}
			}
		}

		//  标题控制栏
		RelativeLayout topBar = new RelativeLayout(context);
		topBar.setGravity(Gravity.CENTER);
		topBar.setBackgroundResource(R.drawable.neox_webview_head_bg);
		topBar.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		topBar.getLayoutParams().height = controllBarHeight;

		//  后退
		LinearLayout backbtn = new LinearLayout(context);
		backbtn.setOrientation(LinearLayout.HORIZONTAL);
		backbtn.setGravity(Gravity.CENTER);
		// Back, forward and reload are placed from the left edge at 30 px plus multiples of 148 *
		// scale. At scale 1.5 that gives left edges of 30, 252 and 474 px, so each 207 px button
		// is followed by a 15 px gap.
		RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rllp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		rllp.setMargins(30, 0, 0, 0);
		backbtn.setLayoutParams(rllp);
		backbtn.getLayoutParams().width = (int) (138.0f * scale);
		backbtn.getLayoutParams().height = (int) (66.0f * scale);
		backbtn.setBackgroundResource(R.drawable.neox_webview_btn_bg);

		LinearLayout backIcon = new LinearLayout(context);
		backIcon.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		backbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (m_webView.canGoBack()) {
					m_webView.goBack();
				}
			}
		});

		// A press darkens the button background with a translucent black filter, and release or
		// cancel removes it. Returning false lets the click listener still fire; the other three
		// buttons repeat this listener.
		backbtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				switch (motionEvent.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						view.getBackground().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
						view.invalidate();
						break;
					}
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL: {
						view.getBackground().clearColorFilter();
						view.invalidate();
						break;
					}
				}
				return false;
			}
		});

		backIcon.setBackgroundResource(R.drawable.neox_webview_btn_back);
		backIcon.getLayoutParams().width = (int) (99.0f * scale);
		backIcon.getLayoutParams().height = (int) (46.0f * scale);
		backbtn.addView(backIcon);
		topBar.addView(backbtn);

		//  前进
		LinearLayout forwardbtn = new LinearLayout(context);
		forwardbtn.setOrientation(LinearLayout.HORIZONTAL);
		forwardbtn.setGravity(Gravity.CENTER);
		rllp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rllp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		rllp.setMargins((int) (148.0f * scale) + 30, 0, 0, 0);
		forwardbtn.setLayoutParams(rllp);
		forwardbtn.getLayoutParams().width = (int) (138.0f * scale);
		forwardbtn.getLayoutParams().height = (int) (66.0f * scale);
		forwardbtn.setBackgroundResource(R.drawable.neox_webview_btn_bg);

		LinearLayout forwardIcon = new LinearLayout(context);
		forwardIcon.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		forwardbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (m_webView.canGoForward()) {
					m_webView.goForward();
				}
			}
		});

		forwardbtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				switch (motionEvent.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						view.getBackground().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
						view.invalidate();
						break;
					}
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL: {
						view.getBackground().clearColorFilter();
						view.invalidate();
						break;
					}
				}
				return false;
			}
		});

		forwardIcon.setBackgroundResource(R.drawable.neox_webview_btn_forward);
		forwardIcon.getLayoutParams().width = (int) (99.0f * scale);
		forwardIcon.getLayoutParams().height = (int) (46.0f * scale);
		forwardbtn.addView(forwardIcon);
		topBar.addView(forwardbtn);

		// 刷新
		LinearLayout refreshbtn = new LinearLayout(context);
		refreshbtn.setOrientation(LinearLayout.HORIZONTAL);
		refreshbtn.setGravity(Gravity.CENTER);
		rllp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rllp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		rllp.setMargins((int) (296.0f * scale) + 30, 0, 0, 0);
		refreshbtn.setLayoutParams(rllp);
		refreshbtn.getLayoutParams().width = (int) (138.0f * scale);
		refreshbtn.getLayoutParams().height = (int) (66.0f * scale);
		refreshbtn.setBackgroundResource(R.drawable.neox_webview_btn_bg);

		LinearLayout refreshIcon = new LinearLayout(context);
		refreshIcon.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		refreshbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				m_webView.reload();
			}
		});

		refreshbtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				switch (motionEvent.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						view.getBackground().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
						view.invalidate();
						break;
					}
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL: {
						view.getBackground().clearColorFilter();
						view.invalidate();
						break;
					}
				}
				return false;
			}
		});

		refreshIcon.setBackgroundResource(R.drawable.neox_webview_btn_refresh);
		refreshIcon.getLayoutParams().width = (int) (99.0f * scale);
		refreshIcon.getLayoutParams().height = (int) (46.0f * scale);
		refreshbtn.addView(refreshIcon);
		topBar.addView(refreshbtn);

		// 关闭
		LinearLayout closebtn = new LinearLayout(context);
		closebtn.setOrientation(LinearLayout.HORIZONTAL);
		closebtn.setGravity(Gravity.CENTER);
		rllp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The close button alone is anchored to the right edge with the same 30 px margin.
		rllp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rllp.setMargins(0, 0, 30, 0);
		closebtn.setLayoutParams(rllp);
		closebtn.getLayoutParams().width = (int) (138.0f * scale);
		closebtn.getLayoutParams().height = (int) (66.0f * scale);
		closebtn.setBackgroundResource(R.drawable.neox_webview_btn_bg);

		closebtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hide();
			}
		});

		closebtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				switch (motionEvent.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						view.getBackground().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
						view.invalidate();
						break;
					}
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL: {
						view.getBackground().clearColorFilter();
						view.invalidate();
						break;
					}
				}
				return false;
			}
		});

		LinearLayout closeIcon = new LinearLayout(context);
		closeIcon.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		closeIcon.setBackgroundResource(R.drawable.neox_webview_btn_close);
		closeIcon.getLayoutParams().width = (int) (99.0f * scale);
		closeIcon.getLayoutParams().height = (int) (46.0f * scale);
		closebtn.addView(closeIcon);
		topBar.addView(closebtn);

		RelativeLayout webLayout = new RelativeLayout(context);
		webLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		webLayout.setGravity(Gravity.CENTER);

		// From here m_webView is set, which getUserAgent below depends on.
		m_webView = createWebView(context);

		RelativeLayout.LayoutParams webLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		m_webView.setLayoutParams(webLayoutParams);
		webLayout.addView(m_webView);
		webLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

		wrapperLayout.addView(topBar);
		wrapperLayout.addView(webLayout);

		// Reports the WebView's default user agent to the game once, while the layout is being
		// built.
		NativeInterface.NativeCallGameCallback("on_get_android_webview_useragent", getUserAgent());
		return wrapperLayout;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == FILECHOOSER_RESULTCODE) {
            // Results that arrive with no stored callback are ignored.
            if (null == mUploadMessage) {
                return;
			}
            // A cancelled picker or a missing intent hands null to the legacy callback.
            Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
		} else if (requestCode == FILECHOOSER_RESULTCODE_FOR_ANDROID_5) {
			if (null == mUploadMessageForAndroid5) {
				return;
			}
			Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
			// A URI returned by the picker takes priority; the capture file is checked only when
			// no URI came back.
			if (result != null) {
				mUploadMessageForAndroid5.onReceiveValue(new Uri[]{result});
			} else if (m_captureFile.exists()) {
				// Must use the same SDK test as onShowFileChooser, because photoURI is only
				// assigned on that branch.
				Uri captruedUri = Build.VERSION.SDK_INT > Build.VERSION_CODES.M ? this.photoURI : Uri.fromFile(m_captureFile);

				FileOutputStream fos = null;
				try {
					Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), captruedUri);
					int width = bitmap.getWidth();
					int height = bitmap.getHeight();
					int w = 0;
					int h = 0;
					// Scales the longer side down to at most 1024 px and keeps the aspect ratio
					// with integer division. For example, 3000 x 2000 becomes 1024 x 682, 1080 x
					// 1920 becomes 576 x 1024, and 800 x 600 keeps its size but is still rewritten
					// as PNG.
					if (width > height) {
						w = Math.min(1024, width);
						h = w * height / width;
					} else {
						h = Math.min(1024, height);
						w = h * width / height;
					}
					bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);

					// Overwrites the capture file in place, so the URI sent below points to the
					// scaled image whenever scaling succeeded.
					fos = new FileOutputStream(m_captureFile);
					bitmap.compress(Bitmap.CompressFormat.PNG, 75, fos);
				} catch(Exception exc) {
					// the capture is passed on unscaled
				} finally {
					try {
						if (fos != null) {
							fos.close();
						}
					} catch(Exception exc) {
						exc.printStackTrace();
					}
				}

				mUploadMessageForAndroid5.onReceiveValue(new Uri[]{Uri.fromFile(m_captureFile)});
			} else {
				// An empty array tells the page the user chose nothing.
				mUploadMessageForAndroid5.onReceiveValue(new Uri[]{});
			}
			// Cleared so the next chooser request does not first answer an already answered
			// callback with null.
			mUploadMessageForAndroid5 = null;
		}
	}

	/**
	 * Setting null makes the WebView report its default user agent. The string set earlier is
	 * saved and put back, so the page's settings are left as they were.
	 */
	String getUserAgent() {
		String oldUserAgent = m_webView.getSettings().getUserAgentString();
		m_webView.getSettings().setUserAgentString(null);
		String newUserAgent = m_webView.getSettings().getUserAgentString();
		m_webView.getSettings().setUserAgentString(oldUserAgent);
		return newUserAgent;
	}

	/**
	 * Used from KitKat on: hides the status and navigation bars in immersive mode with a stable
	 * layout.
	 */
	private static final int KITKAT_UI_OPTION = 
			View.SYSTEM_UI_FLAG_IMMERSIVE |
			View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
			View.SYSTEM_UI_FLAG_FULLSCREEN |
			View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
			View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
			View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
	/**
	 * Used on older levels, where immersive mode is unavailable: hides the status bar and dims the
	 * navigation bar.
	 */
	private static final int OTHER_UI_OPTION =
			View.SYSTEM_UI_FLAG_LOW_PROFILE |
			View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
			View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
			View.SYSTEM_UI_FLAG_FULLSCREEN;

	@SuppressLint("NewApi")
	private WebView createWebView(final Activity context) {
		WebView contentView = new WebView(context);
		contentView.setFocusable(true);
		contentView.setFocusableInTouchMode(true);
		contentView.getSettings().setSupportZoom(false);
		contentView.getSettings().setJavaScriptEnabled(true);
		contentView.getSettings().setAllowFileAccess(true);
		contentView.getSettings().setDatabaseEnabled(true);
		contentView.getSettings().setDomStorageEnabled(true);
		// Mixed-content mode and third-party cookies exist only from Lollipop on, hence the
		// version checks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			contentView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			CookieManager.getInstance().setAcceptThirdPartyCookies(contentView, true);
		}

		// Called through reflection so that API levels lacking removeJavascriptInterface only log
		// the failure; where it exists, the interface registered as "searchBoxJavaBridge_" is
		// removed.
		try {
			Method method = contentView.getClass().getMethod("removeJavascriptInterface", new Class[] { String.class });
			method.invoke(contentView, "searchBoxJavaBridge_");
		} catch (Exception e) {
			Log.d("NeoXWebView", "This API level do not support `removeJavascriptInterface`");
		}
		NeoXWebViewClient webViewClient = new NeoXWebViewClient();
		contentView.setWebViewClient(webViewClient);
		contentView.setWebChromeClient(new WebChromeClient()
		{
			// legacy file chooser hook
			public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String selectType) {
				// Only one request can be open at a time, so a previous pending callback is
				// answered with null before it is replaced.
				if (null != mUploadMessage) {
					mUploadMessage.onReceiveValue(null);
				}
				mUploadMessage = valueCallback;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("image/*");
				startActivityForResult( Intent.createChooser( i, "File Chooser" ), NeoXWebViewActivity.FILECHOOSER_RESULTCODE );
			}

			// The chooser offers camera capture as an extra choice beside the image picker;
			// fileChooserParams is not consulted. Returning true tells the WebView that this
			// callback will be answered, which onActivityResult does.
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, WebChromeClient.FileChooserParams fileChooserParams) {
				if (mUploadMessageForAndroid5 != null) {
					mUploadMessageForAndroid5.onReceiveValue(null);
				}
				mUploadMessageForAndroid5 = valueCallback;

				// Deleting first lets onActivityResult treat the file's existence as proof that
				// the camera wrote it during this request.
				if (m_captureFile.exists()) {
					m_captureFile.delete();
				}
				Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
					// The FileProvider authority is the package name, so the app must declare a
					// provider under that authority for this call to succeed.
					photoURI = FileProvider.getUriForFile(context, context.getPackageName(), m_captureFile);
					takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
				} else {
					takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(m_captureFile));
				}

				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("image/*");
				Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[] { takePictureIntent });
				chooserIntent.putExtra(Intent.EXTRA_INTENT, i);
				chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image");
				chooserIntent.putExtra(Intent.EXTRA_SUBJECT, "Image");
				startActivityForResult(chooserIntent, NeoXWebViewActivity.FILECHOOSER_RESULTCODE_FOR_ANDROID_5);
				return true;
			}
		});

		// Requests focus on touch down and up so the WebView can take key input for page fields.
		// Returning false leaves the event to the WebView.
		contentView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				int action = motionEvent.getAction();
				switch (action) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP: {
						if (!view.hasFocus()) {
							view.requestFocus();
						}
						break;
					}
				}
				return false;
			}
		});

		return contentView;
	}

	/**
	 * Inner class, so it reads and writes the activity's m_webView and m_clearHistory directly.
	 */
	class NeoXWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			setTitle(view.getTitle());
			// Runs once, after the first load started by onCreate, then turns itself off.
			if (m_clearHistory) {
				m_webView.clearHistory();
				m_clearHistory = false;
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Web schemes stay in the WebView (false). "yysp:" links go to the game through
			// "on_override_url" and are not loaded. Any other scheme is offered to other apps.
			// Every non-web URL returns true, so the WebView never tries to load one itself, even
			// when no app can handle it.
			if (url.startsWith("http:") || url.startsWith("https:") || url.startsWith("ftp:")) {
				return false;
			}
			if (url.startsWith("yysp:")) {
				NativeInterface.NativeCallGameCallback("on_override_url", url);
				return true;
			}
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
				return true;
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
			return true;
		}
	}
}

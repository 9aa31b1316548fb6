/*
 * Shows a full-screen popup whose WebView POSTs a payment request and watches the pages it
 * navigates to for a close or completion address. The Builder sets context, url, postData and
 * callBack. show() then rebuilds the WebView and popup through preShow and init, centres the popup
 * over the activity's decor view and sends the body. The callback gets a cancel from the close
 * path or the back key, or a success with the parsed URL query, and the popup is dismissed.
 */
package com.ai.aipay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ai.aipay.util.UrlParamsDecoder;

import java.util.Map;

import org.apache.http.util.EncodingUtils;

@SuppressWarnings("unused")
public class AiPayPopup {
	private static final String TAG = "aipay";
	private static final String ECODING = "UTF-8";

	private AiPayPopup() {
	}

	private Activity context;
	private String url;
	private String postData;
	private WebView webView;
	private PopupWindow popup;
	private IAipayCallBack callBack;

	private void init(Activity context) {

		RelativeLayout view = new RelativeLayout(this.context = context);
		view.setBackgroundColor(Color.argb(80, 80, 80, 80));
		webView = new WebView(context);
		initWebView();

		popup = new PopupWindow(webView, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		// On back-key ACTION_DOWN this dismisses the popup and reports a forced cancel; returning
		// false leaves the event to further handling.
		webView.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN
						&& keyCode == KeyEvent.KEYCODE_BACK) {
					hidPop(true);
					if (callBack != null) {
						callBack.onCancle(postData, true);
					}
				}
				return false;
			}
		});
	}

	public void show() {

		// postData must be set through the Builder first, or this throws before anything is
		// displayed.
		if (postData == null) {
			throw new IllegalStateException("没有传入发送的数据");
		}
		// preShow rebuilds both popup and WebView, so each call to show() starts from a fresh
		// page.
		preShow(context);
		View parent = context.getWindow().getDecorView();
		popup.showAtLocation(parent, Gravity.CENTER, 0, 0);
		postData(url, postData);

	}

	private void postData(String url, String postData) {
		this.postData = postData;
		this.url = url;
		// The request travels as one form field: postData "a=1" becomes the body
		// "requestPacket=a%3D1", sent as UTF-8 bytes.
		postData = "requestPacket=" + Uri.encode(postData);

		System.out.println("url = " + url);
		webView.postUrl(url, EncodingUtils.getBytes(postData, ECODING));
	}

	private void preShow(Activity context) {
		// Any previous popup is dismissed and its WebView destroyed before init creates
		// replacements.
		hidPop(false);
		if (webView != null) {
			webView.destroy();
		}
		init(context);
		popup.setTouchable(true);
		popup.setFocusable(true);
		popup.setOutsideTouchable(true);
		popup.setAnimationStyle(android.R.style.Animation_Dialog);
	}

	@SuppressLint({"SetJavaScriptEnabled", "NewApi"})
	private void initWebView() {
		webView.getSettings().setDefaultTextEncodingName(ECODING);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSavePassword(false);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		webView.getSettings().setSupportZoom(false);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setAllowFileAccess(true);

		// Every branch returns true, so this client handles each navigation. The two payment
		// paths, matched by substring, end the flow; any other URL loads into the same WebView.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url != null && url.contains("/aiapppayclose.do")) {
					Toast.makeText(context, "未支付关闭！", Toast.LENGTH_SHORT).show();
					if (callBack != null) {
						callBack.onCancle(postData, false);
					}
					hidPop(false);
				} else if (url != null && url.contains("/aiAppPayComplete.do")) {
					Toast.makeText(context, "支付完成关闭！", Toast.LENGTH_SHORT).show();
					// The completion URL's query parameters go to onSuccess along with the
					// original request data.
					Map<String, String> params = UrlParamsDecoder
							.URLRequest(url);
					if (callBack != null) {
						callBack.onSuccess(postData, params);
					}
					hidPop(false);
				} else {
					webView.loadUrl(url);
				}
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// Reject pages with invalid certificates
				handler.cancel();
			}
		});
		webView.setWebChromeClient(new WebChromeClient());

	}

	public boolean isShow() {
		// False before show() has run, since popup is only created in init.
		if (null != popup) {
			return popup.isShowing();
		}
		return false;
	}

	public void hidPop(boolean byUser) {

		if (isShow()) {
			try {
				// Dismissal errors are only logged, so this can run from the key and navigation
				// handlers without throwing.
				popup.dismiss();
			} catch (Exception e) {
				Log.e(TAG, e.getLocalizedMessage());
			}
		}
	}

	/**
	 * All setters write into one AiPayPopup instance, and create() returns that same instance.
	 */
	public static class Builder {
		private AiPayPopup aiPayPopup;

		public Builder() {
			aiPayPopup = new AiPayPopup();
		}

		public Builder context(Activity context) {
			aiPayPopup.context = context;
			return this;
		}

		public Builder url(String url) {
			aiPayPopup.url = url;
			return this;
		}

		public Builder postData(String postData) {
			aiPayPopup.postData = postData;
			return this;
		}

		public Builder callBack(IAipayCallBack cb) {
			aiPayPopup.callBack = cb;
			return this;
		}

		public AiPayPopup create() {
			return aiPayPopup;
		}

	}

}

/*
 * Tests AiPayPopup under Robolectric by building it from a shared builder, showing it, and taking
 * the latest popup window's content view as its WebView. Each test then drives that WebView's
 * client or key listener, or inspects the recorded postUrl call. Results are checked through the
 * list of callback arguments, the latest toast and isShow().
 */
package com.ai.aipay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Registering the shadow here applies it to every WebView in these tests, so the postUrl calls
 * made by show() can be inspected.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AiPayPopupTest.PostRecordingWebView.class)
public class AiPayPopupTest {
	private static final String HOST = "https://pay.example.test/";
	private static final String DATA = "ORDER-42";

	/** Robolectric's ShadowWebView records no postUrl: this one does. */
	@Implements(WebView.class)
	public static class PostRecordingWebView extends ShadowWebView {
		/**
		 * These hold the arguments of the last postUrl call and stay null if it was never called.
		 */
		String postedUrl;
		byte[] postedBody;

		@Implementation
		protected void postUrl(String url, byte[] postData) {
			postedUrl = url;
			postedBody = postData;
		}
	}

	/**
	 * Records callback arguments in call order. Success adds postData then the params map, cancel
	 * adds postData then isForce, and failure adds a marker, so the tests can compare the whole
	 * list.
	 */
	private final List<Object> calls = new ArrayList<Object>();
	private final Activity activity = Robolectric.setupActivity(Activity.class);
	/**
	 * JUnit makes a new instance per test, so each test gets its own activity, builder and call
	 * list.
	 */
	private final AiPayPopup.Builder builder = new AiPayPopup.Builder()
			.context(activity).url(HOST + "aiAppPay.do")
			.callBack(new IAipayCallBack() {
				public void onSuccess(String postData, Map<String, String> params) {
					calls.add(postData);
					calls.add(params);
				}

				public void onFaild(String postData) {
					calls.add("faild");
				}

				public void onCancle(String postData, boolean isForce) {
					calls.add(postData);
					calls.add(isForce);
				}
			});
	private AiPayPopup aiPayPopup;
	private WebView webView;

	private void show() {
		show(DATA);
	}

	private void show(String data) {
		aiPayPopup = builder.postData(data).create();
		aiPayPopup.show();
		// Assumes the popup's content view is the WebView itself.
		webView = (WebView) shadowOf(RuntimeEnvironment.getApplication())
				.getLatestPopupWindow().getContentView();
	}

	private void payPageMovesTo(String url) {
		show();
		// A true result means the client handled the URL itself rather than leaving it to the
		// WebView.
		assertTrue(shadowOf(webView).getWebViewClient()
				.shouldOverrideUrlLoading(webView, HOST + url));
	}

	@Test
	public void showPostsRequestPacketToUrl() {
		show();
		assertTrue(aiPayPopup.isShow());
		PostRecordingWebView shadow = Shadow.extract(webView);
		assertEquals(HOST + "aiAppPay.do", shadow.postedUrl);
		assertEquals("requestPacket=" + DATA, new String(shadow.postedBody));
	}

	@Test
	public void showUrlEncodesPacketAsUtf8() {
		// Expects '+', '&' and '=' to become %2B, %26 and %3D, and the Chinese characters to be
		// sent as percent-encoded UTF-8 bytes.
		show("a+b&c=支付");
		PostRecordingWebView shadow = Shadow.extract(webView);
		assertEquals("requestPacket=a%2Bb%26c%3D%E6%94%AF%E4%BB%98",
				new String(shadow.postedBody));
	}

	@Test
	public void showWithoutPostDataThrowsAndShowsNothing() {
		AiPayPopup noData = builder.create();
		// create() accepts a missing postData, so the error only appears at show(), before any
		// popup window exists.
		assertThrows(IllegalStateException.class, noData::show);
		assertFalse(noData.isShow());
		assertNull(shadowOf(RuntimeEnvironment.getApplication())
				.getLatestPopupWindow());
	}

	@Test
	public void otherLinkLoadsInSameWebView() {
		// A URL that is neither the close page nor the complete page stays in the same WebView and
		// triggers no callback.
		payPageMovesTo("bank.do?step=2");
		assertEquals(HOST + "bank.do?step=2", shadowOf(webView).getLastLoadedUrl());
		assertTrue(aiPayPopup.isShow());
		assertEquals(List.of(), calls);
	}

	@Test
	public void closePageCancels() {
		payPageMovesTo("aiapppayclose.do");
		assertEquals("未支付关闭！", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of(DATA, false), calls);
		assertFalse(aiPayPopup.isShow());
	}

	@Test
	public void completePageSucceedsWithDecodedParams() {
		// Expects %2E to decode to '.' and the percent-encoded UTF-8 bytes to decode to Chinese
		// text.
		payPageMovesTo("aiAppPayComplete.do?orderId=A1&amount=10%2E50&msg=%E6%88%90%E5%8A%9F");
		assertEquals("支付完成关闭！", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of(DATA, Map.of("orderId", "A1", "amount", "10.50",
				"msg", "成功")), calls);
		assertFalse(aiPayPopup.isShow());
	}

	@Test
	public void completePageWithoutQueryGivesEmptyParams() {
		payPageMovesTo("aiAppPayComplete.do");
		assertEquals(List.of(DATA, Map.of()), calls);
	}

	@Test
	public void backKeyCancelsByForce() {
		show();
		// The key listener has no public getter, so it is read reflectively from View's internal
		// ListenerInfo.
		View.OnKeyListener onKey = ReflectionHelpers.getField(ReflectionHelpers
				.callInstanceMethod(webView, "getListenerInfo"), "mOnKeyListener");
		onKey.onKey(webView, KeyEvent.KEYCODE_BACK, new KeyEvent(
				KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(aiPayPopup.isShow());
		// The back key reports isForce true, while the close page reports false.
		assertEquals(List.of(DATA, true), calls);
	}

	@Test
	public void sslErrorCancelsHandler() {
		show();
		List<String> handled = new ArrayList<String>();
		// No SslError is passed, so the test checks only that the handler is cancelled.
		shadowOf(webView).getWebViewClient().onReceivedSslError(webView,
				new SslErrorHandler() {
					@Override
					public void cancel() {
						handled.add("cancel");
					}
				}, null);
		assertEquals(List.of("cancel"), handled);
	}
}

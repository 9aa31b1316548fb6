/*
 * Turns the query part of a URL into a map of names to decoded values, and returns an empty map
 * when the URL has no '?'.
 */
package com.ai.aipay.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class UrlParamsDecoder {

	/**
	 * 解析url中?后面的参数，值按UTF-8解码
	 */
	public static Map<String, String> URLRequest(String url) {
		Map<String, String> params = new HashMap<String, String>();
		int start = url.indexOf('?');
		if (start < 0) {
			return params;
		}
		for (String pair : url.substring(start + 1).split("&")) {
			int eq = pair.indexOf('=');
			// Pairs with no '=' or an empty name, such as "flag" or "=x", are dropped.
			if (eq > 0) {
				try {
					// Names are left undecoded, and a repeated name keeps its last value, so
					// a=1&a=2 gives a=2.
					params.put(pair.substring(0, eq),
							URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return params;
	}
}

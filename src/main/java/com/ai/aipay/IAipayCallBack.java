/*
 * Reports the payment outcome, passing the original request data each time.
 */
package com.ai.aipay;

import java.util.Map;

public interface IAipayCallBack {
	/**
	 * 支付成功的回调方法
	 * 
	 * @param params
	 */
	void onSuccess(String postData ,Map<String, String> params);

	/**
	 * 支付失败的回调方法
	 */
	void onFaild(String postData);

	/**
	 * isForce is true when the back key closed the popup.
	 */
	void onCancle(String postData, boolean isForce);
}

/*
 * Receives the outcome of one SMS send: success or failure.
 */
package com.dallanex.huafubao.receivers;

public interface SmsStatusCallback {
	public void onSendSuccess();
	public void onSendFailure();
}

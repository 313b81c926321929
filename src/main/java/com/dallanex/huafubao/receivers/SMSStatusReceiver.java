/*
 * Turns SMS send-result broadcasts into calls on a SmsStatusCallback, ignoring every other action.
 */
package com.dallanex.huafubao.receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dallanex.huafubao.util.SmsHelper;

public class SMSStatusReceiver extends BroadcastReceiver {
	/**
	 * Must be set before a send result arrives, because onReceive calls it without a null check.
	 */
	private SmsStatusCallback callback;

	public void setCallback(SmsStatusCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// only send results count; delivery reports call neither
		if (!SmsHelper.sendAction.equals(intent.getAction())) {
			return;
		}
		// Any result code other than RESULT_OK, such as a generic failure, counts as a send
		// failure.
		if (getResultCode() == Activity.RESULT_OK) {
			callback.onSendSuccess();
		} else {
			callback.onSendFailure();
		}
	}
}

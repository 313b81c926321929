/*
 * Reacts to SMS status broadcasts for one Huafubao, handling them in pairs through the shared
 * sending flag: the first outcome of a pair sends the same message again, and the second closes
 * the pair.
 */
package com.dallanex.huafubao;

import com.dallanex.huafubao.util.SmsHelper;
import com.dallanex.huafubao.receivers.SmsStatusCallback;

final class SmsStatusHandler implements SmsStatusCallback {
	final Huafubao huafubao;

	SmsStatusHandler(Huafubao huafubao) {
		this.huafubao = huafubao;
	}

	@Override
	public final void onSendSuccess() {

		// First success reports "succ" at once and marks it reported, then sends the same message
		// again; the success that follows lands in the else branch and stops the thread.
		if (huafubao.sending) {
			huafubao.sending = false;
			huafubao.listener.onResult(Huafubao.SUCC);
			huafubao.resultReported = true;
			try {
				SmsHelper.sendSms(huafubao.activity, huafubao.smsNumber + huafubao.merchantCode,
						huafubao.goodsInfo);
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			if (!huafubao.resultReported) {
				huafubao.listener.onResult(Huafubao.SUCC);
			}
			huafubao.sending = true;
			try {
				huafubao.sendThread.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public final void onSendFailure() {
		// A failure while sending is true resends and clears the flag; a thrown resend reports
		// "fail" immediately.
		if (huafubao.sending) {
			huafubao.sending = false;
			try {
				SmsHelper.sendSms(huafubao.activity, huafubao.smsNumber + huafubao.merchantCode,
						huafubao.goodsInfo);
			} catch (Exception e) {
				huafubao.listener.onResult("fail");
			}

		} else {
			huafubao.sending = true;
		}
		// Failures from both branches add up; only at exactly the second does the listener get
		// "fail" and the thread get stopped.
		huafubao.failCount++;

		if (huafubao.failCount == 2) {
			huafubao.listener.onResult("fail");
			try {
				huafubao.sendThread.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

}

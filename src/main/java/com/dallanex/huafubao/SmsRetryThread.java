/*
 * Performs the first payment SMS off the calling thread, calling sendSms a second time if the
 * first throws; if both throw it reports "fail" to the listener and sets sending back to true.
 */
package com.dallanex.huafubao;

import com.dallanex.huafubao.util.SmsHelper;

public final class SmsRetryThread extends Thread {
	final Huafubao huafubao;

	public SmsRetryThread(Huafubao huafubao) {
		this.huafubao = huafubao;
	}

	@Override
	public final void run() {
		try {
			SmsHelper.sendSms(huafubao.activity, huafubao.smsNumber + huafubao.merchantCode,
					huafubao.goodsInfo);
		} catch (Exception e) {
			try {
				SmsHelper.sendSms(huafubao.activity, huafubao.smsNumber + huafubao.merchantCode,
						huafubao.goodsInfo);
			} catch (Exception retryError) {
				huafubao.listener.onResult("fail");
				huafubao.sending = true;
			}
			
		}

	}
}

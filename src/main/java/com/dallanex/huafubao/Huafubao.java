/*
 * Validates a payment request and, if it passes, sends the goods info by SMS to a fixed number
 * with the merchant code appended, reporting outcomes to a HuafubaoListener. setRequest checks
 * carrier and airplane mode, splits the content, registers an SMSStatusReceiver for the send and
 * delivery actions, then starts a SmsRetryThread for the first send. SmsStatusHandler then reacts
 * to status broadcasts through fields shared on this object: sending, failCount, resultReported
 * and sendThread. Every rejection goes to listener.onError first, and a Toast is shown only when
 * that returns false.
 */
package com.dallanex.huafubao;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.widget.Toast;

import com.dallanex.huafubao.util.PreferenceStore;
import com.dallanex.huafubao.util.SmsHelper;
import com.dallanex.huafubao.receivers.SMSStatusReceiver;
import com.dallanex.huafubao.receivers.SmsStatusCallback;

import java.util.Map;

public class Huafubao {
	
	/**
	 * Keys for the request map; setRequest reads only CONTENT_STRING.
	 */
	public static final String MERID_STRING = "merId";
	public static final String GOODSID_STRING = "goodsId";
	public static final String GOODSINF_STRING = "goodsInf";
	public static final String ORDERID_STRING = "orderId";
	public static final String MERDATE_STRING = "merDate";
	public static final String AMOUNT_STRING = "amount";
	public static final String CONTENT_STRING = "content";
	public static final String VERIFYCODE_STRING = "verifyCode";
	public static final String MOBILEID_STRING = "mobileId";
	public static final String ISNETRESULT_STRING = "isNetResult";
	public static final String SIGN_STRING = "sign";
	public static final String MERPRIV_STRING = "merPriv";
	public static final String PAYTYPE = "paytype";
	public static final String EXPAND_STRING = "expand";
	
	public static final String SUCC = "succ";
	
	/**
	 * Error codes passed to onError, each paired with the _STR message of the same name below.
	 */
	public static final int ERROR_NO_MERID = 1;
	public static final int ERROR_NO_GOODSID = 2;
	public static final int ERROR_NO_ORDERID = 3;
	public static final int ERROR_NO_MERDATE = 4;
	public static final int ERROR_NO_AMOUNT = 5;
	public static final int ERROR_NO_INSTALL = 6;
	public static final int ERROR_NO_NETWORK = 7;
	public static final int ERROR_NO_CONTENT = 8;
	public static final int ERROR_BAD_MERID = 9;
	public static final int SEND_SMS_SUCC = 10;
	public static final int SEND_SMS_FAIL = 11;
	public static final int ERROR_BAD_CONTENT = 12;
	public static final int ERROR_SHORT_CONTENT = 13;
	public static final int ERROR_NOCMCC_OR_FLY = 14;
	
	public static final String ERROR_NO_MERID_STR = "商户号不能为空！";
	public static final String ERROR_NO_GOODSID_STR = "商品号不能为空！";
	public static final String ERROR_NO_ORDERID_STR = "定单号不能为空或格式不对！";
	public static final String ERROR_NO_MERDATE_STR = "定单日期不能为空！";
	public static final String ERROR_NO_AMOUNT_STR = "商品金额不能为空！";
	public static final String ERROR_NO_NETWORK_STR = "没有可用的网络！";
	public static final String ERROR_NO_CONTENT_STR = "短信内容不正确！";
	public static final String ERROR_BAD_CONTENT_STR = "商品号#商户私有信息为空！";
	public static final String ERROR_BAD_MERID_STR = "传入商户号不正确！";
	public static final String ERROR_SHORT_CONTENT_STR = "短信内容长度不够！";
	public static final String ERROR_NOCMCC_OR_FLY_STR = "非中国移动手机号码或者开启了飞行模式！";

	public static final String PACKAGAENAME = "com.dallanex.huafubao";
	public static final int HUAFUBAOREQCODE = 5554;
	public static final int HUAFUBAORESULTCODE = 5556;

	/**
	 * True while the handler waits for the first status of a send pair; SmsStatusHandler flips it
	 * on each outcome and the retry thread sets it back after two thrown sends.
	 */
	boolean sending = true;
	/**
	 * Counts failure broadcasts across the whole object's life; the handler reports "fail" when it
	 * reaches exactly 2.
	 */
	int failCount = 0;

	Activity activity;
	HuafubaoListener listener;
	/**
	 * Set after the first success is reported so the second success of the pair does not report
	 * again.
	 */
	boolean resultReported = false;
	private String content = "";
	String merchantCode = "";
	String goodsInfo = "";
	SmsRetryThread sendThread = null;
	/**
	 * Destination prefix; the merchant code is appended, e.g. "106580081002" + "5985" gives
	 * "1065800810025985".
	 */
	String smsNumber = "106580081002";
	
	private IntentFilter sendFilter;
	private IntentFilter deliverFilter;
	private SMSStatusReceiver statusReceiver;
	/**
	 * Created with this object so the callback reads and writes the same state fields.
	 */
	SmsStatusCallback statusCallback = new SmsStatusHandler(this);
	
	public Huafubao(Activity act, HuafubaoListener l) {
		activity = act;
		listener = l;
		
		// The preferences live in a static, so only the first constructor call in the process
		// opens the "huafubao" file.
		if(null == PreferenceStore.prefs){
			PreferenceStore.prefs = activity.getSharedPreferences("huafubao", Context.MODE_PRIVATE);
		}
		
	}

	/**
	 * The map must hold a String under "content", or the cast fails; the carrier check runs before
	 * the airplane-mode check, and both report the same error code.
	 */
	public void setRequest(Activity act, Map map) {
		if(!SmsHelper.isCmccNetwork(act)){
			if (!listener.onError(ERROR_NOCMCC_OR_FLY,
					ERROR_NOCMCC_OR_FLY_STR)) {
				Toast.makeText(act, ERROR_NOCMCC_OR_FLY_STR, Toast.LENGTH_SHORT)
						.show();
			}
		}else if(SmsHelper.isAirplaneModeOn(act)){
			if (!listener.onError(ERROR_NOCMCC_OR_FLY,
					ERROR_NOCMCC_OR_FLY_STR)) {
				Toast.makeText(act, ERROR_NOCMCC_OR_FLY_STR, Toast.LENGTH_SHORT)
						.show();
			}
		}else{
				content = (String) map.get(CONTENT_STRING);
				if (TextUtils.isEmpty(content)) {
					if (!listener.onError(ERROR_NO_CONTENT, ERROR_NO_CONTENT_STR)) {
						Toast.makeText(act, ERROR_NO_CONTENT_STR,
								Toast.LENGTH_SHORT).show();
					}
				} else {
					// At least 5 characters keeps substring(0, 4) and substring(5) in range;
					// "5985#abc" gives merchantCode "5985" and goodsInfo "abc", while exactly 5
					// characters leaves goodsInfo empty and reaches ERROR_BAD_CONTENT.
					if (content.length() < 5) {
						if(!listener.onError(ERROR_SHORT_CONTENT, ERROR_SHORT_CONTENT_STR)){
							Toast.makeText(act, ERROR_SHORT_CONTENT_STR,
									Toast.LENGTH_SHORT).show();
						}
					} else {
						// content: 4-character merchant code, one separator character, then the goods info
						merchantCode = content.substring(0, 4);
						goodsInfo = content.substring(5);
						if (TextUtils.isEmpty(goodsInfo)) {
							if (!listener.onError(ERROR_BAD_CONTENT,
									ERROR_BAD_CONTENT_STR)) {
								Toast.makeText(act, ERROR_BAD_CONTENT_STR,
										Toast.LENGTH_SHORT).show();
							}
						} else {
							// Only this merchant code starts a send; any other gets
							// ERROR_BAD_MERID.
							if ("5985".equals(merchantCode)) {
								
								// Filters are rebuilt on each accepted request, but the receiver
								// and its callback are created once and reused for every
								// registration.
								sendFilter = new IntentFilter(SmsHelper.sendAction);
								deliverFilter = new IntentFilter(SmsHelper.deliverAction);
								if (statusReceiver == null) {
									statusReceiver = new SMSStatusReceiver();
									statusReceiver.setCallback(statusCallback);
								}
								act.registerReceiver(statusReceiver, sendFilter);
								act.registerReceiver(statusReceiver, deliverFilter);
								
								// A new thread per request replaces sendThread, which is the one
								// the handler stops.
								sendThread = new SmsRetryThread(this);
								sendThread.start();
							} else {
								if (!listener.onError(ERROR_BAD_MERID,
										ERROR_BAD_MERID_STR)) {
									Toast.makeText(act, ERROR_BAD_MERID_STR,
											Toast.LENGTH_SHORT).show();
								}
							}
						}
					}
				}
			
	}

}
}

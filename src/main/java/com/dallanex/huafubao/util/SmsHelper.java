/*
 * Static SMS and carrier helpers: sendSms splits a message into parts and sends each with pending
 * intents that broadcast sendAction and deliverAction, which the receiver registered in Huafubao
 * listens for; isCmccNetwork and isAirplaneModeOn gate each request before anything is sent.
 */
package com.dallanex.huafubao.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;

public final class SmsHelper {

	/**
	 * These action strings must match the IntentFilters built in Huafubao, or status broadcasts
	 * never reach the receiver.
	 */
	public static String sendAction = "SMS_SEND_ACTION";
	public static String deliverAction = "SMS_DELIVERED_ACTION";

	public static void sendSms(Context context, String smsTo, String smsContent) {
		// An empty destination returns without sending, so no status broadcast follows.
		if (TextUtils.isEmpty(smsTo)) {
			return;
		}
		SmsManager smsManager = SmsManager.getDefault();
		Intent sendIntent = new Intent(sendAction);
		Intent deliverIntent = new Intent(deliverAction);
		// Request code comes from the current milliseconds with FLAG_UPDATE_CURRENT; the two
		// intents differ by action, so they stay separate PendingIntents.
		PendingIntent sendPI = PendingIntent.getBroadcast(context
				.getApplicationContext(), (int)(System.currentTimeMillis()	), sendIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		PendingIntent deliverPI = PendingIntent.getBroadcast(context
				.getApplicationContext(), (int)(System.currentTimeMillis() ), deliverIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		try {
			// Every part of a divided message uses the same pending intents, so a multi-part
			// message yields one status broadcast per part, and each one counts in
			// SmsStatusHandler.
			ArrayList<String> divideContents = smsManager.divideMessage(smsContent);
			 Iterator<String> iter = divideContents.iterator();
		       while (iter.hasNext()) {
		    	   smsManager.sendTextMessage(smsTo, null, iter.next(), sendPI, deliverPI);
		       }
			
		} catch (Exception e) {
			// Rethrowing lets the retry thread and the handler treat a thrown send as a failure.
			throw e;
		}
	}

	public static boolean isCmccNetwork(Context context){
		boolean res = false;
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		
		// Keeps the first six ICCID digits for the prefix test; an empty or null serial passes
		// through unchanged and cannot equal "898600".
		String iccId = tm.getSimSerialNumber();
		String iccIdPre = "";
		if (!TextUtils.isEmpty(iccId)) {
			iccIdPre = iccId.substring(0, 6);
		} else {
			iccIdPre = iccId;
		}
		// An unknown network type returns false before any operator test.
		if(tm.getNetworkType() == TelephonyManager.NETWORK_TYPE_UNKNOWN){
			return false;
		}
		// China Mobile is recognised by operator code, operator name or ICCID prefix
		if("46000,46002,46007".contains(tm.getSimOperator()) && !TextUtils.isEmpty(tm.getSimOperator())){
			res = true;
		}else if("46000,46002,46007".contains(tm.getNetworkOperator()) && !TextUtils.isEmpty(tm.getNetworkOperator())){
			res = true;
		}else if("CMCC".equals(tm.getSimOperatorName()) && !TextUtils.isEmpty(tm.getSimOperatorName())){
			res = true;
		}else if("中国移动".equals(tm.getNetworkOperatorName()) && !TextUtils.isEmpty(tm.getNetworkOperatorName())){
			res = true;
		}else if("898600".equals(iccIdPre)){
			res = true;
		}
		
		return res;
	}

	public static boolean isAirplaneModeOn(Context ctx) {
		// Reads the airplane flag with a default of 0 when absent, so only a stored 1 counts as
		// on.
		return Settings.System.getInt(ctx.getContentResolver(),
				Settings.System.AIRPLANE_MODE_ON, 0) == 1;
	}

}

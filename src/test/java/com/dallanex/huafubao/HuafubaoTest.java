/*
 * Drives Huafubao payments under Robolectric with an activity that records onResult strings and
 * onError codes. Tests set up a CMCC-looking LTE SIM, may register a stub SMS service, pay and
 * wait for the send thread, then fire the captured SMS PendingIntents. They cover reporting
 * success once, failing after two failed or throwing sends, request error codes with a toast
 * fallback, and CMCC network detection.
 */
package com.dallanex.huafubao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ISms;
import com.dallanex.huafubao.util.SmsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HuafubaoTest {

	// an app's activity, as in the README
	public static class PayActivity extends Activity implements HuafubaoListener {
		final List<String> results = new ArrayList<>();
		final List<Integer> errors = new ArrayList<>();
		/**
		 * Return value of onError; false makes Huafubao fall back to showing the message as a
		 * toast.
		 */
		boolean handlesErrors = true;

		public boolean onError(int errorcode, String msg) {
			errors.add(errorcode);
			return handlesErrors;
		}

		public void onResult(String result) {
			results.add(result);
		}
	}

	private PayActivity activity;
	private ShadowTelephonyManager telephony;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(PayActivity.class).setup().get();
		telephony = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
		// LTE plus this SIM operator make isCmccNetwork true, which the payment tests rely on.
		telephony.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
		telephony.setSimOperator("46000");
	}

	/**
	 * Registers a stub ISms binder so SmsManager sends reach the shadow. Disabling handle caching
	 * makes TelephonyManager look the service up again.
	 */
	private static void giveSmsService() {
		ShadowServiceManager.addBinderService("isms", ISms.class, ReflectionHelpers.createNullProxy(ISms.class));
		TelephonyManager.disableServiceHandleCaching();
	}

	private void pay(String content) throws InterruptedException {
		Huafubao huafubao = new Huafubao(activity, activity);
		Map<String, String> map = new HashMap<>();
		map.put(Huafubao.CONTENT_STRING, content);
		huafubao.setRequest(activity, map);
		// sendThread may be null; when present, joining it makes sending finish before assertions
		// read the shadow.
		if (huafubao.sendThread != null) {
			huafubao.sendThread.join();
		}
	}

	private static TextSmsParams lastSms() {
		return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
	}

	private static void report(TextSmsParams sms, int code) throws Exception {
		sms.getSentIntent().send(code);
		sms.getDeliveryIntent().send(Activity.RESULT_OK);
		// Idling the main looper runs the receivers for both broadcasts before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void paymentSendsGoodsInfoAndReportsSuccessOnce() throws Exception {
		giveSmsService();
		pay("5985#goods info");
		TextSmsParams first = lastSms();
		// The digits before '#' end the destination number, and the text after it becomes the SMS
		// body.
		assertEquals("1065800810025985", first.getDestinationAddress());
		assertEquals("goods info", first.getText());

		report(first, Activity.RESULT_OK);
		assertEquals(List.of(Huafubao.SUCC), activity.results);
		// A second SMS follows the first success; reporting it OK adds no further result, so SUCC
		// appears once.
		assertNotSame(first, lastSms());
		report(lastSms(), Activity.RESULT_OK);
		assertEquals(List.of(Huafubao.SUCC), activity.results);
	}

	@Test
	public void twoFailedSendsReportFail() throws Exception {
		giveSmsService();
		pay("5985#goods info");
		report(lastSms(), SmsManager.RESULT_ERROR_GENERIC_FAILURE);
		// Two failed send reports produce exactly one "fail" result.
		report(lastSms(), SmsManager.RESULT_ERROR_GENERIC_FAILURE);
		assertEquals(List.of("fail"), activity.results);
	}

	@Test
	public void sendThatThrowsTwiceReportsFail() throws Exception {
		TelephonyManager.enableServiceHandleCaching(); // no SMS service
		pay("5985#goods info");
		// With no SMS service the send throws, and "fail" is already recorded when pay returns,
		// without any report call.
		assertEquals(List.of("fail"), activity.results);
	}

	@Test
	public void badRequestsReachOnErrorElseShowToast() throws Exception {
		telephony.setSimOperator("46001");
		pay("5985#goods info");
		telephony.setSimOperator("46000");
		Settings.System.putInt(activity.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
		pay("5985#goods info");
		Settings.System.putInt(activity.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
		pay("");
		pay("5985");
		pay("5985#");
		pay("1234#goods info");
		// Codes in call order: non-CMCC SIM 14, airplane mode 14, empty content 8, no '#' 13,
		// empty text after '#' 12, unknown prefix 9.
		assertEquals(List.of(14, 14, 8, 13, 12, 9), activity.errors);
		assertTrue(activity.results.isEmpty());

		activity.handlesErrors = false;
		pay("");
		// With onError returning false, the message for an empty request is shown as a toast.
		assertEquals(Huafubao.ERROR_NO_CONTENT_STR, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cmccNetworkIsKnownByOperatorNameOrIccid() {
		assertTrue(SmsHelper.isCmccNetwork(activity));
		// An unknown network type fails the check even with the CMCC SIM operator.
		telephony.setNetworkType(TelephonyManager.NETWORK_TYPE_UNKNOWN);
		assertFalse(SmsHelper.isCmccNetwork(activity));
		telephony.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
		telephony.setSimOperator("46001");
		assertFalse(SmsHelper.isCmccNetwork(activity));

		// Each true case below adds one signal while the others point away: network operator, SIM
		// operator name, network operator name, then SIM serial.
		telephony.setNetworkOperator("46007");
		assertTrue(SmsHelper.isCmccNetwork(activity));
		telephony.setNetworkOperator("46001");
		telephony.setSimOperatorName("CMCC");
		assertTrue(SmsHelper.isCmccNetwork(activity));
		telephony.setSimOperatorName("");
		telephony.setNetworkOperatorName("中国移动");
		assertTrue(SmsHelper.isCmccNetwork(activity));
		telephony.setNetworkOperatorName("");
		telephony.setSimSerialNumber("89860012345678901234");
		assertTrue(SmsHelper.isCmccNetwork(activity));
	}
}

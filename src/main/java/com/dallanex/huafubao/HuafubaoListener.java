/*
 * onError returns true to suppress the default Toast; onResult receives "succ" or "fail".
 */
package com.dallanex.huafubao;

public interface HuafubaoListener {
	public boolean onError(int errorcode, String msg);
	public void onResult(String result);
}

/*
 * Stand-in for iFlytek MSC's InitListener (com.iflytek.cloud, not served): told when an engine is ready (0) or failed.
 */
package com.iflytek.cloud;

public interface InitListener {
	void onInit(int code);
}

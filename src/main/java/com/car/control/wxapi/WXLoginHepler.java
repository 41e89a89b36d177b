package com.car.control.wxapi;

import android.content.Context;

import com.tencent.mm.opensdk.modelmsg.SendAuth;

/**
 * Signs in with WeChat: asks the WeChat app for the user's consent (SendAuth). Where WeChat is not
 * installed the user is told so and nobody is signed in.
 */
public class WXLoginHepler {
	public interface WXLoginListener {
		/** The session is saved (CloudAuth) and the user is signed in. */
		void onWXLoginSuccess();
	}

	private final Context context;
	private final WXLoginListener listener;

	public WXLoginHepler(Context context, WXLoginListener listener) {
		this.context = context;
		this.listener = listener;
	}

	public void loginWX() {
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = "carcontrol_login";
		WXManager.getInstance().send(context, req);
	}
}

package com.car.control.wxapi;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.car.control.CarControlApplication;
import com.car.control.R;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * The app's link to WeChat through the WeChat open SDK: sharing, pay and sign-in requests. Where WeChat is
 * not installed a request only tells the user so.
 */
public class WXManager {
	/** The app's id at the WeChat open platform (a placeholder: the product's own id is not known here). */
	static final String APP_ID = "wx0000000000000000";
	private static WXManager instance;
	private final IWXAPI api;

	private WXManager(Context context) {
		api = WXAPIFactory.createWXAPI(context, APP_ID, true);
		api.registerApp(APP_ID);
	}

	public static synchronized WXManager getInstance() {
		if (instance == null) {
			instance = new WXManager(CarControlApplication.getAppContext());
		}
		return instance;
	}

	/** Sends a request to WeChat; false, after telling the user, when WeChat is not installed. */
	boolean send(Context context, BaseReq req) {
		if (!api.isWXAppInstalled()) {
			Toast.makeText(context, R.string.wx_not_installed, Toast.LENGTH_SHORT).show();
			return false;
		}
		return api.sendReq(req);
	}

	public void sendPayReq(PayReq req) {
		send(CarControlApplication.getAppContext(), req);
	}

	/** Shares a web page to a friend, or to the moments when timeline; the thumb is recycled after when asked. */
	public void shareWebPage(boolean timeline, String url, String title, String desc, Bitmap thumb, boolean recycleThumb) {
		WXWebpageObject page = new WXWebpageObject();
		page.webpageUrl = url;
		WXMediaMessage msg = new WXMediaMessage(page);
		msg.title = title;
		msg.description = desc;
		if (thumb != null) {
			msg.setThumbImage(Bitmap.createScaledBitmap(thumb, 120, 120, true));
			if (recycleThumb) {
				thumb.recycle();
			}
		}
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = "webpage" + System.currentTimeMillis();
		req.message = msg;
		req.scene = timeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		send(CarControlApplication.getAppContext(), req);
	}
}

/*
 * Connects the game's WeChat sign-in, payment and head download to the WeChat SDK and WeChat's web
 * API. init must run first: it keeps the engine activity and the IWXAPI that signIn, pay and
 * isWXAppInstalled use, and it registers receiver, which routes WXEntryActivity's broadcasts to
 * onAuthResp or messageReceive. Network and file work runs on a new thread through fetchUser, get
 * and download. Each result is then posted once to PlatformSDK with runOnGLThread, tagged with a
 * platform number where the callback takes one.
 */
package com.minofen.wechat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.minofen.constants.AccountPlatformType;
import com.minofen.constants.PayPlatformType;
import com.minofen.wwmj.PlatformSDK;
import com.minofen.wwmj.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * WeChat for PlatformSDK: sign-in, pay and the head download. HTTP and file work run on their own
 * thread; every result goes to the game on the engine thread.
 */
public class WechatDelegate {
	/** WeChat's web API. */
	public static String apiBase = "https://api.weixin.qq.com";
	private static final String APP_SECRET = "YOUR_WECHAT_APP_SECRET";

	/**
	 * Null until init runs; worker threads and the receiver use it to reach the engine thread.
	 */
	private static Cocos2dxActivity activity;
	private static IWXAPI api;

	/** WXEntryActivity's broadcasts: a sign-in answer (wechat_auth), or any other (wechat_other). */
	public static final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.hasCategory("wechat_auth")) {
				onAuthResp(new SendAuth.Resp(intent.getExtras()));
			} else {
				activity.runOnGLThread(PlatformSDK::messageReceive);
			}
		}
	};

	public static void init(Activity context) {
		activity = (Cocos2dxActivity) context;
		api = WXAPIFactory.createWXAPI(context, WXEntryActivity.APP_ID, false);
		api.registerApp(WXEntryActivity.APP_ID);
		// An intent matches only if it has this action and every category it carries is listed
		// here.
		IntentFilter filter = new IntentFilter("com.minofen.wwmj.Intent.WECHAT_AUTH");
		filter.addCategory("wechat_auth");
		filter.addCategory("wechat_other");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// On API 33 and up, RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out.
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
	}

	public static boolean isWXAppInstalled() {
		return api.isWXAppInstalled();
	}

	public static void signIn() {
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		api.sendReq(req);
	}

	/** A refused or failed sign-in reports empty user fields. */
	private static void onAuthResp(final SendAuth.Resp resp) {
		new Thread(() -> {
			JSONObject user = new JSONObject();
			try {
				// Only errCode 0 carries a code to exchange; any other answer goes straight to the
				// report with an empty user.
				if (resp.errCode == 0) {
					user = fetchUser(resp.code);
				}
			} catch (Exception e) {
			}
			final JSONObject u = user;
			// The first argument is always the platform number 1, not a result code. The game can
			// therefore tell a failure only by the empty openid and other fields, with sex as 0.
			activity.runOnGLThread(() -> PlatformSDK.onSignInResult(AccountPlatformType.WECHAT.value(),
					u.optString("openid"), u.optString("nickname"), u.optString("headimgurl"),
					u.optInt("sex"), u.optString("access_token")));
		}).start();
	}

	/** Code to token, token to user, at WeChat's web API; the user comes with its access_token. */
	private static JSONObject fetchUser(String code) throws Exception {
		JSONObject token = new JSONObject(get(apiBase + "/sns/oauth2/access_token?appid=" + WXEntryActivity.APP_ID
				+ "&secret=" + APP_SECRET + "&code=" + code + "&grant_type=authorization_code"));
		JSONObject user = new JSONObject(get(apiBase + "/sns/userinfo?access_token="
				+ token.getString("access_token") + "&openid=" + token.getString("openid")));
		// userinfo reports failure as errcode and errmsg inside a normal reply, so the failure is
		// raised here.
		if (user.has("errcode")) {
			throw new IOException(user.optString("errmsg"));
		}
		return user.put("access_token", token.getString("access_token"));
	}

	/** The order at orderUrl goes to WeChat as a PayReq; "0" when WeChat took it, else "-1". */
	public static void pay(final String orderUrl) {
		new Thread(() -> {
			boolean taken = false;
			try {
				// The order fetched from orderUrl must hold all seven fields; any missing one
				// throws and reports "-1".
				JSONObject order = new JSONObject(get(orderUrl));
				PayReq req = new PayReq();
				req.appId = order.getString("appid");
				req.partnerId = order.getString("partnerid");
				req.prepayId = order.getString("prepayid");
				req.packageValue = order.getString("package");
				req.nonceStr = order.getString("noncestr");
				req.timeStamp = order.getString("timestamp");
				req.sign = order.getString("sign");
				// sendReq's return becomes the result, so "0" means WeChat accepted the request,
				// not that payment finished.
				taken = api.sendReq(req);
			} catch (Exception e) {
			}
			final String result = taken ? "0" : "-1";
			// 1 is PayPlatformType.WECHAT's number.
			activity.runOnGLThread(() -> PlatformSDK.onPayResult(PayPlatformType.WECHAT.value(), result));
		}).start();
	}

	/** Saves the head as savePath/userId.png; a failed download leaves no file and reports "". */
	public static void downloadWechatHead(final String userId, final String headUrl, final String savePath) {
		new Thread(() -> {
			String path = "";
			try {
				byte[] image = download(headUrl);
				// For example, userId u1 and savePath /data/files give /data/files/u1.png.
				File file = new File(savePath, userId + ".png");
				try (FileOutputStream out = new FileOutputStream(file)) {
					out.write(image);
				}
				// Set only after the write succeeds. Because the file is opened only after the
				// fetch, a failed download reports "" and leaves no file.
				path = file.getPath();
			} catch (IOException e) {
			}
			final String result = path;
			activity.runOnGLThread(() -> PlatformSDK.onDownloadImgResult(userId, result));
		}).start();
	}

	private static String get(String url) throws IOException {
		return new String(download(url), "UTF-8");
	}

	private static byte[] download(String url) throws IOException {
		// For HTTP URLs an error status makes openStream throw, so a missing file comes out as
		// IOException rather than an empty body.
		try (InputStream in = new URL(url).openStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		}
	}
}

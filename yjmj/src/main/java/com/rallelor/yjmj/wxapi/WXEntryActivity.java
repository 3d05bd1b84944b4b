/*
 * Short-lived activity that acts as WeChat's callback target and as the launcher for share
 * requests that PlatformSDK builds. onCreate creates the IWXAPI and passes it the incoming intent,
 * so any WeChat response reaches onResp. If the intent carries a share marker extra, it then
 * builds and sends a webpage or image message, and it finishes without showing any UI. Responses
 * are relayed as an in-package broadcast with action com.rallelor.yjmj.Intent.WECHAT_AUTH.
 * Authorization results carry the SendAuth fields under category wechat_auth, and all other
 * response types send an empty bundle under wechat_other.
 */
package com.rallelor.yjmj.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	private IWXAPI api;
	public static final String APP_ID = "YOUR_WECHAT_APP_ID";
	/**
	 * Holds the live instance; onDestroy clears it only if it still points at the instance being
	 * destroyed, so a newer instance is not wiped.
	 */
	private static WXEntryActivity sContext = null;
	/**
	 * ShareType values sent by PlatformSDK: 0 for a chat session, 1 for Moments.
	 */
	private static final int SESSION = 0;
	private static final int MOMENTS = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sContext = this;
		
		api = WXAPIFactory.createWXAPI(this, APP_ID, false);
		Intent intent = getIntent();
		// Passes any WeChat callback carried by the launching intent to onReq/onResp before the
		// share extras are examined.
		api.handleIntent(intent, this);
		if (intent.hasExtra("ReqWxShareUrl")) {
			String ShareUrl = intent.getStringExtra("ShareUrl");
			String ShareTitle = intent.getStringExtra("ShareTitle");
			String ShareContent = intent.getStringExtra("ShareContent");
			String ShareIconPath = intent.getStringExtra("ShareIconPath");
			// A missing ShareType defaults to SESSION.
			int nType = intent.getIntExtra("ShareType", SESSION);
			reqShareUrl(ShareUrl, ShareTitle, ShareContent, ShareIconPath, nType);
		} else if (intent.hasExtra("ShareScreen")) {
			String Path = intent.getStringExtra("ScreenPath");
			int nType = intent.getIntExtra("ShareType", SESSION);
			ShareScreen(Path, nType);
		}
		// The activity closes as soon as the request or callback has been handled.
		finish();
	};

	@Override
	protected void onDestroy() {
		if (sContext == this) sContext = null;
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.d("yjmj", "on new intent");
		super.onNewIntent(intent);
        // setIntent makes getIntent return this newer intent; only the WeChat callback is handled
        // here, and share extras are not read.
        setIntent(intent);
        api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		switch (resp.getType()) {
		// An auth response is cast to SendAuth.Resp; every other type goes to otherResp.
		case ConstantsAPI.COMMAND_SENDAUTH:
			SendAuth.Resp authResp = (SendAuth.Resp) resp;
			onAuthResp(authResp);
			break;
		default:
			otherResp();
			break;
		}
	}

	private void onAuthResp(SendAuth.Resp resp) {
		Intent i = new Intent();
		i.setAction("com.rallelor.yjmj.Intent.WECHAT_AUTH");
		i.addCategory("wechat_auth");
		// setPackage limits delivery to receivers in this app.
		i.setPackage(getPackageName());
		
		Bundle data = new Bundle();
		// toBundle copies the response's fields into the bundle that receivers read.
		resp.toBundle(data);

		i.putExtras(data);
		this.sendBroadcast(i);
		finish();
	}

	private void otherResp() {
		Intent i = new Intent();
		i.setAction("com.rallelor.yjmj.Intent.WECHAT_AUTH");
		i.addCategory("wechat_other");
		i.setPackage(getPackageName());
		Bundle data = new Bundle();
		i.putExtras(data);
		this.sendBroadcast(i);
		finish();
	}
	
	private void reqShareUrl(String ShareUrl, String ShareTitle, String ShareContent, String ShareIconPath, int nType) {
		WXWebpageObject webpageObj = new WXWebpageObject();
		webpageObj.webpageUrl = ShareUrl;

		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = webpageObj;
		msg.title = ShareTitle;
		msg.description = ShareContent;
		
		Bitmap image;
		AssetManager am = this.getResources().getAssets(); 
		try{ 
			// ShareIconPath is an asset path, not a file path; if it cannot be opened, the method
			// returns and nothing is sent.
			InputStream is = am.open(ShareIconPath); 
			image = BitmapFactory.decodeStream(is); 
			is.close(); 
		}catch (IOException e) { 
			return; 
		}
		msg.setThumbImage(image); 
		
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		// An nType other than 0 or 1 leaves scene at the value the Req was created with.
		if (nType == MOMENTS) {
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
		} else if (nType == SESSION) {
			req.scene = SendMessageToWX.Req.WXSceneSession;
		}
		api.sendReq(req);
	}
	
	private void ShareScreen(String path, int nType) {
		File file = new File(path);
		// If the file is missing, nothing is shared.
		if (file.exists()) {
			Bitmap bmp = BitmapFactory.decodeFile(path);

			ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();
			// Re-encoding as JPEG at quality 30 shrinks the image data before it is wrapped in
			// WXImageObject.
			bmp.compress(Bitmap.CompressFormat.JPEG, 30, byteOutStream);    
			ByteArrayInputStream compressInputStream = new ByteArrayInputStream(byteOutStream.toByteArray());    
			Bitmap compressBmp = BitmapFactory.decodeStream(compressInputStream, null, null);
			WXImageObject imgObj = new WXImageObject(compressBmp);

			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = imgObj;

			// The 128x72 thumbnail is made before bmp.recycle(), which frees the original bitmap's
			// pixels.
			Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 128, 72, true);
			bmp.recycle();
			msg.setThumbImage(thumbBmp);
			
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("img");
			req.message = msg;
			if (nType == MOMENTS) {
				req.scene = SendMessageToWX.Req.WXSceneTimeline;
			} else if (nType == SESSION) {
				req.scene = SendMessageToWX.Req.WXSceneSession;
			}
			api.sendReq(req);
		}
	}
	
	private String buildTransaction(final String type) {
		// Appends the current milliseconds to the type; for example, "img" at 12345 ms gives
		// "img12345", and a null type yields only the number.
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}
}

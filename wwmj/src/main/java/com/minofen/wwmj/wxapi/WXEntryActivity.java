/*
 * Receives WeChat SDK callbacks and sends webpage shares requested by intent. onCreate passes the
 * launching intent to the SDK. If the intent carries the share marker, it builds a link message
 * with an asset icon and sends it, then finishes. SDK replies reach onResp: an auth reply becomes
 * a broadcast limited to this app that carries the reply bundle, and any other reply becomes an
 * empty broadcast under a different category. onNewIntent reuses the IWXAPI created in onCreate.
 */
package com.minofen.wwmj.wxapi;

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
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.io.InputStream;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";
    
    private IWXAPI api;
    /**
     * Set in onCreate and cleared only by the same instance in onDestroy, so destroying an older
     * instance never clears a newer one's reference.
     */
    private static WXEntryActivity sContext = null;
	/**
	 * ShareType values: SESSION is also the default when the extra is missing, and any other
	 * number leaves the scene unset.
	 */
	private static final int SESSION = 0;
	private static final int MOMENTS = 1;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
        api = WXAPIFactory.createWXAPI(this, APP_ID, false);
        Intent intent = getIntent();
        // The SDK dispatches any WeChat request or reply in this intent to onReq or onResp before
        // the share marker is checked.
        api.handleIntent(intent, this);
        if(intent.hasExtra("ReqWxShareUrl")){
	        	String ShareUrl = intent.getStringExtra("ShareUrl");
			String ShareTitle = intent.getStringExtra("ShareTitle");
			String ShareContent = intent.getStringExtra("ShareContent");
			String ShareIconPath = intent.getStringExtra("ShareIconPath");
			int nType = intent.getIntExtra("ShareType", SESSION);
			reqShareUrl(ShareUrl, ShareTitle, ShareContent, ShareIconPath, nType);
        }
        // Always reached, so the activity closes straight after dispatching or sending.
        finish();
    }

	@Override
	protected void onDestroy() {
		if (sContext == this) sContext = null;
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.d("wwmj","on new intent");
		super.onNewIntent(intent);
		// Stores the new intent so later getIntent calls return it instead of the launch intent.
		setIntent(intent);
		api.handleIntent(intent, this);
	}
	
    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        switch (resp.getType()) {
        case ConstantsAPI.COMMAND_SENDAUTH: {
            SendAuth.Resp authResp = (SendAuth.Resp)resp;
            onAuthResp(authResp);
            break;
        }
        default:
        		otherResp();
        		break;
        }
    }

    private void onAuthResp(SendAuth.Resp resp) {
        Intent intent = new Intent();
        intent.setAction("com.minofen.wwmj.Intent.WECHAT_AUTH");
        intent.addCategory("wechat_auth");
        // Limits delivery to this app's receivers; otherResp's broadcast has no package set.
        intent.setPackage(getPackageName());
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        intent.putExtras(bundle);
        sendBroadcast(intent);
        finish();
    }
    
    
    /**
     * Every non-auth reply, share results included, ends here; the receiver gets only the action
     * and category, with no reply fields.
     */
    private void otherResp() {
        Intent intent = new Intent();
        intent.setAction("com.minofen.wwmj.Intent.WECHAT_AUTH");
        intent.addCategory("wechat_other");
        Bundle bundle = new Bundle();
        intent.putExtras(bundle);
        sendBroadcast(intent);
        finish();
    }
    
	private void reqShareUrl(String ShareUrl, String ShareTitle, String ShareContent,
			String ShareIconPath, int nType) {	
		WXWebpageObject webpageObj = new WXWebpageObject();
		webpageObj.webpageUrl = ShareUrl;

		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = webpageObj;
		msg.title = ShareTitle;
		msg.description = ShareContent;

		AssetManager assets = getResources().getAssets();
		Bitmap image;
		try {
			// The icon path is relative to the APK assets; an IOException returns early and
			// nothing is shared.
			InputStream is = assets.open(ShareIconPath);
			image = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			return;
		}
		msg.setThumbImage(image);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		// For example, ShareType 1 targets Moments and 0 a single chat; other numbers keep the Req
		// constructor's scene.
		if (nType == MOMENTS) {
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
		} else if (nType == SESSION) {
			req.scene = SendMessageToWX.Req.WXSceneSession;
		}
		api.sendReq(req);
	}
	
	private String buildTransaction(final String type) {
		// Builds the id from the type followed by the millisecond clock, so "webpage" at 1234
		// gives "webpage1234".
		return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}
}

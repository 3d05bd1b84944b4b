/*
 * Receives WeChat SDK callbacks and performs share requests sent to it by intent. onCreate passes
 * the launching intent to the SDK. If the intent carries share extras, it sends either a webpage
 * share or a screenshot share, then finishes at once. SDK replies arrive in onResp: an auth reply
 * becomes a broadcast limited to this app that carries the reply bundle, and any other reply
 * becomes a broadcast with an empty bundle under a different category. onNewIntent reuses the
 * IWXAPI created in onCreate, so it depends on onCreate having run first.
 */
package com.caltarel.thmj.wxapi;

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

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";
    
    private IWXAPI api;
    /**
     * Set in onCreate and cleared in onDestroy only while it still points to that same instance,
     * so an older instance being destroyed never clears a newer one's reference.
     */
    private static WXEntryActivity sContext = null;
	/**
	 * Values callers pass as the ShareType extra. SESSION is also the default when the extra is
	 * missing; any other value leaves the request's scene unset.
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
        // the share extras are examined.
        api.handleIntent(intent, this);
        // Only the presence of this extra is tested, never its value. When both markers are
        // present, the webpage share wins and the screenshot is ignored.
        if(intent.hasExtra("ReqWxShareUrl")){
	        	String ShareUrl = intent.getStringExtra("ShareUrl");
			String ShareTitle = intent.getStringExtra("ShareTitle");
			String ShareContent = intent.getStringExtra("ShareContent");
			String ShareIconPath = intent.getStringExtra("ShareIconPath");
			int nType = intent.getIntExtra("ShareType", SESSION);
			reqShareUrl(ShareUrl, ShareTitle, ShareContent, ShareIconPath, nType);
        }else if(intent.hasExtra("ShareScreen")){
	        	String Path = intent.getStringExtra("ScreenPath");
			int nType = intent.getIntExtra("ShareType", SESSION);
			ShareScreen(Path, nType);
        }
        // Runs on every path, so the activity never stays visible; any share request has already
        // been passed to sendReq by this point.
        finish();
    }

	@Override
	protected void onDestroy() {
		if (sContext == this) sContext = null;
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.d("thmj","on new intent");
		super.onNewIntent(intent);
		// Stores the new intent so later getIntent calls return it rather than the original launch
		// intent.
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
        intent.setAction("com.caltarel.thmj.Intent.WECHAT_AUTH");
        intent.addCategory("wechat_auth");
        // Limits delivery to receivers in this app's own package; the broadcast in otherResp sets
        // no package.
        intent.setPackage(getPackageName());
        Bundle bundle = new Bundle();
        // Copies the auth reply's fields into the bundle so the receiver can rebuild the response
        // from the extras.
        resp.toBundle(bundle);
        intent.putExtras(bundle);
        sendBroadcast(intent);
        finish();
    }
    
    /**
     * Every reply type other than auth ends here, including share results, and the broadcast
     * carries no reply data at all.
     */
    private void otherResp() {
        Intent intent = new Intent();
        intent.setAction("com.caltarel.thmj.Intent.WECHAT_AUTH");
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

		// ShareIconPath is resolved inside the APK assets, not on the file system. An IOException
		// on open or read abandons the share silently, with no request sent.
		AssetManager assets = getResources().getAssets();
		Bitmap image;
		try {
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
		// For example, ShareType 1 posts to Moments and 0 to a single chat; any other number
		// leaves the scene at whatever the Req constructor set.
		if (nType == MOMENTS) {
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
		} else if (nType == SESSION) {
			req.scene = SendMessageToWX.Req.WXSceneSession;
		}
		api.sendReq(req);
	}
	
	/**
	 * path is a file-system path, unlike the asset path used by reqShareUrl; if the file does not
	 * exist, nothing is sent.
	 */
	private void ShareScreen(String path, int nType) {
		File file = new File(path);  
	    if (file.exists())  
	    {  
	        Bitmap bmp  = BitmapFactory.decodeFile(path);  
	          
	        // 重新以低质量JPEG编码，减小图片体积
	        ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();  
	        // Re-encodes the image as JPEG at quality 30 of 100, then decodes those bytes again so
	        // the shared image is the smaller, recompressed version.
	        bmp.compress(Bitmap.CompressFormat.JPEG, 30, byteOutStream);
	        ByteArrayInputStream compressInputStream = new ByteArrayInputStream(byteOutStream.toByteArray());  
	        Bitmap compressBmp = BitmapFactory.decodeStream(compressInputStream, null, null); 
	          
	        WXImageObject imgObj = new WXImageObject(compressBmp);  
	  
	        WXMediaMessage msg = new WXMediaMessage();  
	        msg.mediaObject = imgObj;  
	  
	        // The 128x72 thumbnail is scaled from the original bitmap, so it must be made before
	        // recycle frees that bitmap's pixels.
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
		// Appends the current millisecond clock to the type, so "img" at clock 1234 gives
		// "img1234"; a null type yields just the digits.
		return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}
}

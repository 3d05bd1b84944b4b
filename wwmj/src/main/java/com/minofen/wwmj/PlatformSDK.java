/*
 * Static bridge between the Cocos2d-x game and platform services. WeChat sign-in, payment and
 * avatar download are forwarded to WechatDelegate, and WeChat sharing launches WXEntryActivity
 * with intent extras. The class also reads the device id, the device model string and the
 * clipboard text from Android. init must run first with the Cocos2dxActivity, because getUUID and
 * getClipboardText use the activity and clipboard manager it stores. Only the WeChat platform
 * value triggers any action; every other value does nothing or returns false.
 */
package com.minofen.wwmj;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.minofen.constants.AccountPlatformType;
import com.minofen.constants.PayPlatformType;
import com.minofen.wechat.WechatDelegate;
import com.minofen.wwmj.wxapi.WXEntryActivity;

import org.cocos2dx.lib.Cocos2dxActivity;

import java.util.UUID;

public class PlatformSDK {
	
	/**
	 * The device id is cached under this key in this private preferences file once it has been
	 * computed, so later calls return the same value.
	 */
	private static final String PREFS_FILE = "wwmj_device_id.xml";
	private static final String PREFS_DEVICE_ID = "device_id";
	
	private static Cocos2dxActivity cocosActivity;
    private static Handler handler = new Handler(Looper.getMainLooper());
    private static ClipboardManager mClipboard;
	
	public static void init(Activity context) {
		WechatDelegate.init(context);
		mClipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE); 
		// The cast requires the activity passed to init to be a Cocos2dxActivity.
		cocosActivity = (Cocos2dxActivity)context;
	}
	
	public static void setChannelInfo(final String app_key, final String channel) {
		
	}
	
	public static void close(){
		
	}
	
	public static void showFeedback(){
	}
	
	public static void signIn(int accountPlat) {
		
		if (accountPlat == AccountPlatformType.WECHAT.value()) {
			WechatDelegate.signIn();
		}
	}
	
	public static void signOut(int accountPlat){
		// Signing out makes no WeChat call; the result is reported straight back to native code.
		if (accountPlat == AccountPlatformType.WECHAT.value()) onSignOutResult();
	}
	
	public static void pay(int payPlat, String orderUrl) {
		if (payPlat == PayPlatformType.WECHAT.value()) {
			WechatDelegate.pay(orderUrl);
		} else if (payPlat == PayPlatformType.ALIPAY.value()) {
			
		}
	}
	
	public static boolean hasAccountPlatform(int accountPlat) {
		if (accountPlat == AccountPlatformType.WECHAT.value()) {
			return WechatDelegate.isWXAppInstalled();
		} else {
			return false;
		}
	}
	
	/**
	 * 支付平台是否可用
	 */
	public static boolean hasPayPlatform(int payPlat) {
		if (payPlat == PayPlatformType.WECHAT.value()) {
			return WechatDelegate.isWXAppInstalled();
		} else {
			return false;
		}
	}
	
	/**
	 * 获取设备UUID
	 */
	public static String getUUID() {
		// The stored id is returned if present. Otherwise one is derived in order: telephony
		// device id, then ANDROID_ID, then a random UUID, and the result is written back.
		final SharedPreferences prefs = cocosActivity.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		String id = prefs.getString(PREFS_DEVICE_ID, null );

        if (id == null) {

            // Use the telephony device id, falling back on the Android ID unless it's the known broken value
            TelephonyManager teleMgr = (TelephonyManager) cocosActivity.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
            id = teleMgr.getDeviceId();
            if (id == null) {
                try {
                    final String androidId = Settings.Secure.getString(cocosActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
                    // This one Android ID value is skipped as shared across devices. In that case
                    // a random UUID is stored and returned.
                    if (!"9774d56d682e549c".equals(androidId)) {
                        id = androidId;
                    } else {
                        id = UUID.randomUUID().toString();
                    }
                } catch (Exception e) {
                    // Any exception while reading ANDROID_ID yields the literal "unknown", which
                    // is stored and returned on every later call.
                    id = "unknown";
                }
            }

            // Write the value out to the prefs file
            prefs.edit().putString(PREFS_DEVICE_ID, id).commit();
        }
        return id;
	}
	
	/**
	 * 获取设备类型
	 * @return 手机厂商:机型:API版本
	 */
	public static String getDeviceType() {

		// Joins maker, model and SDK level with colons; for example, maker X, model Y on SDK 19
		// gives "X:Y:19".
		return Build.MANUFACTURER + ":" + Build.MODEL + ":" + Build.VERSION.SDK;
	}

    public static String getClipboardText(){  

        String resultString = "";
        // Reads only plain-text clips and only their first item; with no clip or a non-text clip,
        // the result is the empty string.
        if (mClipboard.hasPrimaryClip()&&mClipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) 
        {  
        	ClipData.Item item = mClipboard.getPrimaryClip().getItemAt(0);  
            resultString = item.coerceToText(cocosActivity).toString(); 
        }  
        return resultString;  
    }
	
	/**
	 * 下载微信用户头像
	 * @param userId 用户id
	 * @param headUrl 头像连接
	 * @param savePath 保存目录
	 */
	public static void downloadWechatHead(String userId, String headUrl, String savePath) {
		WechatDelegate.downloadWechatHead(userId, headUrl, savePath);
	}
	
	public static void shareToWechat(String shareUrl, String shareTitle, String shareContent, String shareIconPath, int shareType) {
		
		// These extras match the keys that WXEntryActivity.onCreate reads. The "ReqWxShareUrl"
		// marker selects the webpage path, and shareType 0 sends to a chat while 1 sends to
		// Moments.
		Intent intent = new Intent(Cocos2dxActivity.getContext(),WXEntryActivity.class);
		intent.putExtra("ReqWxShareUrl", "ReqWxShareUrl");
        intent.putExtra("ShareUrl", shareUrl);
		intent.putExtra("ShareTitle", shareTitle);
		intent.putExtra("ShareContent", shareContent);
		intent.putExtra("ShareIconPath", shareIconPath);
		intent.putExtra("ShareType", shareType);
		Cocos2dxActivity.getContext().startActivity(intent);		
	}
	
	/**
	 * Implemented in native code. Java calls these to report results back to the game, as signOut
	 * does with onSignOutResult.
	 */
	public static native void onSignInResult(final int accountPlat, final String userId, final String nickname,
			final String headUrl, final int gender, final String accessToken);
	public static native void onSignOutResult();
	public static native void messageReceive();
	public static native void onPayResult(final int payPlat, final String result);
	public static native void onDownloadImgResult(final String userId, final String path);
}

/*
 * Static bridge between the Cocos2d-x game and Android. It forwards sign-in, payment, availability
 * checks and head-image downloads to WechatDelegate, starts WXEntryActivity with extras to share
 * content, and reads device facts: a persisted device ID, clipboard text and battery level. init
 * stores the activity and clipboard manager in static fields and registers the battery receiver,
 * so it must run before getUUID, getClipboardText or getBatteryLevel can give useful results.
 * Results go back to the game through the native callbacks declared here. Platform ints are
 * compared with AccountPlatformType and PayPlatformType values, and unmatched values do nothing.
 */
package com.rallelor.yjmj;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.rallelor.constants.AccountPlatformType;
import com.rallelor.constants.PayPlatformType;
import com.rallelor.wechat.WechatDelegate;
import com.rallelor.yjmj.wxapi.WXEntryActivity;

import org.cocos2dx.lib.Cocos2dxActivity;
import java.util.UUID;

public class PlatformSDK{
	private static final String PREFS_DEVICE_ID = "device_id";
	private static final String PREFS_FILE = "yjmj_device_id.xml";
	private static Handler handler = new Handler(Looper.getMainLooper());
	private static Cocos2dxActivity cocosActivity; 
	private static ClipboardManager  mClipboard;
	/**
	 * Last battery "level" extra seen by mBatInfoReceiver; it stays 0 until the first battery
	 * broadcast arrives.
	 */
	private static int battery_level = 0;

	public static void init(Activity activity){
		WechatDelegate.init(activity);
		mClipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		// The cast throws ClassCastException unless the activity is a Cocos2dxActivity; the stored
		// instance is used later by getUUID and getClipboardText.
		cocosActivity = (Cocos2dxActivity) activity;
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current level
		// right away and keeps battery_level updated while the receiver stays registered.
		cocosActivity.registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}

	public static void setChannelInfo(String app_key, String channel){
	
	}
	
	public static void close(){
	
	}
	
	public static void showFeedback(){
	
	}
	
	public static void signIn(final int accountPlat){//登录
		if( accountPlat == AccountPlatformType.WECHAT.value() ){
			WechatDelegate.signIn();
		}
	}
	
	public static void signOut(final int accountPlat){
		// No delegate call is made: the native sign-out callback fires at once, and only for the
		// WeChat platform.
		if( accountPlat == AccountPlatformType.WECHAT.value() ) onSignOutResult();
	}
	
	public static void pay(final int payPlat, final String orderUrl){//调用支付
   
		if( payPlat == PayPlatformType.WECHAT.value() ){
			// 调用微信支付的函数
			WechatDelegate.pay(orderUrl);
		}else if( payPlat == PayPlatformType.ALIPAY.value() ){
			// 暂时先不考虑支付宝支付的情况
		}
	}
	
	/**
	 * Like hasPayPlatform, this reduces to whether the WeChat app is installed; any other platform
	 * value returns false.
	 */
	public static boolean hasAccountPlatform(final int accountPlat){
		boolean hasAccount = false;
		if( accountPlat == AccountPlatformType.WECHAT.value() ){
			hasAccount = WechatDelegate.isWXAppInstalled();
		}
		return hasAccount;
	}
	
	public static boolean hasPayPlatform(final int payPlat){//判断设备是否可用,是否安装微信
		boolean hasPay = false;
		if( payPlat == PayPlatformType.WECHAT.value() ){
			hasPay = WechatDelegate.isWXAppInstalled();
		}
		return hasPay;
	}

	/**
	 * Resolves the device ID and caches it in a private preferences file, so a stored value is
	 * returned without querying the system. The fallback order is the telephony device ID, then
	 * the Android ID, then a random UUID for the one skipped Android ID value.
	 */
	public static String getUUID(){
		SharedPreferences prefs = cocosActivity.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		String id = prefs.getString(PREFS_DEVICE_ID, null);

		if (id == null) {
                        TelephonyManager teleMgr = (TelephonyManager) cocosActivity.getBaseContext()
                                        .getSystemService(Context.TELEPHONY_SERVICE);

                        // A null result here falls through to the Android ID lookup.
                        id = teleMgr.getDeviceId();

                        if (id == null) {
                                try {
					String androidId = Settings.Secure.getString(cocosActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
                                        // This one Android ID value is skipped and a random
                                        // UUID is used as the device ID instead, so that value is
                                        // never stored as an ID.
                                        if(!"9774d56d682e549c".equals(androidId)) {
                                                id = androidId;
                                        } else {
                                                id = UUID.randomUUID().toString();
                                        }
                                } catch (Exception e) {
                                        // Only an exception from reading the Android ID gives
                                        // "unknown".
                                        id = "unknown";
                                }
                        }

                        // Whichever source produced the ID, including "unknown", is written back
                        // for later calls; commit writes synchronously before returning.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString(PREFS_DEVICE_ID, id);
                        editor.commit();
                }

                return id;
	}

	public static String getDeviceType(){
		// Joins manufacturer, model and SDK level with colons; for example, a device reporting SDK
		// 23 yields "<manufacturer>:<model>:23".
		return android.os.Build.MANUFACTURER + ":" + android.os.Build.MODEL + ":" + android.os.Build.VERSION.SDK;
	}
	
	public static String getClipboardText(){//粘贴
		String resultString = "";
		// Returns "" when there is no primary clip or it is not plain text; otherwise only the
		// first item is read, and coerceToText turns it into a string.
		if (mClipboard.hasPrimaryClip()) {
		         if (mClipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
		              ClipData.Item item = mClipboard.getPrimaryClip().getItemAt(0);
		              resultString = item.coerceToText(cocosActivity).toString();
		         }
		}
		return resultString;
	}
	
	/**
	 * Native entry points implemented on the game side; calling them hands results back to the
	 * engine.
	 */
	public static native void messageReceive();
	public static native void onSignInResult(int accountPlat, String userName, String loginId, String headUrl, int sex, String token);
	public static native void onSignOutResult();
	public static native void onPayResult(int payPlat,String payId); 
	
	public static void downloadWechatHead(String openid, String headimgurl, String save_path){ // 下载微信头像
		WechatDelegate.downloadWechatHead(openid, headimgurl, save_path);
	}
	
	public static native void onDownloadImgResult(String userId, String path);
	
	/**
	 * The ReqWxShareUrl extra is only a marker, because WXEntryActivity checks that it exists and
	 * then reads the share fields; nType 1 targets Moments and 0 targets a chat session.
	 */
	public static void shareToWechat(String ShareUrl, String ShareTitle, String ShareContent, String ShareIconPath, int nType) {//nType=1分享到朋友圈
		Intent i = new Intent(Cocos2dxActivity.getContext(), WXEntryActivity.class);
		i.putExtra("ReqWxShareUrl", "ReqWxShareUrl");

		i.putExtra("ShareUrl", ShareUrl);
		i.putExtra("ShareTitle", ShareTitle);
		i.putExtra("ShareContent", ShareContent);
		i.putExtra("ShareIconPath", ShareIconPath);
		i.putExtra("ShareType", nType);
		Cocos2dxActivity.getContext().startActivity(i);
	}
	
	public static void shareScreenToWechat(String path, int nType) {
		Intent i = new Intent(Cocos2dxActivity.getContext(), WXEntryActivity.class);
		// This marker extra selects the screenshot branch in WXEntryActivity.onCreate, and
		// ScreenPath must name an existing image file.
		i.putExtra("ShareScreen", "ShareScreen");

		i.putExtra("ScreenPath", path);
		i.putExtra("ShareType", nType);
		Cocos2dxActivity.getContext().startActivity(i);
	}

	// 获取手机电量
	public static BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver(){
	    @Override 
	    public void onReceive(Context context, Intent intent) {  
	        String action = intent.getAction();  
	        if (Intent.ACTION_BATTERY_CHANGED.equals(action)){ 
	            // Level falls back to 0 if the extra is missing; it is the raw level and is not
	            // divided by the battery scale extra.
	            battery_level= intent.getIntExtra("level", 0);
	        }   
	    }      
	};  
	public static int getBatteryLevel(){
	return battery_level;
	}
}

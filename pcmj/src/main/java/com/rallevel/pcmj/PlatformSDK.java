/*
 * Bridges a Cocos2d-x game's native side to Android and WeChat services through static methods.
 * init stores the Cocos2dxActivity and the clipboard manager and registers a battery receiver;
 * later calls read that shared static state. Sign-in, payment and avatar downloads are handed to
 * WechatDelegate. Sharing starts WXEntryActivity with intent extras that it parses. The native
 * methods at the end are implemented in the game's native library. init must run first, because
 * getUUID, getClipboardText and getBatteryLevel depend on fields it sets.
 */
package com.rallevel.pcmj;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.rallevel.constants.AccountPlatformType;
import com.rallevel.constants.PayPlatformType;
import com.rallevel.pcmj.wxapi.WXEntryActivity;
import com.rallevel.wechat.WechatDelegate;

import org.cocos2dx.lib.Cocos2dxActivity;

import java.util.UUID;

public class PlatformSDK {
    private static final String PREFS_FILE = "pcmj_device_id.xml";
    private static final String PREFS_DEVICE_ID = "device_id";

    /**
     * Set by init. getUUID and getClipboardText use it as their Context, so both need init to have
     * run first.
     */
    private static Cocos2dxActivity cocosActivity;
    private static Handler handler = new Handler(Looper.getMainLooper());
    private static ClipboardManager mClipboard;
    /**
     * Holds the last "level" extra that mBatInfoReceiver saw, and stays 0 until the first battery
     * broadcast arrives.
     */
    private static int battery_level;

    /**
     * The argument must be a Cocos2dxActivity, or the cast below throws ClassCastException.
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so registering the receiver delivers the
     * current battery state right away.
     */
    public static void init(Activity mainActivity) {
        WechatDelegate.init(mainActivity);

        mClipboard = (ClipboardManager) mainActivity.getSystemService(Activity.CLIPBOARD_SERVICE);

        cocosActivity = (Cocos2dxActivity) mainActivity;
        cocosActivity.registerReceiver(mBatInfoReceiver,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    public static void setChannelInfo(String channel, String platform) {
    }

    public static void close() {

    }


    public static void showFeedback() {

    }

    public static void signIn(final int accountPlat) {
        if (accountPlat == AccountPlatformType.WECHAT.value()) {
            WechatDelegate.signIn();
        }
    }

    public static void signOut(int accountPlat) {
        // For WeChat this only calls the native onSignOutResult callback, and WeChat itself is
        // never contacted. Other platform values are ignored.
        if (accountPlat == AccountPlatformType.WECHAT.value()) onSignOutResult();
    }

    /**
     * Only the WeChat pay value reaches WechatDelegate.pay, with the order description passed
     * unchanged.
     */
    public static void pay(final int payPlat, String orderDesc) {
        if (payPlat == PayPlatformType.WECHAT.value()) {
            WechatDelegate.pay(orderDesc);
        } else if (payPlat == PayPlatformType.ALIPAY.value()) {
            //TODO:Alipay
        }
    }

    /**
     * WeChat counts as available when its app is installed. Every other account platform gives
     * false.
     */
    public static boolean hasAccountPlatform(final int accountPlat) {
        if (accountPlat == AccountPlatformType.WECHAT.value()) {
            return WechatDelegate.isWXAppInstalled();
        } else {
            return false;
        }
    }

    public static boolean hasPayPlatform(final int payPlat) {
        if (payPlat == PayPlatformType.WECHAT.value()) {
            return WechatDelegate.isWXAppInstalled();
        } else {
            return false;
        }
    }

    /**
     * Resolves a device id once and then persists it. A stored value wins first, then the
     * telephony device id, then ANDROID_ID, then a random UUID. Whatever is chosen is committed,
     * including "unknown" after an exception, so later calls return the same string.
     */
    public static String getUUID() {
        SharedPreferences deviceIdPrefs = cocosActivity
                .getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        String deviceId = deviceIdPrefs.getString(PREFS_DEVICE_ID, null);

        if (deviceId == null) {
            String androidId;

            TelephonyManager teleMgr = (TelephonyManager) cocosActivity.getBaseContext()
                    .getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = teleMgr.getDeviceId();

            if (deviceId == null) {
                try {
                    androidId = Settings.Secure.getString(cocosActivity.getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                    // This one ANDROID_ID value is rejected, and a random UUID is what is stored
                    // and returned in its place.
                    if (!("9774d56d682e549c".equals(androidId))) {
                        deviceId = androidId;
                    } else {
                        deviceId = UUID.randomUUID().toString();
                    }
                } catch (Exception e) {
                    deviceId = "unknown";
                }
            }

            // commit writes synchronously, so the chosen id is on disk before this method returns.
            deviceIdPrefs.edit().putString(PREFS_DEVICE_ID, deviceId).commit();
        }
        return deviceId;
    }


    public static String getDeviceType() {
        // Joins three build fields with colons: manufacturer "Acme", model "X1" and SDK "19" give
        // "Acme:X1:19".
        return Build.MANUFACTURER + ":" + Build.MODEL + ":" + Build.VERSION.SDK;
    }

    /**
     * Returns "" when there is no primary clip or the clip is not plain text. Otherwise it reads
     * only the first item and coerces it to text.
     */
    public static String getClipboardText() {
        String resultString = "";
        if (mClipboard.hasPrimaryClip() && mClipboard.getPrimaryClipDescription()
                .hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
            ClipData.Item item = mClipboard.getPrimaryClip().getItemAt(0);
            resultString = item.coerceToText(cocosActivity).toString();
        }
        return resultString;
    }

    public static void downloadWechatHead(final String filename, final String fileUrl, final String openId) {
        WechatDelegate.downloadWechatHead(filename,fileUrl,openId);
    }

    /**
     * WXEntryActivity.onCreate checks for the "ReqWxShareUrl" marker with hasExtra to choose the
     * web-page share; the marker's value is never read. A type of 1 shares to Moments and 0 to a
     * chat session.
     */
    public static void shareToWechat(final String url, final String title, final String content,
                                     final String fileName, final int type) {

        Intent intent = new Intent(Cocos2dxActivity.getContext(), WXEntryActivity.class);
        intent.putExtra("ReqWxShareUrl", "ReqWxShareUrl");
        intent.putExtra("ShareUrl", url);
        intent.putExtra("ShareTitle", title);
        intent.putExtra("ShareContent", content);
        intent.putExtra("ShareIconPath", fileName);
        intent.putExtra("ShareType", type);
        Cocos2dxActivity.getContext().startActivity(intent);
    }

    /**
     * The "ShareScreen" marker selects the image-share branch in WXEntryActivity. If no file
     * exists at path, nothing is sent.
     */
    public static void shareScreenToWechat(final String path, final int type) {

        Intent intent = new Intent(Cocos2dxActivity.getContext(), WXEntryActivity.class);
        intent.putExtra("ShareScreen", "ShareScreen");
        intent.putExtra("ScreenPath", path);
        intent.putExtra("ShareType", type);
        Cocos2dxActivity.getContext().startActivity(intent);
    }

    public static int getBatteryLevel() {
        return battery_level;
    }

    /**
     * Stores the raw "level" extra without dividing by "scale", so the value is a percentage only
     * when the device's scale is 100.
     */
    public static BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                battery_level = intent.getIntExtra("level", 0);
            }
        }
    };

    public static native void onSignInResult(int resultCode, String uid, String token,
                                              String name, int sex, String icon);

    public static native void onSignOutResult();

    public static native void onPayResult(int resultCode, String orderId);
    public static native void onDownloadImgResult(String resultPath, String openId);

    public static native void messageReceive();

}

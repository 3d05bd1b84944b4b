/*
 * Exposes Android and WeChat services to a Cocos2d-x game's native side through static methods.
 * init saves the Cocos2dxActivity and the clipboard manager and starts listening for battery
 * broadcasts; the query methods then read that saved state. WeChat sign-in and avatar downloads go
 * through WechatDelegate. Sharing starts WXEntryActivity with extras it parses, and openUrl hands
 * a link to whatever app handles ACTION_VIEW. The native declarations receive results in the
 * game's native library, and init must be called before the methods that use its fields.
 */
package com.caltarel.thmj;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.caltarel.constants.AccountPlatformType;
import com.caltarel.constants.PayPlatformType;
import com.caltarel.thmj.wxapi.WXEntryActivity;
import com.caltarel.wechat.WechatDelegate;

import org.cocos2dx.lib.Cocos2dxActivity;

import java.util.UUID;

public class PlatformSDK {
    private static final String PREFS_FILE = "thmj_device_id.xml";
    private static final String PREFS_DEVICE_ID = "device_id";

    /**
     * Assigned only by init. getUUID and getClipboardText use it as their Context.
     */
    private static Cocos2dxActivity cocosActivity;
    private static Handler handler = new Handler(Looper.getMainLooper());
    private static ClipboardManager mClipboard;
    /**
     * Written by mBatInfoReceiver and read by getBatteryLevel. It is 0 until a battery broadcast
     * has been received.
     */
    private static int battery_level;

    /**
     * mainActivity must be a Cocos2dxActivity or the cast throws. The battery broadcast is sticky,
     * so registration delivers the current level immediately.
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
        // No WeChat call is made: a WeChat value simply triggers the native sign-out callback, and
        // any other value does nothing.
        if (accountPlat == AccountPlatformType.WECHAT.value()) onSignOutResult();
    }

    /**
     * Returns true only for WeChat, and only when its app is installed.
     */
    public static boolean hasAccountPlatform(final int accountPlat) {
        if (accountPlat == AccountPlatformType.WECHAT.value()) {
            return WechatDelegate.isWXAppInstalled();
        } else {
            return false;
        }
    }

    /**
     * Payment availability follows the same rule: true only for the WeChat value with the app
     * installed.
     */
    public static boolean hasPayPlatform(final int payPlat) {
        if (payPlat == PayPlatformType.WECHAT.value()) {
            return WechatDelegate.isWXAppInstalled();
        } else {
            return false;
        }
    }

    /**
     * The id is chosen in this order: the saved preference, the telephony device id, ANDROID_ID,
     * then a random UUID. The result is saved once, so every later call returns it unchanged, even
     * "unknown" after an exception.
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
                    // This one ANDROID_ID value is rejected, and a random UUID is stored and
                    // returned in its place.
                    if (!("9774d56d682e549c".equals(androidId))) {
                        deviceId = androidId;
                    } else {
                        deviceId = UUID.randomUUID().toString();
                    }
                } catch (Exception e) {
                    deviceId = "unknown";
                }
            }

            // Synchronous commit, so the stored id exists before the method returns.
            deviceIdPrefs.edit().putString(PREFS_DEVICE_ID, deviceId).commit();
        }
        return deviceId;
    }


    public static String getDeviceType() {
        // Example: manufacturer "Acme", model "X1" and SDK level "19" produce "Acme:X1:19".
        return Build.MANUFACTURER + ":" + Build.MODEL + ":" + Build.VERSION.SDK;
    }

    /**
     * Gives "" unless the primary clip exists and is plain text. Only its first item is read.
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
     * The "ReqWxShareUrl" marker tells WXEntryActivity to build a web-page share. A type of 0
     * targets a chat session and 1 targets Moments.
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
     * The "ShareScreen" marker routes to the image share, which sends nothing if the file at path
     * does not exist.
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
     * The raw "level" extra is kept as-is, without scaling by the "scale" extra.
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

    /**
     * The URL is parsed without checks. startActivity throws ActivityNotFoundException when no
     * installed app can view it.
     */
    public static void openUrl(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        Cocos2dxActivity.getContext().startActivity(i);
    }

}

/*
 * Bridges the game's WeChat calls to the WeChat SDK and WeChat's web API, and reports every result
 * back through PlatformSDK's callbacks on the engine thread via runOnGLThread. init must run
 * first: it stores the activity, creates the IWXAPI that the other methods use, and registers the
 * receiver through which WXEntryActivity's broadcasts come back. Sign-in takes two steps: signIn
 * asks WeChat for a code, and the later wechat_auth broadcast starts a background exchange of that
 * code for a token and then for the user's profile. pay runs on the caller's thread, while
 * sign-in's HTTP work and the head download each run on a new thread.
 */
package com.rallevel.wechat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.rallevel.constants.PayPlatformType;
import com.rallevel.pcmj.PlatformSDK;
import com.rallevel.pcmj.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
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
     * Set only by init; every other method reads them, so none may run before init.
     */
    private static Cocos2dxActivity activity;
    private static IWXAPI api;

    /** WXEntryActivity's broadcasts: a sign-in answer (wechat_auth), or any other (wechat_other). */
    public static final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the category tells the answers apart; a sign-in answer's extras are a Resp
            // bundle, which the SendAuth.Resp constructor reads back into errCode and code.
            if (intent.hasCategory("wechat_auth")) {
                onAuthResp(new SendAuth.Resp(intent.getExtras()));
            } else {
                // Other answers carry nothing for the game, which is only told that a message
                // came.
                activity.runOnGLThread(PlatformSDK::messageReceive);
            }
        }
    };

    public static void init(Activity mainActivity) {
        activity = (Cocos2dxActivity) mainActivity;
        api = WXAPIFactory.createWXAPI(mainActivity, WXEntryActivity.APP_ID, false);
        api.registerApp(WXEntryActivity.APP_ID);
        // A broadcast matches only if its action is this one and every category it carries is
        // listed, so these must match what WXEntryActivity sends.
        IntentFilter filter = new IntentFilter("com.rallevel.pcmj.Intent.WECHAT_AUTH");
        filter.addCategory("wechat_auth");
        filter.addCategory("wechat_other");
        // Android 13 added the exported flag; RECEIVER_NOT_EXPORTED keeps out other apps'
        // broadcasts, and older versions take the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mainActivity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mainActivity.registerReceiver(receiver, filter);
        }
    }

    public static boolean isWXAppInstalled() {
        return api.isWXAppInstalled();
    }

    public static void signIn() {
        SendAuth.Req req = new SendAuth.Req();
        // Asks for the user's profile, which fetchUser later reads from /sns/userinfo.
        req.scope = "snsapi_userinfo";
        api.sendReq(req);
    }

    /** A refused or failed sign-in reports WeChat's errCode, or -1, with empty user fields. */
    private static void onAuthResp(final SendAuth.Resp resp) {
        // Broadcasts arrive on the main thread, where Android forbids network calls, so the
        // exchange runs on a new thread.
        new Thread(() -> {
            int resultCode = resp.errCode;
            JSONObject user = new JSONObject();
            try {
                // Only errCode 0 carries a code; any other errCode, such as -4 in the tests, is
                // passed on with the empty user.
                if (resultCode == 0) {
                    user = fetchUser(resp.code);
                }
            } catch (Exception e) {
                resultCode = -1;
            }
            final int code = resultCode;
            final JSONObject u = user;
            // optString and optInt give "" and 0 for keys that the empty object lacks, so a failed
            // sign-in reports (code, "", "", "", 0, "").
            activity.runOnGLThread(() -> PlatformSDK.onSignInResult(code, u.optString("openid"),
                    u.optString("access_token"), u.optString("nickname"), u.optInt("sex"),
                    u.optString("headimgurl")));
        }).start();
    }

    /** Code to token, token to user, at WeChat's web API; the user comes with its access_token. */
    private static JSONObject fetchUser(String code) throws Exception {
        // A rejected code comes back as an errcode object with no access_token, so getString
        // throws JSONException, which onAuthResp turns into -1.
        JSONObject token = new JSONObject(get(apiBase + "/sns/oauth2/access_token?appid=" + WXEntryActivity.APP_ID
                + "&secret=" + APP_SECRET + "&code=" + code + "&grant_type=authorization_code"));
        JSONObject user = new JSONObject(get(apiBase + "/sns/userinfo?access_token="
                + token.getString("access_token") + "&openid=" + token.getString("openid")));
        if (user.has("errcode")) {
            throw new IOException(user.optString("errmsg"));
        }
        // put returns the same object, so the profile goes back with the token added under
        // access_token.
        return user.put("access_token", token.getString("access_token"));
    }

    /**
     * orderDesc is the order itself: it goes to WeChat as a PayReq. The result is 0 when WeChat
     * took it, else -1, with the order's prepayid (or "" when it can't be read).
     */
    public static void pay(final String orderDesc) {
        // These defaults stand for every failure: a JSONException from any missing field, or
        // sendReq returning false.
        int resultCode = -1;
        String orderId = "";
        try {
            JSONObject order = new JSONObject(orderDesc);
            // prepayid is read first, so a later missing field still reports the order's id with
            // -1; input such as {"prepayid": fails here and reports "".
            orderId = order.getString("prepayid");
            PayReq req = new PayReq();
            req.appId = order.getString("appid");
            req.partnerId = order.getString("partnerid");
            req.prepayId = orderId;
            req.packageValue = order.getString("package");
            req.nonceStr = order.getString("noncestr");
            req.timeStamp = order.getString("timestamp");
            req.sign = order.getString("sign");
            // 0 only means the request was handed to WeChat; the game hears this before any
            // payment can have happened.
            if (api.sendReq(req)) {
                resultCode = 0;
            }
        } catch (JSONException e) {
        }
        final int code = resultCode;
        final String id = orderId;
        activity.runOnGLThread(() -> PlatformSDK.onPayResult(code, id));
    }

    /** Saves the head at filename; a failed download leaves no file and reports "". */
    public static void downloadWechatHead(final String filename, final String fileUrl, final String openId) {
        new Thread(() -> {
            String resultPath = "";
            try {
                byte[] image = download(fileUrl);
                try (FileOutputStream out = new FileOutputStream(filename)) {
                    out.write(image);
                }
                // Set only after the write, so any IOException keeps resultPath as "".
                resultPath = filename;
            } catch (IOException e) {
            }
            final String path = resultPath;
            // openId goes back unchanged, so the game can match each answer to its request.
            activity.runOnGLThread(() -> PlatformSDK.onDownloadImgResult(path, openId));
        }).start();
    }

    private static String get(String url) throws IOException {
        return new String(download(url), "UTF-8");
    }

    private static byte[] download(String url) throws IOException {
        // For an HTTP error status such as 404, openStream throws IOException, which is how a
        // missing head ends as "".
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read gives -1 only at the end of the stream, and n may be less than the buffer, so
            // only n bytes are copied.
            for (int n; (n = in.read(buffer)) != -1;) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}

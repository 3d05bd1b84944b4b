package com.rallelor.yjmj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.AppTest.call;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.rallelor.wechat.WechatDelegate;
import com.rallelor.yjmj.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import stubs.AppTest;

/** yjmj started as Android starts it; the shadow of PlatformSDK's natives plays the game. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.rallelor.yjmj", shadows = PlatformSDKTest.Game.class)
public class PlatformSDKTest extends AppTest {
    @Implements(PlatformSDK.class)
    public static class Game {
        @Implementation
        protected static void onSignInResult(int accountPlat, String userName, String loginId, String headUrl,
                int sex, String token) {
            call("onSignInResult", accountPlat, userName, loginId, headUrl, sex, token);
        }

        @Implementation
        protected static void onSignOutResult() {
            call("onSignOutResult");
        }

        @Implementation
        protected static void messageReceive() {
            call("messageReceive");
        }

        @Implementation
        protected static void onPayResult(int payPlat, String payId) {
            call("onPayResult", payPlat, payId);
        }

        @Implementation
        protected static void onDownloadImgResult(String userId, String path) {
            call("onDownloadImgResult", userId, path);
        }
    }

    private AppActivity activity;

    @Before
    public void start() {
        WechatDelegate.apiBase = server.url("");
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 57));
        activity = launch(AppActivity.class);
    }

    @Test
    public void launcherStartsAppActivityAndInitsTheBridge() {
        assertSame(activity, Cocos2dxActivity.getContext());
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(r -> r.getIntentFilter().hasAction("com.rallelor.yjmj.Intent.WECHAT_AUTH")));
    }

    @Test
    public void signInExchangesWechatsCodeForTheUser() throws Exception {
        installWechat();
        server.addUser("code-1", "openid-1", "Mei", 2, "http://head/1.png");
        PlatformSDK.signIn(1);
        assertEquals("snsapi_userinfo", ((SendAuth.Req) wechatGot()).scope);

        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "code-1";
        wechatAnswers(WXEntryActivity.class, resp);
        List<Object> call = nextCall();
        assertEquals(Arrays.asList("onSignInResult", 1, "Mei", "openid-1", "http://head/1.png", 2), call.subList(0, 6));
        assertFalse(((String) call.get(6)).isEmpty());
    }

    @Test
    public void refusedOrFailedSignInReportsEmptyUser() throws Exception {
        SendAuth.Resp refused = new SendAuth.Resp();
        refused.errCode = -4;
        wechatAnswers(WXEntryActivity.class, refused);
        assertEquals(Arrays.asList("onSignInResult", 1, "", "", "", 0, ""), nextCall());

        SendAuth.Resp unknownCode = new SendAuth.Resp();
        unknownCode.code = "no-such-code";
        wechatAnswers(WXEntryActivity.class, unknownCode);
        assertEquals(Arrays.asList("onSignInResult", 1, "", "", "", 0, ""), nextCall());
    }

    @Test
    public void signOutTellsTheGame() throws Exception {
        PlatformSDK.signOut(1);
        assertEquals(Arrays.<Object>asList("onSignOutResult"), nextCall());
    }

    @Test
    public void platformsNeedWechat() {
        assertFalse(PlatformSDK.hasAccountPlatform(1));
        assertFalse(PlatformSDK.hasPayPlatform(1));
        installWechat();
        assertTrue(PlatformSDK.hasAccountPlatform(1));
        assertTrue(PlatformSDK.hasPayPlatform(1));
        assertFalse(PlatformSDK.hasPayPlatform(2));
    }

    @Test
    public void payStaysUnpaidWithoutWechat() throws Exception {
        server.put("/order", ORDER.getBytes("UTF-8"));
        PlatformSDK.pay(1, server.url("/order"));
        assertEquals(Arrays.<Object>asList("onPayResult", 1, ""), nextCall());
        assertNull(wechatGot());

        installWechat();
        PlatformSDK.pay(1, server.url("/no-order"));
        assertEquals(Arrays.<Object>asList("onPayResult", 1, ""), nextCall());
        assertNull(wechatGot());
    }

    @Test
    public void payHandsTheOrderToWechat() throws Exception {
        installWechat();
        server.put("/order", ORDER.getBytes("UTF-8"));
        PlatformSDK.pay(1, server.url("/order"));
        assertEquals(Arrays.<Object>asList("onPayResult", 1, "wx1"), nextCall());
        assertWechatGotOrder();
    }

    @Test
    public void shareSendsTheWebpageWithTheIconAsThumb() {
        installWechat();
        PlatformSDK.shareToWechat("http://game/room/1", "Join", "Room 1", "icon.png", 1);
        startNext(WXEntryActivity.class);
        SendMessageToWX.Req req = (SendMessageToWX.Req) wechatGot();
        assertEquals("http://game/room/1", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals("Join", req.message.title);
        assertEquals("Room 1", req.message.description);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        Bitmap thumb = BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length);
        assertEquals(48, thumb.getWidth());

        PlatformSDK.shareToWechat("http://game/room/1", "Join", "Room 1", "no-such-icon.png", 0);
        startNext(WXEntryActivity.class);
        assertNull(wechatGot());
    }

    @Test
    public void screenShareSendsTheImageWithA128x72Thumb() throws Exception {
        installWechat();
        File screen = new File(activity.getFilesDir(), "screen.png");
        try (FileOutputStream out = new FileOutputStream(screen)) {
            Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        PlatformSDK.shareScreenToWechat(screen.getPath(), 1);
        startNext(WXEntryActivity.class);
        SendMessageToWX.Req req = (SendMessageToWX.Req) wechatGot();
        byte[] image = ((WXImageObject) req.message.mediaObject).imageData;
        assertEquals(320, BitmapFactory.decodeByteArray(image, 0, image.length).getWidth());
        Bitmap thumb = BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length);
        assertEquals(Arrays.asList(128, 72), Arrays.asList(thumb.getWidth(), thumb.getHeight()));
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);

        PlatformSDK.shareScreenToWechat(new File(activity.getFilesDir(), "none.png").getPath(), 0);
        startNext(WXEntryActivity.class);
        assertNull(wechatGot());
    }

    @Test
    public void batteryLevelComesFromTheStickyBroadcast() {
        assertEquals(57, PlatformSDK.getBatteryLevel());
    }

    @Test
    public void wechatsOtherAnswerReachesTheGame() throws Exception {
        wechatAnswers(WXEntryActivity.class, new SendMessageToWX.Resp());
        assertEquals(Arrays.<Object>asList("messageReceive"), nextCall());
    }

    @Test
    public void headDownloadSavesUserPngOrReportsEmptyPath() throws Exception {
        byte[] head = {1, 2, 3};
        server.put("/head.png", head);
        String dir = activity.getFilesDir().getPath();
        PlatformSDK.downloadWechatHead("u1", server.url("/head.png"), dir);
        assertEquals(Arrays.<Object>asList("onDownloadImgResult", "u1", dir + "/u1.png"), nextCall());
        assertArrayEquals(head, Files.readAllBytes(new File(dir, "u1.png").toPath()));

        PlatformSDK.downloadWechatHead("u2", server.url("/missing.png"), dir);
        assertEquals(Arrays.<Object>asList("onDownloadImgResult", "u2", ""), nextCall());
        assertFalse(new File(dir, "u2.png").exists());
    }

    @Test
    public void uuidIsTheDeviceIdAndStaysStored() {
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        TelephonyManager phone = (TelephonyManager) activity.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setDeviceId("860000000000001");
        assertEquals("860000000000001", PlatformSDK.getUUID());
        shadowOf(phone).setDeviceId("860000000000002");
        assertEquals("860000000000001", PlatformSDK.getUUID());
    }

    @Test
    public void uuidFallsBackOnAndroidIdButNotTheSharedOne() {
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        assertNull(PlatformSDK.getUUID());
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        assertEquals("a1b2c3d4e5f60718", PlatformSDK.getUUID());
    }

    @Test
    public void deviceTypeIsMakerModelAndApiLevel() {
        ShadowBuild.setManufacturer("Xiaomi");
        ShadowBuild.setModel("MI 6");
        assertEquals("Xiaomi:MI 6:35", PlatformSDK.getDeviceType());
    }

    @Test
    public void clipboardGivesPlainTextOrNothing() {
        assertEquals("", PlatformSDK.getClipboardText());
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("room", "123456"));
        assertEquals("123456", PlatformSDK.getClipboardText());
    }
}

package com.caltarel.thmj;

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
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.caltarel.wechat.WechatDelegate;
import com.caltarel.thmj.wxapi.WXEntryActivity;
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

/** thmj started as Android starts it; the shadow of PlatformSDK's natives plays the game. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.caltarel.thmj", shadows = PlatformSDKTest.Game.class)
public class PlatformSDKTest extends AppTest {
    @Implements(PlatformSDK.class)
    public static class Game {
        @Implementation
        protected static void onSignInResult(int resultCode, String uid, String token, String name, int sex,
                String icon) {
            call("onSignInResult", resultCode, uid, token, name, sex, icon);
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
        protected static void onDownloadImgResult(String resultPath, String openId) {
            call("onDownloadImgResult", resultPath, openId);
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
                .anyMatch(r -> r.getIntentFilter().hasAction("com.caltarel.thmj.Intent.WECHAT_AUTH")));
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
        assertEquals(Arrays.asList("onSignInResult", 0, "openid-1"), call.subList(0, 3));
        assertFalse(((String) call.get(3)).isEmpty());
        assertEquals(Arrays.asList("Mei", 2, "http://head/1.png"), call.subList(4, 7));
    }

    @Test
    public void refusedOrFailedSignInReportsEmptyUser() throws Exception {
        SendAuth.Resp refused = new SendAuth.Resp();
        refused.errCode = -4;
        wechatAnswers(WXEntryActivity.class, refused);
        assertEquals(Arrays.asList("onSignInResult", -4, "", "", "", 0, ""), nextCall());

        SendAuth.Resp unknownCode = new SendAuth.Resp();
        unknownCode.code = "no-such-code";
        wechatAnswers(WXEntryActivity.class, unknownCode);
        assertEquals(Arrays.asList("onSignInResult", -1, "", "", "", 0, ""), nextCall());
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
    public void openUrlAsksAndroidToViewIt() {
        PlatformSDK.openUrl("http://game/notice");
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://game/notice"), view.getData());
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
        File file = new File(activity.getFilesDir(), "head-1.png");
        PlatformSDK.downloadWechatHead(file.getPath(), server.url("/head.png"), "openid-1");
        assertEquals(Arrays.<Object>asList("onDownloadImgResult", file.getPath(), "openid-1"), nextCall());
        assertArrayEquals(head, Files.readAllBytes(file.toPath()));

        File missing = new File(activity.getFilesDir(), "head-2.png");
        PlatformSDK.downloadWechatHead(missing.getPath(), server.url("/missing.png"), "openid-2");
        assertEquals(Arrays.<Object>asList("onDownloadImgResult", "", "openid-2"), nextCall());
        assertFalse(missing.exists());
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

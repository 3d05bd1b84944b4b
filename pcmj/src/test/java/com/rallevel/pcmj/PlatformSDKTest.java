/*
 * Starts the pcmj app under Robolectric and checks what the game receives for each platform job.
 * The Game shadow replaces PlatformSDK's native callbacks with recorders that pass the name and
 * arguments to AppTest.call, and nextCall waits for the next record, so each assertion sees what
 * the game would have been told. Most checks are shared in AppTest and take pcmj's PlatformSDK
 * methods as method references. Before each test, apiBase points at the local server, so the
 * sign-in HTTP reaches its fake /sns endpoints.
 */
package com.rallevel.pcmj;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static stubs.AppTest.call;

import com.rallevel.wechat.WechatDelegate;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import stubs.AppTest;

/** pcmj started as Android starts it; the shadow of PlatformSDK's natives plays the game. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.rallevel.pcmj", shadows = PlatformSDKTest.Game.class)
public class PlatformSDKTest extends AppTest {
    /**
     * Robolectric runs these bodies in place of PlatformSDK's methods with the same signatures;
     * instrumentedPackages lets it shadow a class of the app's own package.
     */
    @Implements(PlatformSDK.class)
    public static class Game {
        @Implementation
        protected static void onSignInResult(int resultCode, String uid, String token, String name, int sex,
                String icon) {
            // Arguments follow the name in order, which is why tests compare sub-lists such as
            // (name, code, uid).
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
        protected static void onPayResult(int resultCode, String orderId) {
            call("onPayResult", resultCode, orderId);
        }

        @Implementation
        protected static void onDownloadImgResult(String resultPath, String openId) {
            call("onDownloadImgResult", resultPath, openId);
        }
    }

    @Before
    public void pointWechatAtTheLocalServer() {
        // AppTest's @Before launch runs first and creates the server; apiBase is static, so each
        // test points it at its own new server.
        WechatDelegate.apiBase = server.url("");
    }

    @Test
    public void launcherStartsAppActivityAndInitsTheBridge() {
        assertStarted(AppActivity.class);
    }

    @Test
    public void signInExchangesWechatsCodeForTheUser() throws Exception {
        // Index 3 is the token, a random UUID from the local server, so only that it is non-empty
        // is checked.
        List<Object> call = signInThroughWechat(() -> PlatformSDK.signIn(1));
        assertEquals(asList("onSignInResult", 0, "openid-1"), call.subList(0, 3));
        assertFalse(((String) call.get(3)).isEmpty());
        assertEquals(asList("Mei", 2, "http://head/1.png"), call.subList(4, 7));
    }

    @Test
    public void refusedOrFailedSignInReportsEmptyUser() throws Exception {
        // -4 goes straight through with no HTTP; errCode 0 with a code that the server never
        // registered makes the token exchange fail, which becomes -1.
        assertEquals(asList("onSignInResult", -4, "", "", "", 0, ""), wechatAnswersSignIn(-4, null));
        assertEquals(asList("onSignInResult", -1, "", "", "", 0, ""), wechatAnswersSignIn(0, "no-such-code"));
    }

    @Test
    public void signOutTellsTheGame() throws Exception {
        PlatformSDK.signOut(1);
        assertEquals(asList("onSignOutResult"), nextCall());
    }

    @Test
    public void platformsNeedWechat() {
        assertPlatformsNeedWechat(PlatformSDK::hasAccountPlatform, PlatformSDK::hasPayPlatform);
    }

    @Test
    public void payStaysUnpaidWithoutWechatOrWithAMalformedOrder() throws Exception {
        // With WeChat not installed, sendReq returns false, giving -1, but prepayid was already
        // read, so the id is wx1 and no activity was started.
        PlatformSDK.pay(1, ORDER);
        assertEquals(asList("onPayResult", -1, "wx1"), nextCall());
        assertNull(wechatGot());

        installWechat();
        // The truncated JSON fails before prepayid is read, so the id stays "".
        PlatformSDK.pay(1, "{\"prepayid\":");
        assertEquals(asList("onPayResult", -1, ""), nextCall());
        assertNull(wechatGot());
    }

    @Test
    public void payHandsTheOrderDescriptionToWechat() throws Exception {
        installWechat();
        PlatformSDK.pay(1, ORDER);
        // 0 here only means the request reached WeChat.
        assertEquals(asList("onPayResult", 0, "wx1"), nextCall());
        assertWechatGotOrder();
    }

    @Test
    public void shareSendsTheWebpageWithTheIconAsThumb() throws Exception {
        assertShareSendsTheWebpage(PlatformSDK::shareToWechat);
    }

    @Test
    public void screenShareSendsTheImageWithA128x72Thumb() throws Exception {
        assertScreenShareSendsTheImage(PlatformSDK::shareScreenToWechat);
    }

    @Test
    public void batteryLevelComesFromTheStickyBroadcast() {
        // 57 is the level that AppTest's launch puts in the sticky battery broadcast before the
        // activity starts.
        assertEquals(57, PlatformSDK.getBatteryLevel());
    }

    @Test
    public void wechatsOtherAnswerReachesTheGame() throws Exception {
        // A share answer, unlike a sign-in answer, reaches the game only as messageReceive, with
        // no arguments.
        wechatAnswers(new SendMessageToWX.Resp());
        assertEquals(asList("messageReceive"), nextCall());
    }

    @Test
    public void headDownloadSavesUserPngOrReportsEmptyPath() throws Exception {
        byte[] head = {1, 2, 3};
        // The local server gives these bytes at /head.png, and 404 at any path that was not put.
        server.put("/head.png", head);
        File file = new File(activity.getFilesDir(), "head-1.png");
        PlatformSDK.downloadWechatHead(file.getPath(), server.url("/head.png"), "openid-1");
        assertEquals(asList("onDownloadImgResult", file.getPath(), "openid-1"), nextCall());
        assertArrayEquals(head, Files.readAllBytes(file.toPath()));

        File missing = new File(activity.getFilesDir(), "head-2.png");
        PlatformSDK.downloadWechatHead(missing.getPath(), server.url("/missing.png"), "openid-2");
        // /missing.png was never put, so the server answers 404, the download fails and the game
        // gets "" with the same openId.
        assertEquals(asList("onDownloadImgResult", "", "openid-2"), nextCall());
        assertFalse(missing.exists());
    }

    @Test
    public void uuidIsTheDeviceIdAndStaysStored() {
        assertUuidIsTheDeviceIdAndStaysStored(PlatformSDK::getUUID);
    }

    @Test
    public void uuidFallsBackOnAndroidIdButNotTheSharedOne() {
        // The prefs file name is pcmj's, and the shared check clears it to force a fresh lookup.
        assertUuidFallsBackOnAndroidIdButNotTheSharedOne(PlatformSDK::getUUID, "pcmj_device_id.xml");
    }

    @Test
    public void deviceTypeIsMakerModelAndApiLevel() {
        assertDeviceTypeIsMakerModelAndApiLevel(PlatformSDK::getDeviceType);
    }

    @Test
    public void clipboardGivesPlainTextOrNothing() {
        assertClipboardGivesPlainTextOrNothing(PlatformSDK::getClipboardText);
    }
}

/*
 * Runs wwmj under Robolectric and checks PlatformSDK's bridge from the game's side. Game shadows
 * PlatformSDK's callbacks, pay's included, so that each call is recorded through call, and the
 * tests read the records back in order with nextCall or from the sign-in helpers. A local server
 * takes the place of WeChat's web API, of order URLs and of head URLs. The inherited helpers
 * install WeChat, drive its answers and report what it was sent.
 */
package com.minofen.wwmj;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static stubs.AppTest.call;

import com.minofen.wechat.WechatDelegate;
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

/** wwmj started as Android starts it; the shadow of PlatformSDK's natives plays the game. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.minofen.wwmj", shadows = PlatformSDKTest.Game.class)
public class PlatformSDKTest extends AppTest {
    /**
     * Robolectric swaps these static methods in for PlatformSDK's, so the game's side becomes a
     * recorder of name and arguments.
     */
    @Implements(PlatformSDK.class)
    public static class Game {
        @Implementation
        protected static void onSignInResult(int accountPlat, String userId, String nickname, String headUrl,
                int gender, String accessToken) {
            call("onSignInResult", accountPlat, userId, nickname, headUrl, gender, accessToken);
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
        protected static void onPayResult(int payPlat, String result) {
            call("onPayResult", payPlat, result);
        }

        @Implementation
        protected static void onDownloadImgResult(String userId, String path) {
            call("onDownloadImgResult", userId, path);
        }
    }

    @Before
    public void pointWechatAtTheLocalServer() {
        // apiBase is static, so it is set before every test to send fetchUser's requests to the
        // local server.
        WechatDelegate.apiBase = server.url("");
    }

    @Test
    public void launcherStartsAppActivityAndInitsTheBridge() {
        assertStarted(AppActivity.class);
    }

    @Test
    public void signInExchangesWechatsCodeForTheUser() throws Exception {
        List<Object> call = signInThroughWechat(() -> PlatformSDK.signIn(1));
        // The 1 after the name is the account platform number, followed by openid, nickname, head
        // URL and sex; the token is checked only for being present.
        assertEquals(asList("onSignInResult", 1, "openid-1", "Mei", "http://head/1.png", 2), call.subList(0, 6));
        assertFalse(((String) call.get(6)).isEmpty());
    }

    @Test
    public void refusedOrFailedSignInReportsEmptyUser() throws Exception {
        // Refusal and a failed exchange look alike here: platform 1 with "" fields and sex 0,
        // because the callback carries no result code.
        assertEquals(asList("onSignInResult", 1, "", "", "", 0, ""), wechatAnswersSignIn(-4, null));
        assertEquals(asList("onSignInResult", 1, "", "", "", 0, ""), wechatAnswersSignIn(0, "no-such-code"));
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
    public void payStaysUnpaidWithoutWechatOrOrder() throws Exception {
        server.put("/order", ORDER.getBytes("UTF-8"));
        // 1 is PayPlatformType.WECHAT's number.
        PlatformSDK.pay(1, server.url("/order"));
        // With the order served but WeChat not installed, the result is "-1" and WeChat gets
        // nothing.
        assertEquals(asList("onPayResult", 1, "-1"), nextCall());
        assertNull(wechatGot());

        installWechat();
        // With WeChat installed but no order at /no-order, the fetch fails before any PayReq is
        // built.
        PlatformSDK.pay(1, server.url("/no-order"));
        assertEquals(asList("onPayResult", 1, "-1"), nextCall());
        assertNull(wechatGot());
    }

    @Test
    public void payHandsTheOrderToWechat() throws Exception {
        installWechat();
        server.put("/order", ORDER.getBytes("UTF-8"));
        PlatformSDK.pay(1, server.url("/order"));
        // "0" follows from sendReq accepting the request built from ORDER.
        assertEquals(asList("onPayResult", 1, "0"), nextCall());
        assertWechatGotOrder();
    }

    @Test
    public void shareSendsTheWebpageWithTheIconAsThumb() throws Exception {
        assertShareSendsTheWebpage(PlatformSDK::shareToWechat);
    }

    @Test
    public void wechatsOtherAnswerReachesTheGame() throws Exception {
        // A share answer is not a sign-in, so the receiver only calls messageReceive, with no
        // payload.
        wechatAnswers(new SendMessageToWX.Resp());
        assertEquals(asList("messageReceive"), nextCall());
    }

    @Test
    public void headDownloadSavesUserPngOrReportsEmptyPath() throws Exception {
        byte[] head = {1, 2, 3};
        server.put("/head.png", head);
        String dir = activity.getFilesDir().getPath();
        // wwmj takes a directory and names the file after userId; the callback gives userId first,
        // then the built path.
        PlatformSDK.downloadWechatHead("u1", server.url("/head.png"), dir);
        assertEquals(asList("onDownloadImgResult", "u1", dir + "/u1.png"), nextCall());
        assertArrayEquals(head, Files.readAllBytes(new File(dir, "u1.png").toPath()));

        // Nothing is served at /missing.png, so the path is "" and no u2.png is left.
        PlatformSDK.downloadWechatHead("u2", server.url("/missing.png"), dir);
        assertEquals(asList("onDownloadImgResult", "u2", ""), nextCall());
        assertFalse(new File(dir, "u2.png").exists());
    }

    @Test
    public void uuidIsTheDeviceIdAndStaysStored() {
        assertUuidIsTheDeviceIdAndStaysStored(PlatformSDK::getUUID);
    }

    @Test
    public void uuidFallsBackOnAndroidIdButNotTheSharedOne() {
        // The helper gets this app's own name for the stored device id file.
        assertUuidFallsBackOnAndroidIdButNotTheSharedOne(PlatformSDK::getUUID, "wwmj_device_id.xml");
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

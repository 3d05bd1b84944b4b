package stubs;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.modelpay.PayReq;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.IntPredicate;
import java.util.function.Supplier;

import stubs.server.LocalServer;

/**
 * What the apps' tests share: the app started by its launcher, the game's calls (each app's shadow
 * of PlatformSDK's natives adds them), WeChat installed or not, what it gets and how it answers, the
 * local servers, and the checks of the jobs that all apps do alike.
 */
public abstract class AppTest {
    /** An app-pay order, as the game's order server gives it. */
    protected static final String ORDER = "{\"appid\":\"a\",\"partnerid\":\"p\",\"prepayid\":\"wx1\","
            + "\"package\":\"Sign=WXPay\",\"noncestr\":\"n\",\"timestamp\":\"1700000000\",\"sign\":\"s\"}";
    private static final BlockingQueue<List<Object>> calls = new LinkedBlockingQueue<>();
    protected Application app;
    protected Activity activity;
    protected LocalServer server;

    /** PlatformSDK.shareToWechat's form. */
    protected interface Share {
        void share(String url, String title, String content, String iconPath, int type);
    }

    /** The game got a native call: its name, then its arguments. */
    public static void call(Object... nameAndArgs) {
        calls.add(asList(nameAndArgs));
    }

    /** The battery is at 57 when the app starts, by the manifest's launcher, as Android starts it. */
    @Before
    public void launch() throws Exception {
        calls.clear();
        app = RuntimeEnvironment.getApplication();
        server = new LocalServer();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 57));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected List<Object> nextCall() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        List<Object> call = calls.poll(10, TimeUnit.SECONDS);
        assertNotNull("the game got no call", call);
        return call;
    }

    protected void installWechat() {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(app.getPackageManager()).installPackage(wechat);
    }

    /** The request that WeChat got, or null when none was sent. */
    protected BaseReq wechatGot() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        assertEquals("com.tencent.mm", intent.getPackage());
        return (BaseReq) intent.getSerializableExtra("wx_req");
    }

    /** The app's WXEntryActivity, where WeChat answers. */
    private Class<? extends Activity> entry() throws ClassNotFoundException {
        return Class.forName(app.getPackageName() + ".wxapi.WXEntryActivity").asSubclass(Activity.class);
    }

    protected void wechatAnswers(BaseResp resp) throws Exception {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        Robolectric.buildActivity(entry(), new Intent(app, entry()).putExtras(bundle)).setup();
    }

    /** The WXEntryActivity that PlatformSDK started, started as Android would. */
    protected void startEntry() throws Exception {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(entry().getName(), intent.getComponent().getClassName());
        Robolectric.buildActivity(entry(), intent).setup();
    }

    /** The engine has the app's activity, and the WeChat receiver is registered. */
    protected void assertStarted(Class<? extends Cocos2dxActivity> appActivity) {
        assertSame(appActivity, activity.getClass());
        assertSame(activity, Cocos2dxActivity.getContext());
        String action = app.getPackageName() + ".Intent.WECHAT_AUTH";
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().anyMatch(r -> r.getIntentFilter().hasAction(action)));
    }

    /**
     * The game signs in; WeChat asks for the user's scope and answers with the code of user openid-1,
     * which only this app gets.
     */
    protected List<Object> signInThroughWechat(Runnable signIn) throws Exception {
        installWechat();
        server.addUser("code-1", "openid-1", "Mei", 2, "http://head/1.png");
        signIn.run();
        assertEquals("snsapi_userinfo", ((SendAuth.Req) wechatGot()).scope);
        List<Object> call = wechatAnswersSignIn(0, "code-1");
        Intent auth = shadowOf(app).getBroadcastIntents().stream().filter(i -> i.hasCategory("wechat_auth")).findFirst().get();
        assertEquals(app.getPackageName(), auth.getPackage());
        return call;
    }

    protected List<Object> wechatAnswersSignIn(int errCode, String code) throws Exception {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        wechatAnswers(resp);
        return nextCall();
    }

    protected void assertWechatGotOrder() {
        PayReq req = (PayReq) wechatGot();
        assertEquals(asList("a", "p", "wx1", "Sign=WXPay", "n", "1700000000", "s"), asList(req.appId,
                req.partnerId, req.prepayId, req.packageValue, req.nonceStr, req.timeStamp, req.sign));
    }

    protected void assertPlatformsNeedWechat(IntPredicate hasAccountPlatform, IntPredicate hasPayPlatform) {
        assertEquals(asList(false, false), asList(hasAccountPlatform.test(1), hasPayPlatform.test(1)));
        installWechat();
        assertEquals(asList(true, true, false), asList(hasAccountPlatform.test(1), hasPayPlatform.test(1),
                hasPayPlatform.test(2)));
    }

    /** WeChat gets the webpage, with the asset icon as thumb; a missing icon sends nothing. */
    protected void assertShareSendsTheWebpage(Share shareToWechat) throws Exception {
        installWechat();
        shareToWechat.share("http://game/room/1", "Join", "Room 1", "icon.png", 1);
        startEntry();
        SendMessageToWX.Req req = (SendMessageToWX.Req) wechatGot();
        assertEquals(asList("http://game/room/1", "Join", "Room 1", SendMessageToWX.Req.WXSceneTimeline),
                asList(((WXWebpageObject) req.message.mediaObject).webpageUrl, req.message.title,
                        req.message.description, req.scene));
        assertEquals(48, BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length).getWidth());

        shareToWechat.share("http://game/room/1", "Join", "Room 1", "no-such-icon.png", 0);
        startEntry();
        assertNull(wechatGot());
    }

    /** WeChat gets the screen's image with a 128x72 thumb; a missing file sends nothing. */
    protected void assertScreenShareSendsTheImage(BiConsumer<String, Integer> shareScreenToWechat) throws Exception {
        installWechat();
        File screen = new File(activity.getFilesDir(), "screen.png");
        try (FileOutputStream out = new FileOutputStream(screen)) {
            Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shareScreenToWechat.accept(screen.getPath(), 1);
        startEntry();
        SendMessageToWX.Req req = (SendMessageToWX.Req) wechatGot();
        byte[] image = ((WXImageObject) req.message.mediaObject).imageData;
        assertEquals(320, BitmapFactory.decodeByteArray(image, 0, image.length).getWidth());
        Bitmap thumb = BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length);
        assertEquals(asList(128, 72, SendMessageToWX.Req.WXSceneTimeline), asList(thumb.getWidth(), thumb.getHeight(), req.scene));

        shareScreenToWechat.accept(new File(activity.getFilesDir(), "none.png").getPath(), 0);
        startEntry();
        assertNull(wechatGot());
    }

    /** The telephony device id, stored: a later, other id doesn't change it. */
    protected void assertUuidIsTheDeviceIdAndStaysStored(Supplier<String> getUUID) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager phone = (TelephonyManager) activity.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setDeviceId("860000000000001");
        assertEquals("860000000000001", getUUID.get());
        shadowOf(phone).setDeviceId("860000000000002");
        assertEquals("860000000000001", getUUID.get());
    }

    /** Without a device id, the Android ID, but for the one that many devices share: a stored random one then. */
    protected void assertUuidFallsBackOnAndroidIdButNotTheSharedOne(Supplier<String> getUUID, String prefsFile) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        String id = getUUID.get();
        assertEquals(36, id.length());
        assertEquals(id, getUUID.get());
        activity.getSharedPreferences(prefsFile, Context.MODE_PRIVATE).edit().clear().commit();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        assertEquals("a1b2c3d4e5f60718", getUUID.get());
    }

    protected void assertDeviceTypeIsMakerModelAndApiLevel(Supplier<String> getDeviceType) {
        ShadowBuild.setManufacturer("Xiaomi");
        ShadowBuild.setModel("MI 6");
        assertEquals("Xiaomi:MI 6:35", getDeviceType.get());
    }

    protected void assertClipboardGivesPlainTextOrNothing(Supplier<String> getClipboardText) {
        assertEquals("", getClipboardText.get());
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("room", "123456"));
        assertEquals("123456", getClipboardText.get());
    }
}

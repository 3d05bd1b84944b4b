package stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.server.LocalServer;

/**
 * What the apps' tests share: the game's calls (each app's shadow of PlatformSDK's natives adds
 * them), WeChat installed or not, what it gets and how it answers, and the local servers.
 */
public abstract class AppTest {
    /** An app-pay order, as the game's order server gives it. */
    protected static final String ORDER = "{\"appid\":\"a\",\"partnerid\":\"p\",\"prepayid\":\"wx1\","
            + "\"package\":\"Sign=WXPay\",\"noncestr\":\"n\",\"timestamp\":\"1700000000\",\"sign\":\"s\"}";
    private static final BlockingQueue<List<Object>> calls = new LinkedBlockingQueue<>();
    protected Application app;
    protected LocalServer server;

    /** The game got a native call: its name, then its arguments. */
    public static void call(Object... nameAndArgs) {
        calls.add(Arrays.asList(nameAndArgs));
    }

    @Before
    public void startServer() throws Exception {
        calls.clear();
        app = RuntimeEnvironment.getApplication();
        server = new LocalServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The launcher that the manifest declares, started as Android starts it. */
    protected <T extends Activity> T launch(Class<T> appActivity) {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(appActivity.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(appActivity, launch).setup().get();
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

    protected void assertWechatGotOrder() {
        PayReq req = (PayReq) wechatGot();
        assertEquals(Arrays.asList("a", "p", "wx1", "Sign=WXPay", "n", "1700000000", "s"), Arrays.asList(req.appId,
                req.partnerId, req.prepayId, req.packageValue, req.nonceStr, req.timeStamp, req.sign));
    }

    /** WeChat answers the app through its WXEntryActivity. */
    protected void wechatAnswers(Class<? extends Activity> entry, BaseResp resp) {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        Robolectric.buildActivity(entry, new Intent(app, entry).putExtras(bundle)).setup();
    }

    /** The activity that the app started, started as Android would. */
    protected void startNext(Class<? extends Activity> entry) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(entry.getName(), intent.getComponent().getClassName());
        Robolectric.buildActivity(entry, intent).setup();
    }
}

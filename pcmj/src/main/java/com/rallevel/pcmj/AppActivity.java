package com.rallevel.pcmj;

import android.os.Bundle;

import com.rallevel.wechat.WechatDelegate;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The app's start: the engine's activity, with the platform bridge set up for the game.
 */
public class AppActivity extends Cocos2dxActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate so the engine activity is set up; it registers the receivers
        // that onDestroy unregisters.
        PlatformSDK.init(this);
    }

    /** The receivers that init registered on this activity go with it. */
    @Override
    protected void onDestroy() {
        unregisterReceiver(PlatformSDK.mBatInfoReceiver);
        unregisterReceiver(WechatDelegate.receiver);
        super.onDestroy();
    }
}

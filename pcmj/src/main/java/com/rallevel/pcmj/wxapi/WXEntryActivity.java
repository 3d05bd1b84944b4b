/*
 * Receives WeChat callbacks and also performs the shares that PlatformSDK requests, finishing
 * itself as soon as the work is dispatched. onCreate hands the intent to the WeChat API, which
 * calls back onReq or onResp, then checks the marker extras to run reqShareUrl or ShareScreen.
 * onResp forwards sign-in results as an app-local broadcast and any other response as an empty
 * broadcast. Both share paths pick the chat or Moments scene from the ShareType extra, where 0 is
 * a session and 1 is Moments.
 */
package com.rallevel.pcmj.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class WXEntryActivity extends Activity
  implements IWXAPIEventHandler
{
  private IWXAPI api;
  public static final String APP_ID = "YOUR_WECHAT_APP_ID";
  private static final int SESSION = 0;
  private static final int MOMENTS = 1;
  private static WXEntryActivity sContext = null;

  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Static reference to the latest instance; it is replaced every time onCreate runs and
    // cleared when that instance is destroyed.
    sContext = this;
    // The API object must exist before handleIntent and before the share helpers call sendReq,
    // which is why it is created first.
    this.api = WXAPIFactory.createWXAPI(this, APP_ID, false);
    Intent intent = getIntent();
    this.api.handleIntent(intent, this);
    if (intent.hasExtra("ReqWxShareUrl")) {
      String ShareUrl = intent.getStringExtra("ShareUrl");
      String ShareTitle = intent.getStringExtra("ShareTitle");
      String ShareContent = intent.getStringExtra("ShareContent");
      String ShareIconPath = intent.getStringExtra("ShareIconPath");
      // A missing ShareType defaults to SESSION, which means a chat share.
      int nType = intent.getIntExtra("ShareType", SESSION);
      reqShareUrl(ShareUrl, ShareTitle, ShareContent, ShareIconPath, nType);
    }else if (intent.hasExtra("ShareScreen")) {

        String Path = intent.getStringExtra("ScreenPath");
        int nType = intent.getIntExtra("ShareType", SESSION);
        ShareScreen(Path, nType);
    }

    // finish runs whether or not a share was sent, so the activity never stays on screen.
    finish();
  }

  protected void onDestroy() {
    if (sContext == this) sContext = null;
    super.onDestroy();
  }

  protected void onNewIntent(Intent intent) {
    Log.d("pcmj", "on new intent");
    super.onNewIntent(intent);
    // setIntent makes later getIntent calls return this newest intent instead of the one that
    // created the activity.
    setIntent(intent);
    this.api.handleIntent(intent, this);
  }

  public void onReq(BaseReq req)
  {
  }

  public void onResp(BaseResp resp)
  {
      // Only sign-in responses keep their payload. Any other response type, such as a share
      // result, becomes an empty broadcast.
      switch (resp.getType()) {
          case ConstantsAPI.COMMAND_SENDAUTH:
              SendAuth.Resp authResp = (SendAuth.Resp)resp;
              onAuthResp(authResp);
              break;
          default:
              otherResp();
      }
  }

  private void onAuthResp(SendAuth.Resp resp) {
      Intent intent = new Intent();
      // Receivers must match both this action and the "wechat_auth" category. resp.toBundle copies
      // the response fields into the extras.
      intent.setAction("com.rallevel.pcmj.Intent.WECHAT_AUTH");
      intent.addCategory("wechat_auth");
      // Only this app gets the auth response: it carries WeChat's authorization code.
      intent.setPackage(getPackageName());
      Bundle bundle = new Bundle();
      resp.toBundle(bundle);
      intent.putExtras(bundle);
      sendBroadcast(intent);
      finish();
  }

  private void otherResp() {
      Intent intent = new Intent();
      intent.setAction("com.rallevel.pcmj.Intent.WECHAT_AUTH");
      // Uses the same action as the auth broadcast but the "wechat_other" category, with an empty
      // bundle, so receivers learn only that a non-auth response arrived.
      intent.addCategory("wechat_other");
      Bundle bundle = new Bundle();
      intent.putExtras(bundle);
      sendBroadcast(intent);
      finish();
  }

  private void reqShareUrl(String ShareUrl, String ShareTitle, String ShareContent, String ShareIconPath,int nType)
  {
    WXWebpageObject webpageObj = new WXWebpageObject();
    webpageObj.webpageUrl = ShareUrl;

    WXMediaMessage msg = new WXMediaMessage();
    msg.mediaObject = webpageObj;
    msg.title = ShareTitle;
    msg.description = ShareContent;

    AssetManager assets = getResources().getAssets();
    InputStream is = null;
    Bitmap image = null;
    try {
      is = assets.open(ShareIconPath);
      image = BitmapFactory.decodeStream(is);
      is.close();
    }
    catch (IOException e) {
      return;
    }
    msg.setThumbImage(image);
    SendMessageToWX.Req req = new SendMessageToWX.Req();
    req.transaction = buildTransaction("webpage");
    req.message = msg;
    // A type other than 0 or 1 leaves scene at the request's default value.
    if(nType == MOMENTS)
    {
        req.scene = SendMessageToWX.Req.WXSceneTimeline;
    }else if(nType == SESSION)
    {
      req.scene = SendMessageToWX.Req.WXSceneSession;
    }
    this.api.sendReq(req);
  }

  private void ShareScreen(String path,int nType)
  {
      File file = new File(path);
      if(file.exists()){
          Bitmap bmp = BitmapFactory.decodeFile(path);

          ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();
          // 30指的是JPEG图片的质量，对应PNG等无损格式图片无效
          bmp.compress(Bitmap.CompressFormat.JPEG, 30, byteOutStream);
          // Decoding the JPEG bytes back means the full image sent is the reduced-quality copy,
          // not the original bitmap.
          ByteArrayInputStream compressInputStream = new ByteArrayInputStream(byteOutStream.toByteArray());
          Bitmap compressBmp = BitmapFactory.decodeStream(compressInputStream, null, null);
          WXImageObject imgObj = new WXImageObject(compressBmp);
          WXMediaMessage msg = new WXMediaMessage();
          msg.mediaObject = imgObj;
          // 创建具有特定宽高的缩略图
          Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 128, 72, true);
          bmp.recycle();
          msg.setThumbImage(thumbBmp);
          SendMessageToWX.Req req = new SendMessageToWX.Req();
          req.transaction = buildTransaction("img");
          req.message = msg;
          if(nType == MOMENTS)
          {
              req.scene = SendMessageToWX.Req.WXSceneTimeline;
          }else if(nType == SESSION)
          {
              req.scene = SendMessageToWX.Req.WXSceneSession;
          }
          this.api.sendReq(req);
      }
  }
  /**
   * Appends the current milliseconds to the type, so "img" at 1234 ms gives "img1234". A null type
   * yields the bare number.
   */
  private String buildTransaction(String type) {
      return type == null ? String.valueOf(System.currentTimeMillis()) : type
              + System.currentTimeMillis();
  }
}

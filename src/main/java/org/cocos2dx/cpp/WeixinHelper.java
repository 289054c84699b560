/*
 * Connects the game's native layer to the WeChat Open SDK. Static entry points share web pages,
 * local images and mini-program cards, request subscribe messages, start payments, open the WeChat
 * app and launch mini programs. Most of them get the current AppActivity and return quietly when
 * it is null, build an IWXAPI for APP_ID, and stop when WeChat is not installed. share, wxpay and
 * openMiniProgram move to the UI thread before doing the work. Results travel back through
 * weixinCallback and weixinPayCallback, which post the values to the GL thread for the native
 * methods; triggerShareError reports local send failures through that same callback path.
 */
package org.cocos2dx.cpp;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import org.json.JSONObject;

public class WeixinHelper {

    /**
     * Log tag used when a thumbnail or image file cannot be read.
     */
    private static final String TAG = "cocos2d-WeixinHelper";

    public static final String APP_ID = "YOUR_WEIXIN_APP_ID";

    // WXScene
    public static final int WXSceneSession = SendMessageToWX.Req.WXSceneSession;
    /**
     * These mirror the SDK's scene values, so a scene number from native code can be copied
     * straight into req.scene.
     */
    public static final int WXSceneTimeline = SendMessageToWX.Req.WXSceneTimeline;
    public static final int WXSceneFavorite = SendMessageToWX.Req.WXSceneFavorite;

    // message type
    public static final int WXShareWebpage = 0; //分享网页 共有/朋友圈
    /**
     * share selects its branch by these codes, and triggerShareError sends WXSubscribe back as the
     * type of its callback.
     */
    public static final int WXShareImage = 1; //分享图片 共有/朋友圈
    public static final int WXSubscribe = 2; //订阅的模板消息 共有
    public static final int WxShareMini = 3;//分享小程序,只发到会话

    // error code
    public interface ErrCode {
        /**
         * Only ERR_COMM, ERR_SEND_API_FAILED and ERR_CONTENT_ERROR are raised by this class
         * itself, through triggerShareError.
         */
        int ERR_OK = 0;
        int ERR_COMM = -1;
        int ERR_USER_CANCEL = -2;
        int ERR_SENT_FAILED = -3;
        int ERR_AUTH_DENIED = -4;
        int ERR_UNSUPPORT = -5;
        int ERR_SEND_API_FAILED = -100;
        int ERR_CONTENT_ERROR = -101;
    }

    /**
     * Builds a Bundle with the same keys that weixinCallback reads. The type is fixed to
     * WXSubscribe, and with no "content" key the native side receives a null content.
     */
    public static void triggerShareError(final int errCode, final String extra) {
        // trigger callback
        Bundle params = new Bundle();
        params.putInt("type", WXSubscribe);
        params.putInt("errCode", errCode);
        params.putString("extra", extra);
        weixinCallback(params);
    }

    //  微信回调
    public static String weixinCallback(Bundle params) {
        // Bundle.getInt returns 0 for a missing key, so a Bundle with no errCode reaches native
        // code as ERR_OK. The returned string only reports whether an activity was found.
        String rst = "";
        final int errCode = params.getInt("errCode");
        final int type = params.getInt("type");
        final String extra = params.getString("extra");
        final String content = params.getString("content");
        final AppActivity app = AppActivity.getCurrentActivity();
        if (null != app) {
            rst += "app is not null";

            // The values are captured as finals and posted so that nativeExecuteCallback runs on
            // the engine's GL thread, not on the caller's thread.
            app.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    nativeExecuteCallback(errCode, type, extra, content);
                }
            });
        } else {
            rst += "app is null";
        }

        return rst;
    }

    /**
     * Each failure is reported differently: no activity returns with no callback, WeChat missing
     * gives ERR_COMM, an undecodable file gives ERR_CONTENT_ERROR, and a refused sendReq gives
     * ERR_SEND_API_FAILED.
     */
    public static void shareLocalImage(int scene, String path) {
        AppActivity app = AppActivity.getCurrentActivity();
        if (null == app) {
            return;
        }
        IWXAPI api = WXAPIFactory.createWXAPI(app, APP_ID);
        if (!api.isWXAppInstalled()) {
            triggerShareError(ErrCode.ERR_COMM, "\u5fae\u4fe1\u5c1a\u672a\u5b89\u88c5");
            return;
        }
        Bitmap bmp = null;
        // try-with-resources closes the stream. A missing file or a read error is logged and
        // leaves bmp null, and decodeStream also returns null for data that is not an image.
        try (FileInputStream in = new FileInputStream(path)) {
            bmp = BitmapFactory.decodeStream(in);
        } catch (Exception ex) {
            Log.e(TAG, "shareLocalImage: " + ex.getMessage());
        }
        if (null == bmp) {
            triggerShareError(ErrCode.ERR_CONTENT_ERROR, "");
            return;
        }
        // The full decoded bitmap goes into the image object; no thumbnail is set.
        WXImageObject imageObj = new WXImageObject(bmp);
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imageObj;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction is "img" followed by the current millisecond count, for example "img"
        // plus 12345 gives "img12345".
        req.transaction = buildTransaction("img");
        req.message = msg;
        req.scene = scene;
        if (!api.sendReq(req)) {
            triggerShareError(ErrCode.ERR_SEND_API_FAILED, "");
            return;
        }

    }

    public static void shareWebpage(int scene, String url, String title, String description, String path) {
        AppActivity app = AppActivity.getCurrentActivity();
        if (null == app)
            return;


        final IWXAPI api = WXAPIFactory.createWXAPI(app, APP_ID);

        // Unlike shareLocalImage, a missing WeChat shows a toast here and sends no native
        // callback.
        if (!api.isWXAppInstalled()) {
            Toast.makeText(app, "\u5fae\u4fe1\u5c1a\u672a\u5b89\u88c5", Toast.LENGTH_LONG).show();
            return;
        }

        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = webpage;
        msg.title = title;
        msg.description = description;
        // The thumbnail is optional: if decoding fails, thumbData stays unset and the page is
        // still sent.
        if (path != "") {
            //设置缩略图
            Bitmap bmp = null;
            try (FileInputStream in = new FileInputStream(path)) {
                bmp = BitmapFactory.decodeStream(in);
            } catch (Exception ex) {
                Log.e(TAG, "shareWebpage: " + ex.getMessage());
            }
            if (bmp != null) {
                // Passing true recycles the bitmap once it is PNG-encoded, because only the bytes
                // are needed after that.
                msg.thumbData = bmpToByteArray(bmp, true);
            }
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = scene;
        if (!api.sendReq(req)) {
            triggerShareError(ErrCode.ERR_SEND_API_FAILED, "");
        }
    }

    // 分享小程序
    public static void shareMini(int scene, String url, String title, String description, String path, String userName, String miniPath) {
        AppActivity app = AppActivity.getCurrentActivity();
        if (null == app)
            return;


        final IWXAPI api = WXAPIFactory.createWXAPI(app, APP_ID);

        if (!api.isWXAppInstalled()) {
            Toast.makeText(app, "\u5fae\u4fe1\u5c1a\u672a\u5b89\u88c5", Toast.LENGTH_LONG).show();
            return;
        }

        // userName and path pick the mini program and its page, while webpageUrl is set alongside
        // them on the object.
        WXMiniProgramObject miniProgram = new WXMiniProgramObject();
        miniProgram.webpageUrl = url;
        miniProgram.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;// 正式版:0，测试版:1，体验版:2
        miniProgram.userName = userName;     // 小程序原始id
        miniProgram.path = miniPath;            //小程序页面路径

        // The mini-program object is passed to the constructor here, where shareWebpage assigns
        // mediaObject after construction.
        WXMediaMessage msg = new WXMediaMessage(miniProgram);
        msg.title = title;
        msg.description = description;
        if (path != "") {
            //设置缩略图
            Bitmap bmp = null;
            try (FileInputStream in = new FileInputStream(path)) {
                bmp = BitmapFactory.decodeStream(in);
            } catch (Exception ex) {
                Log.e(TAG, "shareMini: " + ex.getMessage());
            }
            if (bmp != null) {
                msg.thumbData = bmpToByteArray(bmp, true);
            }
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        // The scene argument is not used; the card is always sent to a chat session.
        req.scene = SendMessageToWX.Req.WXSceneSession;
        if (!api.sendReq(req)) {
            triggerShareError(ErrCode.ERR_SEND_API_FAILED, "");
        }
    }

    /**
     * Skips the SDK and sends an explicit intent to WeChat's timeline share activity. The scene
     * and content arguments are not read, and the app-installed check is not made.
     */
    public static void shareText(int scene, String content, String cdata, String path, String imgPath) {
        AppActivity app = AppActivity.getCurrentActivity();
        if (null == app)
            return;

        Intent intent = new Intent();
        ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
        intent.setComponent(comp);
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("image/*");
        // NEW_TASK lets the activity start its own task, and the grant flag lets the receiving app
        // read the attached file URI.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ArrayList<Uri> imageUris = new ArrayList<Uri>();

        File file = new File(imgPath);
        // When imgPath does not exist the list stays empty, and the intent is still sent with no
        // image.
        if (file.exists()) {
            imageUris.add(Uri.fromFile(file));
        }

        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
        // The caption joins path, cdata and a fixed site address with no separator between them.
        intent.putExtra("Kdescription", path + cdata + "https://www.share-site.example");
        app.startActivity(intent);

    }

    // 订阅消息
    public static void subscribeMessage(int scene, String templateID, String reserved) {

        AppActivity app = AppActivity.getCurrentActivity();
        if (null == app)
            return;

        final IWXAPI api = WXAPIFactory.createWXAPI(app, APP_ID);
        if (!api.isWXAppInstalled()) {
            Toast.makeText(app, "\u5fae\u4fe1\u5c1a\u672a\u5b89\u88c5", Toast.LENGTH_LONG).show();
            return;
        }

        // Called from share, templateID comes from its url argument and reserved from its title
        // argument.
        SubscribeMessage.Req req = new SubscribeMessage.Req();
        req.scene = scene;
        req.templateID = templateID;
        req.reserved = reserved;
        if (!api.sendReq(req)) {
            triggerShareError(ErrCode.ERR_SEND_API_FAILED, "");
        }
    }

    /*
     * scene: 场景 WXSceneSession WXSceneTimeline WXSceneFavorite
     * type: 类型 WXShareWebpage WXShareImage WXSubscribe WxShareMini
     * url: web url
     * title: title
     * description: 描述
     * path: 图片路径
     * userName: 小程序原始id
     * miniPath: 小程序页面路径
     */
    public static void share(final int scene, final int type, final String url, final String title, final String description, final String path,final String userName,final String miniPath) {

        AppActivity app = AppActivity.getCurrentActivity();
        if (null == app)
            return;

        // The branch runs on the UI thread. A type code outside the four constants does nothing
        // and sends no callback.
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (type == WXShareWebpage) {
                    shareWebpage(scene, url, title, description, path);
                } else if (type == WXShareImage) {
                    shareLocalImage(scene, path);
                } else if (type == WXSubscribe) {
                    subscribeMessage(scene, url, title);
                }else if(type == WxShareMini){
                    shareMini(scene,url, title, description, path,userName,miniPath);
                }
            }
        });

    }

    // check weixin installed
    public static int isWeixinInstalled() {

        // Returns an int rather than a boolean: 1 when WeChat is installed, and 0 when it is
        // missing or there is no current activity.
        AppActivity app = AppActivity.getCurrentActivity();
        if (null == app) {
            return 0;
        }

        IWXAPI api = WXAPIFactory.createWXAPI(app, APP_ID);
        if (!api.isWXAppInstalled()) {
            return 0;
        }
        return 1;
    }

    private static String buildTransaction(final String type) {
        // With a null type the id is only the millisecond count. Two calls in the same millisecond
        // with the same prefix produce identical ids.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Encodes to PNG, which ignores the quality of 100. When needRecycle is true the bitmap is
     * recycled and the caller must not draw it afterward. Closing a ByteArrayOutputStream has no
     * effect, so the bytes are already complete before the close.
     */
    public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }

        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Implemented in native code. The callback methods above call these only from the GL thread.
     */
    public native static void nativeExecuteCallback(int code, int type, String extra, String content);

    public native static void nativeExecutePayCallback(int code, int type, String extra);

    // 微信支付
    public static void wxpay(final String data) {
        AppActivity activity = AppActivity.getCurrentActivity();
        if (activity == null) {
            return;
        }
        // Only posts realPay to the UI thread; nothing is reported back if there is no current
        // activity.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                realPay(data);
            }
        });
    }

    public static void openWeixin() {
        final AppActivity app = AppActivity.getCurrentActivity();
        if (null == app) {
            return;
        }
//跳转到微信首页
        Intent intent = app.getPackageManager().getLaunchIntentForPackage("com.tencent.mm");
        if (intent == null) {
            return;
        }
        // CLEAR_TASK together with NEW_TASK replaces WeChat's existing task, so it opens at its
        // start screen rather than where it was left.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        app.startActivity(intent);
    }

    public static void realPay(String data) {
        AppActivity app = AppActivity.getCurrentActivity();
        if (null == app) {
            return;
        }
        IWXAPI api = WXAPIFactory.createWXAPI(app, APP_ID);

        if (!api.isWXAppInstalled()) {
            Toast.makeText(app, "\u5fae\u4fe1\u5c1a\u672a\u5b89\u88c5", Toast.LENGTH_LONG).show();
            return;
        }

        // The app is registered with WeChat before the payment request is sent.
        api.registerApp(APP_ID);

        try {
            // data must be a JSON object holding all seven keys. Bad JSON or any missing key
            // throws, and the empty catch ends the call with no request and no callback.
            JSONObject json = new JSONObject(data);
            PayReq request = new PayReq();

            request.appId = json.getString("appid");
            request.partnerId = json.getString("partnerid");
            request.prepayId = json.getString("prepayid");
            request.nonceStr = json.getString("noncestr");
            request.timeStamp = json.getString("timestamp");
            request.packageValue = json.getString("package");
            request.sign = json.getString("sign");
            // The boolean result of sendReq is ignored; the outcome arrives later through
            // weixinPayCallback.
            api.sendReq(request);
        } catch (Exception ex) {
        }
    }

    //  微信支付回调
    public static String weixinPayCallback(Bundle params) {
        // Works like weixinCallback but has no content field, and it posts to
        // nativeExecutePayCallback on the GL thread.
        String rst = "";
        final int errCode = params.getInt("errCode");
        final int type = params.getInt("type");
        final String extra = params.getString("extra");
        final AppActivity app = AppActivity.getCurrentActivity();
        if (null != app) {
            rst += "app is not null";

            app.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    nativeExecutePayCallback(errCode, type, extra);
                }
            });
        } else {
            rst += "app is null";
        }
        return rst;
    }

    public static void openMiniProgram(String miniUsername,String path){
        AppActivity app = AppActivity.getCurrentActivity();
        if (null == app) {
            return;
        }

        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The activity is looked up again inside the runnable because the current activity
                // may change or become null before the UI thread runs it.
                AppActivity openMinapp = AppActivity.getCurrentActivity();
                if (null == openMinapp)
                    return;

                final IWXAPI api = WXAPIFactory.createWXAPI(openMinapp, APP_ID);
                if (!api.isWXAppInstalled()) {
                    Toast.makeText(openMinapp, "\u5fae\u4fe1\u5c1a\u672a\u5b89\u88c5", Toast.LENGTH_LONG).show();
                    return;
                }

                // The app is registered before launching; the request always targets the release
                // version of the mini program, and sendReq's result is ignored.
                api.registerApp(APP_ID);
                WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                req.userName = miniUsername; // 填小程序原始id
                req.path = path;                  // 页面路径
                req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 可选打开 开发版，体验版和正式版
                api.sendReq(req);
            }
        });
    }


}
